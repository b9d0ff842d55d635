package com.baidu.downloadlib.api;

/**
 * Receives the thread count SpeedLimiter picks after each measured window.
 */
public interface SpeedCallback {
    void onThreadCountChange(int count);
}
