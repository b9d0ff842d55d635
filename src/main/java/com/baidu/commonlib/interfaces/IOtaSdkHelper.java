/*
 * Registers products and holds global settings. getInst hands back an agent per product,
 * optionally with a host installer. The setters configure the upgrade and log paths, the log
 * level, automatic checks, the silent upgrade window and extra options, and report sends a
 * message.
 */
package com.baidu.commonlib.interfaces;

/**
 * SDK入口，由OtaSdkFactory.getInst返回给host：注册产品并做全局配置
 */
public interface IOtaSdkHelper {

    IOtaAgent getInst(String hostId, String product, String secret, ISystemInfo systemInfo);

    IOtaAgent getInst(String hostId, String product, String secret, ISystemInfo systemInfo,
                      IUpgradeInterface upgradeInterface);

    void setUpgradePath(String path);

    void setLogPath(String path);

    void setLogLevel(int level);

    void setAutoCheck(boolean enable);

    void setSilentUpgradeTime(String start, String end);

    void setExtOption(int key, String value);

    void report(String msg);
}
