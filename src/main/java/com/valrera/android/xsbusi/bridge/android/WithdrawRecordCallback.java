/*
 * Receives the withdraw records for one requested page.
 */
package com.valrera.android.xsbusi.bridge.android;

import com.valrera.android.xsbusi.module.WithdrawRecordList;

public interface WithdrawRecordCallback {
    void onWithdrawRecordResult(WithdrawRecordList result);
}
