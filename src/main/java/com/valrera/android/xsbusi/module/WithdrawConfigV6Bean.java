/*
 * Nested beans of the ball withdraw config. Each WithdrawConfigs entry is one grid cell:
 * WithdrawBallAdapter shows it by its balance and reports taps by its list position.
 */
package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * The ball withdraw items and the user's level.
 */
public class WithdrawConfigV6Bean {

    public XiGuaExplainV3 xiGuaExplainV3;

    public static class XiGuaExplainV3 {
        public int level;
        public List<WithdrawConfigs> withdrawConfigs;

        public static class WithdrawConfigs {
            public int id;
            public String balance;
            public String tipBar1;
            public int residue;
            public int daysUp;
            public int type;
            public int spTotalGates;
            public int totalLevel;
        }
    }
}
