/*
 * Starts uploads. An UploadTask runs right away on the given executor, and the last-upload
 * timestamp is recorded when it returns status 0. Unless uploads are disabled, a recurring UPLOAD
 * job is also registered with JobScheduler; scheduleIfEnabled does all of this only when the
 * device settings allow uploads.
 */
package com.gallevo.sdk.internal;

import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class UploadScheduler {
    public static void scheduleIfEnabled(final Context context,
                                  ScheduledExecutorService executorService) {
        if (AuthState.getInstance(context)
                .getBinarySdkConfig().deviceSettings.uploadEnabled) {
            scheduleUpload(context, executorService);
        }
    }

    public static void scheduleUpload(final Context context,
                               ScheduledExecutorService executorService) {
        // A shut-down executor would reject the task, so the immediate run is skipped and only the
        // job registration below still happens.
        if (!executorService.isShutdown()) {
            executorService.schedule(new Runnable() {
                @Override
                public void run() {
                    int status = new UploadTask(context).runJob();
                    // Only status 0 moves the last-upload timestamp; any other status leaves the
                    // earlier value.
                    if (status == 0) {
                        AuthState sharedPrefs =
                                AuthState
                                        .getInstance(context);
                        sharedPrefs.setLastUploadJobTimestamp(
                                Clock.getTimestamp()
                        );
                    }
                }
            }, 0, TimeUnit.SECONDS);
        }

        // This step does not depend on the executor, so the job is registered even when no
        // immediate run was queued.
        if (!UploadTask.uploadDisabled) {
            JobScheduler.getInstance(context).scheduleJob(JobScheduler.JobType.UPLOAD, true);
        }
    }
}
