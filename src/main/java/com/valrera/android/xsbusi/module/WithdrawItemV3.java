/*
 * One withdraw amount; the grids show its balance with a suffix.
 */
package com.valrera.android.xsbusi.module;

public class WithdrawItemV3 {
    public int id;
    public String balance;
    public int type;
    public int totalLevel;
    public int residue;
    public String tipBar1;
}
