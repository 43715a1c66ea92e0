/*
 * Drives three reward flows through postRequest and reports each result to the bridge as JSON
 * under its own callback name: invoicing rewards, unlock previews and unlock rewards. DataCenter
 * holds two success counts: a lifetime total, which supplies the next questionId, and a daily
 * total, which is cleared when the stored date differs from today. A successful reward notifies
 * GameDataService, TaskService and the withdraw services before or after the bridge callback. The
 * service's own config counts as expired until one update succeeds.
 */
package com.valrera.android.xsbusi.service;

import com.alibaba.fastjson.JSON;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.XSSdk;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.InvoicingRewardBean;
import com.valrera.android.xsbusi.module.RedPacketConfigV2;
import com.valrera.android.xsbusi.module.UnlockConfig;
import com.valrera.android.xsbusi.module.UnlockRewardBean;
import com.valrera.android.xsbusi.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class RedPacketService extends BaseService<RedPacketConfigV2> {

    /**
     * Starts true and only becomes false after a successful config update; nothing here sets it
     * back.
     */
    private boolean expired = true;


    private static final String KEY_SUC_COUNT = "DT_SUC_COUNT";

    @Override
    protected boolean isExpired() {
        return expired;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        expired = false;
    }

    @Override
    protected String getRequestAction() {
        return "base/tv/config/v4";
    }

    @Override
    protected boolean isUpdateBlocked() {
        return true;
    }


    /**
     * Adds one to the lifetime success count, which also sets the next questionId.
     */
    public void addSUCCount() {
        DataCenter.putInt(KEY_SUC_COUNT, getSUCCount() + 1);
    }


    public int getSUCCount() {
        return DataCenter.getInt(KEY_SUC_COUNT, 0);
    }

    /**
     * Produces a year-month-day key, so two times give the same string only when they fall on the
     * same calendar day in the default time zone.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");

    private static final String KEY_DAILY_SUC_COUNT = "SUC_DAILY_COUNT";
    private static final String KEY_DAILY_DATE = "SUC_DAILY_DATE";

    public int getDailySUCCount() {
        // Clears a count stored on an earlier day first, so it then reads as 0.
        checkDailyData();

        return DataCenter.getInt(KEY_DAILY_SUC_COUNT, 0);
    }

    public void addDailySUCCount() {
        // Reads through getDailySUCCount, so a new day starts from 0 and stores 1; the date is
        // rewritten each time so the count belongs to today.
        DataCenter.putInt(KEY_DAILY_SUC_COUNT, getDailySUCCount() + 1);
        DataCenter.putString(KEY_DAILY_DATE, sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime())));
    }


    private synchronized void checkDailyData() {
        String currentDateStr = sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
        String savedDateStr = DataCenter.getString(KEY_DAILY_DATE, null);

        // A missing saved date (null) never equals the current string, so the count is cleared in
        // that case too.
        if (!currentDateStr.equals(savedDateStr)) {
            DataCenter.remove(KEY_DAILY_SUC_COUNT);
        }
    }


    /**
     * questionId of the request in flight, or -1 when no request is in flight.
     */
    private int doingReward = -1;

    public void getInvoicingReward() {


        // A repeat call before the callback targets the same questionId and is dropped; with 3
        // successes, the first call sets 4 and a second call returns here.
        if (doingReward == getSUCCount() + 1) {
            return;
        }

        // The next questionId is one past the lifetime count, so the first reward ever uses 1.
        doingReward = getSUCCount() + 1;


        HashMap<String, Object> kvs = new HashMap<>();
        kvs.put("questionId", doingReward);
        kvs.put("version", 1);

        postRequest("mk/sell/rewardV1", kvs, new RequestHandler<InvoicingRewardBean>() {

            @Override
            public void onPostRequestSuccess(String action, InvoicingRewardBean bean, String rawData) {

                // Counts are raised before the callback, so the next request uses the questionId
                // after this one.
                addSUCCount();
                addDailySUCCount();

                ServiceManager.getService(TaskService.class).checkTaskByInvoicingReward();
                ServiceManager.getService(GameDataService.class).onReward(bean.data.amount, bean.data.balance);
                // A fresh object with code 0 and an empty msg is sent instead of the server bean,
                // so only amount, balance, level and redUIType carry values.
                InvoicingRewardBean.InvoicingRewardData curData = new InvoicingRewardBean.InvoicingRewardData(0, "");
                curData.amount = bean.data.amount;
                curData.balance = bean.data.balance;
                curData.level = bean.data.level;


                // WithdrawServiceV5.isExpired is static, so the flag applies to every user of that
                // service.
                if (ServiceManager.getService(WithdrawServiceV5.class).getLevel() != curData.level) {
                    // 等级变化，标记提现数据过期
                    WithdrawServiceV5.isExpired = true;
                }


                // doingReward still holds this request's questionId because only the callback
                // sender resets it: questionId 1 gives 1, and any later one gives 2.
                curData.redUIType = doingReward == 1 ? 1 : 2;

                XSSdk.onEvent("sdk_red_count");
                sendInvoicingRewardCallback(curData);

                // Runs after the bridge callback has been sent.
                ServiceManager.getService(WithdrawServiceV5.class).check300Withdraw();

            }

            @Override
            public void onPostRequestFail(String action, int code, String message) {

                // A failure leaves both counters unchanged, so a retry reuses the same questionId.
                sendInvoicingRewardCallback(new InvoicingRewardBean.InvoicingRewardData(-1, "领取奖励失败"));
            }

            @Override
            public void onPostRequestServerError(String action, String respCode, String msg) {
                sendInvoicingRewardCallback(new InvoicingRewardBean.InvoicingRewardData(-1, "领取奖励失败"));
            }
        });
    }

    private void sendInvoicingRewardCallback(InvoicingRewardBean.InvoicingRewardData data) {
        // Clearing the guard here, on every outcome, lets the next getInvoicingReward call
        // proceed.
        doingReward = -1;
        BridgeHelper.getBridge().XSSdkCallback("invoicing_reward", JSON.toJSONString(data));
    }


    /**
     * Requests data for an unlock type and item and reports it as unlock_config; nothing is
     * counted or stored, and no in-flight guard stops repeated calls.
     */
    public void getUnlockConfig(final int unlockType, final int unlockId) {
        HashMap<String, Object> kvs = new HashMap<>();
        kvs.put("type", unlockType);
        kvs.put("itemId", unlockId);
        kvs.put("version", 1);

        postRequest("mk/update/showV1", kvs, new RequestHandler<UnlockConfig>() {
            @Override
            public void onPostRequestSuccess(String action, UnlockConfig bean, String rawData) {
                UnlockConfig.UnlockData curData = new UnlockConfig.UnlockData(0, "");
                curData.amount = bean.data.amount;
                // type and itemId are taken from the arguments rather than the response, so the
                // callback echoes what was requested.
                curData.type = unlockType;
                curData.itemId = unlockId;
                curData.satReward = bean.data.satReward;
                sendUnlockConfigCallback(curData);
            }

            @Override
            public void onPostRequestFail(String action, int code, String message) {

                sendUnlockConfigCallback(new UnlockConfig.UnlockData(-1, "查看信息失败"));
            }

            @Override
            public void onPostRequestServerError(String action, String respCode, String msg) {
                sendUnlockConfigCallback(new UnlockConfig.UnlockData(-1, "查看信息失败"));
            }
        });
    }

    private void sendUnlockConfigCallback(UnlockConfig.UnlockData data) {
        BridgeHelper.getBridge().XSSdkCallback("unlock_config", JSON.toJSONString(data));
    }


    /**
     * Claims the reward for an unlock type and item; unlike the invoicing flow, it keeps no
     * counters and no in-flight guard.
     */
    public void getUnlockReward(final int unlockType, final int unlockId) {
        HashMap<String, Object> kvs = new HashMap<>();
        kvs.put("type", unlockType);
        kvs.put("itemId", unlockId);
        kvs.put("version", 1);

        postRequest("mk/update/rewardV1", kvs, new RequestHandler<UnlockRewardBean>() {
            @Override
            public void onPostRequestSuccess(String action, UnlockRewardBean bean, String rawData) {
                ServiceManager.getService(GameDataService.class).onReward(bean.data.amount, bean.data.balance);
                // TaskService receives the same type and id for its task checks.
                ServiceManager.getService(TaskService.class).checkTaskCj(unlockType, unlockId);

                UnlockRewardBean.UnlockRewardData curData = new UnlockRewardBean.UnlockRewardData(0, "");
                curData.amount = bean.data.amount;
                curData.balance = bean.data.balance;
                curData.type = unlockType;
                curData.itemId = unlockId;


                // satBalance is parsed by Utils.getIntValue; only a positive value is reported to
                // XSBusiSdk, and it also marks WithdrawServiceV6 data stale through its static
                // flag.
                if (Utils.getIntValue(bean.data.satBalance) > 0) {
                    XSBusiSdk.reportSatisfiedValue(Utils.getIntValue(bean.data.satBalance));
                    WithdrawServiceV6.isExpired = true;
                }


                // Sent after the side effects; satBalance and satReward are not copied into the
                // payload.
                sendUnlockRewardCallback(curData);
            }

            @Override
            public void onPostRequestFail(String action, int code, String message) {
                sendUnlockRewardCallback(new UnlockRewardBean.UnlockRewardData(-1, "解锁失败"));
            }

            @Override
            public void onPostRequestServerError(String action, String respCode, String msg) {
                sendUnlockRewardCallback(new UnlockRewardBean.UnlockRewardData(-1, "解锁失败"));
            }
        });
    }

    private void sendUnlockRewardCallback(UnlockRewardBean.UnlockRewardData data) {
        BridgeHelper.getBridge().XSSdkCallback("unlock_reward", JSON.toJSONString(data));
    }


}
