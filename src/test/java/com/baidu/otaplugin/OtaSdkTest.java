/*
 * Exercises each of the SDK's jobs the way it is reached in use. Calls go through the
 * IOtaSdkHelper from OtaSdkFactory, agents from getInst, or the receivers and TimeJobService the
 * system would call, while StandInOtaServer records checks and reports. Most tests follow the
 * order the SDK needs: register, offer, check, download, then upgrade. Results come back on SDK
 * threads, so tests block on Check and Events latches, waitFor polling or server.awaitReport. SDK
 * singletons and preferences persist between tests, so tests that change logging or auto check
 * reset it in a finally block.
 */
package com.baidu.otaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.baidu.commonlib.interfaces.IOtaAgent;
import com.baidu.otaplugin.constants.Constants;
import com.baidu.otaplugin.impl.OtaAdviser;
import com.baidu.otaplugin.impl.OtaAgentHelper;
import com.baidu.otaplugin.infos.DeviceId;
import com.baidu.otaplugin.plugin.ApkUpdateUtil;
import com.baidu.otaplugin.utils.DigestUtil;
import com.baidu.otaplugin.utils.OtaLogger;
import com.baidu.otaplugin.utils.PackageUtil;
import com.baidu.otaplugin.utils.PrefsCache;
import com.baidu.stakelib.ota.OtaSdkFactory;
import com.baidu.stakelib.services.TimeJobService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * One test a job of the SDK, through OtaSdkFactory as a host calls it (or the receiver or service
 * that the system calls), against the stand-in server.
 */
public class OtaSdkTest extends SdkTestBase {

    @Test
    public void registrationGivesAnAgentOnlyForAGoodSecretAndSystemInfo() {
        // Registration succeeds for the shared secret and a non-empty version.
        assertNotNull(agent(pid));
        // A different secret gives null.
        assertNull(sdk.getInst("device-1", nextPid(), "MDEyMzQ1Njc4OQ==", systemInfo("1.0.0")));
        // An empty system version also gives null.
        assertNull(sdk.getInst("device-1", nextPid(), SECRET, systemInfo("")));
    }

    @Test
    public void sdkInfoMetadataAndTheJsonFormOfTheResult() throws Exception {
        IOtaAgent agent = agent(pid);
        JSONObject sdkInfo = new JSONObject(agent.getSdkInfo());
        // vendor_version comes from ISystemInfo's version, and sdk_version comes from the factory
        // call in setUp.
        assertEquals("1.0.0", sdkInfo.getString("vendor_version"));
        assertEquals("2.0.0", sdkInfo.getString("sdk_version"));

        File file = offer(pid, "1.1.0", 1000).file;
        // The request field lands under metadata.delivery. The ext metadata text is parsed as JSON
        // and placed under its own key, so width reads back as a number.
        agent.addReqMetaField("channel", "beta");
        agent.addExtMetaData("screen", "{\"width\":1080}");
        HashMap<String, String> config = new HashMap<>();
        config.put("upgradeType", "3");
        agent.config(config);
        Check check = check(agent);

        JSONObject metadata = server.lastCheck(pid).getJSONObject("metadata");
        assertEquals("beta", metadata.getJSONObject("delivery").getString("channel"));
        assertEquals(1080, metadata.getJSONObject("screen").getInt("width"));
        // With this config in place, the check's info is a JSON object holding the version, the
        // offered file's sha1 and the server's info text.
        JSONObject result = new JSONObject(check.info);
        assertEquals("1.1.0", result.getString("version"));
        assertEquals(DigestUtil.fileSha1(file), result.getString("sha1"));
        assertEquals("new version", result.getString("info"));
    }

    @Test
    public void checkUpdateReportsANewerVersionOrTheServersMessage() throws Exception {
        IOtaAgent agent = agent(pid);
        offer(pid, "1.1.0", 1000);
        Check found = check(agent);
        assertEquals("1.1.0", found.version);
        assertEquals("new version", found.info);
        // The check report carries result "0".
        assertEquals("0", server.awaitReport(pid, Constants.REPORT_CHECK_UPDATE).getJSONObject("data").getString("result"));

        offer(pid, "1.0.0", 1000);
        // When the offer is not newer than the device's 1.0.0, the server's message arrives
        // through onFail.
        assertEquals("no new version for 1.0.0", check(agent).error);
    }

