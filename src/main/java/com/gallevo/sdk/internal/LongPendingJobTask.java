/*
 * Catches up on background jobs that have fallen far behind. run looks up the set-up core instance
 * and decides, for each job type, whether it is due from stored timestamps, pending driver ids and
 * the newest trip. It then queues a PendingJobRunnable for each due type on the core's executor
 * with no delay. Each runnable performs its type's task and records a new last-run timestamp when
 * the task returns 0, so a failed job stays due for the next run.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.internal.JobScheduler.JobType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the long pending jobs whose interval has elapsed.
 */
public final class LongPendingJobTask {

  /**
   * When true, run returns before doing anything.
   */
  @VisibleForTesting
  public static boolean disabled;

  private Context appContext;

  /**
   * Constructs an instance of the JobTask.
   *
   * @param appContext The application's {@link Context}.
   */
  public LongPendingJobTask(Context appContext) {
    this.appContext = appContext.getApplicationContext();
  }

  /**
   * Inner rather than static, so CLEANUP can read the enclosing task's application context.
   */
  final class PendingJobRunnable implements Runnable {

    private Context appContext;
    private JobType jobType;
    private CentralDataStore store;
    private List<String> pendingIds;
    private AuthState settings;

    PendingJobRunnable(Context context, JobType jobType, CentralDataStore store,
                       List<String> pendingIds, AuthState settings) {
      this.appContext = context;
      this.jobType = jobType;
      this.store = store;
      this.pendingIds = pendingIds;
      this.settings = settings;
    }

    @Override
    public final void run() {
      // Only a status of 0 advances a timestamp; any other status leaves it unchanged, so
      // shouldRunJob can select the job again.
      switch (jobType) {
        case UPLOAD:
          if (getUploadStatus(appContext) == 0) {
            settings.setLastUploadJobTimestamp(Clock.getTimestamp());
          }
          break;
        case CLEANUP:
          if (new CleanUpTask(LongPendingJobTask.this.appContext, store).runCleanUp() == 0) {
            settings.setLastCleanupJobTimestamp(Clock.getTimestamp());
          }
          break;
        case KILL_SWITCH_POLLER:
          if (getKillSwitchStatus(appContext) == 0) {
            settings.setLastKillSwitchPollerTimestamp(Clock.getTimestamp());
          }
          break;
        case RESET_CONNECTIONS:
          // Reset connections yields no status, so its timestamp is recorded after every attempt.
          new ResetConnectionsTask(appContext).runJob();
          settings.setLastResetConnectionsTimestamp(Clock.getTimestamp());
          break;
        case LAME_DUCK_WATERMARK:
          // pendingIds is non-null here because shouldRunJob only lets this type through with a
          // non-empty list.
          if (getLameDuckStatus(appContext, pendingIds.toArray(new String[pendingIds.size()]))
                  == 0) {
            settings.setLastLameDuckWatermarkTimestamp(Clock.getTimestamp());
          }
          break;
      }
    }
  }

  @VisibleForTesting
  static int getKillSwitchStatus(Context context) {
    KillSwitchPoller killSwitchPoller = new KillSwitchPoller(context);
    return killSwitchPoller.checkKillSwitch();
  }

  @VisibleForTesting
  static int getUploadStatus(Context context) {
    UploadTask uploadTask = new UploadTask(context);
    return uploadTask.runJob();
  }

  @VisibleForTesting
  static int getLameDuckStatus(Context context, String[] driverIds) {
    return LameDuckTask.getStatus(context, driverIds);
  }

  public final void run() {
    if (disabled) {
      return;
    }

    DebugLogger.debugTagged("LongPendingJobTask", "run", "Running long pending jobs");
    // Without a set-up core instance nothing is scheduled.
    GallevoCore gallevo = GallevoCore.getSetupInstance(appContext);
    if (gallevo == null) {
      return;
    }

    AuthState settings = gallevo.getSettingsStore();
    ScheduledExecutorService scheduler = gallevo.getScheduler();
    CentralDataStore store = gallevo.getDataStore();
    List<String> pendingIds = gallevo.getOtherDriverIds(settings.getDriverId());
    for (JobType jobType : JobType.values()) {
      // The shutdown check is repeated for each type because a shut-down executor rejects new
      // tasks.
      if (!scheduler.isShutdown() && shouldRunJob(jobType, pendingIds, settings, store)) {
        scheduler.schedule(new PendingJobRunnable(appContext, jobType,
                store, pendingIds, settings), 0, TimeUnit.SECONDS);
      }
    }
  }

  private static boolean shouldRunJob(JobType jobType,
                                      List<String> pendingIds,
                                      AuthState sharedPreferences,
                                      CentralDataStore store) {
    switch (jobType) {
      case UPLOAD:
        return isUploadDue(sharedPreferences, store);
      case LAME_DUCK_WATERMARK:
        // Runs only while no watermark timestamp has been stored (value below 1) and other driver
        // ids exist, so after one success this path never picks it again.
        return sharedPreferences.getLastLameDuckWatermarkTimestamp() < 1
                && pendingIds != null && pendingIds.size() > 0;
      case CLEANUP:
        return isIntervalElapsed(sharedPreferences.getLastCleanupJobTimestamp(), jobType);
      case KILL_SWITCH_POLLER:
        // Dueness is measured from the last authentication success, not from a kill-switch poll
        // time.
        return isIntervalElapsed(sharedPreferences.getLastAuthenticationSuccessTimestamp(),
                jobType);
      case RESET_CONNECTIONS:
        return isIntervalElapsed(sharedPreferences.getLastResetConnectionsTimestamp(),
                jobType);
      default:
        return false;
    }
  }

  private static boolean isIntervalElapsed(final long timestamp, final JobType jobType) {
    final long deltaTime = Clock.getTimestamp() - timestamp;
    // Due after more than four intervals, in milliseconds. UPLOAD needs 3600 * 4 * 1000 =
    // 14,400,000 ms (4 hours) since the timestamp, and CLEANUP needs 345,600,000 ms (4 days); both
    // products fit in an int.
    return deltaTime > jobType.intervalSeconds * 2 * 2 * 1000;
  }

  private static boolean isUploadDue(AuthState sharedPreferences,
                                     CentralDataStore store) {
    long lastUploadTimestamp = sharedPreferences.getLastUploadJobTimestamp();
    if (isIntervalElapsed(lastUploadTimestamp, JobType.UPLOAD)) {
      return true;
    }

    final long currentTimestamp = Clock.getTimestamp();
    // Fetches at most one trip: the newest one with a timestamp between 0 and now.
    ArrayList<Trip> trips = store.getRange(
            Trip.class, 0, currentTimestamp, 1, CentralDataStore.SortOrder.DESCENDING);
    if (trips.size() <= 0) {
      return false;
    }
    Trip newTrip = trips.get(0);
    long watermark = store.getClientSnapshot().getUploadWatermark(DataPointType.TripSummary);
    // Upload is also due when the newest trip is later than the trip summary upload watermark.
    return watermark < newTrip.timestamp;
  }
}
