/*
 * Receives the amount withdraw config from WithdrawServiceV5.
 */
package com.valrera.android.xsbusi.bridge.android;

import com.valrera.android.xsbusi.module.WithdrawConfigBean;

public interface WithdrawConfigCallback {
    void onWithdrawConfigGet(WithdrawConfigBean config);
}
