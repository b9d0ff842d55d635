/*
 * Static setters that pass host settings on to shared stores: a preference flag, the logger's
 * directory and level, the package download directory, and fields and options on the OtaAdviser
 * singleton. Each call first logs its input at verbose level, except setExtOption, which logs only
 * after its input passes. The only checks here are the empty and colon checks on silent times and
 * the key and value check on extension options.
 */
package com.baidu.otaplugin.api;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.otaplugin.constants.Constants;
import com.baidu.otaplugin.impl.OtaAdviser;
import com.baidu.otaplugin.utils.OtaLogger;
import com.baidu.otaplugin.utils.PackageUtil;
import com.baidu.otaplugin.utils.PrefsCache;

import static com.baidu.otaplugin.constants.Constants.LOG_TAG;

/**
 * 插件OTA配置类
 */

public final class OtaConfig {

    public static void setAutoCheck(boolean checkUpdateAtFixedTime) {
        Log.v(LOG_TAG, "setAutoCheck:" + checkUpdateAtFixedTime);
        // Saved through PrefsCache under the AUTO_CHECKUPDATE key, and this class keeps no copy.
        PrefsCache.putBoolean(Constants.AUTO_CHECKUPDATE, checkUpdateAtFixedTime);
    }

    public static void setLogPath(String logPath) {
        Log.v(LOG_TAG, "setLogPath:" + logPath);
        OtaLogger.setLogDir(logPath);
    }


    public static void setUpgradePath(String upgradePath) {
        Log.v(LOG_TAG, "setUpgradePath:" + upgradePath);
        PackageUtil.setDownloadDir(upgradePath);
    }

    public static void setLogLevel(int logLevel) {
        Log.v(LOG_TAG, "setLogLevel:" + logLevel);
        OtaLogger.setLevel(logLevel);
    }

    /**
     * 设置静默升级时间
     * @param silentTimeBegin  静默升级开始时间.
     * @param silentTimeEnd    静默升级结束时间.
     */
    public static void setSilentUpgradeTime(String silentTimeBegin, String silentTimeEnd) {
        Log.v(LOG_TAG, "setSilentUpgradeTime: begin=" + silentTimeBegin + ",end=" + silentTimeEnd);
        // If either time is null or empty, the call returns without logging an error, and the
        // times set earlier stay in place.
        if (TextUtils.isEmpty(silentTimeBegin) || TextUtils.isEmpty(silentTimeEnd)) {
            return;
        }

        // 必须是10:00格式
        if (silentTimeBegin.contains(":") && silentTimeEnd.contains(":")) {
            OtaAdviser.inst.silentTimeBegin = silentTimeBegin;
            OtaAdviser.inst.silentTimeEnd = silentTimeEnd;
        } else {
            OtaLogger.error(LOG_TAG, "setSilentUpgradeTime:format error");
        }
    }

    /**
     * 设置拓展控制项
     * @param key 控制项key
     * @param value 控制项value
     */
    public static void setExtOption(int key, String value) {
        // Key 0 is accepted. A negative key or an empty value logs an error and leaves the options
        // unchanged.
        if (key < 0 || TextUtils.isEmpty(value)) {
            OtaLogger.error(LOG_TAG, "invalid key or value");
            return;
        }

        Log.v(LOG_TAG, "setExtOption:key=" + key + ",value=" + value);
        // DownloadTask reads keys 1 to 4 as the progress interval, connect timeout, read timeout
        // and retry count, and treats key 5 set to "1" as the switch for recording download
        // failures.
        OtaAdviser.inst.setOption(key, value);
    }
}
