/*
 * Receives the outcome of an amount or ball withdrawal.
 */
package com.valrera.android.xsbusi.bridge.android;

import com.valrera.android.xsbusi.gamemodule.WithdrawResult;

public interface WithdrawCallback {
    void onWithdrawResult(WithdrawResult result);
}
