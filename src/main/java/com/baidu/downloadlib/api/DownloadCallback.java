package com.baidu.downloadlib.api;

/**
 * Progress, result and lifecycle notifications for one download.
 */
public interface DownloadCallback {
    void onProgress(float downloaded, float total);

    void onResult(String localPath, int state);

    void onPause();

    void onStart();

    void onFinish();
}
