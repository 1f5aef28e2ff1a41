/*
 * Aggregates job_event broadcasts into per-job-type counts, latency averages and execution-time
 * sums, kept in one JSONObject that is mirrored to a file after each update. createJobEvent builds
 * the intent that handleIntent consumes. getJsonPayload turns each execution-time sum into an
 * average, returns the accumulated object, and starts over with an empty one.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class JobSchedulerMetricGenerator extends MetricGenerator {

  /** The base file name for the job scheduler metric file. */
  private static final String JOB_SCHEDULER_METRIC_FILE_NAME =
      "gallevo_job_scheduler_metric_file";

  private static final String TAG = "JobSchedulerMetricGenerator";

  private static final List<String> ACTIONS =
      Collections.singletonList("job_event");

  private final Context context;

  /**
   * Keyed by lowercased job type. Each entry holds num<Type> and averageLatency<Type> for
   * Required, Preferred or Immediate, plus averageExecutionTime, which stays a sum until
   * getJsonPayload divides it.
   */
  private JSONObject metrics;

  JobSchedulerMetricGenerator(Context context) {
    this.context = context;
    FileStore.prepareFile(context, JOB_SCHEDULER_METRIC_FILE_NAME);
    // Resumes from the file when it parses; otherwise starts empty.
    metrics = FileStore.readJson(context, JOB_SCHEDULER_METRIC_FILE_NAME);
    if (metrics == null) {
      metrics = new JSONObject();
    }
  }

  public static Intent createJobEvent(String tag, long latency, long executionDuration, boolean isImmediate) {
    return new Intent("job_event")
        .putExtra("tag", tag)
        .putExtra("latency", latency)
        .putExtra("isImmediate", isImmediate)
        .putExtra("executionDuration", executionDuration);
  }

  @Override
  final List<String> getActions() {
    return ACTIONS;
  }

  @Override
  final ResourceUsageType getMetricType() {
    return ResourceUsageType.JobScheduler;
  }

  @Override
  final void finish() {
    File file = new File(FilePaths.getSdkDir(context), JOB_SCHEDULER_METRIC_FILE_NAME);
    if (!file.delete()) {
      DebugLogger.warn(
          TAG, "deleteMetricFile", "Unable to delete file: " + file.getName());
    }
  }

  @Override
  final JSONObject getJsonPayload() {
    // This is the same object as the field, so the divisions below modify it in place before it is
    // detached.
    JSONObject accumulated = metrics;
    Iterator<String> iterator = accumulated.keys();
    while (iterator.hasNext()) {
      String name = iterator.next();
      try {
        JSONObject metric = accumulated.getJSONObject(name);
        int requiredCount = metric.optInt("numRequired", 0);
        int preferredCount = metric.optInt("numPreferred", 0);
        int immediateCount = metric.optInt("numImmediate", 0);
        int totalCount = immediateCount + preferredCount + requiredCount;

        // Example: a sum of 900 over 2 required runs and 1 immediate run gives 900 / 3 = 300. A
        // zero count skips the division and leaves the value as it is.
        if (totalCount > 0 && metric.has("averageExecutionTime")) {
          long executionTime = metric.getLong("averageExecutionTime") / totalCount;
          metric.put("averageExecutionTime", executionTime);
        }
      } catch (JSONException e) {
        DebugLogger.debugTagged(
            TAG, "calculateAverageExecutionTimeCounts", "unable to extract json object for job type: " + e.getMessage());
      }
    }

    // reset the object
    metrics = new JSONObject();
    // Writing the empty object keeps a restart from reloading totals that have already been
    // returned.
    writeToFile(context, metrics);

    return accumulated;
  }

  /** Updates one or more of the metrics. */
  @Override
  final void handleIntent(Intent intent) {
    if (!"job_event".equals(intent.getAction())) {
      return;
    }

    String tag = intent.getStringExtra("tag");

    // "gallevo_required_" is tested first because it also starts with "gallevo_". Example:
    // "gallevo_required_Upload" gives "upload" as Required, "gallevo_sync" gives "sync" as
    // Preferred, and a tag with no prefix stays whole and counts as Required.
    String type = "Required";
    String base = tag;
    if (tag.startsWith("gallevo_required_")) {
      base = tag.substring("gallevo_required_".length());
    } else if (tag.startsWith("gallevo_")) {
      base = tag.substring("gallevo_".length());
      type = "Preferred";
    }

    String jobType = base.toLowerCase(Locale.US);

    // Immediate applies only to upload jobs flagged isImmediate; every other job keeps Required or
    // Preferred.
    if ("upload".equals(jobType) && intent.getBooleanExtra("isImmediate", false)) {
      type = "Immediate";
    }

    long latency = intent.getLongExtra("latency", 0);
    long executionDuration = intent.getLongExtra("executionDuration", 0);

    try {
      JSONObject metrics = this.metrics;
      JSONObject metric = metrics.optJSONObject(jobType);
      if (metric == null) {
        // create
        metric = new JSONObject();
        metrics.put(jobType, metric);
      }

      // update
      String countName = "num" + type;
      // optInt gives 0 for a new key, so a first event's average equals its own latency.
      int count = metric.optInt(countName);
      metric.put(countName, count + 1);

      // update latency base
      String latencyName = "averageLatency" + type;
      long averageLatency = metric.optLong(latencyName);
      // Example: an average of 100 over 3 runs plus a latency of 300 gives (100*3 + 300) / 4 =
      // 150.
      averageLatency = (averageLatency * count + latency) / (count + 1);
      metric.put(latencyName, averageLatency);

      // update execution time base (avg calc in json generator)
      final long executionTimeSum = metric.optLong("averageExecutionTime");
      // Despite its name, this field is summed across all three types here; getJsonPayload divides
      // it by their combined count.
      metric.put("averageExecutionTime", executionTimeSum + executionDuration);

      writeToFile(context, metrics);

    } catch (JSONException e) {
      ErrorReporter.reportError();
      DebugLogger.debugTagged(
          TAG, "recordJobComplete", "Unable to process metrics for job scheduler: " + e.getMessage());
    }
  }

  private static void writeToFile(Context context, JSONObject metrics) {
    try {
      FileStore.writeBytes(context, JOB_SCHEDULER_METRIC_FILE_NAME, metrics.toString().getBytes());
    } catch (IOException e) {
      ErrorReporter.reportError();
      DebugLogger.debugTagged(TAG, "flushMetricsToFile", "Failed to write job scheduler metrics");
    }
  }
}
