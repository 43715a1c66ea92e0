/*
 * Grid of withdraw amounts: shows each WithdrawItemV3 by its balance and passes taps to the one
 * callback set here.
 */
package com.valrera.android.sdk.adapter;

import android.content.Context;

import com.valrera.android.xsbusi.module.WithdrawItemV3;

/**
 * The grid of withdraw amounts.
 */
public class WithdrawAmountAdapter extends WithdrawGridAdapter<WithdrawItemV3> {

    public interface OnWithdrawAmountCallback {
        void onAmountItem(int position);
    }

    /**
     * Replaced by each setter call; null until one is set.
     */
    private OnWithdrawAmountCallback callback;

    public WithdrawAmountAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public void setOnWithdrawAmountCallback(OnWithdrawAmountCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String getBalance(WithdrawItemV3 item) {
        return item.balance;
    }

    @Override
    protected void onItemClick(int position) {
        // A tap made before any callback is set is dropped.
        if (callback != null) {
            callback.onAmountItem(position);
        }
    }
}
