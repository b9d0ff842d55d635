/*
 * Update-check callback whose success adds a validity flag for the downloaded package.
 */
package com.baidu.commonlib.interfaces;

/**
 * 检查更新结果，isValid表示已下载的升级包是否与新版本一致
 */
public interface ICheckUpdateListenerEx {

    void onSuccess(String version, String info, boolean isValid);

    void onFail(String error);
}
