/*
 * Receives install progress percentages, then success or a failure code with message.
 */
package com.baidu.apkmanager.inter;

/**
 * 安装进度及结果，失败码见InstallException
 */
public interface IInstallApkCallback {

    void onProgress(int progress);

    void onSuccess();

    void onFailure(int code, String message);
}
