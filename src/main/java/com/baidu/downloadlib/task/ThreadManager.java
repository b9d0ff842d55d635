/*
 * Runs download workers on a cached thread pool and tracks them in two lists: running and waiting
 * (paused). startTask resumes a waiting worker before making a new one, and it creates a new
 * worker only while the running count is below the request's thread limit. pauseLast moves the
 * newest running worker to waiting but never pauses the last one left. When a worker reports
 * onThreadFinished, it leaves whichever list holds it, and if none is then running, the oldest
 * waiting worker is resumed so the download keeps going. Every list change happens under the
 * instance's monitor.
 */
package com.baidu.downloadlib.task;

import com.baidu.downloadlib.api.DownloadRequest;
import com.baidu.downloadlib.api.WorkerThread;
import com.baidu.downloadlib.util.DownloadLog;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
    private final List<WorkerThread> runningThreads = new LinkedList<>();
    private final List<WorkerThread> waitingThreads = new LinkedList<>();
    private final ExecutorService executor;

    public ThreadManager() {
        this.executor = Executors.newCachedThreadPool();
    }

    public void startTask(DownloadRequest request, File tempFile) {
        synchronized (this) {
            if (request == null || tempFile == null) {
                DownloadLog.error("wrong args");
            } else {
                int waitingSize = waitingThreads.size();
                if (waitingSize > 0) {
                    resumeFirst();
                } else {
                    int runningSize = runningThreads.size();
                    if (runningSize >= request.getThreadLimit()) {
                        DownloadLog.error("threadPool is full");
                    } else {
                        // waitingSize is always 0 in this branch, so the first argument equals the
                        // running count: the first worker gets 0 and the third gets 2.
                        DownloadThread thread = new DownloadThread(waitingSize + runningSize, this, request, tempFile, null);
                        runningThreads.add(thread);
                        executor.submit(thread);
                    }
                }
            }
        }
    }

    public void startJob(DownloadRequest request, File tempFile, DownloadJob job) {
        synchronized (this) {
            if (request == null || tempFile == null) {
                DownloadLog.error("wrong args");
            } else {
                // Unlike startTask, this ignores the waiting list and the thread limit and always
                // passes 0.
                DownloadThread thread = new DownloadThread(0, this, request, tempFile, null);
                runningThreads.add(thread);
                executor.submit(thread);
            }
        }
    }

    public void pauseLast() {
        synchronized (this) {
            int size = runningThreads.size();
            // At least one worker stays running; with 0 or 1 running, only a warning is logged.
            if (size <= 1) {
                DownloadLog.warn("no more thread to pause, size=%d", size);
            } else {
                WorkerThread thread = runningThreads.remove(size - 1);
                waitingThreads.add(thread);
                thread.pause();
            }
        }
    }

    public void stopAll() {
        synchronized (this) {
            // Waiting workers are moved back into the running list as they are stopped, so
            // afterwards every worker sits in runningThreads until it reports finished.
            for (WorkerThread thread : runningThreads) {
                thread.stop();
            }
            while (!waitingThreads.isEmpty()) {
                // Waiting threads rejoin from the tail, so the last one paused is stopped first.
                WorkerThread thread = waitingThreads.remove(waitingThreads.size() - 1);
                runningThreads.add(thread);
                thread.stop();
            }
        }
    }

    public void resumeFirst() {
        synchronized (this) {
            if (waitingThreads.size() >= 1) {
                // The oldest waiting thread is resumed first.
                WorkerThread thread = waitingThreads.remove(0);
                thread.resume();
                runningThreads.add(thread);
            }
        }
    }

    public boolean isIdle() {
        synchronized (this) {
            return runningThreads.isEmpty() && waitingThreads.isEmpty();
        }
    }

    public int runningCount() {
        synchronized (this) {
            return runningThreads.size();
        }
    }

    public void onThreadFinished(WorkerThread thread) {
        synchronized (this) {
            // A worker may finish while paused, so the waiting list is checked when the worker is
            // not in the running one.
            if (!runningThreads.remove(thread)) {
                waitingThreads.remove(thread);
            }
            DownloadLog.info("shutdownThread r:%d,w:%d", runningThreads.size(), waitingThreads.size());
            if (runningThreads.isEmpty() && !waitingThreads.isEmpty()) {
                DownloadLog.warn("resume waiting thread...");
                // resumeFirst locks the same monitor, which Java allows because the lock is
                // reentrant.
                resumeFirst();
            }
        }
    }

    public void shutdown() {
        synchronized (this) {
            if (executor != null) {
                // Stops accepting new workers; workers already submitted keep running.
                executor.shutdown();
            }
        }
    }
}
