/*
 * Keeps two task lists in the shared config, achievement tasks and daily tasks, and reports them
 * to the bridge as JSON. The config is read from the task_info.json asset when it is absent, and
 * its daily tasks are reset once per calendar day. Each task bean has a status: 0 means not
 * reached, 1 means reached and claimable, and 2 means claimed. Progress counters come from
 * DataCenter and from XSBusiSdk, AdVideoHelper and GameDataService. They feed checkTaskCj and
 * checkTaskDay, which move tasks from 0 to 1, and onFinish* moves them from 1 to 2. After each
 * change the claimable count is sent and restoreConfig is called.
 */
package com.valrera.android.xsbusi.service;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.valrera.android.sdk.ValreRaApplication;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.XSSdk;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.TaskCJConfig;
import com.valrera.android.xsbusi.module.TaskRewardCountBean;
import com.valrera.android.xsbusi.utils.AssetUtil;
import com.valrera.android.xsbusi.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The config field and restoreConfig come from BaseService. Almost every public method first needs
 * config and its data, and when they are missing it only calls checkConfigUpdate and does nothing
 * else.
 */
public class TaskService extends BaseService<TaskCJConfig> {

    /**
     * Achievement type codes. Types 1 to 5 compare a running counter with each task's param as a
     * threshold. Types 6 to 8 are single events matched on an exact param and shown as 0-or-1
     * progress.
     */
    private static final int TASK_CJ_TYPE1 = 1;
    private static final int TASK_CJ_TYPE2 = 2;
    private static final int TASK_CJ_TYPE3 = 3;
    private static final int TASK_CJ_TYPE4 = 4;
    private static final int TASK_CJ_TYPE5 = 5;
    private static final int TASK_CJ_TYPE6 = 6;
    private static final int TASK_CJ_TYPE7 = 7;
    private static final int TASK_CJ_TYPE8 = 8;

    /**
     * Daily type codes start at 101. Type 101 is made claimable by every daily reset, and type 102
     * reads its progress from GameDataService.
     */
    private static final int TASK_DAY_TYPE1 = 101;
    private static final int TASK_DAY_TYPE2 = 102;
    private static final int TASK_DAY_TYPE3 = 103;
    private static final int TASK_DAY_TYPE4 = 104;
    private static final int TASK_DAY_TYPE5 = 105;
    private static final int TASK_DAY_TYPE6 = 106;

    @Override
    public void checkConfigUpdate() {
        // Has two paths. With no config, it parses the asset, resets daily statuses, stamps the
        // time and calls restoreConfig; if mApplication is null nothing is loaded. With a config,
        // it resets only when a new day has started.
        Gson gson = new Gson();
        if (config == null || config.data == null) {
            if (ValreRaApplication.mApplication != null) {
                config = gson.fromJson(AssetUtil.getStringFromAsset(ValreRaApplication.mApplication, "task_info.json"), TaskCJConfig.class);
                initDailyTask();
                config.timeStamp = XSSdk.getCurrentTime();
                restoreConfig();
            }
        } else {
            // For example, a timeStamp from yesterday resets the daily statuses and is replaced by
            // now. Later calls on the same day match and do nothing, so the reset runs once per
            // day.
            if (!Utils.isSameDay(XSSdk.getCurrentTime(), config.timeStamp)) {
                initDailyTask();
                config.timeStamp = XSSdk.getCurrentTime();
                restoreConfig();
            }
        }
    }

    /**
     * Type 101 goes straight to claimable and every other daily task returns to 0, which also
     * clears status 2 from the day before.
     */
    private void initDailyTask() {
        if (isConfigReady() && config.data.taskDay != null) {
            for (int i = 0;i < config.data.taskDay.size(); i++) {
                if (config.data.taskDay.get(i).type == TASK_DAY_TYPE1) {
                    config.data.taskDay.get(i).status = 1;
                } else {
                    config.data.taskDay.get(i).status = 0;
                }
            }
        } else {
            checkConfigUpdate();
        }
    }

