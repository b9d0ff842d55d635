/*
 * Builds the per-product update file path in a configurable download directory, and passes install
 * requests to that product's upgrade instance from OtaAgentHelper after rejecting paths that
 * contain "../".
 */
package com.baidu.otaplugin.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.baidu.otaplugin.impl.OtaAgentHelper;

/**
 * 升级包工具类
 */
public final class PackageUtil {
    /**
     * Starts as the system download cache directory until setDownloadDir replaces it.
     */
    private static String downloadDir = Environment.getDownloadCacheDirectory().getPath();

    private PackageUtil() {
    }

    /**
     * 安装升级包
     */
    public static String installPackage(String srcPath, String sha1, String pid) {
        OtaLogger.debugFormat("saturn_ota", "call installPackage:pid=%s", pid);
        // A path containing "../" gets the string "invalid file" back and is never passed to the
        // installer.
        if (srcPath.contains("../")) {
            return "invalid file";
        }

        return OtaAgentHelper.inst.getUpgradeInst(pid).installPackage(srcPath, sha1);
    }

    public static String getUpdateFile(String pid) {
        // A directory "/data/ota" and pid "p1" give "/data/ota/p1.ota".
        return downloadDir + "/" + pid + ".ota";
    }

    public static void setDownloadDir(String path) {
        // A null or empty path is logged and ignored, and the previous directory is kept.
        if (TextUtils.isEmpty(path)) {
            OtaLogger.error("saturn_ota", "path is null");
        } else {
            PackageUtil.downloadDir = path;
            // One trailing slash is removed: "/sdcard/ota/" becomes "/sdcard/ota", and "/" becomes
            // "", which yields "/p1.ota".
            if(PackageUtil.downloadDir.endsWith("/")){
                PackageUtil.downloadDir = path.substring(0,path.length()-1);
            }
        }
    }
}