    @Test
    public void verifiedCheckTellsWhetherThePackageIsDownloaded() throws Exception {
        IOtaAgent agent = agent(pid);
        offer(pid, "1.1.0", 1000);
        Check before = new Check();
        // Passing true routes the answer through the three-argument onSuccess, which sets
        // Check.valid. If the two-argument callback ran instead, valid would stay null and
        // unboxing it would throw. valid is false before the download and true after it.
        agent.checkUpdate(before, true);
        assertFalse(before.await().valid);

        assertEquals("finished", download(agent));
        Check after = new Check();
        agent.checkUpdate(after, true);
        assertTrue(after.await().valid);
    }

    @Test
    public void downloadLandsThePackageAtTheUpgradePath() throws Exception {
        IOtaAgent agent = agent(pid);
        // 300 KB is large enough for at least one progress event.
        File file = offer(pid, "1.1.0", 300 * 1024).file;
        check(agent);
        Events events = new Events();
        agent.downLoad(events);
        assertEquals("finished", events.await());
        assertEquals("prepare", events.events.get(0));
        assertTrue(events.events.contains("progress"));
        // The package lands as the product id plus ".ota" in the upgrade directory, whatever the
        // offered file was named.
        File landed = new File(upgradeDir, pid + ".ota");
        assertEquals(DigestUtil.fileSha1(file), DigestUtil.fileSha1(landed));
        JSONObject report = server.awaitReport(pid, Constants.REPORT_DOWNLOAD);
        assertEquals("0", report.getJSONObject("data").getString("result"));

        // A new product's agent that has never checked cannot download.
        assertEquals("failed please call check_update", download(agent(nextPid())));
    }

    @Test
    public void downloadAbortPausesTheRunningDownload() throws Exception {
        final IOtaAgent agent = agent(pid);
        // A 2 MB package with the server throttled keeps the download running. Waiting for the
        // first progress event ensures the abort hits a download already under way.
        offer(pid, "1.1.0", 2 * 1024 * 1024);
        check(agent);
        server.setThrottle(true);
        final Events events = new Events();
        agent.downLoad(events);
        waitFor(() -> events.events.contains("progress"));
        agent.downLoadAbort();
        assertEquals("paused", events.await());
    }

    @Test
    public void upgradeThroughTheHostsInstallerOrTheRecovery() throws Exception {
        final String[] stateDuringInstall = new String[1];
        // The installer captures the stored upgrade state while it runs, proving state true is
        // saved before installation. Its empty return makes the upgrade report success.
        IOtaAgent hosted = sdk.getInst("device-1", pid, SECRET, systemInfo("1.0.0"), (file, sha1) -> {
            stateDuringInstall[0] = PrefsCache.getString(pid + Constants.UPGRADE_STATE);
            return "";
        });
        offer(pid, "1.1.0", 1000);
        check(hosted);
        download(hosted);
        Events upgraded = new Events();
        hosted.upgrade(upgraded);
        assertEquals("success", upgraded.await());
        assertTrue(new JSONObject(stateDuringInstall[0]).getBoolean("state"));
        assertEquals("0", server.awaitReport(pid, Constants.REPORT_UPGRADE_BEGIN).getJSONObject("data").getString("updatetype"));
        assertEquals("0", server.awaitReport(pid, Constants.REPORT_UPGRADE_END).getJSONObject("data").getString("result"));

        String recoveryPid = nextPid();
        // This agent has no installer. Its random-bytes package fails verifyPackage, and the
        // downloaded file is deleted.
        IOtaAgent recovery = agent(recoveryPid);
        offer(recoveryPid, "1.1.0", 1000);
        check(recovery);
        download(recovery);
        Events refused = new Events();
        recovery.upgrade(refused);
        assertTrue(refused.await().startsWith("failed verifyPackage fail:"));
        assertFalse(new File(PackageUtil.getUpdateFile(recoveryPid)).exists());

        Events missing = new Events();
        // Upgrading from an explicit path that does not exist fails before any verification.
        recovery.upgrade(new File(upgradeDir, "missing.zip").getPath(), missing);
        assertEquals("failed package file is not exists", missing.await());
    }

