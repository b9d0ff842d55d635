package com.baidu.otaplugin.impl;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.commonlib.interfaces.IOtaAgent;
import com.baidu.commonlib.interfaces.ISystemInfo;
import com.baidu.commonlib.interfaces.IUpgradeInterface;
import com.baidu.otaplugin.utils.OtaLogger;
import com.baidu.otaplugin.utils.OtaReporter;
import com.baidu.otaplugin.utils.PackageUtil;
import com.baidu.otaplugin.utils.PrefsCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 帮助类，管理多个产品的OtaAgent实例
 */
public enum OtaAgentHelper {
    inst;

    private final HashMap<String, IOtaAgent> hashMap = new HashMap<>();
    private final HashMap<String, IUpgradeInterface> interMap = new HashMap<>();
    private final List<String> launchList = new ArrayList<>();

    /**
     * Keeps one agent per product. Later calls for an existing product return the first agent and
     * ignore the new hostId, secret, info and upgradeInterface.
     */
    public IOtaAgent getAgent(String hostId, String product, String secret, ISystemInfo info,
                              IUpgradeInterface upgradeInterface)
            throws Exception {

        if (TextUtils.isEmpty(hostId) ||
                TextUtils.isEmpty(product) ||
                TextUtils.isEmpty(secret)) {

            throw new Exception("error param");
        }

        synchronized (hashMap) {
            IOtaAgent agent = hashMap.get(product);
            if (agent == null) {
                // If the constructor throws on a bad secret or system info, neither map is updated
                // and the next call retries.
                agent = new ProductOtaAgent(product, hostId, secret, info);
                if (upgradeInterface == null) { // 使用recovery升级的升级接口
                    upgradeInterface = new RecoveryUpgrade(OtaSdkImpl.getAppContext());
                }
                // The upgrade interface is stored only when the agent is created, alongside it.
                interMap.put(product, upgradeInterface);
                hashMap.put(product, agent);
            }

            return agent;
        }
    }

    public IUpgradeInterface getUpgradeInst(String product) {
        return interMap.get(product);
    }

    public void reportLaunch(String product) {

        // The list lives in memory, so each product runs this at most once per process.
        if (launchList.contains(product)) {
            return;
        }
        launchList.add(product);

        Log.d("saturn_ota", "reportLaunch pid:" + product);

        // When checkUpgradeReboot returns true, the product's downloaded update file is removed.
        if (OtaReporter.checkUpgradeReboot(product, true)) {
            String path = PackageUtil.getUpdateFile(product);
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /** DAU上报相关 */
    private static final String DAU_RPT_TIME = "dau_rpt_time";
    private static final String ONE_DAY_COUNT = "one_day_count";

    public void reportDAU(String product) {

        int count = getOneDayCount(product);
        long lastday = getLastDAUReportDay(product);

        long today = getDay(System.currentTimeMillis());
        // The limit is ten reports per product per day. The first report of a new day stores count
        // 1, and reports continue while the stored count is below 10, giving counts 1 through 10.
        if (lastday == 0 || today > lastday ||
                ((today == lastday) && count < 10)) { // 每天最多上报10次

            // Resets the count on a new day and otherwise carries it forward. The setter adds one.
            setLastDAUReportDay(product, today, today > lastday ? 0 : count);
            OtaLogger.debugFormat("reportDAU pid:%s [%d]", product, today);

            OtaReporter.ReportItem item = OtaReporter.newItem(1005, product);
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
        // Turns the date into digits yyyyMMdd as a long, so numeric order follows calendar order
        // even across a month or year change.
        return Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.CHINESE).format(time));
    }
}
