/*
 * A runnable download worker that can be paused, resumed or stopped.
 */
package com.baidu.downloadlib.api;

public interface WorkerThread extends Runnable {
    void resume();

    void pause();

    void stop();
}
