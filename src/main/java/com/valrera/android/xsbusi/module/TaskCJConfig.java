/*
 * Response holder for the task configuration, splitting task entries into a daily list and a
 * second list of the same entry shape.
 */
package com.valrera.android.xsbusi.module;

import java.util.List;

public class TaskCJConfig extends BaseRespBean {

    public TaskData data;

    public static class TaskData {

        public List<TaskBean> taskDay;
        public List<TaskBean> taskCj;

        public static class TaskBean {
            public int taskId;
            public String cPro;
            public int aPro;
            public int param;
            public int type;
            public int status;
        }
    }
}
