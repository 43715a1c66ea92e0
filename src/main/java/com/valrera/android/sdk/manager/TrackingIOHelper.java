package com.valrera.android.sdk.manager;

import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.sdk.utils.UnityNative;

import java.util.HashMap;
import java.util.Map;

public class TrackingIOHelper {

    /**
     * The options that the risk SDK starts with: this device and the channel.
     */
    public static Map<String, String> getTDRiskOption() {
        Map<String, String> options = new HashMap<>();
        options.put("deviceId", UnityNative.getTdid());
        options.put("channel", ChannelTools.getChannel());
        return options;
    }
}
