/*
 * Runs one package download for a pid and passes the download library's callbacks on to an
 * optional IDownloadListener. The base class's execute calls onExecute, which checks the cached
 * otaInfo, may hand the listener to a manual download already queued, or else builds a
 * DownloadRequest and starts it through JobManager. The library then drives onStart, onProgress,
 * onFinish, onPause and onError. Each ending callback removes the task from CmdExecutor through
 * finishTask, and finish and error outcomes are reported through OtaReporter.
 */
package com.baidu.otaplugin.check;

import android.text.TextUtils;

import com.baidu.commonlib.interfaces.IDownloadListener;
import com.baidu.downloadlib.api.DownloadCallback;
import com.baidu.downloadlib.api.DownloadRequest;
import com.baidu.downloadlib.api.JobManager;
import com.baidu.downloadlib.task.DownloadTaskImpl;
import com.baidu.otaplugin.constants.Constants;
import com.baidu.otaplugin.impl.OtaAdviser;
import com.baidu.otaplugin.infos.OtaInfo;
import com.baidu.otaplugin.utils.OtaLogger;
import com.baidu.otaplugin.utils.OtaReporter;
import com.baidu.otaplugin.utils.PackageUtil;

import static com.baidu.otaplugin.constants.Constants.LOG_TAG;

/**
 * 下载任务
 */
public class DownloadTask extends OtaTask implements DownloadCallback {

    /**
     * taskId is set from otaInfo when the task runs and is sent with every download report;
     * jobId stays empty until JobManager returns one.
     */
    private String taskId = "";
    private String jobId = "";
    /**
     * May be null, since every notification checks it. An older queued manual download can have it
     * replaced through setListener.
     */
    private IDownloadListener listener;
    /**
     * Set in onStart. onFinish reports the milliseconds elapsed since then, and a difference of
     * zero or less is left out of the report.
     */
    private long startTime = 0;
    /**
     * -1 when built by the two-argument constructor; passed unchanged to setSpeedLimit.
     */
    private final int speedLimit;

    /**
     * A null listener is allowed and only logged, so the download still runs but its callbacks
     * reach no one.
     */
    public DownloadTask(String pid, IDownloadListener listener) {
        super(pid);
        this.speedLimit = -1;
        this.listener = listener;
        if (listener == null) {
            OtaLogger.warn(LOG_TAG, "listener is null");
        }
    }

    public DownloadTask(String pid, IDownloadListener listener, int speedLimit) {
        super(pid);
        this.speedLimit = speedLimit;
        this.listener = listener;
        if (listener == null) {
            OtaLogger.warn(LOG_TAG, "listener is null");
        }
    }