    /**
     * 获取成就任务
     */
    public void getTaskCj() {
        // Builds the list with claimable tasks first and unreached tasks second; claimed tasks
        // (status 2) are left out. aPro holds the target and cPro the current progress as a
        // string.
        if (isConfigReady() && config.data.taskCj != null) {
            List<TaskCJConfig.TaskData.TaskBean> list = new ArrayList<>();
            for (int i = 0; i < config.data.taskCj.size(); i++) {
                if (config.data.taskCj.get(i).status == 1) {
                    if (config.data.taskCj.get(i).type == TASK_CJ_TYPE6 ||
                            config.data.taskCj.get(i).type == TASK_CJ_TYPE7 ||
                            config.data.taskCj.get(i).type == TASK_CJ_TYPE8) {
                        config.data.taskCj.get(i).aPro = 1;
                        config.data.taskCj.get(i).cPro = "1";
                    } else {
                        //写入当前任务的进度
                        config.data.taskCj.get(i).aPro = config.data.taskCj.get(i).param;
                        // For example, a type-1 task with param 10 and 3 stored solicits gets aPro
                        // 10 and cPro "3".
                        config.data.taskCj.get(i).cPro = checkCjTaskProgress(config.data.taskCj.get(i).type) + "";
                    }
                    list.add(config.data.taskCj.get(i));
                }
            }
            for (int i = 0; i < config.data.taskCj.size(); i++) {
                if (config.data.taskCj.get(i).status == 0) {
                    if (config.data.taskCj.get(i).type == TASK_CJ_TYPE6 ||
                            config.data.taskCj.get(i).type == TASK_CJ_TYPE7 ||
                            config.data.taskCj.get(i).type == TASK_CJ_TYPE8) {
                        config.data.taskCj.get(i).aPro = 1;
                        config.data.taskCj.get(i).cPro = "0";
                    } else {
                        //写入当前任务的进度
                        config.data.taskCj.get(i).aPro = config.data.taskCj.get(i).param;
                        config.data.taskCj.get(i).cPro = checkCjTaskProgress(config.data.taskCj.get(i).type) + "";
                    }
                    list.add(config.data.taskCj.get(i));
                }
            }
            sendTaskConfigCallback("task_cj", list);
        } else {
            checkConfigUpdate();
        }
    }

    /**
     * 查询成就任务当前进度
     *
     * @param type 任务类型
     */
    private int checkCjTaskProgress(int type) {
        // Maps an achievement type to its live counter. Types 6 to 8 and unknown types return 0,
        // because getTaskCj fills those itself.
        if (isConfigReady() && config.data.taskCj != null) {
            if (type == TASK_CJ_TYPE1) {
                return getSolicitCount();
            } else if (type == TASK_CJ_TYPE2) {
                return XSBusiSdk.getSUCCCount();
            } else if (type == TASK_CJ_TYPE3) {
                return getSatisfiedValue();
            } else if (type == TASK_CJ_TYPE4) {
                return AdVideoHelper.getInstance().getVideoCount();
            } else if (type == TASK_CJ_TYPE5) {
                return getMoneyCount();
            } else {
                return 0;
            }
        } else {
            checkConfigUpdate();
            return 0;
        }
    }

    /**
     * 获取每日任务
     */
    public void getTaskDay() {
        // Orders the daily tasks as claimable, then unreached, then claimed. A status outside 0 to
        // 2 would drop a task from the list.
        if (isConfigReady() && config.data.taskDay != null) {
            List<TaskCJConfig.TaskData.TaskBean> list = new ArrayList<>();
            for (int i = 0; i < config.data.taskDay.size(); i++) {
                if (config.data.taskDay.get(i).status == 1) {
                    list.add(config.data.taskDay.get(i));
                }
            }
            for (int i = 0; i < config.data.taskDay.size(); i++) {
                if (config.data.taskDay.get(i).status == 0) {
                    list.add(config.data.taskDay.get(i));
                }
            }
            for (int i = 0; i < config.data.taskDay.size(); i++) {
                if (config.data.taskDay.get(i).status == 2) {
                    list.add(config.data.taskDay.get(i));
                }
            }
            // Progress is filled in after ordering. Type 101 always shows 1 of 1, and type 102
            // copies the string from GameDataService unchanged instead of an int count.
            for (int i = 0; i < list.size(); i++) {
                if(list.get(i).type == TASK_DAY_TYPE1){
                    list.get(i).aPro = 1;
                    list.get(i).cPro = "1";
                }else if(list.get(i).type == TASK_DAY_TYPE2){
                    list.get(i).aPro = list.get(i).param;
                    list.get(i).cPro = ServiceManager.getService(GameDataService.class).getDailyAmount();
                }else{
                    list.get(i).aPro = list.get(i).param;
                    list.get(i).cPro = checkDayTaskProgress(list.get(i).type) + "";
                }
            }
            sendTaskConfigCallback("task_day", list);
        } else {
            checkConfigUpdate();
        }
    }

