/*
 * Logs analytics events at info level under one tag and exposes the TimeService clock.
 */
package com.valrera.android.xsbusi;

import android.util.Log;

import com.valrera.android.xsbusi.service.TimeService;

public class XSSdk {

    private static final String TAG = "XSSdk";

    public static void onEvent(String event) {
        Log.i(TAG, "event " + event);
    }

    public static void onEvent(String event, String json) {
        // The json is appended as it is, after the event name.
        Log.i(TAG, "event " + event + " " + json);
    }

    public static long getCurrentTime() {
        return ServiceManager.getService(TimeService.class).getCurrentTime();
    }
}
