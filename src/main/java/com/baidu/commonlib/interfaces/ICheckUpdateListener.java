/*
 * Callback for an update check: new version and info, or an error.
 */
package com.baidu.commonlib.interfaces;

/**
 * 检查更新结果
 */
public interface ICheckUpdateListener {

    void onSuccess(String version, String info);

    void onFail(String error);
}
