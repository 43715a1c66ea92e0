package com.valrera.android.xsbusi;

import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.xsbusi.service.TaskService;

import stub.ads.AdNetwork;

public class XSAdSdk {

    /**
     * Shows an interstitial video; once it has played, the video counts go up and the video
     * tasks are checked.
     */
    public static void showInterVideo(String scene) {
        AdNetwork.showInterstitial(XSBusi.context, scene, () -> {
            AdVideoHelper.getInstance().onVideoPlayed();
            ServiceManager.getService(TaskService.class).checkTaskByVideo();
        });
    }
}
