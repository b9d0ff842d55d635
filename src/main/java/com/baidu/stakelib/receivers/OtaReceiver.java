/*
 * Logs the action of every broadcast it receives and calls notifyBoot on the shared OtaAgentHelper
 * instance only when the action is boot completed.
 */
package com.baidu.stakelib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.otaplugin.impl.OtaAgentHelper;
import com.baidu.otaplugin.utils.OtaLogger;

public class OtaReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        OtaLogger.debug("saturn_ota", "OtaReceiver:" + action);
        // With the constant first, a null action skips the call instead of throwing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            OtaAgentHelper.inst.notifyBoot();
        }
    }

}
