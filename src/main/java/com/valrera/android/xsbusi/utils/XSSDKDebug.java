/*
 * Writes error text to the Android log under the XSSDKDebug tag.
 */
package com.valrera.android.xsbusi.utils;

import android.util.Log;

public class XSSDKDebug {

    public static void onError(String error) {
        Log.e("XSSDKDebug", error);
    }
}
