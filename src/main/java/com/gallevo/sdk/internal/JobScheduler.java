package com.gallevo.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Trigger;
import com.gallevo.sdk.services.GallevoJobService;

import java.util.EnumSet;

/**
 * A wrapper for the Google Play backed {@link FirebaseJobDispatcher} for scheduling background
 * tasks.
 */
public final class JobScheduler {

  public final AuthState settings;

  public Context appContext;

  /**
   * cancelAll adds every type here and scheduleJobWithBundle removes the type it schedules.
   * JobManagerTask stops rescheduling any type it finds here, so membership marks a cancelled
   * type.
   */
  EnumSet<JobType> cancelledJobTypes = EnumSet.noneOf(JobType.class);

  /**
   * Holds only the application context taken in getInstance.
   */
  @SuppressLint("StaticFieldLeak")
  private static JobScheduler instance;

  final FirebaseJobDispatcher dispatcher;

  /**
   * Job types supported by Gallevo SDK.
   */
  public enum JobType {
    /**
     * Interval: 1 hour
     */
    UPLOAD(3600, new int[]{1}, new int[]{2}),

    /**
     * Interval: 1 day
     */
    CLEANUP(86400, new int[]{4, 8},
            null),

    /**
     * Interval: 1 hour
     */
    LAME_DUCK_WATERMARK(3600, new int[]{1},
            new int[]{2}),

    /**
     * Interval: 1 day
     */
    KILL_SWITCH_POLLER(86400, new int[]{1},
            new int[]{2}),

    /**
     * Interval: 15 minutes
     */
    RESET_CONNECTIONS(900, null, null);

    /**
     * Job trigger interval in seconds.
     */
    final int intervalSeconds;

    /**
     * Constraints of the job scheduled under {@link #getTag()}.
     */
    @VisibleForTesting
    final int[] constraints;

    /**
     * Constraints of the job scheduled under {@link #getRequiredTag()}.
     */
    @VisibleForTesting
    final int[] requiredConstraints;

    /**
     * Constructs a {@code JobType} with the specified parameters.
     *
     * @param intervalSeconds      Trigger interval of the particular {@code JobType} in seconds.
     * @param constraints          Constraints of the job scheduled under {@link #getTag()}.
     * @param requiredConstraints  Constraints of the job scheduled under
     *                             {@link #getRequiredTag()}.
     */
    JobType(int intervalSeconds, int[] constraints, int[] requiredConstraints) {
      this.intervalSeconds = intervalSeconds;
      this.constraints = constraints;
      this.requiredConstraints = requiredConstraints;
    }

    /**
     * Looks up the {@link JobType} for the provided tag.
     *
     * @param tag Tag of a scheduled job.
     * @return {@link JobType} associated with the provided tag, or {@code null} if no
     * matching {@link JobType} for that tag is found.
     */
    @Nullable
    public static JobType fromTag(String tag) {
      // The longer prefix is tested first because a required tag also starts with "gallevo_". An
      // unknown suffix makes valueOf throw, and that maps to null. A null tag throws
      // NullPointerException from startsWith.
      try {
        if (tag.startsWith("gallevo_required_")) {
          return valueOf(tag.substring("gallevo_required_".length()));
        } else if (tag.startsWith("gallevo_")) {
          return valueOf(tag.substring("gallevo_".length()));
        } else {
          return null;
        }
      } catch (IllegalArgumentException e) {
        return null;
      }
    }

    /**
     * Gets the tag associated with the particular {@link JobType}.
     *
     * @return The tag associated with the particular {@link JobType}.
     */
    public final String getTag() {
      return "gallevo_" + this.name();
    }

    /**
     * Gets the tag of the required variant of the particular {@link JobType}.
     *
     * @return The required tag of the particular {@link JobType}.
     */
    public final String getRequiredTag() {
      return "gallevo_required_" + this.name();
    }
  }

  @AnyThread
  @VisibleForTesting
  private JobScheduler(Context context, FirebaseJobDispatcher dispatcher,
                       AuthState settings) {
    this.appContext = context;
    this.settings = settings;
    this.dispatcher = dispatcher;
  }

