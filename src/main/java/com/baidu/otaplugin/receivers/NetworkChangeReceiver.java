/*
 * Records every connectivity change in the shared DeviceId.networkState. When connected, it
 * resumes failed downloads and flushes per-product report caches on Wi-Fi only, then retries the
 * cached plugin reports on any network type. onNetworkChanged is public and static, so other code
 * can drive the same logic without a broadcast.
 */
package com.baidu.otaplugin.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.baidu.commonlib.interfaces.IDownloadListener;
import com.baidu.otaplugin.check.CmdExecutor;
import com.baidu.otaplugin.check.DownloadTask;
import com.baidu.otaplugin.constants.NetworkState;
import com.baidu.otaplugin.impl.OtaAdviser;
import com.baidu.otaplugin.infos.DeviceId;
import com.baidu.otaplugin.infos.OtaInfo;
import com.baidu.otaplugin.plugin.ApkReportCacheUtil;
import com.baidu.otaplugin.utils.NetworkStateUtil;
import com.baidu.otaplugin.utils.OtaLogger;
import com.baidu.otaplugin.utils.ReportCacheHelper;

/**
 * 系统网络状态变化监控
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkState state = NetworkStateUtil.getNetworkState(context);
            onNetworkChanged(state.connected, state.netType);
        }
    }

    public static void onNetworkChanged(boolean connected, NetworkState.NetType netType) {
        OtaLogger.debugFormat("saturn_ota", "network state:conn=%s type=%s", String.valueOf(connected), netType.toString());
        // The state is updated before the connected check, so a disconnect is recorded too.
        DeviceId.networkState.connected = connected;
        DeviceId.networkState.netType = netType;

        if (connected) {
            // Products with no OtaInfo are skipped.
            for (String productId : OtaAdviser.inst.getProductList()) {
                OtaInfo otaInfo = OtaAdviser.inst.getOtaInfo(productId);
                if (otaInfo != null) {
                    // wifi网络
                    if (netType == NetworkState.NetType.Wifi) {
                        boolean downloadFail = otaInfo.getBoolean(OtaInfo.KeyType.DOWNLOAD_FAIL, false);
                        // 恢复下载
                        if (downloadFail) {
                            // The flag is cleared before the task is submitted, so one recorded
                            // failure leads to one resume.
                            otaInfo.putBoolean(OtaInfo.KeyType.DOWNLOAD_FAIL, false);
                            // -1 is passed through when no speed limit is stored.
                            int limitSpeed = otaInfo.getInt(OtaInfo.KeyType.DOWNLOAD_LIMITSPEED, -1);
                            resumeDownload(productId, otaInfo.getListener(), limitSpeed);
                        }
                        // The flush runs on every Wi-Fi connect, even when no download was
                        // resumed.
                        ReportCacheHelper.flushReportCache(productId);
                    }
                }
            }

            // Outside the product loop and the Wi-Fi check, so cached plugin reports are retried
            // on mobile networks as well.
            ApkReportCacheUtil.inst.tryReportCache();
        }
    }

    private static void resumeDownload(String pid, IDownloadListener listener, int limitSpeed) {
        OtaLogger.debugFormat("saturn_ota", "resume Download:pid=%s,limitspeed=%d", pid, limitSpeed);
        // Queued through CmdExecutor rather than run on the receiver's thread.
        CmdExecutor.submitCmd(new DownloadTask(pid, listener, limitSpeed));
    }
}
