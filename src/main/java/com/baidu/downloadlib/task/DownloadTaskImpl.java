/*
 * Holds one download's settings and splits the file into byte blocks for worker threads.
 * initBlocks fills a queue of TaskBlock entries, each starting at its saved offset from a
 * PersistentIntArray file at path + ".log". Workers take entries through pollBlock, and
 * setProgress writes their advancing offsets back to that file. getDownloadedBytes sums what the
 * queued blocks had fetched in earlier runs. The callback, job listener and speed controller are
 * set here by DownloadJob, and the URL is normalised once in the constructor.
 */
package com.baidu.downloadlib.task;

import android.text.TextUtils;

import com.baidu.downloadlib.api.DownloadCallback;
import com.baidu.downloadlib.api.DownloadRequest;
import com.baidu.downloadlib.api.DownloadStats;
import com.baidu.downloadlib.api.JobListener;
import com.baidu.downloadlib.api.SpeedController;
import com.baidu.downloadlib.util.DownloadLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public class DownloadTaskImpl implements DownloadRequest {
    private final String url;
    private final String path;
    /**
     * JSON text built on the first toString call and returned from then on, so setters called
     * later do not change it.
     */
    private String cachedJson;

    private int connectTimeout;
    private int readTimeout;
    private int speedLimit;
    private int progressInterval;
    /**
     * Known total size in bytes. 0 means unknown, and DownloadJob then sends a HEAD request first.
     */
    private int fileSize = 0;

    /**
     * Number of restarts DownloadJob allows after a failed run.
     */
    private int retryTimes = 2;
    /**
     * Number of blocks set by initBlocks for a known size, from 1 to 10; getThreadLimit allows at
     * most 6 threads for them.
     */
    private int threadCount;

    /**
     * Saved next-write offset for each block. It stays null when the size is unknown.
     */
    private PersistentIntArray blockCache;
    private DownloadCallback callback;
    private JobListener jobListener;
    private SpeedController speedController;

    /**
     * Blocks not yet taken by a worker.
     */
    private final Queue<DownloadStats> blockQueue = new LinkedList<DownloadStats>();

    private DownloadTaskImpl(String url, String path) {
        connectTimeout = 20000;
        readTimeout = 60000;
        progressInterval = 300;

        String encodedUrl;
        try {
            // Encodes the whole URL as form data, then turns ':', '/', the query separators '?',
            // '&' and '=' and, last, '%' back, so the address and its escapes survive. Spaces
            // become '+'.
            encodedUrl = URLEncoder.encode(url, "utf-8");
            encodedUrl = encodedUrl.replace("%3A", ":");
            encodedUrl = encodedUrl.replace("%2F", "/");
            encodedUrl = encodedUrl.replace("%3F", "?").replace("%26", "&").replace("%3D", "=");
            // '%' is restored last, so escapes already in the URL survive: "a%20b" encodes to
            // "a%2520b" and comes back as "a%20b". Characters not restored, such as '#', stay
            // escaped as "%23".
            encodedUrl = encodedUrl.replace("%25", "%");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If the charset is refused, the URL is kept unchanged.
            encodedUrl = url;
        }
        this.url = encodedUrl;
        this.path = path;
    }

    /**
     * create downloadTask instance
     *
     * @param url url
     * @param path path
     * @return DownloadRequest
     */
    public static DownloadRequest create(String url, String path) {
        return new DownloadTaskImpl(url, path);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    @Override
    public void setProgressInterval(int interval) {
        progressInterval = interval;
    }

    @Override
    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    @Override
    public void setRetries(int retries) {
        retryTimes = retries;
    }

    @Override
    public void setCallback(DownloadCallback downloadCallback) {
        callback = downloadCallback;
    }

    @Override
    public void setJobListener(JobListener listener) {
        jobListener = listener;
    }

    @Override
    public void setSpeedController(SpeedController controller) {
        this.speedController = controller;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public int getProgressInterval() {
        return progressInterval;
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    @Override
    public int getRetries() {
        return retryTimes;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getTempPath() {
        // Temporary file that DownloadJob renames to getPath() on success.
        return path + ".tmp";
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public DownloadCallback getCallback() {
        return callback;
    }

    @Override
    public JobListener getJobListener() {
        return jobListener;
    }

    @Override
    public String toString() {
        // After the first build, the cached text is returned as is.
        if (!TextUtils.isEmpty(cachedJson))
            return cachedJson;

        try {
            JSONObject js = new JSONObject();
            js.put("url", url);
            js.put("path", path);
            js.put("conntimeout", connectTimeout);
            js.put("readtimeout", readTimeout);
            js.put("progresstime", progressInterval);
            js.put("trytimes", retryTimes);

            cachedJson = js.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cachedJson;
    }

    @Override
    public int getSpeedLimit() {
        return speedLimit;
    }

    @Override
    public void setProgress(int block, int progress) {
        // Does nothing until initBlocks has run with a known size, because the unknown-size block has
        // no progress file.
        if (blockCache != null)
            blockCache.set(block, progress);
    }

    @Override
    public void setSpeedLimit(int limit) {
        speedLimit = limit;
    }

    @Override
    public void setFileSize(int size) {
        fileSize = size;
    }

    @Override
    public int getDownloadedBytes() {
        int result = 0;
        // Only blocks still in the queue are counted, so a block taken by pollBlock drops out. A
        // block resumed at 30000000 from an original start of 26214400 adds 3785600.
        for (DownloadStats t : blockQueue)
            result += t.getDownloaded();
        return result;
    }

    @Override
    public long getSleepTime() {
        // -1 when no controller is set. DownloadThread sleeps only for positive values.
        return speedController == null ? -1 : speedController.getSleep();
    }

    @Override
    public int getFileSize() {
        return fileSize;
    }

    @Override
    public void deleteProgress() {
        if (blockCache != null) {
            blockCache.delete();
        }
    }

    @Override
    public void initBlocks(int fileSize, boolean delete) {
        blockQueue.clear();

        // Unknown size gives one block 0..0 with no progress file. DownloadThread reads that block
        // to the end of the stream.
        if (fileSize <= 0)
            blockQueue.offer(new TaskBlock(0, 0, 0, null));
        else {
            // One block per full 20 MiB (20971520 bytes), at least 1 and at most 10. 52428800
            // bytes gives 2 blocks; 314572800 bytes gives 15, which is capped to 10.
            int count = fileSize / (1024 * 1024 * 20);
            if (count < 1)
                threadCount = 1;
            else if (count <= 10)
                threadCount = count;
            else
                threadCount = 10;
            // delete true discards the saved offsets, so every block starts from its original
            // start.
            blockCache = new PersistentIntArray(getPath() + ".log", threadCount, delete);
            int blockLength = fileSize / threadCount;

            DownloadLog.info("init:block_size=%d,block_len=%d,total_len=%d,thread=%d", threadCount, blockLength, fileSize, getThreadLimit());

            for (int i = 0; i < threadCount; ++i) {
                int start = blockLength * i;
                int end = blockLength * (i + 1) - 1;
                // The last block takes the division remainder. 52428801 bytes in 2 blocks gives
                // 0..26214399 and 26214400..52428800.
                if (i == threadCount - 1)
                    end = fileSize - 1;
                blockQueue.offer(new TaskBlock(i, start, end, blockCache));
            }
        }
    }

    @Override
    public int getThreadLimit() {
        // At most 6 threads run, even when there are up to 10 blocks.
        return Math.min(threadCount, 6);
    }

    @Override
    public DownloadStats pollBlock() {
        // Several worker threads poll at once, and each block must go to exactly one of them.
        synchronized (blockQueue) {
            return blockQueue.poll();
        }
    }

    /**
     * One block's inclusive byte range, with start moved to the saved offset when one exists.
     */
    public class TaskBlock implements DownloadStats {
        final int index;

        final int start;

        final int end;

        final int downloaded;

        TaskBlock(int index, int start, int end, PersistentIntArray blockBytes) {
            this.index = index;
            this.end = end;
            if (blockBytes == null) {
                this.start = start;
                this.downloaded = 0;
            } else {
                // A saved value is the next offset to write, and 0 means nothing saved. Block 1
                // starting at 26214400 with 30000000 saved gets start 30000000 and downloaded
                // 3785600. A finished block saved end + 1, so its start passes end and the thread
                // skips it.
                int i = blockBytes.get(index);
                if (i > 0) {
                    this.start = i;
                    this.downloaded = i - start;
                } else {
                    this.start = start;
                    this.downloaded = 0;
                }
            }
        }

        @Override
        public int getStart() {
            return start;
        }

        @Override
        public int getEnd() {
            return end;
        }

        @Override
        public int getDownloaded() {
            return downloaded;
        }

        @Override
        public int getIndex() {
            return index;
        }
    }
}
