package com.baidu.downloadlib.api;

/**
 * Receives the size tier SpeedLimiter computes after each measured window.
 */
public interface SpeedCallback {
    void onSleepChange(int size);
}
