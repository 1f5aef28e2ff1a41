/*
 * Turns one dispatcher start into a running JobTask once the SDK core is available. If GallevoCore
 * has no setup instance or no executor, the job is finished on the main thread without a
 * reschedule. Otherwise it runs the partial trip fix, registers the task under the pendingJobs
 * lock, sets currentService and executes the task on the core's scheduler.
 */
package com.gallevo.sdk.services;

import com.firebase.jobdispatcher.JobParameters;
import com.gallevo.sdk.internal.DebugLogger;
import com.gallevo.sdk.internal.HandlerUtils;
import com.gallevo.sdk.internal.PartialTripFixer;
import com.gallevo.sdk.internal.GallevoCore;

import java.util.concurrent.ScheduledExecutorService;

final class JobStarter implements Runnable {

  final GallevoJobService service;
  final JobParameters parameters;

  JobStarter(GallevoJobService service, JobParameters parameters) {
    this.service = service;
    this.parameters = parameters;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void run() {
    final GallevoCore gallevoInstance = GallevoCore.getSetupInstance(service);
    if (gallevoInstance == null) {
      // If Gallevo isn't setup, we can't do anything.
      DebugLogger.debugTagged("GallevoJobService", "run",
          "SDK not set up. Skipping job: " + parameters.getTag());
      // Finishing with false drops this run instead of asking the dispatcher to retry it.
      HandlerUtils.postToMainThread(new Runnable() {
        @Override
        public void run() {
          service.jobFinished(parameters, false);
        }
      });
      return;
    }

    final ScheduledExecutorService scheduler = gallevoInstance.getScheduler();
    if (scheduler == null) {
      DebugLogger.debugTagged("GallevoJobService", "run",
          "ExecutorService is null. Skipping job: " + parameters.getTag());
      HandlerUtils.postToMainThread(new Runnable() {
        @Override
        public void run() {
          service.jobFinished(parameters, false);
        }
      });
      return;
    }

    // fire a partial trip fixer in each job
    PartialTripFixer.fixPartialTrip(service.getApplicationContext());

    final GallevoJobService.JobTask task = new GallevoJobService.JobTask(service, parameters);
    // The task is registered before it is executed, so its finishJob cannot run before the entry
    // exists and leave a stale entry behind.
    synchronized (service.pendingJobs) {
      GallevoJobService.currentService = service;
      service.pendingJobs.put(parameters, task);
    }
    // The task is responsible for calling #jobFinished when it's done.
    task.executeOnExecutor(scheduler);
  }
}
