/*
 * Acts as the SDK entry object. Its constructor records the SDK version and application context in
 * static fields and starts the shared logger, preference cache, report cache and command queue.
 * Its methods hand agent creation to OtaAgentHelper and global settings to OtaConfig. Because the
 * version and context are static, the most recently constructed instance sets them for the whole
 * process, and ReportCache and the default RecoveryUpgrade read the context through getAppContext.
 * report accepts remote results as JSON and forwards one command type to OtaReporter.
 */
package com.baidu.otaplugin.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.commonlib.interfaces.IOtaAgent;
import com.baidu.commonlib.interfaces.IOtaSdkHelper;
import com.baidu.commonlib.interfaces.ISystemInfo;
import com.baidu.commonlib.interfaces.IUpgradeInterface;
import com.baidu.otaplugin.api.OtaConfig;
import com.baidu.otaplugin.check.CmdExecutor;
import com.baidu.otaplugin.plugin.ApkReportCacheUtil;
import com.baidu.otaplugin.plugin.OtaReporter;
import com.baidu.otaplugin.utils.OtaLogger;
import com.baidu.otaplugin.utils.PrefsCache;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IOtaSdkHelper接口的实现，提供SDK的初始化接口和全局配置接口
 */
public class OtaSdkImpl implements IOtaSdkHelper {

    private static String sdkVersion;
    /**
     * Held weakly, so getAppContext can return null once the context is collected. The field
     * itself is null until an instance has been constructed.
     */
    private static WeakReference<Context> appContext;

    public OtaSdkImpl(Context context, String version) {

        sdkVersion = version;
        appContext = new WeakReference<>(context);
        // Steps run in a fixed order: components, static setup, the command queue, then reserved
        // hooks. An exception stops the remaining steps and is only logged, so the constructor
        // still returns.
        try {
            // 注意调用顺序
            initComponents(context);
            initStatic(context);
            startTaskQueue(context);
            initReserved(context);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("saturn_ota", e.toString());
        }
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static Context getAppContext() {
        return appContext.get();
    }

    @Override
    public IOtaAgent getInst(String hostId, String product,
                             String secret, ISystemInfo systemInfo) {
        IOtaAgent agent = null;
        try {
            // Any failure, from empty parameters to an invalid secret or system info, is logged
            // and yields null, so callers must check the result.
            agent = OtaAgentHelper.inst.getAgent(hostId, product, secret, systemInfo, null);
        } catch (Exception e) {
            Log.e("saturn_ota", e.toString());
        }
        return agent;
    }

    @Override
    public IOtaAgent getInst(String hostId, String product, String secret,
                             ISystemInfo systemInfo, IUpgradeInterface upgradeInterface) {
        IOtaAgent agent = null;
        try {
            // A null upgradeInterface makes OtaAgentHelper fall back to RecoveryUpgrade, but only
            // when the agent is first created.
            agent = OtaAgentHelper.inst.getAgent(hostId, product, secret, systemInfo, upgradeInterface);
        } catch (Exception e) {
            Log.e("saturn_ota", e.toString());
        }
        return agent;
    }

    @Override
    public void setUpgradePath(String path) {
        OtaConfig.setUpgradePath(path);
    }

    @Override
    public void setLogPath(String path) {
        OtaConfig.setLogPath(path);
    }

    @Override
    public void setLogLevel(int level) {
        OtaConfig.setLogLevel(level);
    }

    @Override
    public void setAutoCheck(boolean enable) {
        OtaConfig.setAutoCheck(enable);
    }

    @Override
    public void setSilentUpgradeTime(String start, String end) {
        OtaConfig.setSilentUpgradeTime(start, end);
    }

    @Override
    public void setExtOption(int key, String value) {
        OtaConfig.setExtOption(key, value);
    }

    @Override
    public void report(String msg) {
        Log.d("saturn_ota", "remote report:" + msg);
        try {
            JSONObject obj = new JSONObject(msg);
            int cmdid = obj.getInt("cmdid");
            // Only command id 2003 is forwarded. Other ids are ignored, and malformed JSON or a
            // missing cmdid is only logged.
            if (2003 == cmdid) {
                handleRemoteReport(cmdid, obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleRemoteReport(int cmdid, JSONObject obj) {
        try {
            // getString throws when taskid, result or reason is absent, so all three must be
            // present, even though an empty reason is not sent.
            String taskid = obj.getString("taskid");
            String result = obj.getString("result");
            String reason = obj.getString("reason");

            OtaReporter.ReportData data = OtaReporter.createReport(cmdid);
            data.putData("taskid", taskid);
            data.putData("result", result);
            if (!TextUtils.isEmpty(reason)) {
                data.putData("reason", reason);
            }
            OtaReporter.sendReport(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startTaskQueue(Context context) {
        CmdExecutor.init();
    }

    private void initComponents(Context context) {
        OtaLogger.init(context);
        PrefsCache.init(context);
        String cacheDir = context.getCacheDir().getPath();
        ApkReportCacheUtil.inst.init(cacheDir);
    }

    private void initReserved(Context context) {
        // 预留，可在这里初始化其他组件
    }

    private static void initStatic(Context context) {
        // 预留，可在这里初始化静态变量
    }
}
