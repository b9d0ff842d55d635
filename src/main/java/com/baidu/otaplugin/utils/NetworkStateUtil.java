/*
 * Takes a snapshot of the active network into a NetworkState: whether it is connected and whether
 * it counts as Wi-Fi or mobile.
 */
package com.baidu.otaplugin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.otaplugin.constants.NetworkState;

/**
 * 网络工具类
 */
public final class NetworkStateUtil {

    public static NetworkState getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return resolveState(manager);
    }

    private static NetworkState resolveState(ConnectivityManager manager) {
        // With no manager or no active network, the fields keep NetworkState's defaults.
        NetworkState state = new NetworkState();
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null) {
                state.connected = info.isConnected();
                // netType is set only for a connected network.
                if (state.connected) {
                    int type = info.getType();
                    switch (type) {
                        case ConnectivityManager.TYPE_WIFI:
                        // Ethernet is grouped with Wi-Fi, so Wi-Fi-only work elsewhere also runs
                        // on Ethernet.
                        case ConnectivityManager.TYPE_ETHERNET:
                            state.netType = NetworkState.NetType.Wifi;
                            break;
                        // Any other connected type is classed as mobile.
                        default:
                            state.netType = NetworkState.NetType.Mobile;
                            break;
                    }
                }
            }
        }

        return state;
    }
}
