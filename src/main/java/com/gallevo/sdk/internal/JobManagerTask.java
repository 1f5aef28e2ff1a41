package com.gallevo.sdk.internal;

import com.firebase.jobdispatcher.JobParameters;

/**
 * Reschedules the provided job unless its type has been cancelled.
 */
public final class JobManagerTask implements Runnable {

  final JobScheduler scheduler;

  final JobScheduler.JobType jobType;

  final boolean required;

  final JobParameters parameters;

  public JobManagerTask(JobScheduler scheduler, JobScheduler.JobType jobType, boolean required,
                        JobParameters parameters) {
    this.scheduler = scheduler;
    this.jobType = jobType;
    this.required = required;
    this.parameters = parameters;
  }

  /**
   * A required job restores the recurring plain-tag job.
   */
  @Override
  public final void run() {
    // Skip job types that have been cancelled.
    if (scheduler.cancelledJobTypes.contains(jobType)) {
      return;
    }

    if (required) {
      scheduler.submit(
              scheduler.buildPlainTagJob(jobType, parameters.getExtras()));
      // If the original job was non recurring, we have to add the
      // recurring job
      if (parameters.isRecurring()) {
        return;
      }
    }
    // Reached for non-required jobs and non-recurring required ones. It submits the recurring
    // required-tag job every two intervals.
    scheduler.submit(scheduler.buildRequiredTagJob(jobType, -1, parameters.getExtras()));
  }
}
