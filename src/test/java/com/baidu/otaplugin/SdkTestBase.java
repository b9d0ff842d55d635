/*
 * Sets up what every SDK test shares, and tears it down after. Before each test, a new
 * StandInOtaServer is created, a fresh product id is registered on it, the server is started, the
 * SDK is taken from OtaSdkFactory and its upgrade path is set to files/ota. After each test, the
 * server is stopped. Helpers register agents, offer packages and turn the SDK's asynchronous check
 * and download callbacks into blocking waits with timeouts.
 */
package com.baidu.otaplugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.baidu.commonlib.interfaces.ICheckUpdateListener;
import com.baidu.commonlib.interfaces.ICheckUpdateListenerEx;
import com.baidu.commonlib.interfaces.IDownloadListener;
import com.baidu.commonlib.interfaces.IOtaAgent;
import com.baidu.commonlib.interfaces.IOtaSdkHelper;
import com.baidu.commonlib.interfaces.ISystemInfo;
import com.baidu.commonlib.interfaces.IUpgradeListener;
import com.baidu.stakelib.ota.OtaSdkFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the SDK's tests share: the SDK started as a host starts it, against a fresh stand-in
 * server. The SDK's singletons live for the whole JVM, so each test takes its own product id.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    public static final String SECRET = "MDLvPcS7Lhv6ZTFgE7GzHw==";
    /**
     * lastPid is static and only grows, so ids stay unique across every test in the JVM. The first
     * id handed out is 7001.
     */
    private static int lastPid = 7000;

    protected Application app;
    protected StandInOtaServer server;
    protected IOtaSdkHelper sdk;
    protected String pid;
    protected File upgradeDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StandInOtaServer();
        // nextPid registers the product on the server, so the server must be created before this
        // call.
        pid = nextPid();
        server.start();
        sdk = OtaSdkFactory.getInst(app, "2.0.0");
        upgradeDir = new File(app.getFilesDir(), "ota");
        upgradeDir.mkdirs();
        sdk.setUpgradePath(upgradeDir.getPath());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The new id is registered with SECRET on the current test's server.
     */
    protected String nextPid() {
        String product = String.valueOf(++lastPid);
        server.addProduct(product, SECRET);
        return product;
    }

    public static ISystemInfo systemInfo(final String version) {
        return new ISystemInfo() {
            public String getCPU() { return "arm64-v8a"; }
            public String getModel() { return "test"; }
            public String getVersion() { return version; }
        };
    }

    /**
     * Every agent uses device-1 and system version 1.0.0, so an offer of 1.1.0 counts as newer.
     */
    protected IOtaAgent agent(String product) {
        return sdk.getInst("device-1", product, SECRET, systemInfo("1.0.0"));
    }

    /**
     * The file is named from product and version, so a repeat offer overwrites it. Seeding Random
     * with the size gives the same bytes for the same size. The returned offer is the object the
     * server was given, which lets tests edit it afterwards.
     */
    protected StandInOtaServer.Offer offer(String product, String version, int size) throws Exception {
        File file = new File(app.getCacheDir(), product + "-" + version + ".zip");
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        StandInOtaServer.Offer offer = new StandInOtaServer.Offer();
        offer.version = version;
        offer.file = file;
        server.offer(product, offer);
        return offer;
    }

    /**
     * Polls every 10 ms for up to 15 seconds. Each pass idles the main looper so broadcasts and
     * posted work can run. A condition already true on the first call returns at once; otherwise
     * the test fails with "timed out".
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** What a check's listener hears. */
    public static class Check implements ICheckUpdateListener, ICheckUpdateListenerEx {
        /**
         * The latch opens on the first callback. Later callbacks do not block.
         */
        final CountDownLatch done = new CountDownLatch(1);
        public String version;
        public String info;
        public String error;
        /**
         * valid stays null unless the extended callback runs.
         */
        public Boolean valid;

        public void onSuccess(String version, String info) {
            this.version = version;
            this.info = info;
            done.countDown();
        }

        /**
         * Records valid, then delegates to the two-argument callback, so the latch is counted down
         * once.
         */
        public void onSuccess(String version, String info, boolean isValid) {
            valid = isValid;
            onSuccess(version, info);
        }

        public void onFail(String error) {
            this.error = error;
            done.countDown();
        }

        public Check await() throws InterruptedException {
            // Fails the test if no callback arrives within 15 seconds.
            assertTrue(done.await(15, TimeUnit.SECONDS));
            return this;
        }
    }

    /** What a download's or an upgrade's listener hears. */
    public static class Events implements IDownloadListener, IUpgradeListener {
        /**
         * The list is synchronized because SDK threads add to it while the test thread reads it.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);

        public void onPrepare() { events.add("prepare"); }
        public void onProgress(float progress) { events.add("progress"); }
        public void onPaused() { end("paused"); }
        public void onFinished() { end("finished"); }
        public void onSuccess() { end("success"); }
        public void onFailed(String error) { end("failed " + error); }

        /**
         * Only the terminal callbacks open the latch. Prepare and progress are just recorded.
         */
        void end(String event) {
            events.add(event);
            done.countDown();
        }

        public String await() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
            // Returns the last recorded event, which tests compare against strings such as
            // "finished" or "failed …".
            return events.get(events.size() - 1);
        }
    }

    protected Check check(IOtaAgent agent) throws InterruptedException {
        Check check = new Check();
        // Uses the two-argument listener path, so valid stays null.
        agent.checkUpdate(check);
        return check.await();
    }

    protected String download(IOtaAgent agent) throws InterruptedException {
        Events events = new Events();
        agent.downLoad(events);
        return events.await();
    }
}
