package com.pelmezo.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Uploads the outbox when a network is up, and asks to run again while operations remain. */
public class SyncJobService extends JobService {
    static final int JOB_ID = 7300;

    /** Enqueues the one network-bound sync job, replacing a pending one. */
    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, SyncJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build());
    }

    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> jobFinished(params, ConnectClient.syncBlocking(this)), "connect-sync-job").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return true;
    }
}