    @Test
    public void settingsReachTheSdk() throws Exception {
        sdk.setExtOption(1, "500");
        assertEquals("500", OtaAdviser.inst.getOption(1));
        sdk.setSilentUpgradeTime("01:00", "05:00");
        assertEquals("01:00", OtaAdviser.inst.silentTimeBegin);
        assertEquals("05:00", OtaAdviser.inst.silentTimeEnd);
        File logDir = new File(app.getFilesDir(), "logs");
        logDir.mkdirs();
        sdk.setLogPath(logDir.getPath());
        // At WARN level, the debug line is dropped and the warn line is written to ota_log.txt.
        // The write happens off the calling thread, hence the polling wait. The finally block
        // restores VERBOSE for later tests.
        sdk.setLogLevel(Log.WARN);
        try {
            OtaLogger.debug("saturn_ota", "below the level");
            OtaLogger.warn("saturn_ota", "at the level");
            final File log = new File(logDir, "ota_log.txt");
            waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("at the level"));
            assertFalse(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("below the level"));
        } finally {
            sdk.setLogLevel(Log.VERBOSE);
        }
        sdk.setUpgradePath(app.getFilesDir().getPath() + "/");
        // A path ending in a slash is joined without adding a second slash.
        assertEquals(app.getFilesDir().getPath() + "/" + pid + ".ota", PackageUtil.getUpdateFile(pid));
    }

    @Test
    public void remoteReportReachesTheServerAsAPluginReport() throws Exception {
        // A report passed in by the host is sent under PLUGIN_PRO_ID, with its fields placed
        // inside data.
        sdk.report("{\"cmdid\":2003,\"taskid\":\"t-2003\",\"result\":\"1\",\"reason\":\"no space\"}");
        JSONObject report = server.awaitReport(Constants.PLUGIN_PRO_ID, 2003);
        assertEquals("t-2003", report.getJSONObject("data").getString("taskid"));
        assertEquals("no space", report.getJSONObject("data").getString("reason"));
    }

    @Test
    public void wifiFlushesCachedReportsAndResumesAFailedDownload() throws Exception {
        IOtaAgent agent = agent(pid);
        offer(pid, "1.1.0", 1000);
        check(agent);
        sdk.setExtOption(5, "1");
        // With the server stopped, the download fails and its failure report is cached per
        // product. That cache file exists without containing "cmdid" as plain text.
        server.stop();
        Events events = new Events();
        agent.downLoad(events);
        assertTrue(events.await().startsWith("failed"));
        final File cache = new File(app.getCacheDir(), "ota_report_cache_" + pid);
        waitFor(cache::exists);
        assertFalse(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8).contains("cmdid"));

        server.start();
        events.events.clear();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast announces Wifi. Idling the main looper delivers it, which starts the cache
        // flush and the resumed download.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        // The resumed download and the flush of the cached failure run side by side.
        waitFor(() -> events.events.contains("finished"));
        // The flushed report is the cached failure, carrying result "1".
        waitFor(() -> server.reports().stream().anyMatch(r -> pid.equals(r.optString("productid"))
                && r.optInt("cmdid") == Constants.REPORT_DOWNLOAD && "1".equals(r.optJSONObject("data").optString("result"))));
        sdk.setExtOption(5, "0");
    }

    @Test
    public void receiversStoreTheBatteryAndReportTheBoot() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 37).putExtra("scale", 50));
        shadowOf(Looper.getMainLooper()).idle();
        // Level 37 on a scale of 50 is stored as 74 percent.
        assertEquals(74, DeviceId.batteryLevel);

        agent(pid);
        // A stored upgrade state with state true makes the boot broadcast send an upgrade-end
        // report for the saved task with result "0", in addition to the boot report.
        PrefsCache.putString(pid + Constants.UPGRADE_STATE, "{\"state\":true,\"taskid\":\"t-boot\",\"oldver\":\"0.9\"}");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(server.awaitReport(pid, Constants.REPORT_BOOT));
        JSONObject reboot = server.awaitReport(pid, Constants.REPORT_UPGRADE_END).getJSONObject("data");
        assertEquals("t-boot", reboot.getString("taskid"));
        assertEquals("0", reboot.getString("result"));
    }

    @Test
    public void scheduledCheckBroadcastsTheNewVersionWhenAutoCheckIsOn() throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean scheduled = false;
        // The time job is already pending once setUp has started the SDK.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduled |= job.getService().getClassName().equals(TimeJobService.class.getName());
        }
        assertTrue(scheduled);
        TimeJobService service = Robolectric.buildService(TimeJobService.class).create().get();
        // onStartJob with a null parameter still returns true, and the job is marked finished
        // after the main looper is idled.
        assertTrue(service.onStartJob(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).getIsJobFinished());

        // An old preferences XML file is handed to scheduleCheckUpdate. Its entries are copied
        // only where no value is set yet: pid_old is copied, while the true auto-check value does
        // not replace the false set just before.
        File old = new File(app.getCacheDir(), "saturn_sp_data.xml");
        Files.write(old.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "<string name=\"" + pid + "_old\">handed over</string>\n"
                + "<boolean name=\"" + Constants.AUTO_CHECKUPDATE + "\" value=\"true\" />\n"
                + "</map>\n").getBytes(StandardCharsets.UTF_8));
        sdk.setAutoCheck(false);
        IOtaAgent agent = agent(pid);
        offer(pid, "1.1.0", 1000);
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(Constants.BROADCAST_NEWVERSION), Context.RECEIVER_NOT_EXPORTED);

        OtaAgentHelper.inst.scheduleCheckUpdate(app, old);
        assertEquals("handed over", PrefsCache.getString(pid + "_old"));
        assertFalse("a value set already stays", PrefsCache.getBoolean(Constants.AUTO_CHECKUPDATE, true));
        check(agent(nextPid()));
        // With auto check off, the scheduled run sent no check request for pid.
        assertNull("auto check off sends no check", server.lastCheck(pid));

        // With auto check on, the scheduled check broadcasts the new version with pid, version and
        // info extras. The finally block turns auto check off again.
        sdk.setAutoCheck(true);
        try {
            OtaAgentHelper.inst.scheduleCheckUpdate(app, null);
            waitFor(() -> !received.isEmpty());
        } finally {
            sdk.setAutoCheck(false);
        }
        Intent intent = received.get(0);
        assertEquals(pid, intent.getStringExtra(Constants.BROADCAST_KEY_PID));
        assertEquals("1.1.0", intent.getStringExtra(Constants.BROADCAST_KEY_VERSION));
        assertEquals("new version", intent.getStringExtra(Constants.BROADCAST_KEY_INFO));
        assertFalse(server.lastCheck(pid).has("mchk"));
    }

    @Test
    public void pluginUpdateDownloadsRefusesAndReportsTheUnsignedApk() throws Exception {
        offer(Constants.PLUGIN_PRO_ID, "9.0.0", 4096);
        // checkUpdate returns an empty string even though the unsigned APK is refused. The refusal
        // shows only as report 2002 with result "1", and no APK is kept under the Plugin
        // directory.
        assertEquals("", new ApkUpdateUtil(app).checkUpdate());
        assertNotNull(server.awaitReport(Constants.PLUGIN_PRO_ID, 2001));
        JSONObject result = server.awaitReport(Constants.PLUGIN_PRO_ID, 2002).getJSONObject("data");
        assertEquals("1", result.getString("result"));
        assertEquals("get sign failed", result.getString("reason"));
        assertFalse(new File(app.getApplicationInfo().dataDir + "/Plugin/com.baidu.otaplugin/plugin(9.0.0).apk").exists());

        offer(Constants.PLUGIN_PRO_ID, "0.0.1", 16);
        server.setNoUpdateMessage("");
        // An older offer combined with an empty no-update message makes checkUpdate return "check
        // fail".
        assertEquals("check fail", new ApkUpdateUtil(app).checkUpdate());
    }
}
