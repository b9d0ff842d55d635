/*
 * Declares one download's settings, namely URL, target and temporary paths, retries, timeouts,
 * speed limit, progress interval and file size, along with the callback, job listener and speed
 * controller it reports through. It also carries block state: pollBlock yields a DownloadStats
 * block, and setProgress takes a block index and an offset.
 */
package com.baidu.downloadlib.api;

/**
 * Per-download settings and state. ThreadManager caps running threads with getThreadLimit, and
 * JobManager keys jobs by getPath.
 */
public interface DownloadRequest {
    String getTempPath();

    String getPath();

    int getRetries();

    void setRetries(int n);

    int getReadTimeout();

    void setReadTimeout(int timeout);

    int getSpeedLimit();

    DownloadCallback getCallback();

    void setCallback(DownloadCallback callback);

    void setSpeedLimit(int limit);

    void initBlocks(int fileSize, boolean delete);

    void setProgress(int block, int offset);

    int getConnectTimeout();

    void setConnectTimeout(int timeout);

    void deleteProgress();

    int getProgressInterval();

    void setProgressInterval(int interval);

    JobListener getJobListener();

    void setJobListener(JobListener listener);

    DownloadStats pollBlock();

    int getThreadLimit();

    int getDownloadedBytes();

    void setSpeedController(SpeedController sc);

    String getUrl();

    void setFileSize(int size);

    long getSleepTime();

    int getFileSize();
}
