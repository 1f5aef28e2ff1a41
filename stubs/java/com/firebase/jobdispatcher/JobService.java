// Stand-in for firebase-jobdispatcher's JobService (the library is not served). GooglePlayDriver
// starts the service with an ACTION_EXECUTE intent naming a due job; the service hands the job to
// onStartJob, and the subclass reports the end of the run with jobFinished.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

public abstract class JobService extends Service {

    /** Jobs this service is running, guarded by itself. */
    private final Set<JobParameters> running = new HashSet<>();

    /**
     * @return true if the job goes on asynchronously (the subclass calls jobFinished later)
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * @return true if the job should be retried
     */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && GooglePlayDriver.ACTION_EXECUTE.equals(intent.getAction())) {
            Job job = GooglePlayDriver.onServiceStarted(
                    intent.getStringExtra(GooglePlayDriver.EXTRA_TAG), this);
            if (job != null) {
                synchronized (running) {
                    running.add(job);
                }
                if (!onStartJob(job)) {
                    jobFinished(job, false);
                }
            }
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Reports that a job run has ended; a reschedule retries it after a backoff. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        synchronized (running) {
            running.remove(job);
        }
        GooglePlayDriver.onJobFinished(job, needsReschedule);
        stopIfIdle();
    }

    /** The job was cancelled while it ran. */
    final void stopJob(JobParameters job) {
        boolean wasRunning;
        synchronized (running) {
            wasRunning = running.remove(job);
        }
        if (wasRunning) {
            onStopJob(job);
        }
        stopIfIdle();
    }

    private void stopIfIdle() {
        synchronized (running) {
            if (!running.isEmpty()) {
                return;
            }
        }
        stopSelf();
    }
}
