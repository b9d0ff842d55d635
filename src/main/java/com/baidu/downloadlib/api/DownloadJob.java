package com.baidu.downloadlib.api;

/**
 * Also a JobListener; JobManager starts it and returns getResult.
 */
public interface DownloadJob extends JobListener {
    void start();

    void pause();

    String getResult();
}
