package com.baidu.downloadlib.api;

/**
 * Also a JobListener; JobManager starts it and returns getJobId.
 */
public interface DownloadJob extends JobListener {
    void start();

    void pause();

    String getJobId();
}
