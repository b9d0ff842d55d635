package com.baidu.stakelib.ota;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.baidu.commonlib.interfaces.IOtaSdkHelper;
import com.baidu.otaplugin.impl.OtaSdkImpl;
import com.baidu.stakelib.services.TimeJobService;

public final class OtaSdkFactory {

    /**
     * The one id of the job that starts TimeJobService; scheduling it again replaces the job.
     */
    private static final int TIME_JOB_ID = 1001;

    /**
     * Static-only factory; never instantiated.
     */
    private OtaSdkFactory() {

    }

    /**
     * Despite the name, every call builds a new OtaSdkImpl; nothing is cached.
     */
    public static IOtaSdkHelper getInst(Context context, String sdkVersion) {
        Log.d("saturn_ota", "IOtaSdkHelper getInst:" + sdkVersion);
        IOtaSdkHelper helper = new OtaSdkImpl(context, sdkVersion);
        // The system starts TimeJobService once a network is there; it runs the periodic checks.
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(TIME_JOB_ID, new ComponentName(context, TimeJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
        return helper;
    }

}
