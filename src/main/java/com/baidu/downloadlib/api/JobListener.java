package com.baidu.downloadlib.api;

/**
 * A worker thread's notifications: bytes read, an error (empty once no block is left) and a stop;
 * DownloadJob extends this.
 */
public interface JobListener {
    void onError(String reason);

    void onBytesRead(int bytes);

    void onStopped();
}
