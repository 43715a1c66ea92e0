/*
 * Fetches and caches a remote withdraw configuration, and runs withdraw requests checked against
 * it. getGameConfig hands the config to one pending callback: it answers at once when the static
 * isExpired flag is false, and otherwise starts a single checkConfigUpdate whose success or
 * failure hook delivers the result. withdraw runs local checks (registration, risk black box, item
 * lookup, remaining count, balance) and then posts a "withdraw" request. Every outcome goes
 * through sendWithdrawResult; when refresh is set, the config is reloaded first, and
 * onWithdrawComplete then clears the in-progress state and fires the stored callback. The
 * remaining public helpers only read the cached withdraw list.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import cn.tongdun.mobrisk.TDRisk;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.ValreRaApplication;
import com.valrera.android.sdk.manager.TrackingIOHelper;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.XSSdk;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.bridge.android.WithdrawCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawNewConfigCallback;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.WithdrawBeanV3;
import com.valrera.android.xsbusi.module.WithdrawConfigV6;
import com.valrera.android.xsbusi.module.WithdrawConfigV6Bean;
import com.valrera.android.xsbusi.utils.Utils;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.util.HashMap;
import java.util.Map;

public class WithdrawServiceV6 extends BaseService<WithdrawConfigV6> {


    private static final String KEY_WITHDRAW_TIP_BALANCE = "withdraw_tip_balance";
    /**
     * 60 * 1000 * 10 = 600000 ms, so getGameConfig re-initialises TDRisk at most once per ten
     * minutes.
     */
    private static final int FMAGENT_INIT_EXPERID = 60 * 1000 * 10;
    private static final int CODE_BLACKBOX_ERROR = 1001;
    private static final int CODE_ITEM_ERROR = 1002;
    private static final int CODE_ITEM_HASDRAW_ERROR = 1003;
    private static final int CODE_ITEM_CONDITION_ERROR = 1004;
    private static final int CODE_ITEM_NOTENOUGH_ERROR = 1005;
    private static final int CODE_WITHDRAW_ERROR = 1006;


    public static final int CODE_WXBIND_ERROR = 1007;

    private static final int CODE_WITHDRAW_TIMEOUT_ERROR = 1008;
    private static final int CODE_WITHDRAW_SUCCESS = 0;

    /**
     * Server respCodes compared in onPostRequestServerError.
     */
    private static final String RESPCODE_WAIT_WITHDRAW = "100025";
    private static final String RESPCODE_HASDRAW = "100008";

    /**
     * Static, so it is shared by every instance. It starts true, so the first getGameConfig
     * fetches. In this class only onUpdateConfigSuccess changes it, setting it to false.
     */
    public static volatile boolean isExpired = true;

    /**
     * Set by withdraw, read by the request success handler to report the amount, and cleared by
     * onWithdrawComplete.
     */
    private WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs withdrawItem;
    private long lastFMAgentInit = 0;
    /**
     * Together with withdrawTTL, the elapsedRealtime at which the current withdraw began, this
     * blocks a second withdraw for 90 s.
     */
    private volatile boolean withdrawDoing;
    private volatile long withdrawTTL;
    /**
     * True while a config update started by getGameConfig is in flight; both update hooks reset
     * it.
     */
    private volatile boolean getConfigDoing;
    /**
     * Created with the no-arg constructor, so it posts to the Looper of the thread that built this
     * service. Toasts and retry delays run there.
     */
    private Handler mHandler = new Handler();
    private final String KEY_FIRST_OPEN = "first_open";

    @Override
    protected String getRequestAction() {
        return "mk/rewardExplain/v2";
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        // refreshWithdrawConfig reuses these params, so a refresh sends the current amount string
        // too.
        Map<String, Object> params = new HashMap<>();
        params.put("amount", ServiceManager.getService(GameDataService.class).getAmountString());
        return params;
    }

    @Override
    public boolean isExpired() {

        return isExpired;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        // Clears both flags before delivering, so a callback that calls getGameConfig again gets
        // an immediate answer instead of waiting.
        super.onUpdateConfigSuccess();
        isExpired = false;
        getConfigDoing = false;
        WithdrawNewConfigCallback callback = withdrawConfigCallback;
        if (callback != null) {
            // The callback is nulled after one delivery, so later background updates do not fire
            // it again.
            callback.onWithdrawConfigGet(handleWithdrawConfig4OPPO(config.data));
            withdrawConfigCallback = null;
        }

    }

    @Override
    protected void onUpdateConfigFailOver() {
        super.onUpdateConfigFailOver();
        getConfigDoing = false;
        WithdrawNewConfigCallback callback = withdrawConfigCallback;
        if (callback != null) {
            // A failed update delivers null and leaves isExpired unchanged, so the next
            // getGameConfig tries again.
            callback.onWithdrawConfigGet(null);
            withdrawConfigCallback = null;
        }
    }

    /**
     * Holds one waiter only. A later getGameConfig while expired overwrites it, and the earlier
     * caller is never called back.
     */
    private WithdrawNewConfigCallback withdrawConfigCallback;

    public void getGameConfig(WithdrawNewConfigCallback callback) {
        if (System.currentTimeMillis() - lastFMAgentInit > FMAGENT_INIT_EXPERID) {
            TDRisk.initWithOptions(ValreRaApplication.mApplication, TrackingIOHelper.getTDRiskOption());
            lastFMAgentInit = System.currentTimeMillis();
        }
        if (isExpired()) {
            // The callback is stored even when a fetch is already running. That way the in-flight
            // request answers the newest caller.
            withdrawConfigCallback = callback;
            // only one config update request at a time
            if (!getConfigDoing) {
                getConfigDoing = true;
                checkConfigUpdate();
            }
        } else {
            // Not expired: answers synchronously from the cached config.data, again through the
            // tip-text rewrite.
            getConfigDoing = false;
            withdrawConfigCallback = null;
            callback.onWithdrawConfigGet(handleWithdrawConfig4OPPO(config.data));
        }
    }

    // Without real attribution, replace the tip texts of the known withdraw amounts
    private WithdrawConfigV6Bean handleWithdrawConfig4OPPO(WithdrawConfigV6Bean config) {
        if (XSBusiSdk.hasRealAttr()) {
            return config;
        }
        // Items are changed in place, so the cached config itself keeps the new tipBar1 text.
        // Balances are matched as exact strings, so "0.30" or "25.0" keeps its server text.
        if (config != null && config.xiGuaExplainV3 != null && config.xiGuaExplainV3.withdrawConfigs != null) {
            for (WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs item : config.xiGuaExplainV3.withdrawConfigs) {
                if (item.balance.equals("0.3")) {
                    item.tipBar1 = "满意度达到80即可提现";
                } else if (item.balance.equals("0.5")) {
                    item.tipBar1 = "满意度达到130即可提现";
                } else if (item.balance.equals("25")) {
                    item.tipBar1 = "满意度达到160\n用户等达到31级";
                } else if (item.balance.equals("50")) {
                    item.tipBar1 = "满意度达到200\n用户等达到32级";
                } else if (item.balance.equals("100")) {
                    item.tipBar1 = "满意度达到225\n用户等达到33级";
                } else if (item.balance.equals("200")) {
                    item.tipBar1 = "满意度达到250\n用户等达到34级";
                }
            }
        }
        return config;
    }


    private WithdrawCallback withdrawCallback;

    public void withdraw(int itemId, WithdrawCallback withdrawCallback) {
        // A repeat call within 90000 ms of the start only shows a toast and returns; its callback
        // is never stored or called. After 90 s the old withdraw is treated as stale, logged as
        // 1008 below, and replaced.
        if (withdrawDoing && SystemClock.elapsedRealtime() - withdrawTTL < 90000) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SafeToast.show(XSBusi.context, "提现正在进行中，请耐心等待", Toast.LENGTH_SHORT);
                }
            });
            return;
        }
        if (withdrawDoing) {
            XSSDKDebug.onError("ERROR_WITHDRAW_1008");
        }
        // Set before the checks. Every early return below goes through sendWithdrawResult, which
        // ends in onWithdrawComplete and clears it.
        withdrawDoing = true;
        withdrawTTL = SystemClock.elapsedRealtime();
        this.withdrawCallback = withdrawCallback;
        // Not registered gives code 1007 with refresh false, so the result returns at once without
        // reloading the config.
        if (!UnityNative.hasRegister()) {
            sendWithdrawResult(new WithdrawResult(CODE_WXBIND_ERROR, "请先绑定微信", false));
            return;
        }
        // An empty black box means the risk SDK has no result yet. The user is told to retry,
        // without a refresh.
        String blackBox = TDRisk.getBlackBox();
        if (TextUtils.isEmpty(blackBox)) {
            sendWithdrawResult(new WithdrawResult(CODE_BLACKBOX_ERROR, "正在检测支付环境，请稍后重试。", false));
            XSSDKDebug.onError("ERROR_WITHDRAW_1001");
            return;
        }
        // The match is on the item's id field, not its position in the list. Null means no item
        // has that id, or no config with a withdraw list has loaded yet.
        withdrawItem = getWithdrawItemById(itemId);
        if (withdrawItem == null) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_ERROR, "提现额度未开启", true));
            XSSDKDebug.onError("ERROR_WITHDRAW_1002");
            return;
        }
        // Only type-1 items are limited by residue. daysUp == 1 picks the daily-limit message, any
        // other value the one-time message. Both refresh so the shown counts update.
        if (hasTimeLimit(withdrawItem) && withdrawItem.residue == 0) {
            if (withdrawItem.daysUp == 1) {
                sendWithdrawResult(new WithdrawResult(CODE_ITEM_HASDRAW_ERROR, "今日次数用完，明日再来领取吧！", true));
            } else {
                sendWithdrawResult(new WithdrawResult(CODE_ITEM_HASDRAW_ERROR, "您已领取该福利", true));
            }
            return;
        }
        // Compares the parsed item balance with the game amount. For example, item "0.5" with
        // amount 0.3 gives 1005 without a refresh.
        if (Utils.getFloatValue(withdrawItem.balance) > ServiceManager.getService(GameDataService.class).getAmount()) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_NOTENOUGH_ERROR, "余额不足，无法提现", false));
            return;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("blackBox", blackBox);
            params.put("n", itemId);
            params.put("amount", ServiceManager.getService(GameDataService.class).getAmountString());
            params.put("dfdrRewardType", 2);
            params.put("types", 38);
            postRequest("withdraw", params, new RequestHandler<WithdrawBeanV3>() {
                @Override
                public void onPostRequestSuccess(String action, WithdrawBeanV3 requestBean, String rawData) {
                    // Success logs a "satisfied" event before reporting. requestBean.msg + ""
                    // turns a null msg into the text "null".
                    Map<String, Object> map = new HashMap<>();
                    map.put("withdraw_amount", withdrawItem.balance);
                    map.put("redCount", XSBusiSdk.getSUCCCount());
                    map.put("satisfied", XSBusiSdk.getUserSatisfied());
                    XSSdk.onEvent("satisfied", JSON.toJSONString(map));
                    sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_SUCCESS, requestBean.msg + "", true));
                }

                @Override
                public void onPostRequestFail(String action, int code, String msg) {
                    // Network-level failure reports without a refresh, since the server state is
                    // unknown.
                    onWithdrawRequestError(msg + "", false);
                }

                @Override
                public void onPostRequestServerError(String action, String respCode, String msg) {

                    // Server-side rejections report with refresh set, so the list is reloaded
                    // before the caller hears back.
                    if (RESPCODE_HASDRAW.equals(respCode)) {
                        onWithdrawRequestError(msg + "", true);
                    } else if (RESPCODE_WAIT_WITHDRAW.equals(respCode)) {
                        onWithdrawRequestError(msg + "", true);
                    } else {
                        onWithdrawRequestError(msg + "", true);
                    }
                }

            });
        } catch (Exception e) {
            // Covers exceptions thrown while building or posting the request. The result is
            // reported without a refresh.
            onWithdrawRequestError("提现异常", false);
        }
    }

    public void onWithdrawRequestError(String msg, boolean refresh) {
        sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_ERROR, msg, refresh));
    }

    /**
     * refresh decides whether the caller waits for a config reload before getting the result.
     */
    private void sendWithdrawResult(WithdrawResult result) {
        if (result.refresh) {
            refreshWithdrawConfig(result, 3);
        } else {
            onWithdrawComplete(result);
        }
    }

    /**
     * retryTimes counts total attempts. Called with 3, it tries with 3, 2 and 1; after the third
     * failure, 1 - 1 > 0 is false, so it completes. That makes up to three requests, 2 s apart.
     * The original withdraw result is delivered either way.
     */
    private void refreshWithdrawConfig(WithdrawResult withdrawResult, int retryTimes) {
        postRequest(getRequestAction(), getRequestParams(), new RequestHandler<WithdrawConfigV6>() {
            @Override
            public void onPostRequestSuccess(String action, WithdrawConfigV6 requestBean, String rawData) {
                // Replaces the cached config and calls restoreConfig before completing, so the
                // callback sees the reloaded list.
                config = requestBean;
                restoreConfig();
                onWithdrawComplete(withdrawResult);
            }

            @Override
            public void onPostRequestFail(String action, int code, String msg) {
                if (retryTimes - 1 > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshWithdrawConfig(withdrawResult, retryTimes - 1);
                        }
                    }, 2000);
                } else {
                    onWithdrawComplete(withdrawResult);
                    XSSDKDebug.onError("ERROR_WITHDRAW_REFRESH");
                }
            }

            @Override
            public void onPostRequestServerError(String action, String respCode, String msg) {
                if (retryTimes - 1 > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshWithdrawConfig(withdrawResult, retryTimes - 1);
                        }
                    }, 2000);
                } else {
                    onWithdrawComplete(withdrawResult);
                    XSSDKDebug.onError("ERROR_WITHDRAW_REFRESH_SV");
                }
            }
        });
    }

    /**
     * Clears in-progress state first so the caller can start a new withdraw. The callback is read
     * into a local and fired at most once.
     */
    private void onWithdrawComplete(WithdrawResult result) {
        withdrawDoing = false;
        withdrawTTL = 0;
        WithdrawCallback callback = withdrawCallback;
        if (callback != null) {
            callback.onWithdrawResult(result);
        }
        withdrawCallback = null;
        withdrawItem = null;
    }

    /**
     * Linear scan; the first item whose id equals itemId wins.
     */
    private WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs getWithdrawItemById(int itemId) {
        if (config == null || config.data == null || config.data.xiGuaExplainV3 == null || config.data.xiGuaExplainV3.withdrawConfigs == null) {
            return null;
        }
        for (WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs item : config.data.xiGuaExplainV3.withdrawConfigs) {
            if (item.id == itemId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Type 1 marks items whose residue limits how many times they can be withdrawn.
     */
    private boolean hasTimeLimit(WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs item) {
        return item.type == 1;
    }

    public boolean hasWithdraw() {
        // True only when the list is non-empty, the user amount is above 0.3, and some item has
        // residue > 0 with getSUCCCount() at or above its spTotalGates. Items are checked in list
        // order and the first match returns.
        if (config != null && config.data != null && config.data.xiGuaExplainV3 != null && config.data.xiGuaExplainV3.withdrawConfigs != null && config.data.xiGuaExplainV3.withdrawConfigs.size() > 0 && Double.parseDouble(XSBusiSdk.getUserAmount()) > 0.3) {
            for (int i = 0; i < config.data.xiGuaExplainV3.withdrawConfigs.size(); i++) {
                WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs withdrawItem = config.data.xiGuaExplainV3.withdrawConfigs.get(i);
                if (withdrawItem.residue > 0 && XSBusiSdk.getSUCCCount() >= withdrawItem.spTotalGates) {
                    return true;
                }
            }
        }
        return false;
    }

    public void checkWithdrawTip() {
        try {
            if (config != null && config.data != null && config.data.xiGuaExplainV3 != null && config.data.xiGuaExplainV3.withdrawConfigs != null) {
                for (int i = 0; i < config.data.xiGuaExplainV3.withdrawConfigs.size(); i++) {
                    WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs withdrawItem = config.data.xiGuaExplainV3.withdrawConfigs.get(i);
                    // KEY_WITHDRAW_TIP_BALANCE stores comma-terminated balances already tipped,
                    // e.g. "0.3,0.5,". Each balance is tipped at most once, matched whole, so 5
                    // is not taken for 0.5. At most one tip is sent per call.
                    if (XSBusiSdk.getUserSatisfied() >= withdrawItem.spTotalGates && !("," + DataCenter.getString(KEY_WITHDRAW_TIP_BALANCE, "")).contains("," + withdrawItem.balance + ",")) {
                        // The balance is recorded before the bridge call, so it counts as tipped
                        // even if the call throws.
                        DataCenter.putString(KEY_WITHDRAW_TIP_BALANCE, DataCenter.getString(KEY_WITHDRAW_TIP_BALANCE, "") + withdrawItem.balance + ",");
                        Map<String, Object> params = new HashMap<>();
                        params.put("amount", withdrawItem.balance);
                        // The last item has no successor, so nextAmount and diffSatisfied are left
                        // out for it.
                        if (i < config.data.xiGuaExplainV3.withdrawConfigs.size() - 1) {
                            params.put("nextAmount", config.data.xiGuaExplainV3.withdrawConfigs.get(i + 1).balance);
                            params.put("diffSatisfied", config.data.xiGuaExplainV3.withdrawConfigs.get(i + 1).spTotalGates - XSBusiSdk.getUserSatisfied());
                        }
                        BridgeHelper.getBridge().XSSdkCallback("withdraw_tip", JSON.toJSONString(params));
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public String getSatisfiedWithdrawText() {
        try {
            if (config != null && config.data != null && config.data.xiGuaExplainV3 != null && config.data.xiGuaExplainV3.withdrawConfigs != null) {
                // Returns JSON for the first item in list order that is still available (residue >
                // 0) and whose gate the user has not reached. It includes current and needed
                // satisfaction and that item's balance.
                for (int i = 0; i < config.data.xiGuaExplainV3.withdrawConfigs.size(); i++) {
                    WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs withdrawItem = config.data.xiGuaExplainV3.withdrawConfigs.get(i);
                    if (XSBusiSdk.getUserSatisfied() < withdrawItem.spTotalGates && withdrawItem.residue > 0) {
                        Map<String, Object> params = new HashMap<>();
                        params.put("userSatisfied", XSBusiSdk.getUserSatisfied());
                        params.put("needSatisfied", withdrawItem.spTotalGates);
                        params.put("amount", withdrawItem.balance);
                        return JSON.toJSONString(params);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Null when the config is not loaded, no item qualifies, or an exception was swallowed.
        return null;
    }

}
