package com.baidu.downloadlib.api;

/**
 * One block of a download: its start and inclusive end offsets, the bytes it already holds and
 * its index.
 */
public interface DownloadStats {
    int getStart();

    int getEnd();

    int getDownloaded();

    int getIndex();
}