    /**
     * 查询每日任务当前进度
     *
     * @param type 任务类型
     */
    private int checkDayTaskProgress(int type) {
        // Types 101 and 102 fall to 0 here, but getTaskDay never sends them to this method.
        if (isConfigReady() && config.data.taskDay != null) {
            if (type == TASK_DAY_TYPE3) {
                return getDailySolicitCount();
            } else if (type == TASK_DAY_TYPE4) {
                return XSBusiSdk.getDailySUCCount();
            } else if (type == TASK_DAY_TYPE5) {
                return getDailySatisfiedValue();
            } else if (type == TASK_DAY_TYPE6) {
                return AdVideoHelper.getInstance().getVideoDailyCount();
            } else {
                return 0;
            }
        } else {
            checkConfigUpdate();
            return 0;
        }
    }

    /**
     * 查询可领取奖励任务数量
     */
    public void getTaskRewardCount() {
        // Needs both lists. It counts status-1 tasks, for example 2 achievement and 1 daily giving
        // allCount 3, and sends the counts as JSON under "task_reward_count".
        if (isConfigReady() && config.data.taskCj != null && config.data.taskDay != null) {
            int cjCount = 0;
            int dayCount = 0;
            for (int i = 0; i < config.data.taskCj.size(); i++) {
                if (config.data.taskCj.get(i).status == 1) {
                    cjCount++;
                }
            }
            for (int i = 0; i < config.data.taskDay.size(); i++) {
                if (config.data.taskDay.get(i).status == 1) {
                    dayCount++;
                }
            }
            TaskRewardCountBean rewardCountBean = new TaskRewardCountBean();
            rewardCountBean.allCount = cjCount + dayCount;
            rewardCountBean.cjCount = cjCount;
            rewardCountBean.dayCount = dayCount;
            BridgeHelper.getBridge().XSSdkCallback("task_reward_count", JSON.toJSONString(rewardCountBean));
        } else {
            checkConfigUpdate();
        }
    }

    /**
     * 检查成就任务进度
     *
     * @param type  任务类型
     * @param param 进度值
     */
    public void checkTaskCj(int type, int param) {
        if (!isConfigReady() || config.data.taskCj == null) {
            checkConfigUpdate();
            return;
        }
        boolean change = false;
        // For single-event types only the first unreached task whose param equals the given value
        // is flipped, followed by one notification and one restoreConfig.
        if (type == TASK_CJ_TYPE6 || type == TASK_CJ_TYPE7 || type == TASK_CJ_TYPE8) {
            for (int i = 0; i < config.data.taskCj.size(); i++) {
                if (config.data.taskCj.get(i).type == type && config.data.taskCj.get(i).param == param && config.data.taskCj.get(i).status == 0) {
                    config.data.taskCj.get(i).status = 1;
                    getTaskRewardCount();
                    restoreConfig();
                    return;
                }
            }
            return;
        }
        // Every unreached task of this type whose threshold is at most param is flipped. A counter
        // jumping from 4 to 20 completes thresholds 5, 10 and 20 in one call.
        for (int i = 0; i < config.data.taskCj.size(); i++) {
            if (config.data.taskCj.get(i).type == type && config.data.taskCj.get(i).status == 0 && config.data.taskCj.get(i).param <= param) {
                config.data.taskCj.get(i).status = 1;
                change = true;
            }
        }
        // Notifies and calls restoreConfig once, however many tasks flipped.
        if (change) {
            getTaskRewardCount();
            restoreConfig();
        }
    }

