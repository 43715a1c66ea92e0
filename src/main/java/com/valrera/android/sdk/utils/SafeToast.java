package com.valrera.android.sdk.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class SafeToast {

    /**
     * Shows a toast; a toast that cannot be shown is logged instead of crashing the game.
     */
    public static void show(Context context, String msg, int duration) {
        try {
            Toast.makeText(context, msg, duration).show();
        } catch (Exception e) {
            Log.w("SafeToast", "toast not shown: " + msg, e);
        }
    }
}
