/*
 * Reply of the init request: the shared code and msg, plus a data block of five flags and one int.
 */
package com.valrera.android.xsbusi.module;

/**
 * The server's init flags.
 */
public class InitConfig extends BaseRespBean {

    public InitData data;

    public static class InitData {
        public boolean acceptDegree;
        public boolean attr;
        public boolean realAttr;
        public boolean coopChannel;
        public boolean insertion;
        public int withdrawSatisfied;
    }
}