    /**
     * 领取成就任务
     *
     * @param type 任务类型
     * @param id   任务id
     */
    public void onFinishTaskCj(int type, int id) {
        if (!isConfigReady() || config.data.taskCj == null) {
            checkConfigUpdate();
            return;
        }
        for (int i = 0; i < config.data.taskCj.size(); i++) {
            // Only a claimable task with matching type and id becomes claimed. A second claim, or
            // one for an unreached task, matches nothing and sends no callback.
            if (config.data.taskCj.get(i).type == type && config.data.taskCj.get(i).taskId == id && config.data.taskCj.get(i).status == 1) {
                config.data.taskCj.get(i).status = 2;
                getTaskRewardCount();
                restoreConfig();
                return;
            }
        }
    }

    /**
     * 检查每日任务进度
     *
     * @param type  任务类型
     * @param param 进度值
     */
    public void checkTaskDay(int type, int param) {
        if (!isConfigReady() || config.data.taskDay == null) {
            checkConfigUpdate();
            return;
        }
        for (int i = 0; i < config.data.taskDay.size(); i++) {
            // Unlike checkTaskCj, this flips only the first qualifying task per call. With
            // thresholds 3 and 5 and param 6, one call flips one task, and a later call with the
            // same value flips the next.
            if (config.data.taskDay.get(i).type == type && config.data.taskDay.get(i).status == 0 && config.data.taskDay.get(i).param <= param) {
                config.data.taskDay.get(i).status = 1;
                getTaskRewardCount();
                restoreConfig();
                return;
            }
        }
    }

    /**
     * 领取每日任务
     *
     * @param type 任务类型
     * @param id   任务id
     */
    public void onFinishTaskDay(int type, int id) {
        if (!isConfigReady() || config.data.taskDay == null) {
            checkConfigUpdate();
            return;
        }
        for (int i = 0; i < config.data.taskDay.size(); i++) {
            if (config.data.taskDay.get(i).type == type && config.data.taskDay.get(i).taskId == id && config.data.taskDay.get(i).status == 1) {
                config.data.taskDay.get(i).status = 2;
                getTaskRewardCount();
                restoreConfig();
                return;
            }
        }
    }

    /**
     * True when the config and its data are present; the lists inside may still be null.
     */
    public boolean isConfigReady() {
        return config != null && config.data != null;
    }

    /**
     * The list is serialized with fastjson and sent under the given action name.
     */
    private void sendTaskConfigCallback(String action, List<TaskCJConfig.TaskData.TaskBean> list) {
        String json = JSON.toJSONString(list);
        BridgeHelper.getBridge().XSSdkCallback(action, json);
    }

    /**
     * Re-checks both success-count tasks against the counters as they stand now.
     */
    public void checkTaskByInvoicingReward() {
        checkTaskCj(TASK_CJ_TYPE2, XSBusiSdk.getSUCCCount());
        checkTaskDay(TASK_DAY_TYPE4,XSBusiSdk.getDailySUCCount());
    }
    public void checkTaskByVideo(){
        checkTaskCj(TASK_CJ_TYPE4,AdVideoHelper.getInstance().getVideoCount());
        checkTaskDay(TASK_DAY_TYPE6,AdVideoHelper.getInstance().getVideoDailyCount());
    }


    //金额数
    private static final String KEY_MONEY_COUNT = "money_count";
    /**
     * The value is treated as the full total and overwrites the stored one. The task check runs
     * before the store.
     */
    public void setMoneyCount(int moneyCount){
        checkTaskCj(TASK_CJ_TYPE5,moneyCount);
        DataCenter.putInt(KEY_MONEY_COUNT,moneyCount);
    }

    public int getMoneyCount(){
        return DataCenter.getInt(KEY_MONEY_COUNT,0);
    }
    /**
     * The amount is passed as the progress value for type 102 without being stored here.
     */
    public void onTaskDayMoney(int money){
        checkTaskDay(TASK_DAY_TYPE2,money);
    }


