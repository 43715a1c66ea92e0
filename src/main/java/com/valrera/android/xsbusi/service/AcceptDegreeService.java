/*
 * Keeps a JSON document cached in DataCenter and refreshes it from one of two remote URLs, chosen
 * by a flag from InitConfigService. checkAcceptDegreeData downloads the document and stores it
 * together with the fetch time, and it skips the download once a fetch has succeeded on the
 * current day. getAcceptDegreeData returns the cached copy; when there is none, it starts a
 * refresh and returns the bundled asset that matches the flag. Failed downloads retry while a
 * static counter stays positive.
 */
package com.valrera.android.xsbusi.service;

import android.text.TextUtils;

import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.network.HttpRequestHelper;
import com.valrera.android.xsbusi.utils.AssetUtil;
import com.valrera.android.xsbusi.utils.Utils;

public class AcceptDegreeService {

    private static final String KEY_ACCEPT_DEGREE_TIME = "accept_degree_time";
    private static final String KEY_ACCEPT_DEGREE_DATA = "accept_degree_data";

    /**
     * Static, so every instance shares one retry budget that is never reset; starting at 5, each
     * failure decrements it and retries while it stays positive, so a failing first call leads to
     * four retries.
     */
    private static int tryCount = 5;

    /**
     * Returns a new object on each call; all state lives in DataCenter and the static counter.
     */
    public static AcceptDegreeService getInstance() {
        return new AcceptDegreeService();
    }


    /**
     * 检查是否更新可接受数据
     */
    public void checkAcceptDegreeData() {
        // Time of the last successful fetch, compared by calendar day against TimeService's
        // current time.
        long time = DataCenter.getLong(KEY_ACCEPT_DEGREE_TIME, 0L);
        if (isToday(time)) {
            return;
        }

        boolean acceptDegree = ServiceManager.getService(InitConfigService.class).getAcceptDegree();

        String url = acceptDegree ? "https://cdn.sdkhost.example/accept_degree_02.json" : "https://cdn.sdkhost.example/accept_degree_01.json";

        HttpRequestHelper.get(url, new HttpRequestHelper.RequestCallback() {
            @Override
            public void onRequestOk(String result) {
                // Empty bodies are not stored, so the saved time stays old and the next check
                // fetches again.
                if (!TextUtils.isEmpty(result)) {
                    DataCenter.putString(KEY_ACCEPT_DEGREE_DATA, result);
                    DataCenter.putLong(KEY_ACCEPT_DEGREE_TIME, ServiceManager.getService(TimeService.class).getCurrentTime());
                }
            }

            @Override
            public void onRequestError() {
                tryCount--;
                if (tryCount > 0) {
                    // Re-enters the whole check, including the same-day test and the flag lookup.
                    checkAcceptDegreeData();
                }
            }
        });
    }


    /**
     * 获取本地可接受数据
     */
    public String getAcceptDegreeData() {
        String jsonString = DataCenter.getString(KEY_ACCEPT_DEGREE_DATA, "");

        if (!TextUtils.isEmpty(jsonString)) {
            return jsonString;
        }

        // Requests a fresh copy for later calls; the value returned by this call comes from the
        // bundled asset.
        checkAcceptDegreeData();

        try {
            boolean acceptDegree = ServiceManager.getService(InitConfigService.class).getAcceptDegree();
            return acceptDegree ? AssetUtil.getStringFromAsset(XSBusi.context, "accept_degree_02.json") :
                    AssetUtil.getStringFromAsset(XSBusi.context, "accept_degree_01.json");
        } catch (Exception e) {

        }

        // Reached when reading the flag or the asset throws, so callers must handle null.
        return null;
    }


    protected boolean isToday(long time) {
        long curTime = ServiceManager.getService(TimeService.class).getCurrentTime();
        return Utils.isSameDay(curTime, time);
    }
}
