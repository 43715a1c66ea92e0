package com.valrera.android.xsbusi.module;

/**
 * The user's account on the server.
 */
public class AccountBean extends BaseRespBean {

    public AccountData data;

    public static class AccountData {
        public String balance;
    }
}
