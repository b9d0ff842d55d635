/*
 * Callbacks across a package download: prepare, progress, pause, finish or failure.
 */
package com.baidu.commonlib.interfaces;

/**
 * 升级包下载状态
 */
public interface IDownloadListener {

    void onPrepare();

    void onProgress(float progress);

    void onPaused();

    void onFinished();

    void onFailed(String error);
}
