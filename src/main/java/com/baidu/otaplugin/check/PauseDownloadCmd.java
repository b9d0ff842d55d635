package com.baidu.otaplugin.check;

import com.baidu.downloadlib.api.JobManager;

/**
 * Pauses a download job and finishes at once; pausing also drops the job so its target can start
 * again.
 */
public class PauseDownloadCmd extends OtaTask {
    private final String jobId;

    public PauseDownloadCmd(String pid, String jid) {
        super(pid);
        jobId = jid;
    }

    @Override
    protected void onExecute() {
        JobManager.pauseJob(jobId);
        finishTask();
    }

    @Override
    protected int getTaskType() {
        return 0;
    }
}
