package com.valrera.android.xsbusi.service;

import com.valrera.android.xsbusi.module.InitConfig;

/**
 * The server's init flags, fetched at each start. Until they first arrive every flag is off.
 */
public class InitConfigService extends BaseService<InitConfig> {

    /**
     * True until the first successful update of this process, as in RedPacketService.
     */
    private boolean expired = true;

    @Override
    protected boolean isExpired() {
        return expired;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        expired = false;
    }

    @Override
    protected String getRequestAction() {
        return "base/init/config";
    }

    private InitConfig.InitData flags() {
        return config != null && config.data != null ? config.data : new InitConfig.InitData();
    }

    public boolean getAcceptDegree() {
        return flags().acceptDegree;
    }

    public boolean hasAttr() {
        return flags().attr;
    }

    public boolean hasRealAttr() {
        return flags().realAttr;
    }

    public boolean isCoopChannel() {
        return flags().coopChannel;
    }

    public boolean getInsertion() {
        return flags().insertion;
    }

    public int getWithdrawSatisfied() {
        return flags().withdrawSatisfied;
    }
}
