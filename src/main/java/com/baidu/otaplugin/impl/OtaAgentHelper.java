/*
 * Keeps one IOtaAgent and one upgrade interface per product and runs the work that covers all
 * products: boot and launch reporting, scheduled update checks and daily-active reporting.
 * getAgent creates a ProductOtaAgent, which registers the product in OtaAdviser. The loops here
 * walk OtaAdviser's product list, so only products registered there are reported or checked.
 * Launch handling runs at most once per product per process, and the daily counters live in
 * PrefsCache under keys prefixed with the product id.
 */
package com.baidu.otaplugin.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.baidu.commonlib.interfaces.ICheckUpdateListener;
import com.baidu.commonlib.interfaces.IOtaAgent;
import com.baidu.commonlib.interfaces.ISystemInfo;
import com.baidu.commonlib.interfaces.IUpgradeInterface;
import com.baidu.otaplugin.check.CmdExecutor;
import com.baidu.otaplugin.check.ScheduleCheckUpdateCmd;
import com.baidu.otaplugin.constants.Constants;
import com.baidu.otaplugin.utils.OtaLogger;
import com.baidu.otaplugin.utils.OtaReporter;
import com.baidu.otaplugin.utils.PackageUtil;
import com.baidu.otaplugin.utils.PrefsCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * 帮助类，管理多个产品的OtaAgent实例
 */
public enum OtaAgentHelper {
    inst;

    private final HashMap<String, IOtaAgent> agentMap = new HashMap<>();
    private final HashMap<String, IUpgradeInterface> upgradeMap = new HashMap<>();
    private final List<String> launchList = new ArrayList<>();

    public IOtaAgent getAgent(String hostId, String product, String secret, ISystemInfo info,
                              IUpgradeInterface upgradeInterface)
            throws Exception {

        if (TextUtils.isEmpty(hostId) ||
                TextUtils.isEmpty(product) ||
                TextUtils.isEmpty(secret)) {

            throw new Exception("error param");
        }

        // The lock makes lookup, creation and storage one step, so two threads asking for the same
        // product get the same agent. If construction throws from OtaAdviser.init, nothing is
        // stored.
        synchronized (agentMap) {
            IOtaAgent agent = agentMap.get(product);
            if (agent == null) {
                agent = new ProductOtaAgent(product, hostId, secret, info);
                if (upgradeInterface == null) { // 使用recovery升级的升级接口
                    upgradeInterface = new RecoveryUpgrade(OtaSdkImpl.getAppContext());
                }
                // The upgrade interface is bound only when the agent is first created. A later
                // call for the same product returns the existing agent and ignores the interface
                // it passes.
                upgradeMap.put(product, upgradeInterface);
                agentMap.put(product, agent);
            }

            return agent;
        }
    }

    public IUpgradeInterface getUpgradeInst(String product) {
        return upgradeMap.get(product);
    }

