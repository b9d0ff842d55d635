/*
 * Static entry point that returns the process-wide manager with its worker thread already started.
 */
package com.baidu.apkmanager;

import android.content.Context;

import com.baidu.apkmanager.inter.IApkManager;

public final class ApkManagerFactory {

    private ApkManagerFactory() {}

    public static IApkManager getApkManager(Context context) {
        return ApkManagerProcess.getInstance(context).initHandlerThreadStart();
    }
}
