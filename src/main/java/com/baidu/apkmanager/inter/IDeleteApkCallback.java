/*
 * Receives a delete request's outcome: success, or a failure code with message.
 */
package com.baidu.apkmanager.inter;

/**
 * 删除结果，失败码见InstallException
 */
public interface IDeleteApkCallback {

    void onSuccess();

    void onFailure(int code, String message);
}
