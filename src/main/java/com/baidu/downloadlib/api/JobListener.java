package com.baidu.downloadlib.api;

/**
 * Error, percentage and completion notifications; DownloadJob extends this.
 */
public interface JobListener {
    void onError(String reason);

    void onPercent(int percent);

    void onComplete();
}