    public void reportLaunch(String product) {

        if (launchList.contains(product)) {
            return;
        }
        launchList.add(product);

        Log.d("saturn_ota", "reportLaunch pid:" + product);

        // When OtaReporter.checkUpgradeReboot returns true, the product's downloaded update file
        // is deleted.
        if (OtaReporter.checkUpgradeReboot(product, true)) {
            String path = PackageUtil.getUpdateFile(product);
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * 开机上报，随后检查升级后的重启结果
     */
    public void notifyBoot() {
        for (String product : OtaAdviser.inst.getProductList()) {
            // newItem may return null. In that case the boot report is skipped, but reportLaunch
            // still runs.
            OtaReporter.ReportItem item = OtaReporter.newItem(Constants.REPORT_BOOT, product);
            if (item != null) {
                OtaReporter.reportItem(product, item);
            }
            reportLaunch(product);
        }
    }

    /**
     * 定时检查：先接管旧的配置文件，自动检查打开时为每个产品提交一次检查，发现新版本时广播通知host
     */
    public void scheduleCheckUpdate(final Context context, File oldSPFile) {
        if (oldSPFile != null && oldSPFile.exists()) {
            // Importing first lets an auto-check setting that exists only in the old file decide
            // the check below.
            importOldPrefs(oldSPFile);
        }
        if (!PrefsCache.getBoolean(Constants.AUTO_CHECKUPDATE, false)) {
            OtaLogger.debug("saturn_ota", "auto check is off");
            return;
        }
        for (final String product : OtaAdviser.inst.getProductList()) {
            // One check command is queued per registered product. A success broadcasts the product
            // id, version and info under the broadcast permission, while a failure is only logged.
            CmdExecutor.submitCmd(new ScheduleCheckUpdateCmd(product, new ICheckUpdateListener() {
                @Override
                public void onSuccess(String version, String info) {
                    Intent intent = new Intent(Constants.BROADCAST_NEWVERSION);
                    intent.putExtra(Constants.BROADCAST_KEY_PID, product);
                    intent.putExtra(Constants.BROADCAST_KEY_VERSION, version);
                    intent.putExtra(Constants.BROADCAST_KEY_INFO, info);
                    context.sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
                }

                @Override
                public void onFail(String error) {
                    OtaLogger.debugFormat("saturn_ota", "pid=%s-schedule check fail:%s", product, error);
                }
            }));
        }
    }

    /**
     * 旧配置文件（SharedPreferences的xml）中PrefsCache还没有的项，复制到PrefsCache
     */
    private void importOldPrefs(File oldSPFile) {
        try (InputStream in = new FileInputStream(oldSPFile)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only start tags with a name attribute are used, so the root element and all
                // other events are skipped. Keys already in PrefsCache are never overwritten.
                String key = event == XmlPullParser.START_TAG ? parser.getAttributeValue(null, "name") : null;
                if (key == null || PrefsCache.containsKey(key)) {
                    continue;
                }
                String value = parser.getAttributeValue(null, "value");
                switch (parser.getName()) {
                    case "string":
                        // String values come from the element text, read with nextText, whereas
                        // numbers and booleans come from the value attribute. Element types other
                        // than these four are ignored.
                        PrefsCache.putString(key, parser.nextText());
                        break;
                    case "int":
                        PrefsCache.putInt(key, Integer.parseInt(value));
                        break;
                    case "long":
                        PrefsCache.putLong(key, Long.parseLong(value));
                        break;
                    case "boolean":
                        PrefsCache.putBoolean(key, Boolean.parseBoolean(value));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // A malformed number or broken XML ends the import here, and entries copied before the
            // failure stay in PrefsCache.
            OtaLogger.warn("saturn_ota", "import old prefs:" + e);
        }
    }

    /** DAU上报相关 */
    private static final String DAU_RPT_TIME = "dau_rpt_time";
    private static final String ONE_DAY_COUNT = "one_day_count";

    public void reportDAU(String product) {

        int count = getOneDayCount(product);
        long lastday = getLastDAUReportDay(product);

        long today = getDay(System.currentTimeMillis());
        // Allows at most 10 reports per product per day. On a new day the count restarts. On the
        // same day, a stored count of 9 allows one more report and saves 10, after which calls are
        // skipped. If the stored day is later than today, nothing is reported.
        if (lastday == 0 || today > lastday ||
                ((today == lastday) && count < 10)) { // 每天最多上报10次

            // The count saved is the number of reports made on the stored day, so the first report
            // of a new day stores 1.
            setLastDAUReportDay(product, today, today > lastday ? 0 : count);
            OtaLogger.debugFormat("reportDAU pid:%s [%d]", product, today);

            OtaReporter.ReportItem item = OtaReporter.newItem(Constants.REPORT_DAU, product);
            if (item != null) {
                OtaReporter.reportItem(product, item);
            }
        }
    }

    private long getLastDAUReportDay(String product) {
        return PrefsCache.getLong(product + DAU_RPT_TIME, 0);
    }

    private int getOneDayCount(String product) {
        return PrefsCache.getInt(product + ONE_DAY_COUNT, 0);
    }

    private void setLastDAUReportDay(String product, long day, int count) {
        PrefsCache.putLong(product + DAU_RPT_TIME, day);
        PrefsCache.putInt(product + ONE_DAY_COUNT, count + 1);
    }

    private static long getDay(long time) {
        // Formatting as yyyyMMdd and parsing the result as a number gives a value that grows from
        // one day to the next, so days compare with plain greater-than. The day follows the
        // default time zone.
        return Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.CHINESE).format(time));
    }
}
