/*
 * Downloads byte blocks of one task into the shared temp file, one worker per instance. Each pass
 * takes a block from the task's queue and sends a ranged GET, or a plain GET for the unknown-size
 * block. It writes the bytes at the block's offset, records progress, and moves on until the queue
 * is empty. Results go back through the task's JobListener: onBytesRead after each read, onError
 * with empty text when blocks run out or with a message on failure, and onStopped after stop().
 * Other threads steer it through pause, resume and stop, which share the volatile paused and
 * exiting flags and a lock used for waiting.
 */
package com.baidu.downloadlib.task;

import android.text.TextUtils;

import com.baidu.downloadlib.api.DownloadRequest;
import com.baidu.downloadlib.api.DownloadStats;
import com.baidu.downloadlib.api.WorkerThread;
import com.baidu.downloadlib.util.DownloadLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * 文件下载线程
 *
 */
public class DownloadThread implements WorkerThread {

    /**
     * Monitor that awaitResume waits on and that resume and stop notify.
     */
    private final Object lock = new Object();

    /**
     * Full-size read buffer reused across reads; allocateBuffer swaps in a smaller one near a
     * block's end.
     */
    private final byte[] buffer = new byte[4096];

    private final DownloadRequest task;

    private final ThreadManager pool;

    /**
     * The block in progress. The log lines in pause, resume and stop also read it.
     */
    private DownloadStats block;

    /**
     * Connection handed in at construction, or null; when null, each block opens its own.
     */
    private HttpRequest connection;

    private final File tempFile;

    private RandomAccessFile raf;

    /**
     * volatile because pause, resume and stop set it from other threads.
     */
    private volatile boolean paused = false;

    private volatile boolean exiting = false;

    private final int threadId;

    DownloadThread(int id, ThreadManager p, DownloadRequest t, File tmp, HttpRequest c) {
        threadId = id;
        connection = c;
        tempFile = tmp;
        task = t;
        pool = p;
    }

    @Override
    public void run() {
        downloadBlock();
    }

