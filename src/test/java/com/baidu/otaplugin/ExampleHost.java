/*
 * Drives the SDK end to end the way a host app would, and prints what comes back instead of
 * asserting it. It writes a 300 KB package of seeded random bytes, registers the product on
 * StandInOtaServer and offers that package, then obtains an agent and runs check, download and
 * upgrade in that order. Each step waits on its own latch, and the latch is released on success
 * and on failure alike. Each wait gives up after 20 seconds without failing the run. At the end it
 * asks the server for a report with cmdid 1004 and prints every report the server holds.
 */
package com.baidu.otaplugin;

import android.app.Application;

import com.baidu.commonlib.interfaces.ICheckUpdateListener;
import com.baidu.commonlib.interfaces.IDownloadListener;
import com.baidu.commonlib.interfaces.IOtaAgent;
import com.baidu.commonlib.interfaces.IOtaSdkHelper;
import com.baidu.commonlib.interfaces.ISystemInfo;
import com.baidu.commonlib.interfaces.IUpgradeListener;
import com.baidu.stakelib.ota.OtaSdkFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example host: does what a host app does with the SDK, against the stand-in server, and
 * prints what comes back. Run it with {@code mvn test -Dtest=ExampleHost}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * The same product id and secret are given to the server and to getInst, so the server can
     * accept the agent's registration.
     */
    static final String PID = "6001";
    static final String SECRET = "MDLvPcS7Lhv6ZTFgE7GzHw==";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pkg = new File(app.getCacheDir(), "update.zip");
        byte[] bytes = new byte[300 * 1024];
        // The fixed seed 1 makes the package bytes, and so its sha1, the same on every run.
        new Random(1).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(pkg)) {
            out.write(bytes);
        }
        StandInOtaServer server = new StandInOtaServer();
        // The product is registered before anything is offered for it.
        server.addProduct(PID, SECRET);
        StandInOtaServer.Offer offer = new StandInOtaServer.Offer();
        offer.version = "1.1.0";
        offer.file = pkg;
        server.offer(PID, offer);
        server.start();

        // The "2.0.0" given here is what the SDK later reports as sdk_version, as OtaSdkTest's
        // sdkInfo test checks.
        IOtaSdkHelper sdk = OtaSdkFactory.getInst(app, "2.0.0");
        File upgradeDir = new File(app.getFilesDir(), "ota");
        // The upgrade directory is created here because the SDK is only handed its path.
        upgradeDir.mkdirs();
        sdk.setUpgradePath(upgradeDir.getPath());
        sdk.setLogPath(app.getFilesDir().getPath());
        IOtaAgent agent = sdk.getInst("host-device-1", PID, SECRET, new ISystemInfo() {
            public String getCPU() { return "arm64-v8a"; }
            public String getModel() { return "example"; }
            // The offered 1.1.0 counts as new only because it compares above this 1.0.0. Offering
            // 1.0.0 instead yields "no new version for 1.0.0".
            public String getVersion() { return "1.0.0"; }
        });

        final CountDownLatch checked = new CountDownLatch(1);
        agent.checkUpdate(new ICheckUpdateListener() {
            public void onSuccess(String version, String info) {
                System.out.println("check: new version " + version + ", " + info);
                checked.countDown();
            }
            public void onFail(String error) {
                System.out.println("check failed: " + error);
                checked.countDown();
            }
        });
        // The boolean returned by await is ignored, so the run moves on to the download even if
        // the check never answered within 20 seconds.
        checked.await(20, TimeUnit.SECONDS);

        final CountDownLatch downloaded = new CountDownLatch(1);
        // The download must follow a check. An agent that has not checked gets "failed please call
        // check_update".
        agent.downLoad(new IDownloadListener() {
            public void onPrepare() { System.out.println("download: prepare"); }
            public void onProgress(float progress) { System.out.println("download: " + progress + "%"); }
            // Paused, finished and failed each end the wait. Prepare and progress only print.
            public void onPaused() { System.out.println("download: paused"); downloaded.countDown(); }
            public void onFinished() { System.out.println("download: finished"); downloaded.countDown(); }
            public void onFailed(String error) { System.out.println("download failed: " + error); downloaded.countDown(); }
        });
        downloaded.await(20, TimeUnit.SECONDS);

        final CountDownLatch upgraded = new CountDownLatch(1);
        agent.upgrade(new IUpgradeListener() {
            public void onSuccess() { System.out.println("upgrade: success"); upgraded.countDown(); }
            public void onFailed(String error) { System.out.println("upgrade failed: " + error); upgraded.countDown(); }
        });
        upgraded.await(20, TimeUnit.SECONDS);

        // The server is asked for this product's report with cmdid 1004 before the full list of
        // reports is printed.
        server.awaitReport(PID, 1004);
        for (JSONObject report : server.reports()) {
            System.out.println("report received: cmdid=" + report.getInt("cmdid") + " " + report.get("data"));
        }
        server.stop();
    }
}
