/*
 * One line of withdraw history, every field kept as server text.
 */
package com.valrera.android.xsbusi.module;

public class WithdrawRecord {
    public String date;
    public String amount;
    public String msg;
    public String info;
}
