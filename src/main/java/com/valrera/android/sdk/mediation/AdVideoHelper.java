/*
 * Keeps two play counts in DataCenter: a lifetime total, and a daily count tied to the time of the
 * last play. The daily count reads as 0 once the day of the last play differs from the current
 * time given by TimeService.
 */
package com.valrera.android.sdk.mediation;

import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.service.TimeService;
import com.valrera.android.xsbusi.utils.Utils;

/**
 * Counts the videos played: in all, and today.
 */
public class AdVideoHelper {

    private static final String KEY_VIDEO_COUNT = "video_count";
    private static final String KEY_VIDEO_DAILY_COUNT = "video_daily_count";
    private static final String KEY_VIDEO_DAILY_TIME = "video_daily_time";

    private static final AdVideoHelper instance = new AdVideoHelper();

    public static AdVideoHelper getInstance() {
        return instance;
    }

    public int getVideoCount() {
        return DataCenter.getInt(KEY_VIDEO_COUNT, 0);
    }

    public int getVideoDailyCount() {
        long time = DataCenter.getLong(KEY_VIDEO_DAILY_TIME, 0L);
        if (!Utils.isSameDay(time, ServiceManager.getService(TimeService.class).getCurrentTime())) {
            return 0;
        }
        return DataCenter.getInt(KEY_VIDEO_DAILY_COUNT, 0);
    }

    public void onVideoPlayed() {
        DataCenter.putInt(KEY_VIDEO_COUNT, getVideoCount() + 1);
        // Example: if the last play was yesterday and the stored daily count is 4, the count reads
        // as 0, so 1 is written and the time moves to now.
        DataCenter.putInt(KEY_VIDEO_DAILY_COUNT, getVideoDailyCount() + 1);
        DataCenter.putLong(KEY_VIDEO_DAILY_TIME, ServiceManager.getService(TimeService.class).getCurrentTime());
    }
}
