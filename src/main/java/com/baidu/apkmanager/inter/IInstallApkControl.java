/*
 * Lets a caller cancel the install request it started.
 */
package com.baidu.apkmanager.inter;

/**
 * 安装请求的控制对象
 */
public interface IInstallApkControl {

    void cancel();
}
