/*
 * A single-instance enum that, once started with a context, runs two repeating checks on one
 * scheduler thread. The update check runs after 120 seconds and then every 1800 seconds. The
 * plugin check runs after 480 seconds and then every 7200 seconds. The context is held weakly, and
 * later calls only refresh it. With a single thread the two tasks run one after another, never at
 * the same time.
 */
package com.baidu.stakelib.services;

import android.content.Context;

import com.baidu.otaplugin.impl.OtaAgentHelper;
import com.baidu.otaplugin.plugin.ApkUpdateUtil;
import com.baidu.otaplugin.utils.OtaLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public enum  ScheduleCheckJob{
    inst;
    private static final int DEFAULT_TIME_DELAY = 120;
    private static final int PLUGIN_TIME_DELAY = 480;
    private static final int DEFAULT_TIME_LOOP = 1800;
    private static final int PLUGIN_TIME_LOOP = 7200;
    private WeakReference<Context> context;
    private ScheduledExecutorService threadPool;
    private File oldSPFile;

    public void run(Context context) {
        // Replace the weak reference only when a different context arrives, so already scheduled
        // tasks read the newest one.
        if (this.context == null || this.context.get() != context) {
            this.context = new WeakReference<>(context);
        }
        // A non-null pool means both tasks are already scheduled; scheduling again would run every
        // check twice.
        if(threadPool != null){
            OtaLogger.debug("saturn_ota","ScheduleCheckJob jump");
        }else{
            oldSPFile = new File(context.getApplicationInfo().dataDir + "/Plugin/com.baidu.otaplugin/data/com.baidu.otaplugin/shared_prefs/","saturn_sp_data.xml");
            OtaLogger.debug("saturn_ota","ScheduleCheckJob run");
            threadPool = Executors.newScheduledThreadPool(1);
            threadPool.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    checkPackageUpdate();
                }
            }, DEFAULT_TIME_DELAY, DEFAULT_TIME_LOOP, TimeUnit.SECONDS);
            threadPool.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    checkPluginUpdate();
                }
            }, PLUGIN_TIME_DELAY, PLUGIN_TIME_LOOP, TimeUnit.SECONDS);
        }
    }

    private void checkPackageUpdate(){
        // The old shared-prefs file is handed to the check first and deleted only afterwards, so
        // later runs find it gone.
        OtaAgentHelper.inst.scheduleCheckUpdate(context.get(),oldSPFile);
        if(oldSPFile != null && oldSPFile.exists()){
            oldSPFile.delete();
        }
    }

    private void checkPluginUpdate(){
        // An exception escaping a fixed-rate task would cancel all its later runs, so it is caught
        // and logged here.
        try {
            new ApkUpdateUtil(context.get()).checkUpdate();
        }catch (Exception exception){
            OtaLogger.error("saturn_ota",exception.toString());
        }
    }

}
