package com.valrera.android.xsbusi.service;

import android.text.TextUtils;

import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.AccountBean;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.utils.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * The user's account: the balance from the server, and today's rewards kept here.
 */
public class GameDataService extends BaseService<AccountBean> {

    private static final String KEY_DAILY_AMOUNT = "daily_amount";
    private static final String KEY_DAILY_AMOUNT_TIME = "daily_amount_time";

    /**
     * One entry, null or not, per fetch asked for; each fetch that ends runs the oldest.
     */
    private final Queue<Runnable> onAccountFetched = new LinkedList<>();

    @Override
    protected String getRequestAction() {
        return "user/account";
    }

    /**
     * The account is fetched again whenever it is asked for.
     */
    @Override
    protected boolean isExpired() {
        return true;
    }

    /**
     * Fetches the account from the server; done, when given, runs once the fetch has ended,
     * also when other fetches are asked for meanwhile.
     */
    public void refreshAccount(Runnable done) {
        onAccountFetched.add(done);
        checkConfigUpdate();
    }

    @Override
    protected void onUpdateConfigSuccess() {
        onFetchEnded();
    }

    @Override
    protected void onUpdateConfigFailOver() {
        onFetchEnded();
    }

    private void onFetchEnded() {
        Runnable done = onAccountFetched.poll();
        if (done != null) {
            done.run();
        }
    }

    public String getAmountString() {
        return config != null && config.data != null && !TextUtils.isEmpty(config.data.balance) ? config.data.balance : "0";
    }

    public float getAmount() {
        return Utils.getFloatValue(getAmountString());
    }

    /**
     * Today's rewards, as text.
     */
    public String getDailyAmount() {
        long time = DataCenter.getLong(KEY_DAILY_AMOUNT_TIME, 0L);
        if (!Utils.isSameDay(time, ServiceManager.getService(TimeService.class).getCurrentTime())) {
            return "0";
        }
        return DataCenter.getString(KEY_DAILY_AMOUNT, "0");
    }

    /**
     * A reward was granted: balance is the new total, amount adds to today's rewards.
     */
    public void onReward(String amount, String balance) {
        if (config == null) {
            config = new AccountBean();
        }
        if (config.data == null) {
            config.data = new AccountBean.AccountData();
        }
        config.data.balance = balance;
        restoreConfig();
        String daily = new BigDecimal(getDailyAmount()).add(new BigDecimal(Utils.getFloatValue(amount) + "")).stripTrailingZeros().toPlainString();
        DataCenter.putString(KEY_DAILY_AMOUNT, daily);
        DataCenter.putLong(KEY_DAILY_AMOUNT_TIME, ServiceManager.getService(TimeService.class).getCurrentTime());
    }

    /**
     * Binds WeChat to the account with the auth code that WeChat gave.
     */
    public void bindWx(String code, RequestHandler<BaseRespBean> handler) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        postRequest("user/bindWx", params, handler);
    }
}
