/*
 * Runs scheduled SDK jobs from the Firebase JobDispatcher on a background executor and reports
 * each one back to the dispatcher when it is done. onStartJob hands the parameters to JobStarter,
 * which registers a JobTask in pendingJobs and runs it. The task picks its work by the job's tag,
 * times it, and on completion or cancellation calls finishJob. finishJob removes the entry, clears
 * the static currentService once the map is empty, records the finish time and re-queues the job
 * through JobManagerTask unless a reschedule was asked for. Each change to pendingJobs or
 * currentService is made while holding the pendingJobs lock.
 */
package com.gallevo.sdk.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.MainThread;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.SimpleArrayMap;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Trigger;
import com.gallevo.sdk.internal.BroadcastSender;
import com.gallevo.sdk.internal.CentralDataStore;
import com.gallevo.sdk.internal.CleanUpTask;
import com.gallevo.sdk.internal.Clock;
import com.gallevo.sdk.internal.DebugLogger;
import com.gallevo.sdk.internal.HandlerHolder;
import com.gallevo.sdk.internal.JobManagerTask;
import com.gallevo.sdk.internal.JobScheduler;
import com.gallevo.sdk.internal.JobSchedulerMetricGenerator;
import com.gallevo.sdk.internal.KillSwitchPoller;
import com.gallevo.sdk.internal.LameDuckTask;
import com.gallevo.sdk.internal.ResetConnectionsTask;
import com.gallevo.sdk.internal.UploadTask;

public class GallevoJobService extends JobService {

  /**
   * Jobs started but not finished, keyed by their parameters. It is locked on its own monitor
   * because it is read and changed from more than one entry point.
   */
  final SimpleArrayMap<JobParameters, JobTask> pendingJobs;
  /**
   * Service whose jobs are pending; used to cancel all jobs from the SDK.
   */
  static GallevoJobService currentService;

  /**
   * Cancel all pending jobs of the current service.
   * If there is no such service, this is a No-Op.
   */
  public static void cancelAllJobs() {
    // Read once into a local so that a concurrent finishJob clearing the field cannot null it
    // between the check and the loop.
    final GallevoJobService service = currentService;
    if (service == null) {
      return;
    }
    synchronized (service.pendingJobs) {
      final SimpleArrayMap<JobParameters, JobTask> jobs = service.pendingJobs;
      for (int i = 0; i < jobs.size(); i++) {
        final JobTask task = jobs.valueAt(i);
        if (task != null){
          // Entries are not removed here. AsyncTask then runs onCancelled instead of
          // onPostExecute, which reaches finishJob and removes them.
          task.cancel(true);
        }
      }
    }
  }

  public GallevoJobService() {
    pendingJobs = new SimpleArrayMap<>();
  }

