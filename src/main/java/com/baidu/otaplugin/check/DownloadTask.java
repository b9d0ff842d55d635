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
     * filePath stays empty until JobManager returns a path.
     */
    private String taskId = "";
    private String filePath = "";
    private IDownloadListener listener;
    private long startTime = 0;
    /**
     * -1 when built by the two-argument constructor; passed unchanged to setSizeHint.
     */
    private final int threadNum;

    public DownloadTask(String pid, IDownloadListener listener) {
        super(pid);
        this.threadNum = -1;
        this.listener = listener;
        if (listener == null) {
            OtaLogger.warn(LOG_TAG, "listener is null");
        }
    }

    public DownloadTask(String pid, IDownloadListener listener, int threadNum) {
        super(pid);
        this.threadNum = threadNum;
        this.listener = listener;
        if (listener == null) {
            OtaLogger.warn(LOG_TAG, "listener is null");
        }
    }

    private void setListener(IDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onExecute() {
        // Read before the checks below so that a failure report on the -1 path still carries the
        // task id.
        this.taskId = otaInfo.getInfo();

        if (otaInfo.isIncomplete()) {
            notifyListener(-1, "please call check_update");
        } else if (TextUtils.isEmpty(taskId)) {
            notifyListener(-1, "taskId is null");
        } else {
            // Always true in this class. If another type-30 task for the same pid is found, it
            // keeps downloading and takes over this caller's listener, and this task ends without
            // starting a second download.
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

            String savePath = PackageUtil.getUpdateFile(otaInfo.getPid());
            // The package SHA-1, not this.taskId, is passed as startDownload's taskId parameter,
            // which shadows the field.
            startDownload(otaInfo.getSha1(), savePath);
        }
    }

    @Override
    protected int getTaskType() {
        return 30;
    }

    public String getFilePath() {
        return filePath;
    }

    private void startDownload(String taskId, String savePath) {
        DownloadRequest request = DownloadTaskImpl.create(taskId, savePath);
        request.setCallback(this);
        request.setSizeHint(threadNum);
        // Passes the progress stored in otaInfo as the request index.
        request.setIndex(otaInfo.getProgress());

        // One try covers all four options. If parsing throws, that option and every later one are
        // skipped, but the download still starts.
        try {
            String luoPO = OtaAdviser.inst.getOption(1);
            // An empty option leaves the request's default unchanged.
            if (luoPO.length() > 0) {
                request.setPriority(Integer.parseInt(luoPO));
            }

            String maxCount = OtaAdviser.inst.getOption(2);
            if (maxCount.length() > 0) {
                request.setState(Integer.parseInt(maxCount));
            }

            String maxSpeed = OtaAdviser.inst.getOption(3);
            if (maxSpeed.length() > 0) {
                request.setRetry(Integer.parseInt(maxSpeed));
            }

            String timeout = OtaAdviser.inst.getOption(4);
            if (timeout.length() > 0) {
                request.setRetries(Integer.parseInt(timeout));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty or null path ends the task without calling the listener or sending a report.
        String filePath = JobManager.startJob(request);
        if (TextUtils.isEmpty(filePath)) {
            finishTask();
        } else {
            this.filePath = filePath;
        }
    }

    /**
     * Codes: -1 local failure (also reported), 0 start, 1 progress, 2 paused, 3 finished, 4
     * download error. The terminal codes (-1, 2, 3, 4) finish the task before calling the
     * listener. Unknown codes are ignored.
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
                    // Code 1 must carry a Float; -1 and 4 must carry a String, or the cast throws.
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
        // Percent truncated to two decimals, e.g. 1234 of 5000 -> 2468 -> 24.68; 1 of 3 -> 33.33.
        // A zero total yields NaN or Infinity, which the int cast turns into 0 or
        // Integer.MAX_VALUE.
        progress = (int) (progress * 100f / total * 100f) / 100f;
        OtaLogger.verbose(LOG_TAG, "progress:" + progress);
        notifyListener(1, progress);
    }

    @Override
    public void onFinish() {
        notifyListener(3, null);
        // Result 0 means success; the time is milliseconds since onStart.
        reportResult(0, "", System.currentTimeMillis() - startTime);
    }

    @Override
    public void onPause() {
        notifyListener(2, null);
    }

    /**
     * Every onResult call is handled as a failure: the listener is notified, code 1 is reported,
     * and then the failure may be recorded.
     */
    @Override
    public void onResult(String msg, int result) {
        notifyListener(4, msg);
        reportResult(1, msg, 0);
        onDownloadFailed(result);
    }

    private void onDownloadFailed(int result) {
        // Recording happens only when extension option 5 is exactly "1".
        if (getTaskType() == 30
                && "1".equals(OtaAdviser.inst.getOption(5))) {

            // 记录下载错误
            otaInfo.putBoolean(OtaInfo.KeyType.DOWNLOAD_FAIL, true);
            // Stores the library's result code.
            otaInfo.putInt(OtaInfo.KeyType.DOWNLOAD_LIMITSPEED, result);
            otaInfo.setListener(listener);
        }
    }

    /**
     * code 0 means success and 1 means failure. time is added only when positive, and reason only
     * when error is non-empty.
     */
    private void reportResult(int code, String error, long time) {
        OtaLogger.debugFormat(LOG_TAG, "pid=%s-" + "Download:code=%d,taskId=%s", pid, code, taskId);
        if (code != 0)
            OtaLogger.warnFormat(LOG_TAG, "pid=%s-" + "Download:error=%s", pid, error );

        OtaReporter.ReportItem item = OtaReporter.newItemWithCallback(
                true, Constants.REPORT_DOWNLOAD, pid);
        if (item != null) {
            item.put("taskid", taskId);
            item.put("newver", otaInfo.getUrl());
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
