/*
 * A static key-value store over one private SharedPreferences file. Its typed getters return the
 * given default when a key is absent.
 */
package com.valrera.android.xsbusi.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrera.android.xsbusi.XSBusi;

/**
 * The SDK's key-value store, kept in the SharedPreferences of the application.
 */
public class DataCenter {

    private static SharedPreferences prefs() {
        // Needs XSBusi.context set; the platform caches the preferences object per name, so each
        // call shares one in-memory copy.
        return XSBusi.context.getSharedPreferences("xs_data_center", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        // apply updates memory at once and writes to disk later, so a get right after a put sees
        // the new value.
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
