/*
 * Reads string values from the application's manifest meta-data through XSBusi.context; the
 * channel is the CHANNEL entry.
 */
package com.valrera.android.sdk.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.valrera.android.xsbusi.XSBusi;

public class ChannelTools {

    public static String getChannel() {
        return getMetaData("CHANNEL");
    }

    /**
     * A value of the manifest's meta-data, or null when it is not there.
     */
    public static String getMetaData(String name) {
        try {
            // Needs XSBusi.context set first; the package info is fetched again on each call.
            ApplicationInfo info = XSBusi.context.getPackageManager()
                    .getApplicationInfo(XSBusi.context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
