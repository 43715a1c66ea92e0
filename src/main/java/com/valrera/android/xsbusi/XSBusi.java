package com.valrera.android.xsbusi;

import android.content.Context;

public class XSBusi {

    /**
     * The application context, set by the application when it starts.
     */
    public static Context context;
}
