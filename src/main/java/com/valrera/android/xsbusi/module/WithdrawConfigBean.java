package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * The withdraw amounts, the user's level and the tip lines under them.
 */
public class WithdrawConfigBean {
    public List<WithdrawItemV3> withdrawConfigs;
    public int level;
    public String[] tipBarList;
}