  /**
   * Gets an instance of the scheduler.
   *
   * @param context The application context to create the job scheduler.
   */
  @AnyThread
  public static synchronized JobScheduler getInstance(Context context) {
    // Created lazily under the class lock. Only the application context is stored, so the
    // singleton does not keep an Activity alive.
    if (instance == null) {
      Context appContext = context.getApplicationContext();
      AuthState gallevoSettings =
              AuthState.getInstance(appContext);
      FirebaseJobDispatcher dispatcher =
              new FirebaseJobDispatcher(new GooglePlayDriver(appContext));
      instance = new JobScheduler(appContext, dispatcher, gallevoSettings);
    }
    return instance;
  }

  /**
   * Schedule the job with an empty bundle.
   *
   * @param jobType {@link JobType} to schedule
   * @param now     whether to schedule the job to run immediately
   */
  public final void scheduleJob(JobType jobType, boolean now) {
    scheduleJobWithBundle(jobType, now, new Bundle());
  }

  /**
   * Cancel any pending job for all {@link JobType}s.
   */
  public final void cancelAll() {
    JobType[] all = JobType.values();
    // Each type gives two tags: the plain tag at index 2*i and the required tag at 2*i+1.
    String[] allTags = new String[all.length * 2];
    for (int i = 0; i < all.length; i++) {
      allTags[2 * i] = all[i].getTag();
      allTags[2 * i + 1] = all[i].getRequiredTag();
      cancelledJobTypes.add(all[i]);
    }
    this.cancelTags(allTags);
  }

  /**
   * Schedules the provided {@link JobType}.
   *
   * @param jobType The {@link JobType} to be scheduled.
   * @param now     boolean for whether to schedule the job to be run immediately
   * @param bundle  Additional information for the job
   */
  @VisibleForTesting
  private void scheduleJobWithBundle(JobType jobType, boolean now, @NonNull Bundle bundle) {
    // With a zero delay only the immediate job is submitted, and the recurring follow-ups come
    // from JobManagerTask when that job runs.
    int delaySeconds = now ? 0 : computeDelaySeconds(jobType);
    this.submit(buildRequiredTagJob(jobType, delaySeconds, bundle));
    if (delaySeconds != 0) {
      this.submit(buildPlainTagJob(jobType, bundle));
    }
    cancelledJobTypes.remove(jobType);
  }

  /**
   * Stamps the provided {@link Job} with the scheduling time and schedules it with the
   * {@link FirebaseJobDispatcher} on the main thread of the application.
   *
   * @param job {@link Job} to be scheduled.
   */
  public final void submit(final Job job) {
    // The timestamp goes into the job's extras before the post, so it records when submit was
    // called rather than when the dispatcher ran.
    Bundle extras = job.getExtras();
    if (extras != null) {
      extras.putLong("scheduledTimestamp", Clock.getTimestamp());
    }
    // Dispatcher calls run on the main thread in the order they were posted, after this method has
    // returned.
    HandlerUtils.postToMainThread(new Runnable() {
      @Override
      public final void run() {
        dispatcher.schedule(job);
      }
    });
  }

  /**
   * Gets the {@link FirebaseJobDispatcher} to cancel the jobs for the particular tag on the main
   * thread of the application.
   *
   * @param tags Job tags to be cancelled.
   */
  public final void cancelTags(final String... tags) {
    // The tags array is read later on the main thread, so callers must not change it after the
    // call.
    HandlerUtils.postToMainThread(new Runnable() {
      @Override
      public final void run() {
        for (int i = 0; i < tags.length; i++) {
          dispatcher.cancel(tags[i]);
        }
      }
    });
  }

