/*
 * Base class for queued OTA commands. The constructor binds a pid to its OtaInfo from OtaAdviser,
 * and execute cancels older commands for that pid before running the subclass's onExecute.
 * finishTask removes the task from CmdExecutor.
 */
package com.baidu.otaplugin.check;

import com.baidu.otaplugin.impl.OtaAdviser;
import com.baidu.otaplugin.infos.OtaInfo;
import com.baidu.otaplugin.utils.OtaLogger;

import static com.baidu.otaplugin.constants.Constants.LOG_TAG;

/**
 * OTA 任务基类
 */
public abstract class OtaTask {

    String pid;
    boolean cancelled = false;
    OtaInfo otaInfo;

    OtaTask(String pid) {
        this.pid = pid;
        otaInfo = OtaAdviser.inst.getOtaInfo(pid);
    }

    void execute() {
        // 任务类型在10到40之间时，执行前先取消同一个pid的旧命令
        int taskType = getTaskType();
        // Download (30) and upgrade (40) both fall in this range, so starting either one cancels
        // the pid's other commands first.
        if (taskType <= 40 && taskType >= 10) {
            CmdExecutor.cancelCmds(pid);
        }

        OtaLogger.debugFormat(LOG_TAG, "execute cmd=%d,pid=%s", taskType, pid);
        onExecute();
    }

    void cancel() {
        this.cancelled = true;
    }

    void finishTask() {
        CmdExecutor.finishCmd(this);
    }

    public String getPid() {
        return pid;
    }

    abstract int getTaskType();

    abstract void onExecute();
}
