/*
 * Tests the rules beneath the SDK's jobs by calling its utilities and singletons directly rather
 * than going through an agent's job. Each test inherits SdkTestBase, so it gets a fresh server and
 * its own product id. Results are read either from return values and shared static state, or from
 * the reports the server received, which count tallies. Tests that expect something not to be sent
 * sleep briefly after a later report arrives, then recount.
 */
package com.baidu.otaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.Base64;

import com.baidu.commonlib.interfaces.IOtaAgent;
import com.baidu.otaplugin.constants.Constants;
import com.baidu.otaplugin.constants.NetworkState;
import com.baidu.otaplugin.impl.OtaAdviser;
import com.baidu.otaplugin.impl.OtaAgentHelper;
import com.baidu.otaplugin.infos.DeviceId;
import com.baidu.otaplugin.plugin.ApkReportCacheUtil;
import com.baidu.otaplugin.plugin.ApkVerifyUtil;
import com.baidu.otaplugin.receivers.BatteryChangeReceiver;
import com.baidu.otaplugin.utils.AesUtil;
import com.baidu.otaplugin.utils.DigestUtil;
import com.baidu.otaplugin.utils.NetworkStateUtil;
import com.baidu.otaplugin.utils.OtaReporter;
import com.baidu.otaplugin.utils.PackageUtil;
import com.baidu.otaplugin.utils.PrefsCache;
import com.baidu.otaplugin.utils.ReportCacheHelper;
import com.baidu.otaplugin.utils.VersionUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The rules under the SDK's jobs that the job tests would not catch.
 */
public class OtaRulesTest extends SdkTestBase {