    private void downloadBlock() {

        // Each later block is reached by calling this method again from moveToNextBlock.
        block = task.pollBlock();
        if (block == null) {
            // When the queue is empty, a paused thread in the pool is woken first. This thread
            // then reports an empty error, which DownloadJob treats as finishing without failure.
            onNoMoreBlocks();

            DownloadLog.info("thread [%d] no more blocks.", threadId);
            onError("");
            return;
        }
        int start = block.getStart();
        int end = block.getEnd();
        // 长度未知时整个文件作为一个块下载
        boolean isSingleBlock = start == end && start == 0;
        DownloadLog.info("thread [%d] block [%d] start work.", threadId, block.getIndex());

        // A connection handed in is read from offset 0, so it is dropped for a block that starts
        // anywhere else.
        if (start != 0 && connection != null) {
            connection.disconnect();
            connection = null;
        }
        // A restored start past end means an earlier run finished this block.
        if (start > end && end != 0) {
            DownloadLog.info("thread [%d] block [%d] already finished.", threadId, block.getIndex());
            moveToNextBlock();
        } else {
            // A connection handed in is used as already connected, so it gets no Range header,
            // connect call or status check.
            boolean keepConnection = connection != null;
            String message = "";
            try {
                if (exiting) {
                    onExit();
                    return;
                }
                awaitResume();
                // Each block opens its own handle on the temp file, so threads seek and write
                // without sharing one file pointer.
                raf = new RandomAccessFile(tempFile, "rw");
                if (null == connection)
                    connection = HttpRequest.get(task.getUrl());

                try {
                    raf.seek(start);
                    if (!keepConnection) {
                        // Inclusive byte range, for example "bytes=26214400-52428799".
                        if (!isSingleBlock)
                            connection.addHeader("Range", String.format(Locale.US, "bytes=%d-%d", start, end));
                        connection.setReadTimeout(task.getReadTimeout()).setConnectTimeout(task.getConnectTimeout()).connect();
                        int code = connection.getResponseCode();
                        // Any status other than 206 or 200 fails the block. HttpURLConnection
                        // already throws from getInputStream inside connect for statuses of 400
                        // and up.
                        if (code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_OK)
                            throw new Exception("http code:" + code);
                        // A server that ignores Range answers 200 with the whole file, so the
                        // bytes before this block are read past.
                        if (code == HttpURLConnection.HTTP_OK && start > 0)
                            skipFully(connection.getStream(), start);
                    }
                    // A block 26214400..52428799 resumed at 30000000 reads 52428799 - 30000000 + 1
                    // = 22428800 bytes.
                    if (isSingleBlock)
                        readAll(connection.getStream());
                    else
                        readRange(connection.getStream(), start, end - start + 1);
                } catch (Exception ex) {
                    message = ex.toString();
                }
            } catch (Exception ex) {
                // Reached when the temp file cannot be opened.
                ex.printStackTrace();
                message = ex.toString();
            } finally {
                // Connection and file are released on every path. The connection is nulled so the
                // next block, run further down this same call chain, opens a fresh one.
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                try {
                    if (raf != null)
                        raf.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Stopping is checked after cleanup, so a stopped thread reports onStopped rather
            // than an error, even mid-block.
            if (exiting)
            {
                onExit();
            } else {
                // An empty message means the block finished, so the thread takes the next one;
                // otherwise it leaves and reports the error.
                if (TextUtils.isEmpty(message)) {
                    DownloadLog.info("thread [%d] block [%s] done", threadId, block.getIndex());

                    moveToNextBlock();
                } else {
                    DownloadLog.warn("thread [%d] block [%d] error:%s", threadId, block.getIndex(), message);
                    onError(message);
                }
            }
        }
    }

    private void onNoMoreBlocks() {
        // Asks the pool to resume its first paused thread.
        pool.resumeFirst();
    }

    private void moveToNextBlock() {
        // Taking the next block calls downloadBlock again from here, so a thread nests one call
        // per block it downloads.
        dispatchAction(0);
    }

    private void onError(String error) {
        // The pool is told this thread has finished before the listener runs; DownloadJob's
        // handler checks threadPool.isIdle().
        pool.onThreadFinished(this);
        // A non-empty error from thread 0 also calls pool.stopAll(), the same call
        // DownloadJob.pause uses.
        if (!TextUtils.isEmpty(error) && threadId == 0)
            pool.stopAll();
        task.getJobListener().onError(error);
    }

    private void onExit() {
        DownloadLog.info("thread [%d] block [%d] exit,", threadId, block.getIndex());
        pool.onThreadFinished(this);
        task.getJobListener().onStopped();
    }

    private void dispatchAction(int action) {
        // A thread that is being stopped takes no further action.
        if (exiting)
            return;

        // 0 takes the next block, 1 starts or resumes one more pool thread, and 2 pauses the last
        // one.
        switch (action) {
            case 0:
                DownloadLog.info("thread [%d] block [%d] next block", threadId, block.getIndex());
                downloadBlock();
                break;
            case 1:
                DownloadLog.info("thread [%d] block [%d] start or resume 1 thread", threadId, block.getIndex());
                pool.startTask(task, tempFile);
                break;
            case 2:
                DownloadLog.info("thread [%d] block [%d] pause 1 thread", threadId, block.getIndex());
                pool.pauseLast();
                break;
            default:
                break;
        }
    }

    private byte[] allocateBuffer(int len) {
        // When fewer than 4096 bytes remain, a buffer of exactly that size is used, so a read
        // never takes bytes past the block end; 1000 bytes left reads at most 1000. This also
        // holds when a 200 response carries the rest of the file.
        return len < 4096 ? new byte[len] : buffer;
    }

    private void readRange(InputStream is, int start, int count) throws IOException {
        byte[] buf = allocateBuffer(count);
        while (!exiting) {
            int len = is.read(buf);
            // End of stream ends the loop without an error.
            if (len <= 0)
                break;
            raf.write(buf, 0, len);
            start += len;
            // Saves the absolute next offset, which TaskBlock later uses as the resume start.
            task.setProgress(block.getIndex(), start);
            task.getJobListener().onBytesRead(len);
            count -= len;
            if (count <= 0)
                break;

            buf = allocateBuffer(count);
            // Pause and the speed limit take effect between reads.
            awaitResume();
            sleepForLimit();
        }
    }

    /**
     * skip may take fewer bytes than asked, so it is called until count bytes are passed.
     */
    private void skipFully(InputStream is, long count) throws IOException {
        while (count > 0) {
            long len = is.skip(count);
            if (len <= 0)
                throw new IOException("stream ended before the block");
            count -= len;
        }
    }

    private void sleepForLimit() {
        try {
            long sleep = task.getSleepTime();
            // A zero or negative value, such as -1 with no controller, means no delay.
            if (sleep > 0)
                Thread.sleep(sleep);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void readAll(InputStream is) throws IOException {
        while (!exiting) {
            // Reads to the end of the stream and saves no progress, since the unknown-size block
            // cannot resume.
            int len = is.read(buffer);
            if (len <= 0)
                break;
            raf.write(buffer, 0, len);
            task.getJobListener().onBytesRead(len);
            sleepForLimit();
        }
    }

    /**
     * 线程阻塞，等待恢复
     */
    private void awaitResume() {
        // Blocks only if pause() set the flag; resume() or stop() wakes it. The flag is checked
        // again under the lock, so a wake-up between the two checks is not lost.
        if (!paused)
            return;
        if (exiting) {
            DownloadLog.info("thread [%d] block [%d] need exit ,don not wait", threadId, block.getIndex());
        } else {
            try {
                DownloadLog.info("thread [%d] block [%d] wait...", threadId, block.getIndex());
                synchronized (lock) {
                    // Loops so that a wake-up while the flag is still set goes back to waiting.
                    while (paused)
                        lock.wait();
                }
                DownloadLog.info("thread [%d] block [%d] resume...", threadId, block.getIndex());
            } catch (Exception ex) {
                // An interrupt ends the wait, and the thread continues as if resumed.
                ex.printStackTrace();
            }
        }
    }

    /**
     * 恢复线程
     */
    @Override
    public void resume() {
        // Clears the flag before notifying, so a woken thread's loop sees it as false and leaves.
        paused = false;
        DownloadLog.info("thread [%d] block [%d] resume", threadId, block.getIndex());
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * 线程暂停
     */
    @Override
    public void pause() {
        if (exiting)
            DownloadLog.info("thread [%d] block [%d] is exiting no wait", threadId, block.getIndex());
        else {
            // Only sets the flag. The thread blocks at its next awaitResume, between reads or
            // before opening a block, not in the middle of a read.
            paused = true;
            DownloadLog.info("thread [%d] block [%d] wait", threadId, block.getIndex());
        }
    }

    /**
     * 外部终止：唤醒等待并让线程退出
     */
    @Override
    public void stop() {
        // The connection is not closed here, so a thread blocked in read continues only when that
        // read returns. The loops then see exiting and end.
        paused = false;
        exiting = true;
        DownloadLog.info("thread [%d] block [%d] external pause", threadId, block.getIndex());
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
