/*
 * Response holder for the unlock reward call; the nested data doubles as the bridge payload, built
 * with the two-argument constructor where code 0 means success and -1 failure.
 */
package com.valrera.android.xsbusi.module;

public class UnlockRewardBean extends BaseRespBean {

    public UnlockRewardData data;

    public static class UnlockRewardData {
        public int code;
        public String msg;

        public String amount;
        public String balance;
        public int type;
        public int itemId;
        public String satBalance;
        public String satReward;

        public int level;

        public UnlockRewardData() {
        }

        public UnlockRewardData(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }


}
