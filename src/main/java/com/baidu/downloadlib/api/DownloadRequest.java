package com.baidu.downloadlib.api;

/**
 * Per-download settings and state. ThreadManager caps running threads with getThreadLimit, and
 * JobManager keys jobs by getUrl.
 */
public interface DownloadRequest {
    String getVersion();

    String getUrl();

    int getRetries();

    void setRetries(int n);

    int getRetry();

    void setRetry(int n);

    int getTimeout();

    DownloadCallback getCallback();

    void setCallback(DownloadCallback callback);

    void setSizeHint(int size);

    void setFlag(int index, boolean value);

    void setProgress(int down, int total);

    int getState();

    void setState(int state);

    void resetState();

    int getPriority();

    void setPriority(int p);

    JobListener getJobListener();

    void setJobListener(JobListener listener);

    DownloadStats getStats();

    int getThreadLimit();

    int getSpeedLimit();

    void setSpeedController(SpeedController sc);

    String getTaskId();

    void setIndex(int index);

    long getStartTime();

    int getDeviceId();
}
