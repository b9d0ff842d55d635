/*
 * A JobService that, each time the job fires, posts a call that starts the check scheduler and
 * then reports the job finished with a reschedule request.
 */
package com.baidu.stakelib.services;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;

import com.baidu.otaplugin.check.CmdExecutor;
import com.baidu.otaplugin.utils.OtaLogger;

@TargetApi(21)
public class TimeJobService extends JobService {

    /**
     * Built without a Looper, so it binds to the thread creating the service, the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        CmdExecutor.init();
        OtaLogger.debug("saturn_ota","TimeJobService:onCreate");
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        OtaLogger.debug("saturn_ota","TimeJobService:onStartJob");
        handler.post(new Runnable() {
            @Override
            public void run() {
                ScheduleCheckJob.inst.run(TimeJobService.this.getApplicationContext());
                // Passing true asks the system to schedule this job again.
                jobFinished(jobParameters, true);
            }
        });
        // True tells the system the work continues until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OtaLogger.error("saturn_ota","TimeJobService:onDestroy");
    }
}
