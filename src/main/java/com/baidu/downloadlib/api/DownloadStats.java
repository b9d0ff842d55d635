package com.baidu.downloadlib.api;

/**
 * Read-only counters of a download: sizes, speed and errors.
 */
public interface DownloadStats {
    int getTotalSize();

    int getDownloadedSize();

    int getSpeed();

    int getErrorCount();
}
