package com.baidu.otaplugin.check;

import com.baidu.commonlib.interfaces.ICheckUpdateListener;

/**
 * Type 60, the automatic check that ScheduleCheckJob submits; it is skipped while a manual command
 * runs for the same pid.
 */
public class ScheduleCheckUpdateCmd extends CheckUpdateCmd {

    public ScheduleCheckUpdateCmd(String pid, ICheckUpdateListener l) {
        super(pid, l);
    }

    @Override
    protected int getTaskType() {
        return 60;
    }
}
