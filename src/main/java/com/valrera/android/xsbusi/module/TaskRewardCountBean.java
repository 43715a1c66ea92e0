/*
 * Plain holder of three task counts, with no logic of its own.
 */
package com.valrera.android.xsbusi.module;

public class TaskRewardCountBean {

    /**
     * 总数
     */
    public int allCount;
    /**
     * 日常任务数量
     */
    public int dayCount;
    /**
     * 成就任务数量
     */
    public int cjCount;

}
