/*
 * Runs one resumable download through to a single final result and acts as the listener its worker
 * threads call back into. start probes the size with a HEAD request when none was given.
 * prepareFile then reuses or discards the target and temp files, has the request split the range
 * into blocks, and hands the blocks to the ThreadManager. The worker callbacks onBytesRead,
 * onStopped and onError are synchronized on this job and share downloadedBytes and errorLog. When
 * the pool goes idle, finishDownload closes the temp file, renames it on success, reports
 * completion, pause or error, and unregisters the job; a failed run is restarted up to
 * task.getRetries() times first.
 */
package com.baidu.downloadlib.task;

import com.baidu.downloadlib.api.DownloadRequest;
import com.baidu.downloadlib.api.JobManager;
import com.baidu.downloadlib.api.SpeedCallback;
import com.baidu.downloadlib.api.SpeedController;
import com.baidu.downloadlib.util.DownloadLog;
import com.baidu.downloadlib.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 断点续传文件下载.
 *
 */
public class DownloadJob implements com.baidu.downloadlib.api.DownloadJob, SpeedCallback {

    private final String jobId;

    /**
     * 下载临时文件
     */
    private File tempFile;

    /**
     * 下载速度控制
     */
    private final SpeedController speedController;

    private final DownloadRequest task;

    /**
     * Open handle on the temp file during a run. A non-null value means running, so startDownload
     * refuses a second start; finishDownload sets it back to null so a retry can start again.
     */
    private RandomAccessFile tempRaf;

    /**
     * 下载文件总长度
     */
    private int totalLength;

    /**
     * Error text gathered from every worker during one run. If it is still empty when the pool
     * goes idle, the run succeeded; it is replaced at each start and cleared after each finish.
     */
    private StringBuffer errorLog;

    /**
     * Counts retries over the job's whole life and is never reset, so a getRetries() of 2 allows
     * three runs in total.
     */
    private int retryCount = 0;

    /**
     * 已下载的字节数
     */
    private int downloadedBytes = 0;

    /**
     * 上一次上报进度的执行时间
     */
    private long lastProgressTime = 0L;

    private final ThreadManager threadPool;

    /**
     * Becomes true once worker threads hold the temp file; until then the finally block in
     * startDownload closes the file itself.
     */
    private boolean threadsStarted = false;

    /**
     * 构造方法
     *
     * @param t   下载任务
     * @param jobId 任务id
     */
    public DownloadJob(DownloadRequest t, String jobId) {
        // Registers itself as the task's job listener so that worker threads' onBytesRead,
        // onStopped and onError land here. A positive length from task.getFileSize() skips the
        // HEAD request.
        threadPool = new ThreadManager();
        this.jobId = jobId;
        task = t;
        speedController = new SpeedLimiter(this, t.getSpeedLimit());
        task.setSpeedController(speedController);
        task.setJobListener(this);
        tempFile = new File(t.getTempPath());
        totalLength = task.getFileSize();
        DownloadLog.info("fileSize:%d", totalLength);
    }

    /**
     * 开始下载
     */
    @Override
    public void start() {
        startDownload(false);
    }

