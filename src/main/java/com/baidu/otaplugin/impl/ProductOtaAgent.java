/*
 * Implements the per-product agent that the host calls. The constructor registers the product's
 * configuration in OtaAdviser. Each operation checks its listener and queues a command for this
 * product on CmdExecutor, so the work and its callbacks run asynchronously. Metadata and config
 * calls write directly into the product's OtaInfo held by OtaAdviser.
 */
package com.baidu.otaplugin.impl;

import android.util.Log;

import com.baidu.commonlib.interfaces.ICheckUpdateListener;
import com.baidu.commonlib.interfaces.ICheckUpdateListenerEx;
import com.baidu.commonlib.interfaces.IDownloadListener;
import com.baidu.commonlib.interfaces.IOtaAgent;
import com.baidu.commonlib.interfaces.ISystemInfo;
import com.baidu.commonlib.interfaces.IUpgradeListener;
import com.baidu.otaplugin.check.AutoCheckUpdateCmd;
import com.baidu.otaplugin.check.CheckUpdateCmd;
import com.baidu.otaplugin.check.CmdExecutor;
import com.baidu.otaplugin.check.DownloadTask;
import com.baidu.otaplugin.check.PauseDownloadCmd;
import com.baidu.otaplugin.check.UpgradeTask;
import com.baidu.otaplugin.constants.Constants;
import com.baidu.otaplugin.infos.OtaInfo;
import com.baidu.otaplugin.utils.PackageUtil;
import com.baidu.otaplugin.utils.PackageVerifier;

import java.util.HashMap;

/**
 * SDK暴露给host的主要调用接口实现，内部通过调用OtaAdviser访问配置信息
 */
public class ProductOtaAgent implements IOtaAgent {

    private final String productId;

    ProductOtaAgent(String product, String host, String secret, ISystemInfo info) {

        productId = product;
        // Throws whatever OtaAdviser.init throws for a bad secret or system info, so no agent
        // exists for an invalid product.
        OtaAdviser.inst.init(host, product, secret, info);
    }

    @Override
    public String getSdkInfo() {
        return OtaAdviser.inst.getSdkInfo(productId);
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public void checkUpdate(ICheckUpdateListener listener) {
        // A null listener is logged and the request is dropped. The same rule applies to every
        // operation here.
        if (listener == null) {
            Log.e("saturn_ota", "null object");
        } else {
            CmdExecutor.submitCmd(new CheckUpdateCmd(productId, listener));
        }
    }

    @Override
    public void checkUpdate(final ICheckUpdateListenerEx listener, final boolean verify) {
        if (listener == null) {
            Log.e("saturn_ota", "null object");
        } else {
            // The host's extended listener is wrapped so that the command's two-value success
            // callback can be passed on with an extra package-validity flag.
            CmdExecutor.submitCmd(new AutoCheckUpdateCmd(productId, new ICheckUpdateListener() {

                @Override
                public void onSuccess(String version, String info) {

                    // When verify is set, the downloaded file is checked against the SHA-1 in
                    // the product's OtaInfo. Otherwise isValid is always false.
                    if (verify) {
                        // 检查已下载的包和升级包一致
                        OtaInfo otaInfo = OtaAdviser.inst.getOtaInfo(productId);
                        String filePath = PackageUtil.getUpdateFile(productId);
                        boolean isValid = PackageVerifier.isPackageValid(filePath, otaInfo.getSha1());
                        listener.onSuccess(version, info, isValid);
                    } else {
                        listener.onSuccess(version, info, false);
                    }
                }

                @Override
                public void onFail(String error) {
                    listener.onFail(error);
                }
            }));
        }
    }

    @Override
    public void downLoad(IDownloadListener listener) {
        if (listener == null) {
            Log.e("saturn_ota", "null object");
        } else {
            CmdExecutor.submitCmd(new DownloadTask(productId, listener));
        }
    }

    @Override
    public void downLoad(IDownloadListener listener, int speedLimit) {
        if (listener == null) {
            Log.e("saturn_ota", "null object");
        } else if (speedLimit <= 0) {
            Log.e("saturn_ota", "invalid param");
        } else {
            CmdExecutor.submitCmd(new DownloadTask(productId, listener, speedLimit));
        }
    }

    @Override
    public void downLoadAbort() {
        // findCmd's result is cast to DownloadTask, so it must be a download command or null. The
        // pause is queued with that task's job id only when one is found.
        DownloadTask task = (DownloadTask) CmdExecutor.findCmd(productId, 30, 0);
        if (task != null) {
            CmdExecutor.submitCmd(new PauseDownloadCmd(productId, task.getJobId()));
        }
    }

    @Override
    public void upgrade(IUpgradeListener listener) {
        if (listener == null) {
            Log.e("saturn_ota", "null object");
        } else {
            // An empty package path is passed when the host supplies none.
            CmdExecutor.submitCmd(new UpgradeTask(productId, listener, ""));
        }
    }

    @Override
    public void upgrade(String packagePath, IUpgradeListener listener) {
        if (listener == null) {
            Log.e("saturn_ota", "null object");
        } else {
            CmdExecutor.submitCmd(new UpgradeTask(productId, listener, packagePath));
        }
    }

    @Override
    public void addReqMetaField(String key, String value) {
        // Requires the product's OtaInfo to exist, unlike config, which checks for null first.
        OtaAdviser.inst.getOtaInfo(productId).putDeliveryField(key, value);
    }

    @Override
    public void addExtMetaData(String key, String value) {
        OtaAdviser.inst.getOtaInfo(productId).putExtra(key, value);
    }

    @Override
    public void config(HashMap<String, String> hashMap) {

        // Only the upgrade type key is read, and other entries in the map are ignored.
        if (null != hashMap && hashMap.containsKey(Constants.UPGRADE_TYPE_KEY)) {
            OtaInfo otaInfo = OtaAdviser.inst.getOtaInfo(productId);
            if (otaInfo != null) {
                otaInfo.setUpgradeType(hashMap.get(Constants.UPGRADE_TYPE_KEY));
            }
        }
    }
}
