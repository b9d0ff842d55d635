/*
 * Receives a download's progress, errors, pause, start and finish events.
 */
package com.baidu.downloadlib.api;

public interface DownloadCallback {
    void onProgress(float downloaded, float total);

    void onError(String error, int speedLimit);

    void onPause();

    void onStart();

    void onFinish();
}
