/*
 * Response holder for the unlock preview call; RedPacketService copies amount and satReward into a
 * fresh data object and fills type and itemId from its arguments.
 */
package com.valrera.android.xsbusi.module;

public class UnlockConfig extends BaseRespBean {


    public UnlockData data;

    public static class UnlockData {
        public int code;
        public String msg;

        public String amount;
        public int type;
        public int itemId;
        public String satReward;


        public UnlockData() {
        }

        public UnlockData(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }


}