    /**
     * Called only by a newer manual download for the same pid, so this running download then
     * reports to the newer caller's listener.
     */
    private void setListener(IDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onExecute() {
        this.taskId = otaInfo.getTaskId();

        // Incomplete info and a missing taskId both end the task and report result 1 before any
        // download starts.
        if (otaInfo.isIncomplete()) {
            notifyListener(-1, "please call check_update");
        } else if (TextUtils.isEmpty(taskId)) {
            notifyListener(-1, "taskId is null");
        } else {
            if (getTaskType() == 30) {
                // 手动下载如果覆盖，则替换前一次任务的listener
                DownloadTask taskCmd = (DownloadTask) CmdExecutor.findCmd(pid, 30, 0);
                if (taskCmd != null && taskCmd != this) {
                    OtaLogger.debug(LOG_TAG, "manual download listener replaced");
                    taskCmd.setListener(listener);
                    finishTask();
                    return;
                }
            }

            // UpgradeTask later looks for the package at this same getUpdateFile path.
            String savePath = PackageUtil.getUpdateFile(otaInfo.getPid());
            startDownload(otaInfo.getUrl(), savePath);
        }
    }

    @Override
    protected int getTaskType() {
        return 30;
    }

    public String getJobId() {
        return jobId;
    }

    private void startDownload(String url, String savePath) {
        DownloadRequest request = DownloadTaskImpl.create(url, savePath);
        request.setCallback(this);
        request.setSpeedLimit(speedLimit);
        // Passes the file size stored in otaInfo, so a known size skips the HEAD request.
        request.setFileSize(otaInfo.getFileSize());

        // Options 1 to 4 are strings from OtaAdviser, and an empty one leaves the library's
        // default. A non-numeric value throws NumberFormatException, which is caught here, so any
        // options after it are skipped but the download still starts.
        try {
            String progressInterval = OtaAdviser.inst.getOption(1);
            if (progressInterval.length() > 0) {
                request.setProgressInterval(Integer.parseInt(progressInterval));
            }

            String connectTimeout = OtaAdviser.inst.getOption(2);
            if (connectTimeout.length() > 0) {
                request.setConnectTimeout(Integer.parseInt(connectTimeout));
            }

            String readTimeout = OtaAdviser.inst.getOption(3);
            if (readTimeout.length() > 0) {
                request.setReadTimeout(Integer.parseInt(readTimeout));
            }

            String retries = OtaAdviser.inst.getOption(4);
            if (retries.length() > 0) {
                request.setRetries(Integer.parseInt(retries));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty or null id ends the task without calling the listener or sending a report.
        String jobId = JobManager.startJob(request);
        if (TextUtils.isEmpty(jobId)) {
            finishTask();
        } else {
            // Stored so getJobId can return it. The local variable has the same name, so the this
            // qualifier is needed.
            this.jobId = jobId;
        }
    }

    /**
     * Maps internal codes to listener calls: -1 is an error before start, 0 prepare, 1 progress, 2
     * paused, 3 finished and 4 a download error. Codes -1, 2, 3 and 4 call finishTask before the
     * listener, so CmdExecutor drops the task before the host hears the outcome. Only -1 reports
     * here; onFinish and onError send their own reports, and a pause sends none.
     */
    private void notifyListener(int code, Object value) {
        switch (code) {
            case -1: {
                String error = (String) value;
                finishTask();
                reportResult(1, error, 0);
                if (listener != null) {
                    listener.onFailed(error);
                }
                break;
            }

            case 0:
                if (listener != null) {
                    listener.onPrepare();
                }
                break;

            case 3:
                finishTask();
                if (listener != null) {
                    listener.onFinished();
                }
                break;

            case 1:
                if (listener != null) {
                    // The value arrives as a boxed Float from onProgress.
                    listener.onProgress((float) value);
                }
                break;

            case 2:
                finishTask();
                if (listener != null) {
                    listener.onPaused();
                }
                break;

            case 4:
                finishTask();
                if (listener != null) {
                    listener.onFailed((String) value);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onStart() {
        startTime = System.currentTimeMillis();
        notifyListener(0, "");
    }

    @Override
    public void onProgress(float progress, float total) {
        // Gives a percentage cut to two decimals, not rounded. For example, progress 1 of total 3
        // gives 1*100/3*100 = 3333.33, which becomes int 3333 and then 33.33.
        progress = (int) (progress * 100f / total * 100f) / 100f;
        OtaLogger.verbose(LOG_TAG, "progress:" + progress);
        notifyListener(1, progress);
    }

    @Override
    public void onFinish() {
        notifyListener(3, null);
        // The report goes out after the listener is told, with the time elapsed since onStart.
        reportResult(0, "", System.currentTimeMillis() - startTime);
    }

    @Override
    public void onPause() {
        notifyListener(2, null);
    }

    /**
     * The listener is notified, code 1 is reported, and then the failure may be recorded.
     */
    @Override
    public void onError(String msg, int speedLimit) {
        notifyListener(4, msg);
        reportResult(1, msg, 0);
        onDownloadFailed(speedLimit);
    }

    private void onDownloadFailed(int speedLimit) {
        // Failures are recorded only when option 5 is exactly "1". Otherwise the failure is
        // reported but not stored in otaInfo.
        if (getTaskType() == 30
                && "1".equals(OtaAdviser.inst.getOption(5))) {

            // 记录下载错误
            otaInfo.putBoolean(OtaInfo.KeyType.DOWNLOAD_FAIL, true);
            // Stores the speed limit, so a resumed download keeps it.
            otaInfo.putInt(OtaInfo.KeyType.DOWNLOAD_LIMITSPEED, speedLimit);
            // The listener is stored on otaInfo together with the failure flag and the speed
            // limit.
            otaInfo.setListener(listener);
        }
    }

    /**
     * Code 0 means success and 1 means failure. The time entry is added only when positive and the
     * reason only when non-empty, and a null item from OtaReporter skips the report.
     */
    private void reportResult(int code, String error, long time) {
        OtaLogger.debugFormat(LOG_TAG, "pid=%s-" + "Download:code=%d,taskId=%s", pid, code, taskId);
        if (code != 0)
            OtaLogger.warnFormat(LOG_TAG, "pid=%s-" + "Download:error=%s", pid, error );

        OtaReporter.ReportItem item = OtaReporter.newItemWithCallback(
                true, Constants.REPORT_DOWNLOAD, pid);
        if (item != null) {
            item.put("taskid", taskId);
            item.put("newver", otaInfo.getVersion());
            item.put("result", code + "");
            if (time > 0) {
                item.put("time", time + "");
            }
            if (!TextUtils.isEmpty(error)) {
                item.put("reason", error);
            }
            OtaReporter.reportItem(pid, item);
        }
    }

}