  @VisibleForTesting
  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(base);
  }

  /**
   * Runs one job's work off the main thread and returns an Integer result code. A value of 1 asks
   * for a reschedule, and any other value finishes the job.
   */
  static final class JobTask extends AsyncTask {

    @SuppressLint("StaticFieldLeak")
    private final GallevoJobService service;
    private final JobParameters params;
    private final long startTimeMillis;
    /**
     * Both timestamps are taken when JobStarter builds the task, so time spent waiting on the
     * executor counts toward the execution duration, not the latency.
     */
    private final long startLatency;

    /**
     * Build a new JobTask.
     * @param service the {@link GallevoJobService} service that has initiated this job.
     * @param params  the {@link JobParameters} related to this job.
     */
    JobTask(GallevoJobService service, JobParameters params) {
      this.service = service;
      this.params = params;
      startTimeMillis = Clock.getTimestamp();
      this.startLatency = getStartLatency(params, startTimeMillis);
    }

    /**
     * Time between the expected start of the job (scheduled time plus half of its
     * execution window) and {@code startTimeMillis}, or -1 if no scheduled time is known.
     */
    private static long getStartLatency(JobParameters params, long startTimeMillis) {
      final Bundle extras = params.getExtras();
      long latency = -1L;
      if (extras != null) {
        long expectedStart = extras.getLong("scheduledTimestamp", -1L);
        if (expectedStart != -1L) {
          // Only an execution-window trigger moves the expected start to the window midpoint. A
          // NOW trigger keeps the scheduled time, and any other trigger is logged and still
          // measured from the scheduled time.
          final JobTrigger trigger = params.getTrigger();
          if (trigger instanceof JobTrigger.ExecutionWindowTrigger) {
            final JobTrigger.ExecutionWindowTrigger windowTrigger =
                (JobTrigger.ExecutionWindowTrigger) trigger;
            // Window bounds are in seconds, so the midpoint is converted to milliseconds. For
            // example, a scheduledTimestamp of 10000 with a 60..120 s window gives 10000 + 90000 =
            // 100000, and a start at 105000 gives a latency of 5000.
            expectedStart += (windowTrigger.getWindowEnd() + windowTrigger.getWindowStart()) * 1000L / 2L;
          } else if (trigger != Trigger.NOW) {
            DebugLogger.debugTagged("AsyncJobTask", "getStartLatency",
                "Invalid trigger for job type: " + params.getTag());
          }
          latency = startTimeMillis - expectedStart;
        }
      }
      return latency;
    }

    @Override
    protected final Object doInBackground(Object[] voids) {
      int jobResult;

      final GallevoJobService gallevoJobService = service;
      final JobParameters jobParameters = params;
      final JobScheduler.JobType jobType = JobScheduler.JobType.fromTag(jobParameters.getTag());

      if (jobType == null) {
        // Lame-duck jobs are matched by tag prefix because their tags do not map to a JobType.
        if (jobParameters.getTag().startsWith("gallevo_lame_duck")) {
          jobResult  = LameDuckTask.runJob(gallevoJobService.getApplicationContext(), jobParameters);
        } else {
          // Unknown tags yield 2, which onPostExecute treats as finished without a reschedule.
          jobResult = 2;
        }
      } else {

        switch (jobType) {
          case CLEANUP:
            CleanUpTask cleanUpTask = new CleanUpTask(gallevoJobService.getApplicationContext(),
                CentralDataStore.getInstance());
            jobResult  = cleanUpTask.runCleanUp();
            break;

          case UPLOAD:
            // When the static skipUpload flag is set, the upload is bypassed and reported as 0.
            jobResult = UploadTask.skipUpload ? 0 :
                new UploadTask(gallevoJobService.getApplicationContext()).runJob();
            break;

          case KILL_SWITCH_POLLER:
            KillSwitchPoller killSwitchPoller =
                new KillSwitchPoller(gallevoJobService.getApplicationContext());
            jobResult  = killSwitchPoller.checkKillSwitch();
            break;

          case RESET_CONNECTIONS:
            ResetConnectionsTask resetConnectionsTask =
                new ResetConnectionsTask(gallevoJobService.getApplicationContext());
            jobResult = resetConnectionsTask.runJob();
            break;

          default:
            jobResult = 2;
        }
      }

      final long endTimeMillis = Clock.getTimestamp();
      final long executionDurationMillis = endTimeMillis - startTimeMillis;
      final long startLatency = this.startLatency;

      // A metric event is broadcast only when a latency could be computed, which happens only when
      // the job carried a scheduledTimestamp.
      if (startLatency != -1L) {
        BroadcastSender.getInstance(service).sendBroadcast(JobSchedulerMetricGenerator
            .createJobEvent(params.getTag(), startLatency, executionDurationMillis,
                params.getTrigger() == Trigger.NOW));
      }

      return jobResult;
    }

    @Override
    protected final void onCancelled() {
      finishJob(service, params, true);
    }

    @Override
    protected final void onPostExecute(Object o) {
      // The cast relies on doInBackground always returning the boxed int result.
      final int result = (Integer) o;
      // A result of 1 asks for the job to be rescheduled.
      finishJob(service, params, result == 1);
    }
  }

  @CallSuper
  @MainThread
  @Override
  public boolean onStartJob(JobParameters params) {
    // The work is deferred through HandlerHolder to JobStarter, so this method returns before the
    // job is in pendingJobs.
    HandlerHolder.postWithContext(this, new JobStarter(this, params));

    // Return true so that we can process this job asynchronously.
    return true;
  }

  @CallSuper
  @MainThread
  @Override
  public boolean onStopJob(JobParameters params) {
    boolean reschedule = false;
    synchronized (pendingJobs) {
      // A job the dispatcher stops while still pending is cancelled with interruption and asked to
      // be rescheduled. A job no longer in the map gets false.
      final JobTask task = pendingJobs.remove(params);
      if (task != null) {
        task.cancel(true);
        reschedule = true;
      } else if (pendingJobs.isEmpty()) {
        currentService = null;
      }
    }
    // Return true if the service should stop the job and then attempt to reschedule.
    return reschedule;
  }

  /**
   * Always ends with jobFinished so the dispatcher releases the job. The timestamp and re-queue
   * steps run only when no reschedule is requested and the tag maps to a JobType.
   */
  private static void finishJob(GallevoJobService service, JobParameters params,
                                boolean needsReschedule) {
    synchronized (service.pendingJobs) {
      service.pendingJobs.remove(params);
      if (service.pendingJobs.isEmpty()) {
        currentService = null;
      }
    }

    // Record when a known job type last finished and hand it back to the scheduler.
    if (!needsReschedule) {
      final JobScheduler scheduler = JobScheduler.getInstance(service);
      final JobScheduler.JobType jobType = JobScheduler.JobType.fromTag(params.getTag());
      if (jobType != null) {
        switch (jobType) {
          case UPLOAD:
            scheduler.settings.setLastUploadJobTimestamp(Clock.getTimestamp());
            break;
          case CLEANUP:
            scheduler.settings.setLastCleanupJobTimestamp(Clock.getTimestamp());
            break;
          case LAME_DUCK_WATERMARK:
            scheduler.settings.setLastLameDuckWatermarkTimestamp(Clock.getTimestamp());
            break;
          case KILL_SWITCH_POLLER:
            scheduler.settings.setLastKillSwitchPollerTimestamp(Clock.getTimestamp());
            break;
          case RESET_CONNECTIONS:
            scheduler.settings.setLastResetConnectionsTimestamp(Clock.getTimestamp());
            break;
          default:
            break;
        }
        // Tags with this prefix are passed to JobManagerTask as required jobs.
        final boolean required = params.getTag().startsWith("gallevo_required_");
        HandlerHolder.postWithContext(scheduler.appContext,
            new JobManagerTask(scheduler, jobType, required, params));
      }
    }

    service.jobFinished(params, needsReschedule);
  }
}
