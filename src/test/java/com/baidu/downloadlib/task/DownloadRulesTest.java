/*
 * Exercises the download library directly: DownloadTaskImpl block splitting and saved offsets;
 * JobManager jobs against local HTTP servers; and SpeedLimiter's sleep and thread-count choices.
 * The JobManager tests cover resume after pause, one job per target path, an escaped URL with a
 * query under an Arabic locale, a server that ignores Range, and retries on HTTP 500. A new
 * request for the same URL and path finds the progress an earlier one saved, and the resume tests
 * rely on that.
 */
package com.baidu.downloadlib.task;

import static com.baidu.otaplugin.SdkTestBase.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.downloadlib.api.DownloadCallback;
import com.baidu.downloadlib.api.DownloadRequest;
import com.baidu.downloadlib.api.DownloadStats;
import com.baidu.downloadlib.api.JobManager;
import com.baidu.otaplugin.StandInOtaServer;
import com.baidu.otaplugin.utils.DigestUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download library's rules: blocks, resume, retries, one job a target, the speed limiter.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    /**
     * One MiB, 1048576 bytes, so 25 MiB is 26214400.
     */
    static final int MB = 1024 * 1024;

    final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /** What a download's callback hears. */
    static class Progress implements DownloadCallback {
        /**
         * -1 until the first progress call. The first value recorded shows where a resumed job
         * starts. The fields are volatile so that the polling test sees what the callbacks write.
         */
        volatile float first = -1;
        volatile float downloaded;
        volatile String result;
        volatile boolean paused;
        volatile boolean finished;

        public void onProgress(float downloaded, float total) {
            if (first < 0) {
                first = downloaded;
            }
            this.downloaded = downloaded;
        }

        public void onError(String error, int speedLimit) { result = error; }
        public void onPause() { paused = true; }
        public void onStart() { }
        public void onFinish() { finished = true; }
    }

    /**
     * Builds a request with a known size and the given recorder as its callback.
     */
    static DownloadRequest request(String url, String path, Progress progress, int size) {
        DownloadRequest request = DownloadTaskImpl.create(url, path);
        request.setCallback(progress);
        request.setFileSize(size);
        return request;
    }

    @Test
    public void sizeSplitsIntoOneToTenBlocksAndABlockResumesFromItsSavedOffset() throws Exception {
        String path = new File(dir, "blocks.bin").getPath();
        DownloadRequest task = DownloadTaskImpl.create("http://127.0.0.1/blocks", path);
        // 5 MiB stays one block covering bytes 0 to 5 MiB − 1, with a thread limit of 1.
        task.initBlocks(5 * MB, true);
        assertEquals(5 * MB - 1, task.pollBlock().getEnd());
        assertNull(task.pollBlock());
        assertEquals(1, task.getThreadLimit());

        // 300 MiB splits into ten 30 MiB blocks: the tenth starts at 9 × 30 = 270 MiB and ends at
        // 300 MiB − 1, and the thread limit is 6.
        task.initBlocks(300 * MB, true);
        DownloadStats last = null;
        for (int i = 0; i < 10; i++) {
            last = task.pollBlock();
        }
        assertNull(task.pollBlock());
        assertEquals(270 * MB, last.getStart());
        assertEquals(300 * MB - 1, last.getEnd());
        assertEquals(6, task.getThreadLimit());

        // 50 MiB splits into two 25 MiB blocks: the first ends at 26214399 and the second starts
        // at 26214400.
        task.initBlocks(50 * MB, true);
        DownloadStats first = task.pollBlock();
        assertEquals(26214399, first.getEnd());
        assertEquals(26214400, task.pollBlock().getStart());
        // Moves block 1 to the absolute offset 30000000, reporting it again after 310 ms before
        // the state is read back.
        task.setProgress(1, 30000000);
        Thread.sleep(310);
        task.setProgress(1, 30000000);

        DownloadRequest again = DownloadTaskImpl.create("http://127.0.0.1/blocks", path);
        // With false the blocks come back with the saved progress: downloaded bytes are 30000000 −
        // 26214400 = 3785600, and block 1 resumes at 30000000.
        again.initBlocks(50 * MB, false);
        assertEquals(3785600, again.getDownloadedBytes());
        again.pollBlock();
        assertEquals(30000000, again.pollBlock().getStart());
    }

    @Test
    public void interruptedDownloadResumesFromItsSavedBlocksAndOneTargetHasOneJob() throws Exception {
        File source = new File(dir, "source.bin");
        // A fixed seed gives the same 2 MiB of content on every run.
        byte[] bytes = new byte[2 * MB];
        new Random(7).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(bytes);
        }
        StandInOtaServer server = new StandInOtaServer();
        StandInOtaServer.Offer offer = new StandInOtaServer.Offer();
        offer.file = source;
        server.offer("resume", offer);
        server.start();
        try {
            // The server is throttled while the first job runs and unthrottled for the resume.
            server.setThrottle(true);
            String target = new File(dir, "resume.bin").getPath();
            final Progress before = new Progress();
            String job = JobManager.startJob(request(server.fileUrl("resume"), target, before, 2 * MB));
            // A second job on a target that already has one is refused with an empty id.
            assertEquals("", JobManager.startJob(request(server.fileUrl("resume"), target, new Progress(), 2 * MB)));
            waitFor(() -> before.downloaded >= 400 * 1024);
            JobManager.pauseJob(job);
            waitFor(() -> before.paused);

            server.setThrottle(false);
            final Progress after = new Progress();
            JobManager.startJob(request(server.fileUrl("resume"), target, after, 2 * MB));
            waitFor(() -> after.finished);
            // A first progress report above 200 KiB shows the new job started from the saved
            // blocks, not from zero.
            assertTrue("resumed at " + after.first, after.first > 200 * 1024);
            // Equal SHA-1 values show that the paused and resumed parts join into the exact
            // source.
            assertEquals(DigestUtil.fileSha1(source), DigestUtil.fileSha1(new File(target)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anAddressWithAQueryAndEscapesIsFetchedAsGivenInAnyLocale() throws Exception {
        File source = new File(dir, "escaped.bin");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[64 * 1024]);
        }
        StandInOtaServer server = new StandInOtaServer();
        StandInOtaServer.Offer offer = new StandInOtaServer.Offer();
        offer.file = source;
        server.offer("a b", offer);
        server.start();
        Locale locale = Locale.getDefault();
        // The default locale is switched to ar-EG for the download and restored in finally.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            final Progress progress = new Progress();
            // The file is offered under the name "a b" and requested as a%20b, with a query
            // holding %2B; the download finishes only if the address is used as given.
            JobManager.startJob(request(server.fileUrl("a%20b") + "?sign=x%2By&t=1",
                    new File(dir, "escaped.out").getPath(), progress, 64 * 1024));
            waitFor(() -> progress.finished || progress.result != null);
            // On failure the assertion message is the error the callback received.
            assertTrue(progress.result, progress.finished);
        } finally {
            Locale.setDefault(locale);
            server.stop();
        }
    }

    @Test
    public void aResumedBlockSkipsToItsOffsetWhenTheServerIgnoresRange() throws Exception {
        final byte[] bytes = new byte[300 * 1024];
        new Random(11).nextBytes(bytes);
        // This server ignores Range and always answers 200 with the whole body.
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        whole.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        whole.start();
        try {
            String url = "http://127.0.0.1:" + whole.getAddress().getPort() + "/whole";
            String target = new File(dir, "whole.bin").getPath();
            DownloadRequest saved = DownloadTaskImpl.create(url, target);
            saved.initBlocks(bytes.length, true);
            // Saves block 0 at an offset of 100 KiB, reporting it again after 310 ms.
            saved.setProgress(0, 100 * 1024);
            Thread.sleep(310);
            saved.setProgress(0, 100 * 1024);
            // The .tmp file is given full length and holds the first 100 KiB, as an earlier
            // partial run would leave it.
            try (RandomAccessFile tmp = new RandomAccessFile(target + ".tmp", "rw")) {
                tmp.setLength(bytes.length);
                tmp.write(bytes, 0, 100 * 1024);
            }

            final Progress progress = new Progress();
            JobManager.startJob(request(url, target, progress, bytes.length));
            waitFor(() -> progress.finished || progress.result != null);
            // The target matches the source only if the resumed block skipped the first 100 KiB of
            // the full response instead of writing them at its offset.
            assertArrayEquals(bytes, Files.readAllBytes(new File(target).toPath()));
        } finally {
            whole.stop(0);
        }
    }

    @Test
    public void serverErrorIsRetriedThenReported() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts every request and answers each with 500 and no body.
        failing.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            final Progress progress = new Progress();
            DownloadRequest request = request("http://127.0.0.1:" + failing.getAddress().getPort() + "/f",
                    new File(dir, "failing.bin").getPath(), progress, 1000);
            // One retry means two requests in all before the error is reported.
            request.setRetries(1);
            JobManager.startJob(request);
            waitFor(() -> progress.result != null);
            assertEquals(2, hits.get());
            // The reported error names the 500 status.
            assertTrue(progress.result, progress.result.contains("500"));
        } finally {
            failing.stop(0);
        }
    }

    /**
     * Sets the private lastTime 10 s into the past, so the next reportBytes treats the measuring
     * window as elapsed.
     */
    static void windowPassed(SpeedLimiter limiter) throws Exception {
        Field lastTime = SpeedLimiter.class.getDeclaredField("lastTime");
        lastTime.setAccessible(true);
        lastTime.setLong(limiter, System.currentTimeMillis() - 10000);
    }

    @Test
    public void speedLimiterMovesTheSleepTowardItsLimitOrPicksAThreadCount() throws Exception {
        // With a limit of 100, reports of 3100000 and then 400000 bytes in successive windows give
        // sleeps of 14 and then 9.
        SpeedLimiter limited = new SpeedLimiter(null, 100);
        limited.reportBytes(0);
        windowPassed(limited);
        limited.reportBytes(3100000);
        assertEquals(14, limited.getSleep());
        windowPassed(limited);
        limited.reportBytes(400000);
        assertEquals(9, limited.getSleep());
        windowPassed(limited);
        // A window with zero bytes leaves the sleep at 9.
        limited.reportBytes(0);
        assertEquals("a stalled window keeps the sleep", 9, limited.getSleep());

        final int[] threadCount = new int[1];
        // With limit 0 and a thread-count callback there is no sleep (-1); 6200000 bytes in a
        // window picks 3 threads instead.
        SpeedLimiter free = new SpeedLimiter(count -> threadCount[0] = count, 0);
        free.reportBytes(0);
        windowPassed(free);
        free.reportBytes(6200000);
        assertEquals(3, threadCount[0]);
        assertEquals(-1, free.getSleep());
    }
}
