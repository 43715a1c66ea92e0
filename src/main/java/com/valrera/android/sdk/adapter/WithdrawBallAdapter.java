/*
 * Grid of ball withdraw items: shows each WithdrawConfigs entry by its balance and passes the
 * tapped position to the one callback set here.
 */
package com.valrera.android.sdk.adapter;

import android.content.Context;

import com.valrera.android.xsbusi.module.WithdrawConfigV6Bean;

/**
 * The grid of ball withdraw items.
 */
public class WithdrawBallAdapter extends WithdrawGridAdapter<WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs> {

    public interface OnWithdrawBallCallback {
        void onBallItem(int position);
    }

    private OnWithdrawBallCallback callback;

    public WithdrawBallAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public void setOnWithdrawBallCallback(OnWithdrawBallCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String getBalance(WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs item) {
        return item.balance;
    }

    @Override
    protected void onItemClick(int position) {
        // With no callback set, a tap is dropped; the position indexes the list given to setData.
        if (callback != null) {
            callback.onBallItem(position);
        }
    }
}