    /**
     * Filters the server's reports by product id and cmdid. Because optString and optInt are used,
     * a report missing either field counts as no match rather than throwing.
     */
    int count(String product, int cmdid) {
        int n = 0;
        for (JSONObject report : server.reports()) {
            if (product.equals(report.optString("productid")) && report.optInt("cmdid") == cmdid) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aesDecryptsWhatItEncryptsAndGivesEmptyForAWrongKeyOrShortInput() throws Exception {
        byte[] key = Base64.decode(SECRET, Base64.NO_WRAP);
        String text = "{\"cmdid\":1005}";
        // Round trip: encrypt returns Base64 text, which is decoded back to raw bytes before
        // decrypt is called.
        assertEquals(text, AesUtil.decrypt(Base64.decode(AesUtil.encrypt(text, key), Base64.NO_WRAP), key));

        // Builds the byte layout that decrypt reads by hand. The text is sealed with AES/CBC using
        // a zero IV, then placed after a 16-byte prefix of zeros that matches that IV.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] raw = new byte[16 + sealed.length];
        System.arraycopy(sealed, 0, raw, 16, sealed.length);
        assertEquals(text, AesUtil.decrypt(raw, key));
        // A different 16-byte key makes decrypt return an empty string rather than throw.
        assertEquals("", AesUtil.decrypt(raw, "fedcba9876543210".getBytes(StandardCharsets.UTF_8)));
        // Ten bytes, which is shorter than the 16-byte prefix alone, also give an empty string.
        assertEquals("", AesUtil.decrypt(new byte[10], key));
    }

    @Test
    public void versionsCompareByNumberWithMissingOrUnreadablePartsAsZero() {
        // The comparison is numeric: 10 beats 9 even though "1.10" sorts below "1.9" as text.
        assertTrue(VersionUtil.compareVersions("1.10", "1.9") > 0);
        assertEquals(0, VersionUtil.compareVersions("1.0", "1.0.0.0"));
        assertTrue(VersionUtil.compareVersions("1.x.9", "1.0.1") < 0);
    }

    @Test
    public void adviserRejectsNullSystemInfoAndKeepsTheFirstInit() {
        try {
            // fail() throws an AssertionError, which is not an Exception. The catch therefore only
            // absorbs the exception from init, and the test fails if init returns normally.
            OtaAdviser.inst.init("device-1", pid, SECRET, null);
            fail();
        } catch (Exception e) {
            assertEquals("SystemInfo is null", e.getMessage());
        }
        OtaAdviser.inst.init("device-1", pid, SECRET, systemInfo("1.0.0"));
        // A second init for the same product, with another device, secret and version, is ignored.
        // The values from the first init stay.
        OtaAdviser.inst.init("device-2", pid, "ZmVkY2JhOTg3NjU0MzIxMA==", systemInfo("2.0.0"));
        assertEquals("1.0.0", OtaAdviser.inst.getOtaInfo(pid).getSystemVersion());
        assertEquals("device-1", OtaAdviser.inst.getOtaInfo(pid).getDid());
    }

    @Test
    public void dauIsReportedTenTimesADayAtMostAndAgainTheNextDay() throws Exception {
        agent(pid);
        // Twelve calls are made but only ten reports reach the server, which is the daily cap.
        for (int i = 0; i < 12; i++) {
            OtaAgentHelper.inst.reportDAU(pid);
        }
        waitFor(() -> count(pid, Constants.REPORT_DAU) == 10);
        // Storing an older day value under the product's dau_rpt_time key makes the next call
        // count as a new day. That call resets one_day_count to 1 and sends an eleventh report.
        PrefsCache.putLong(pid + "dau_rpt_time", 20000101L);
        OtaAgentHelper.inst.reportDAU(pid);
        assertEquals(1, PrefsCache.getInt(pid + "one_day_count", 0));
        waitFor(() -> count(pid, Constants.REPORT_DAU) == 11);
    }

    @Test
    public void checkFailsForAnInvalidTaskOrAMissingFieldAndReadsTheWindowOnlyWhenScheduled() throws Exception {
        IOtaAgent agent = agent(pid);
        // The test edits this offer object between checks, and each check sees its current fields.
        StandInOtaServer.Offer offer = offer(pid, "1.1.0", 1000);
        // The literal text "null" and the empty string are both refused as task ids.
        offer.taskId = "null";
        assertEquals("invalid task", check(agent).error);
        offer.taskId = "";
        assertEquals("invalid task", check(agent).error);
        offer.taskId = "task-2";
        offer.info = null;
        // With info missing, the error is the org.json message for an absent key.
        assertEquals("No value for info", check(agent).error);
        offer.info = "window";
        // timescope_start is only read when schedule is on. Once schedule is off, the null
        // timeBegin no longer matters and the check succeeds.
        offer.schedule = true;
        offer.timeBegin = null;
        assertEquals("No value for timescope_start", check(agent).error);
        offer.schedule = false;
        assertEquals("window", check(agent).info);
    }

    @Test
    public void reportCachesDropTheirFileAtTheCapAndSendEachEntryOnce() throws Exception {
        agent(pid);
        File cache = new File(app.getCacheDir(), "ota_report_cache_" + pid);
        // Pre-filling the cache with 100 KB puts it at its cap. The next save drops the file, so
        // it ends under 1 KB and holds only the new entries.
        Files.write(cache.toPath(), new byte[102400]);
        String entry = OtaReporter.newItem(Constants.REPORT_DAU, pid).toString();
        ReportCacheHelper.saveReport(pid, entry);
        // The identical entry is saved twice, and both copies are sent, giving two DAU reports.
        ReportCacheHelper.saveReport(pid, entry);
        assertTrue(cache.length() < 1024);
        ReportCacheHelper.flushReportCache(pid);
        waitFor(() -> count(pid, Constants.REPORT_DAU) == 2);
        // A second flush sends nothing more, because sent entries are gone. The BOOT report then
        // acts as a marker: once it arrives, the 200 ms sleep gives any stray DAU resend time to
        // show up before the count is checked again.
        ReportCacheHelper.flushReportCache(pid);
        ReportCacheHelper.saveReport(pid, OtaReporter.newItem(Constants.REPORT_BOOT, pid).toString());
        ReportCacheHelper.flushReportCache(pid);
        waitFor(() -> count(pid, Constants.REPORT_BOOT) == 1);
        Thread.sleep(200);
        assertEquals(2, count(pid, Constants.REPORT_DAU));

        File pluginCache = new File(app.getCacheDir(), "plugin_report_cache");
        try (RandomAccessFile big = new RandomAccessFile(pluginCache, "rw")) {
            // A 10 MB plugin cache file is likewise dropped by the next save.
            big.setLength(10 * 1024 * 1024);
        }
        ApkReportCacheUtil.inst.saveCache("{\"productid\":\"5309\",\"cmdid\":2099}");
        assertTrue(pluginCache.length() < 1024);
        ApkReportCacheUtil.inst.tryReportCache();
        waitFor(() -> count(Constants.PLUGIN_PRO_ID, 2099) == 1);
        // The second tryReportCache must not resend the entry already sent.
        ApkReportCacheUtil.inst.tryReportCache();
        Thread.sleep(200);
        assertEquals(1, count(Constants.PLUGIN_PRO_ID, 2099));
    }

    @Test
    public void parentStepsInAPathAndAWrongSha1AreRefused() throws Exception {
        // A path containing a parent step is refused before the sha1 is looked at.
        assertEquals("invalid file", PackageUtil.installPackage("/data/ota/../x.ota", "", pid));
        File apk = offer(pid, "1.1.0", 1000).file;
        String sha1 = DigestUtil.fileSha1(apk);
        // The path climbs out and back into the same directory and points at the real file with
        // the correct sha1, yet it is still refused.
        assertEquals("invalid file", ApkVerifyUtil.inst.verifyApk(app, sha1, apk.getParent() + "/../cache/" + apk.getName()));
        assertEquals("verify sha1 fail", ApkVerifyUtil.inst.verifyApk(app, "0000", apk.getPath()));
        // With the right sha1 and a plain path, verification gets as far as the signature. Random
        // bytes carry none, so it fails with "get sign failed".
        assertEquals("get sign failed", ApkVerifyUtil.inst.verifyApk(app, sha1, apk.getPath()));
    }

    @Test
    public void reportItemsKeepTheirRangeAndCutLongValues() throws Exception {
        agent(pid);
        // newItem returns null for cmdid 2001, which lies outside the range it builds items for.
        assertNull(OtaReporter.newItem(2001, pid));
        OtaReporter.ReportItem item = OtaReporter.newItem(Constants.REPORT_DAU, pid);
        item.put("long", new String(new char[2000]).replace('\0', 'x'));
        // A 2000-character value is cut to 1023 characters inside the item's data object.
        assertEquals(1023, new JSONObject(item.toString()).getJSONObject("data").getString("long").length());
    }

    @Test
    public void malformedSettingsAreIgnored() {
        // Only the first, well-formed pair is kept. An empty begin time and "0300", which has no
        // colon, are both ignored.
        sdk.setSilentUpgradeTime("02:00", "04:00");
        sdk.setSilentUpgradeTime("", "05:00");
        sdk.setSilentUpgradeTime("0300", "05:00");
        assertEquals("02:00", OtaAdviser.inst.silentTimeBegin);
        assertEquals("04:00", OtaAdviser.inst.silentTimeEnd);
        sdk.setExtOption(7, "kept");
        // An empty value does not overwrite option 7, and a negative key is never stored, so
        // reading it gives an empty string.
        sdk.setExtOption(7, "");
        sdk.setExtOption(-7, "negative");
        assertEquals("kept", OtaAdviser.inst.getOption(7));
        assertEquals("", OtaAdviser.inst.getOption(-7));
    }

    @Test
    public void ethernetCountsAsWifiAndNoNetworkAsNone() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An Ethernet connection is classed as Wifi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkState.NetType.Wifi, NetworkStateUtil.getNetworkState(app).netType);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkState.NetType.Mobile, NetworkStateUtil.getNetworkState(app).netType);
        // With no active network, the type is Null and connected is false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NetworkState none = NetworkStateUtil.getNetworkState(app);
        assertEquals(NetworkState.NetType.Null, none.netType);
        assertEquals(false, none.connected);
    }

    @Test
    public void batteryStoresMinusOneForAnUnknownReadingOrAZeroScale() {
        BatteryChangeReceiver receiver = new BatteryChangeReceiver();
        // The level is preset to 50 so that the -1 assertion proves the receiver wrote the value.
        DeviceId.batteryLevel = 50;
        receiver.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 0)
                .putExtra("plugged", 0).putExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN));
        assertEquals(-1, DeviceId.batteryLevel);
        DeviceId.batteryLevel = 50;
        // A zero scale also stores -1.
        receiver.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 0));
        assertEquals(-1, DeviceId.batteryLevel);
    }
}
