/*
 * Turns the battery-changed broadcast into a whole percentage stored in the shared static
 * DeviceId.batteryLevel, using -1 when the level cannot be worked out.
 */
package com.baidu.otaplugin.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import com.baidu.otaplugin.infos.DeviceId;

/**
 * 系统电量变化监控
 */
public class BatteryChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1); // 目前的电量
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100); // 一共多少级别
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // No level, not plugged in and unknown status together are taken to mean the device
        // reports no battery.
        if (level <= 0 && plugged == 0 && status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
            DeviceId.batteryLevel = -1;
        } else if (scale > 0) {
            // Integer division truncates: level 45 of scale 50 gives 90, and level 1 of scale 3
            // gives 33.
            DeviceId.batteryLevel = level * 100 / scale;
        } else {
            DeviceId.batteryLevel = -1;
        }
        Log.v("saturn_ota", "current battery:" + DeviceId.batteryLevel);
    }
}
