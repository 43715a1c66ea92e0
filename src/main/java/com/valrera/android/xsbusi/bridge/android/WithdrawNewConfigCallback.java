/*
 * Receives the ball withdraw config from WithdrawServiceV6.
 */
package com.valrera.android.xsbusi.bridge.android;

import com.valrera.android.xsbusi.module.WithdrawConfigV6Bean;

public interface WithdrawNewConfigCallback {
    void onWithdrawConfigGet(WithdrawConfigV6Bean config);
}
