/*
 * Server reply whose data holds the amounts, level and tip lines.
 */
package com.valrera.android.xsbusi.module;

public class WithdrawConfigV5 extends BaseRespBean {

    public WithdrawConfigBean data;
}
