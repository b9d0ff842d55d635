package com.baidu.downloadlib.task;

import com.baidu.downloadlib.api.SpeedCallback;
import com.baidu.downloadlib.api.SpeedController;
import com.baidu.downloadlib.util.DownloadLog;

/**
 * Measures throughput over windows of at least 10 seconds and moves the sleep value toward the
 * configured limit. A limit of 0 or less only picks a thread count.
 */
public class SpeedLimiter implements SpeedController {

    private final SpeedCallback callback;
    private final int limit;
    private int downloadedBytes = 0;
    private long lastTime = 0;
    /**
     * Starts at -1 and changes only when a positive limit is set.
     */
    private long sleepTime = -1;

    SpeedLimiter(SpeedCallback callback, int limit) {
        this.callback = callback;
        this.limit = limit;
    }

    @Override
    public long getSleep() {
        return sleepTime;
    }

    @Override
    public void reportBytes(int len) {
        long diff = System.currentTimeMillis() - lastTime;
        if (lastTime == 0) {
            lastTime = System.currentTimeMillis();
        } else if (diff >= 10000) {
            lastTime = System.currentTimeMillis();
            // The speed includes this call's bytes. For example, 1,024,000 bytes over 10,000 ms
            // gives 1024000 / 1.024 / 10000 = 100.
            downloadedBytes += len;
            // bytes per millisecond scaled to roughly KB per second
            int speed = (int) (downloadedBytes / 1.024 / diff);
            downloadedBytes = 0;
            adjustLimit(speed);
        } else {
            downloadedBytes += len;
        }
    }

    private void adjustLimit(int speed) {
        int threadCount = 1;
        if (limit <= 0) {
            threadCount = threadCountForSpeed(speed);
        } else {
            // too fast: sleep longer, too slow: sleep shorter
            long newTime = sleepTime;
            if (limit < speed) {
                long delta = 3;
                // This uses integer division, so the larger step applies once speed is at least
                // twice the limit. For example, limit 100 and speed 300 give a step of 15.
                if (speed / limit > 1) {
                    delta = (int) (1.0f * speed / limit * 5);
                }
                newTime += delta;
            } else if (limit > speed) {
                int delta = 2;
                // Likewise at half the limit or less: limit 100 and speed 40 give a step of 5. A
                // gap under 20 leaves the sleep unchanged. A stalled window (speed 0) gives an
                // overshooting step.
                if (limit >= 2 * speed) {
                    delta = (int) (1.0f * limit / speed * 2);
                } else if ((limit - speed) / 10 <= 1) {
                    delta = 0;
                }
                newTime -= delta;
                // The sleep never goes negative; an overshooting step is dropped entirely.
                if (newTime < 0) {
                    newTime = sleepTime;
                }
            }
            if (newTime != sleepTime) {
                sleepTime = newTime;
            }
        }
        // threadCount stays 1 whenever a positive limit is set.
        DownloadLog.info("speed:sleep=%d,limit=%d,speed=%d,size=%d", sleepTime, limit, speed, threadCount);
        if (callback != null) {
            callback.onThreadCountChange(threadCount);
        }
    }

    private int threadCountForSpeed(int speed) {
        // Speed tiers use the same units reportBytes computes; for example, 600 maps to 3.
        if (speed <= 256) {
            return 1;
        } else if (speed <= 512) {
            return 2;
        } else if (speed <= 1024) {
            return 3;
        } else if (speed <= 2048) {
            return 4;
        } else if (speed <= 3072) {
            return 5;
        } else {
            return 6;
        }
    }
}
