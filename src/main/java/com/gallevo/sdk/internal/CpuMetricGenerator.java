/*
 * Counts wake lock acquisitions and their durations from "wake_lock_event" intents. After each
 * change it copies the counters into a JSON file in the SDK directory, so totals survive process
 * restarts. The constructor restores the fields from that file. getJsonPayload returns the file's
 * contents and zeroes both memory and file for the next period, and finish deletes the file.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates metrics regarding wake lock (cpu) usage.
 * The metric fields are persisted to a file between reports.
 */
public final class CpuMetricGenerator extends MetricGenerator {
  private static final List<String> eventNames =
      Collections.singletonList("wake_lock_event");
  private Context appContext;
  private int numAcquisitions;
  private long averageDuration;
  private long totalDuration;
  private static final String CPU_METRICS_FILE_NAME = "gallevo_cpu_metrics";

  CpuMetricGenerator(Context appContext) {
    this.appContext = appContext;
    FileStore.prepareFile(this.appContext, CPU_METRICS_FILE_NAME);
    // If the file holds only some keys, fields read before the failing key keep their restored
    // values and the rest stay at zero.
    JSONObject jsonObject = FileStore.readJson(this.appContext, CPU_METRICS_FILE_NAME);
    if (jsonObject != null) {
      try {
        numAcquisitions = jsonObject.getInt("numAcquisitions");
        averageDuration = jsonObject.getLong("averageDuration");
        totalDuration = jsonObject.getLong("totalDuration");
      } catch (JSONException e) {
        DebugLogger.debugTagged("CPUMetricGenerator", "loadGeneratorFields",
            "Couldn't retrieve CPU metrics from file " + e.getMessage());
      }
    }
  }

  /**
   * Serialises the three counters and overwrites the file; a JSON or I/O error is only logged,
   * leaving the file behind the in-memory values.
   */
  private void writeToFile() {
    JSONObject metrics = new JSONObject();
    try {
      metrics.put("numAcquisitions", numAcquisitions);
      metrics.put("averageDuration", averageDuration);
      metrics.put("totalDuration", totalDuration);
    } catch (JSONException e) {
        DebugLogger.debugTagged("CPUMetricGenerator", "writeToFile",
            "Unable to add CPU metric fields to file: " + e.getMessage());
      return;
    }
    try {
      FileStore.writeBytes(appContext,
          CPU_METRICS_FILE_NAME, metrics.toString().getBytes());
    } catch (IOException e) {
        DebugLogger.debugTagged("CPUMetricGenerator", "writeToFile",
            "Unable to write cpu metric to file: " + e.getMessage());
    }
  }

  @Override
  final void handleIntent(Intent intent) {
    if (intent.getAction().equals("wake_lock_event")) {
      long duration = intent.getLongExtra("wake_lock_duration", 0);
      numAcquisitions++;
      // The average uses the total from before this event and integer division: a total of 300
      // with a 100 ms fourth acquisition gives 400 / 4 = 100. A missing duration extra counts as 0
      // but still raises the count.
      averageDuration = (totalDuration + duration) / numAcquisitions;
      totalDuration += duration;
      writeToFile();
    }
  }

  @Override
  final List<String> getActions() {
    return eventNames;
  }

  @Override
  final ResourceUsageType getMetricType() {
    return ResourceUsageType.CPU;
  }

  @Override
  final void finish() {
    File file = new File(FilePaths.getSdkDir(appContext), CPU_METRICS_FILE_NAME);
    if (!file.delete()) {
      DebugLogger.warn("CPUMetricGenerator", "deleteMetricFile",
          "Unable to delete file: " + file.getName());
    }
  }

  @Override
  final JSONObject getJsonPayload() {
    // The file is read before the counters are zeroed, so the payload holds the finished period;
    // the zeroed state is then written back.
    JSONObject metrics = FileStore.readJson(appContext, CPU_METRICS_FILE_NAME);
    numAcquisitions = 0;
    averageDuration = 0;
    totalDuration = 0;
    writeToFile();

    return metrics;
  }
}
