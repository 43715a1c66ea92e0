/*
 * Tests TaskService's daily tasks and achievements through the lists it sends the game under
 * task_day and task_cj, and the counts under task_reward_count. Progress goes in through
 * setSolicitCount, checkTaskDay, checkTaskCj and setSatisfiedValue, and claims through
 * onFinishTaskDay and onFinishTaskCj. statuses turns a list into taskId:status pairs, with 1 for a
 * reached task, so most checks compare a string prefix. A new day is faked by rewriting dates and
 * the stored config in DataCenter before restartApp.
 */
package com.valrera.android.xsbusi.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.sdk.SdkTestBase;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.database.DataCenter;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TaskServiceTest extends SdkTestBase {

    private TaskService tasks() {
        // Looked up on every call, so calls after restartApp reach whatever ServiceManager returns
        // at that point.
        return ServiceManager.getService(TaskService.class);
    }

    private JSONArray taskDay() {
        tasks().getTaskDay();
        // There is no await: the list must already have been heard when getTaskDay returns.
        return JSON.parseArray(lastHeard("task_day"));
    }

    private JSONArray taskCj() {
        tasks().getTaskCj();
        return JSON.parseArray(lastHeard("task_cj"));
    }

    private JSONObject count() {
        return JSON.parseObject(lastHeard("task_reward_count"));
    }

    /** "taskId:status" of each task, in the order the game gets them. */
    private static String statuses(JSONArray list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.getJSONObject(i).getIntValue("taskId")).append(':').append(list.getJSONObject(i).getIntValue("status")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void theGameListsProgressesAndClaimsTasks() {
        JSONArray day = taskDay();
        // At the start only 1001 is reached, and its progress cPro is 1.
        assertEquals("1001:1 1002:0 1003:0 1004:0 1005:0 1006:0 1007:0 1008:0", statuses(day));
        assertEquals("1", day.getJSONObject(0).getString("cPro"));
        assertEquals("0", day.getJSONObject(1).getString("cPro"));
        assertEquals(15, taskCj().size());

        tasks().setSolicitCount(2);
        tasks().setSolicitCount(3);
        // Five in all reach both solicit achievements at once; the daily one needs one.
        JSONArray cj = taskCj();
        // 2 + 3 = 5 solicits reach achievements 1 and 2 together; achievement 3 is not reached.
        assertEquals("1:1 2:1 3:0", statuses(cj).substring(0, 11));
        assertEquals("5", cj.getJSONObject(1).getString("cPro"));
        assertEquals(5, cj.getJSONObject(1).getIntValue("aPro"));
        // Reached daily tasks move ahead, so 1003 now sorts before 1002.
        assertEquals("1001:1 1003:1", statuses(taskDay()).substring(0, 13));
        // Four are reached in all: daily tasks 1001 and 1003 and achievements 1 and 2.
        assertEquals(4, count().getIntValue("allCount"));
        assertEquals(2, count().getIntValue("cjCount"));

        tasks().onFinishTaskCj(1, 1);
        assertEquals(1, count().getIntValue("cjCount"));
        // Claiming achievement 1 removes it from the list: 15 − 1 = 14.
        assertEquals(14, taskCj().size());
        heard.clear();
        tasks().onFinishTaskCj(1, 1);
        assertNull(lastHeard("task_reward_count"));
    }

    @Test
    public void dailyTasksUnlockOneAtATimeAndOneShotAchievementsMatchExactly() {
        tasks().checkTaskDay(104, 10);
        // Each checkTaskDay of type 104 reaches one more task of that type, first 1004 and then
        // 1005.
        assertEquals("1001:1 1004:1 1002:0", statuses(taskDay()).substring(0, 20));
        tasks().checkTaskDay(104, 10);
        assertEquals("1001:1 1004:1 1005:1", statuses(taskDay()).substring(0, 20));

        tasks().checkTaskCj(6, 2);
        // Param 2 reaches achievement 13, which moves to the head of the list. Param 3 then
        // matches none.
        assertEquals("13:1 1:0", statuses(taskCj()).substring(0, 8));
        heard.clear();
        tasks().checkTaskCj(6, 3);
        assertNull(lastHeard("task_reward_count"));
    }

    @Test
    public void todaysSatisfactionIsWhatTheTotalGainedToday() {
        tasks().setSatisfiedValue(100);
        DataCenter.putString("daily_task_date", "00-01-01");
        tasks().setSatisfiedValue(120);
        tasks().setSatisfiedValue(130);
        // The new day's baseline is the total before its first value, 100. That gives 130 − 100 =
        // 30 for today, while the total reads 130.
        assertEquals(30, tasks().getDailySatisfiedValue());
        assertEquals(130, tasks().getSatisfiedValue());
    }

    @Test
    public void statusesSurviveARestartAndDailyOnesResetOnANewDay() throws Exception {
        tasks().onFinishTaskDay(101, 1001);
        tasks().setSolicitCount(1);
        restartApp();
        // 1001, claimed before the restart, no longer leads the list, and 1003 stays reached from
        // the solicit.
        assertEquals("1003:1 1002:0", statuses(taskDay()).substring(0, 13));
        assertEquals(1, tasks().getDailySolicitCount());

        JSONObject stored = JSON.parseObject(DataCenter.getString("config_TaskService", null));
        stored.put("timeStamp", System.currentTimeMillis() - 24L * 3600 * 1000);
        DataCenter.putString("config_TaskService", stored.toJSONString());
        DataCenter.putString("daily_task_date", "00-01-01");
        restartApp();
        // On the new day 1001 is reached again and the daily solicit count falls to 0, while the
        // total of 1 and achievement 1 stay.
        assertEquals("1001:1 1002:0 1003:0", statuses(taskDay()).substring(0, 20));
        assertEquals(0, tasks().getDailySolicitCount());
        assertEquals(1, tasks().getSolicitCount());
        // Achievements stay as they were.
        assertEquals("1:1", statuses(taskCj()).substring(0, 3));
    }
}