    /**
     * 开始下载
     *
     * @param retry 是否重试
     */
    private void startDownload(boolean retry) {
        // A second start while a run holds the temp file is ignored.
        if (null != tempRaf) {
            DownloadLog.warn("job is running");
            return;
        }
        DownloadLog.info("start download,try=%s", retry + "");

        errorLog = new StringBuffer();
        if (!retry)
            notifyStart();

        HttpRequest c = null;
        try {
            // A length of zero or less, including -1 from a HEAD response without a
            // Content-Length, leaves the whole file as one block of unknown size.
            if (totalLength <= 0) {
                c = HttpRequest.request(task.getUrl(), "HEAD");//第一次，需要探测文件大小
                c.setConnectTimeout(task.getConnectTimeout()).setReadTimeout(task.getReadTimeout()).connect();
                totalLength = c.getContentLength();
                DownloadLog.info("HEAD request fileLength:%d", totalLength);
            }
            prepareFile();
        } catch (Exception ex) {
            // Any failure in the size probe or in preparing files ends the job with an error
            // result and does not retry.
            ex.printStackTrace();
            failWith(ex.toString());
        } finally {

            // Once threads are started the temp file stays open, and finishDownload closes it
            // later.
            if (!threadsStarted && tempRaf != null) {
                try {
                    tempRaf.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (c != null)
                c.disconnect();
        }
    }

    /**
     * 暂停下载任务
     */
    @Override
    public void pause() {
        DownloadLog.info("pause download");
        // Stops every worker. Each one that exits calls onStopped, and the one that leaves the
        // pool idle makes the job report a pause, or an error if one was already logged.
        threadPool.stopAll();
    }

    @Override
    public String getJobId() {
        return jobId;
    }

    /**
     * 检查本地文件，准备临时文件并启动下载线程
     */
    private void prepareFile() throws IOException {
        final File tgt = new File(task.getPath());
        // A target of exactly the expected length counts as already downloaded. The job completes
        // at once without opening a temp file, so no rename happens.
        if (tgt.exists()) {
            if (tgt.length() == totalLength) {
                finishDownload(0, true);
                DownloadLog.warn("file's already exist");
                return;
            }

            // A target of any other length is deleted before the download.
            DownloadLog.warn("remote file's changed, del file:" + tgt.delete());
        }
        tempFile = new File(task.getTempPath());
        boolean isInit;
        // A temp file of another length is discarded. isInit true also makes initBlocks drop the
        // saved block positions.
        if (tempFile.length() == 0L)
            isInit = true;
        else if (tempFile.length() != totalLength) {
            DownloadLog.warn("remote file's changed, del tmp file:" + tempFile.delete());
            isInit = true;
        } else
            isInit = false;

        //只有没有开始下载或者文件整体发生了变化的情况下，才进行检测
        if (isInit && totalLength > 0 && !StorageUtils.hasEnoughSpace(totalLength, task.getTempPath())) {
            failWith("No space left on device");
        } else {
            // setLength sizes the file to the full length, so each worker can seek straight to its
            // block's offset.
            tempRaf = new RandomAccessFile(tempFile, "rw");
            if (totalLength > 0)
                tempRaf.setLength(totalLength);

            task.initBlocks(totalLength, isInit);

            // Must run after initBlocks and before threads start, because it sums the blocks still
            // queued.
            restoreProgress();
            DownloadLog.info("read last bytes:%d", downloadedBytes);
            // Passing null means no connection is pre-opened, so each thread connects on its own,
            // with a Range header when the size is known.
            threadPool.startJob(task, tempFile, null);
            threadsStarted = true;
        }
    }

    private void restoreProgress() {
        downloadedBytes = task.getDownloadedBytes();
    }

    /**
     * 上报下载进度
     *
     * @param bytes 本次读取的字节数
     */
    @Override
    public void onBytesRead(int bytes) {
        // Several worker threads call this at once, so the counter and the throttle time are
        // updated under the job's lock.
        synchronized (this) {
            downloadedBytes += bytes;

            speedController.reportBytes(bytes);

            // Progress is reported no more often than every task.getProgressInterval() ms (300 by
            // default).
            if (System.currentTimeMillis() - lastProgressTime > task.getProgressInterval()) {
                lastProgressTime = System.currentTimeMillis();
                if (totalLength > 0) {
                    task.getCallback().onProgress(downloadedBytes, totalLength);
                } else {
                    DownloadLog.info("single task download bytes=%d", downloadedBytes);
                }
            }
            // The last byte always forces a report that the throttle above may have skipped. A
            // 1000-byte file reaching 1000 reports 1000/1000 even inside the interval.
            if (totalLength > 0 && downloadedBytes == totalLength) {
                task.getCallback().onProgress(downloadedBytes, totalLength);
            }
        }
    }

    @Override
    public void onStopped() {
        synchronized (this) {
            // Only the thread that leaves the pool idle finishes the job; earlier ones find it
            // still busy and return.
            if (threadPool.isIdle()) {
                DownloadLog.info("all tasks paused");
                if (errorLog.length() == 0)
                    finishDownload(1, true);
                else
                    finishDownload(2, true);
            }
        }
    }

    @Override
    public void onError(String error) {
        synchronized (this) {
            // A thread that simply runs out of blocks passes an empty string, which adds nothing.
            // A pool that goes idle with nothing logged therefore finishes with result 0.
            errorLog.append(error);
            if (threadPool.isIdle()) {
                DownloadLog.info("all tasks done");
                if (errorLog.length() == 0)
                    finishDownload(0, true);
                else {
                    DownloadLog.warn("try reason:%s", errorLog.toString());
                    if (!retryDownload())
                        finishDownload(2, true);
                }
            }
        }
    }

    @Override
    public void onThreadCountChange(int count) {
        // At most one thread is started or paused per call, whatever the difference. Asked for 3
        // with 5 running gives delta -2, and pauseLast still runs only once.
        int oldCount = threadPool.runningCount();
        if (count != oldCount) {
            int delta = count - oldCount;
            if (delta < 0) {
                threadPool.pauseLast();
            } else {
                threadPool.startTask(task, tempFile);
            }
        }
    }

    /**
     * 重试机制
     *
     * @return 是否进行了重试
     */
    private boolean retryDownload() {
        ++retryCount;
        // With the default of 2 retries, failures 1 and 2 retry. Failure 3 makes retryCount 3 > 2,
        // so the error is reported.
        boolean tryDownload = retryCount <= task.getRetries();
        if (tryDownload) {
            DownloadLog.warn("try download,time:%d", retryCount);
            // finishDownload(2, false) closes the temp file and nulls tempRaf without notifying or
            // shutting the pool down. That lets startDownload(true) pass its running check and
            // reopen the same file, and onStart is not sent again.
            finishDownload(2, false);
            startDownload(true);
        }
        return tryDownload;
    }

    /**
     * 文件下载完成
     *
     * @param result   完成结果：0 成功，1 暂停，2 出错
     * @param notifyUi 回调给ui的标记
     */
    private void finishDownload(int result, boolean notifyUi) {
        try {
            // The rename happens only when a temp file was open, so the already-exists path in
            // prepareFile completes without renaming.
            if (tempRaf != null) {
                tempRaf.close();
                tempRaf = null;
                if (result == 0)
                    tempFile.renameTo(new File(task.getPath()));
            }
            // handleResult runs before the log is cleared, because an error result sends
            // errorLog's text to the callback.
            if (notifyUi)
                handleResult(result);
            errorLog.setLength(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Only a notified, final result unregisters the job and shuts its pool down; a retry
            // keeps both.
            if (notifyUi) {
                JobManager.removeJob(this.jobId);
                threadPool.shutdown();
            }
        }
    }

    /**
     * 紧急终止下载任务
     *
     * @param msg 终止原因
     */
    private void failWith(String msg) {
        errorLog.append(msg);
        finishDownload(2, true);
    }

    private void handleResult(int result) {
        switch (result) {
            case 2:
                reportError(errorLog.toString());
                break;
            case 1:
                notifyPause();
                break;
            case 0:
                notifyComplete();
                break;
            default:
                break;
        }
    }

    /**
     * 下载开始通知
     */
    private void notifyStart() {
        task.getCallback().onStart();
    }

    /**
     * 下载完成通知
     */
    private void notifyComplete() {
        // The saved block positions are removed once the file is complete.
        task.deleteProgress();
        task.getCallback().onFinish();
    }

    /**
     * 下载任务暂停通知
     */
    private void notifyPause() {
        task.getCallback().onPause();
    }

    private void reportError(String error) {
        DownloadLog.warn("download error:%s", error);
        // The current speed limit goes to the callback along with the error text.
        task.getCallback().onError(error, task.getSpeedLimit());
    }
}