    //拉新总数
    private static final String KEY_SOLICIT_COUNT = "solicit_count";
    private static final String KEY_DAILY_SOLICIT_COUNT = "daily_solicit_count";
    private static final String KEY_DAILY_TASK_DATE = "daily_task_date";
    /**
     * Adds solicitCount to the stored total; for example 7 stored plus 3 checks type 1 against 10.
     * Today's count is raised by 3 and checked as well. The new total is written only after both
     * checks.
     */
    public void setSolicitCount(int solicitCount){
        int totalSolicitCount = getSolicitCount() + solicitCount;
        checkTaskCj(TASK_CJ_TYPE1,totalSolicitCount);
        addDailySolicitCount(solicitCount);
        checkTaskDay(TASK_DAY_TYPE3,getDailySolicitCount());
        DataCenter.putInt(KEY_SOLICIT_COUNT,totalSolicitCount);
    }

    public int getSolicitCount(){
        return DataCenter.getInt(KEY_SOLICIT_COUNT,0);
    }

    /**
     * Calls checkDailyData first, so a count left from an earlier day reads as 0.
     */
    public int getDailySolicitCount(){
        checkDailyData();
        return DataCenter.getInt(KEY_DAILY_SOLICIT_COUNT,0);
    }
    public void addDailySolicitCount(int dailySolicitCount){
        // Reads through getDailySolicitCount, which clears a stale day before adding. It then
        // stamps today's date, which marks both daily keys as current.
        DataCenter.putInt(KEY_DAILY_SOLICIT_COUNT,getDailySolicitCount() + dailySolicitCount);
        DataCenter.putString(KEY_DAILY_TASK_DATE,sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime())));
    }

    /**
     * Produces a two-digit-year date string in the default time zone. Days are compared only by
     * string equality.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");

    /**
     * Removes both daily counters when the stored date differs from today or was never written,
     * because a null never equals curDate. It does not write a date itself, so the removal repeats
     * until an add method stamps one. This day check uses TimeService, while checkConfigUpdate
     * uses XSSdk time and Utils.isSameDay.
     */
    private synchronized void checkDailyData(){
        String curDate = sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
        String date = DataCenter.getString(KEY_DAILY_TASK_DATE,null);
        if(curDate.equals(date)){
            return;
        }
        DataCenter.remove(KEY_DAILY_SOLICIT_COUNT);
        DataCenter.remove(KEY_DAILY_SATISFIED_VALUE);
    }


    //满意度总数
    private static final String KEY_SATISFIED_VALUE = "satisfied_value";
    private static final String KEY_DAILY_SATISFIED_VALUE = "daily_satisfied_value";

    public void setSatisfiedValue(int satisfiedValue){
        // Unlike setSolicitCount, satisfiedValue is taken as the full total, not added to the
        // stored one. What it gained over the stored total is added to today's value.
        checkTaskCj(TASK_CJ_TYPE3,satisfiedValue);
        // Must run before the new total is stored below, or the difference would always be 0. For
        // example, a stored 50 and a new 65 add 15 to today, and a lower new total subtracts.
        addDailySatisfiedValue(satisfiedValue - getSatisfiedValue());
        checkTaskDay(TASK_DAY_TYPE5,getDailySatisfiedValue());
        DataCenter.putInt(KEY_SATISFIED_VALUE,satisfiedValue);
        //取现提示
        ServiceManager.getService(WithdrawServiceV6.class).checkWithdrawTip();
    }
    /**
     * Returns the last stored full total, or 0 if none was stored.
     */
    public int getSatisfiedValue(){
        return DataCenter.getInt(KEY_SATISFIED_VALUE,0);
    }
    /**
     * Returns today's satisfied gain, or 0 once the stored date is no longer today.
     */
    public int getDailySatisfiedValue(){
        checkDailyData();
        return DataCenter.getInt(KEY_DAILY_SATISFIED_VALUE,0);
    }

    /**
     * Like addDailySolicitCount, it reads through the reset check, adds the delta (which may be
     * negative) and stamps today's date.
     */
    public void addDailySatisfiedValue(int dailySatisfiedValue){
        DataCenter.putInt(KEY_DAILY_SATISFIED_VALUE,getDailySatisfiedValue() + dailySatisfiedValue);
        DataCenter.putString(KEY_DAILY_TASK_DATE,sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime())));
    }

}
