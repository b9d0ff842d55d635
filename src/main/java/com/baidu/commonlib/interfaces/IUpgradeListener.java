/*
 * Outcome of an upgrade: success, or failure with an error message.
 */
package com.baidu.commonlib.interfaces;

/**
 * 升级结果
 */
public interface IUpgradeListener {

    void onSuccess();

    void onFailed(String error);
}
