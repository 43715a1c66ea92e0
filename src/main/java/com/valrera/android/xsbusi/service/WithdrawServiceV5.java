package com.valrera.android.xsbusi.service;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.bridge.android.WithdrawCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawConfigCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawRecordCallback;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.WithdrawBeanV3;
import com.valrera.android.xsbusi.module.WithdrawConfigBean;
import com.valrera.android.xsbusi.module.WithdrawConfigV5;
import com.valrera.android.xsbusi.module.WithdrawItemV3;
import com.valrera.android.xsbusi.module.WithdrawRecordList;
import com.valrera.android.xsbusi.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The withdraw amounts of both withdraw screens, their withdrawals and the withdraw records.
 */
public class WithdrawServiceV5 extends BaseService<WithdrawConfigV5> {

    private static final String KEY_300_TIP = "withdraw_300_tip";
    private static final int CODE_WITHDRAW_ERROR = 1006;
    private static final int CODE_WITHDRAW_SUCCESS = 0;

    /**
     * Shared by every instance, as in WithdrawServiceV6: true until the config is fetched, and
     * again after a withdrawal or a level change.
     */
    public static volatile boolean isExpired = true;

    private volatile boolean getConfigDoing;
    private WithdrawConfigCallback withdrawConfigCallback;

    @Override
    protected String getRequestAction() {
        return "withdraw/config/v5";
    }

    @Override
    public boolean isExpired() {
        return isExpired;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        isExpired = false;
        answerConfig(config.data);
    }

    @Override
    protected void onUpdateConfigFailOver() {
        answerConfig(null);
    }

    private void answerConfig(WithdrawConfigBean data) {
        getConfigDoing = false;
        WithdrawConfigCallback callback = withdrawConfigCallback;
        withdrawConfigCallback = null;
        if (callback != null) {
            callback.onWithdrawConfigGet(data);
        }
    }

    /**
     * Answers at once while the config is fresh; otherwise fetches it, and only the latest
     * caller is answered, with null when the fetch fails.
     */
    public void getGameConfig(WithdrawConfigCallback callback) {
        if (isExpired()) {
            withdrawConfigCallback = callback;
            if (!getConfigDoing) {
                getConfigDoing = true;
                checkConfigUpdate();
            }
        } else {
            getConfigDoing = false;
            withdrawConfigCallback = null;
            callback.onWithdrawConfigGet(config.data);
        }
    }

    public int getLevel() {
        return config != null && config.data != null ? config.data.level : 0;
    }

    /**
     * Asks the server to pay out the item. On success the account is fetched again before the
     * answer, so the balance is current; whenever the server answered, the config is marked
     * stale so that the screens load it again.
     */
    public void withdraw(int id, final WithdrawCallback callback) {
        if (!UnityNative.hasRegister()) {
            callback.onWithdrawResult(new WithdrawResult(WithdrawServiceV6.CODE_WXBIND_ERROR, "请先绑定微信", false));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("n", id);
        params.put("amount", ServiceManager.getService(GameDataService.class).getAmountString());
        postRequest("withdraw", params, new RequestHandler<WithdrawBeanV3>() {
            @Override
            public void onPostRequestSuccess(String action, WithdrawBeanV3 bean, String rawData) {
                isExpired = true;
                ServiceManager.getService(GameDataService.class).refreshAccount(() ->
                        callback.onWithdrawResult(new WithdrawResult(CODE_WITHDRAW_SUCCESS, bean.msg + "", true)));
            }

            @Override
            public void onPostRequestFail(String action, int code, String message) {
                callback.onWithdrawResult(new WithdrawResult(CODE_WITHDRAW_ERROR, "提现失败，请稍后重试", false));
            }

            @Override
            public void onPostRequestServerError(String action, String respCode, String msg) {
                isExpired = true;
                callback.onWithdrawResult(new WithdrawResult(CODE_WITHDRAW_ERROR, msg + "", true));
            }
        });
    }

    /**
     * A failed call still answers a list, with the failure's code and message.
     */
    public void getWithdrawRecord(int page, final WithdrawRecordCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        postRequest("withdraw/record", params, new RequestHandler<WithdrawRecordList>() {
            @Override
            public void onPostRequestSuccess(String action, WithdrawRecordList bean, String rawData) {
                callback.onWithdrawRecordResult(bean);
            }

            @Override
            public void onPostRequestFail(String action, int code, String message) {
                onPostRequestServerError(action, code + "", "获取提现记录失败");
            }

            @Override
            public void onPostRequestServerError(String action, String respCode, String msg) {
                WithdrawRecordList list = new WithdrawRecordList();
                list.code = respCode;
                list.msg = msg;
                callback.onWithdrawRecordResult(list);
            }
        });
    }

    /**
     * Once the balance reaches the 0.3 item while it can still be withdrawn, tells the game once.
     */
    public void check300Withdraw() {
        if (DataCenter.getInt(KEY_300_TIP, 0) == 1) {
            return;
        }
        getGameConfig(data -> {
            if (data == null || data.withdrawConfigs == null) {
                return;
            }
            for (WithdrawItemV3 item : data.withdrawConfigs) {
                if ("0.3".equals(item.balance) && item.residue > 0
                        && Utils.getFloatValue(item.balance) <= ServiceManager.getService(GameDataService.class).getAmount()) {
                    DataCenter.putInt(KEY_300_TIP, 1);
                    Map<String, Object> params = new HashMap<>();
                    params.put("amount", item.balance);
                    BridgeHelper.getBridge().XSSdkCallback("withdraw_tip", JSON.toJSONString(params));
                    return;
                }
            }
        });
    }
}