  /**
   * Gets the time interval to make use of while delaying the execution time of the provided {@link
   * JobType}.
   *
   * @param jobType The {@link JobType} for which the time until execution needs to be calculated.
   * @return The delay, in seconds, until we should execute the provided {@link JobType}.
   */
  private int computeDelaySeconds(JobType jobType) {
    long timestamp;
    switch (jobType) {
      case UPLOAD:
        timestamp = settings.getLastUploadJobTimestamp();
        break;
      case CLEANUP:
        timestamp = settings.getLastCleanupJobTimestamp();
        break;
      case LAME_DUCK_WATERMARK:
        timestamp = settings.getLastLameDuckWatermarkTimestamp();
        break;
      case KILL_SWITCH_POLLER:
        timestamp = settings.getLastAuthenticationSuccessTimestamp();
        break;
      case RESET_CONNECTIONS:
        timestamp = settings.getLastResetConnectionsTimestamp();
        break;
      default:
        timestamp = -1;
    }

    // Example: UPLOAD last ran 600 s ago, so maxDelay is 3600 - 600 = 3000 s. A timestamp older
    // than one interval gives 0, which means run now.
    int secondsElapsed = (int) ((Clock.getTimestamp() - timestamp) / 1000L);
    int maxDelay = jobType.intervalSeconds - secondsElapsed;
    if (maxDelay <= 0) {
      return 0;
    }
    // A timestamp in the future makes secondsElapsed negative and maxDelay larger than the
    // interval, so the delay is capped at one interval.
    return Math.min(jobType.intervalSeconds, maxDelay);
  }

  /**
   * Builds the necessary parameters for creating a job based on the provided parameters.
   *
   * @param jobType The {@link JobType} for which job is to be created.
   * @param bundle  Additional information for the job.
   * @return A {@link Job} object initialized with the provided parameters.
   */
  @NonNull
  @VisibleForTesting
  final Job buildPlainTagJob(JobType jobType, Bundle bundle) {
    // Recurring job (wait -1) under the plain tag, firing about once per interval.
    return newJob(jobType.getTag(), jobType.constraints,
            jobType.intervalSeconds, -1, bundle);
  }

  /**
   * Builds the necessary parameters for creating a job based on the provided parameters.
   *
   * @param jobType      The {@link JobType} for which job is to be created.
   * @param waitDuration Duration for which we have to wait before running the job.
   * @param bundle       Additional information for the job.
   * @return A {@link Job} object initialized with the provided parameters.
   */
  @NonNull
  @VisibleForTesting
  final Job buildRequiredTagJob(JobType jobType, int waitDuration, Bundle bundle) {
    // Under the required tag: wait 0 runs now, a positive wait runs once after that many seconds,
    // and -1 recurs every two intervals (7200 s for UPLOAD).
    return newJob(jobType.getRequiredTag(), jobType.requiredConstraints,
            jobType.intervalSeconds * 2, waitDuration, bundle);
  }

  /**
   * Gets a new {@link Job} object created with the provided parameters.
   *
   * @param tag          The unique tag associated with the {@link JobType}.
   * @param constraints  The list of constraints associated with the particular {@link JobType}.
   * @param firebaseWait The duration in seconds after which firebase will execute the job.
   * @param waitSeconds  The amount of time we have to wait till the job runs. 0 executes the job
   *                     immediately, a negative value makes the job recurring.
   * @param bundle       Additional information for the job.
   * @return a new {@link Job} object with the properties initialized.
   */
  @NonNull
  public final Job newJob(String tag, int[] constraints, int firebaseWait, int waitSeconds,
                          Bundle bundle) {
    // A negative waitSeconds makes the job recurring around firebaseWait. The execution window
    // runs from 90% to 110% of the wait, truncated: 3600 gives 3240 to 3960, and 1 gives 0 to 1.
    JobTrigger trigger;

    // A positive wait replaces the interval
    if (waitSeconds > 0) {
      firebaseWait = waitSeconds;
    }

    if (waitSeconds == 0) {
      trigger = Trigger.NOW;
    } else {
      // since these are bounds, firebase will run the job somewhere in them
      trigger = Trigger.executionWindow((int) (0.9 * firebaseWait), (int) (1.1 * firebaseWait));
    }
    // Replacing a pending job with the same tag keeps rescheduling from stacking duplicate jobs.
    return dispatcher.newJobBuilder()
            .setTag(tag)
            .setService(GallevoJobService.class)
            .setRecurring(waitSeconds < 0)
            .setConstraints(constraints)
            .setExtras(bundle)
            .setTrigger(trigger)
            .setReplaceCurrent(true)
            .build();
  }
}
