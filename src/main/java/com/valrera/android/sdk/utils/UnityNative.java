package com.valrera.android.sdk.utils;

import android.text.TextUtils;

import com.valrera.android.xsbusi.XSSdk;
import com.valrera.android.xsbusi.database.DataCenter;

import java.util.UUID;

public class UnityNative {

    private static final String KEY_TDID = "tdid";

    /**
     * True once WeChat is bound to the account.
     */
    public static boolean hasRegister() {
        return DataCenter.getInt(WxHandler.KEY_WX_BIND, 0) == 1;
    }

    /**
     * This device's id, made on first use and kept.
     */
    public static String getTdid() {
        String tdid = DataCenter.getString(KEY_TDID, null);
        if (TextUtils.isEmpty(tdid)) {
            tdid = UUID.randomUUID().toString();
            DataCenter.putString(KEY_TDID, tdid);
        }
        return tdid;
    }

    public static void OnEvent(String event) {
        XSSdk.onEvent(event);
    }
}
