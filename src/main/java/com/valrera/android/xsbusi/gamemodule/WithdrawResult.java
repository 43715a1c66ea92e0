package com.valrera.android.xsbusi.gamemodule;

/**
 * The outcome of a withdrawal. code is "0" on success; refresh asks the screen to load the
 * withdraw config again.
 */
public class WithdrawResult {
    public String code;
    public String msg;
    public boolean refresh;

    public WithdrawResult(int code, String msg, boolean refresh) {
        this.code = String.valueOf(code);
        this.msg = msg;
        this.refresh = refresh;
    }
}
