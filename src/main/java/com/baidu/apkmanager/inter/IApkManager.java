/*
 * Entry for requesting installs and deletes; each call returns a control object and reports
 * through its callback.
 */
package com.baidu.apkmanager.inter;

import java.io.File;

/**
 * apk安装与删除，请求排队后依次交给ApkManagerService处理
 */
public interface IApkManager {

    IInstallApkControl installApk(File apkFile, IInstallApkCallback callback);

    IDeleteApkControl deleteApk(String packageName, IDeleteApkCallback callback);
}
