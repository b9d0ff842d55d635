/*
 * Operations for one registered product. It can check for an update, with or without verification,
 * and download the package, optionally with a speed limit. The download can be aborted. It
 * upgrades from the downloaded package or a given path. Request metadata, extra metadata and a
 * configuration map can be added.
 */
package com.baidu.commonlib.interfaces;

import java.util.HashMap;

/**
 * 单个产品的OTA操作：检查、下载、升级
 */
public interface IOtaAgent {

    String getSdkInfo();

    String getProductId();

    void checkUpdate(ICheckUpdateListener listener);

    void checkUpdate(ICheckUpdateListenerEx listener, boolean verify);

    void downLoad(IDownloadListener listener);

    void downLoad(IDownloadListener listener, int speedLimit);

    void downLoadAbort();

    void upgrade(IUpgradeListener listener);

    void upgrade(String packagePath, IUpgradeListener listener);

    void addReqMetaField(String key, String value);

    void addExtMetaData(String key, String value);

    void config(HashMap<String, String> hashMap);
}
