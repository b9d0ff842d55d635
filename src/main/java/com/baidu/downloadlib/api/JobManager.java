package com.baidu.downloadlib.api;

import android.util.Base64;

import com.baidu.downloadlib.util.DownloadLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of download jobs, keyed so that one target path has at most one job.
 */
public final class JobManager {
    private static final ConcurrentHashMap<String, DownloadJob> jobs = new ConcurrentHashMap<>();

    public static String startJob(DownloadRequest request) {
        // Returns empty when the request could not become a job, including when the same target
        // already has one.
        String result = "";
        DownloadJob job = createJob(request);
        if (job != null) {
            job.start();
            result = job.getJobId();
        }
        return result;
    }

    public static void pauseJob(String jobId) {
        DownloadJob job = findJob(jobId);
        if (job == null) {
            DownloadLog.warn("no job to pause");
        } else {
            job.pause();
            // Dropping the entry lets the same target be started again later.
            jobs.remove(jobId);
        }
    }

    public static void removeJob(String jobId) {
        jobs.remove(jobId);
    }

    private static synchronized DownloadJob createJob(DownloadRequest request) {
        DownloadJob job = null;
        try {
            // the job id is the Base64 form of the target path
            String jobId = Base64.encodeToString(request.getPath().getBytes("UTF-8"), Base64.NO_WRAP);
            if (jobs.get(jobId) != null) {
                DownloadLog.warn("a job is running");
            } else {
                job = new com.baidu.downloadlib.task.DownloadJob(request, jobId);
                jobs.put(jobId, job);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return job;
    }

    private static DownloadJob findJob(String jobId) {
        return jobs.get(jobId);
    }
}
