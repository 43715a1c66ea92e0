package com.valrera.android.sdk.view;

/**
 * A withdraw amount that the game offers; value is the amount in yuan.
 */
public class WithdrawTip {
    public String value;
}
