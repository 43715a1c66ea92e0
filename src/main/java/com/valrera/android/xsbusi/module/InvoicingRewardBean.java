/*
 * Response holder for invoicing rewards; the nested data also serves as the bridge callback
 * payload.
 */
package com.valrera.android.xsbusi.module;

public class InvoicingRewardBean extends BaseRespBean {


    public InvoicingRewardData data;

    public static class InvoicingRewardData {
        public int code;
        public String msg;

        public String amount;
        public String balance;
        public int level;


        /**
         * Set to 1 when questionId is 1, otherwise 2.
         */
        public int redUIType;

        public InvoicingRewardData() {
        }

        public InvoicingRewardData(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }


}
