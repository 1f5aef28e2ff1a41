/*
 * Tracks, per driver id, how many drives resumed and the average missed duration, fed by
 * "drive_resumes_event" intents. It keeps a map in memory and rewrites it to a JSON file after
 * every event. The constructor loads that file, or writes an empty one when none exists.
 * getJsonPayload hands back the file's contents and resets both the map and the file, and finish
 * deletes the file. The nested class holds one driver's counters and converts them to and from
 * JSON.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates drive resume metrics. This requires an instance of context to access the file store.
 */
public final class DriveResumeMetricGenerator extends MetricGenerator {
  private static final List<String> eventNames =
      Collections.singletonList("drive_resumes_event");
  private Context appContext;
  /**
   * Keyed by driver id; each value is stored in the file under that key as an object with
   * "numResumes" and "averageMissedDuration".
   */
  private Map<String, DriveResumesMetrics> metricsByDriverId;
  private static final String DRIVE_RESUMES_METRIC_FILE_NAME = "gallevo_DriveResumesMetricFile";

  public DriveResumeMetricGenerator(Context appContext) {
    this.appContext = appContext;
    FileStore.prepareFile(this.appContext, DRIVE_RESUMES_METRIC_FILE_NAME);

    metricsByDriverId = new HashMap<>();
    File file = new File(FilePaths.getSdkDir(this.appContext), DRIVE_RESUMES_METRIC_FILE_NAME);
    // With no file, reset empties the map and writes it out at once, so the file exists afterwards
    // holding an empty object.
    if (!file.exists()) {
      reset();
    } else {
      JSONObject jsonObject = readFromFile();
      if (jsonObject != null) {
        try {
          Iterator<String> iterator = jsonObject.keys();
          while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject metricObject = jsonObject.getJSONObject(key);
            metricsByDriverId.put(key, new DriveResumesMetrics(metricObject));
          }
        } catch (JSONException e) {
          // When parsing fails, drivers read before the failing key stay loaded and the remaining
          // ones are dropped.
          DebugLogger.debugTagged("DriveResumeMetricGenerator", "loadGeneratorFields",
              "Error occurred extracting driver resumes metric field from JSON: " + e.getMessage());
        }
      }
    }
  }

  private void writeToFile() {
    JSONObject metrics = new JSONObject();
    for (String driverId : metricsByDriverId.keySet()) {
      // A null result stops the method before the file write, so the previous file contents stay
      // as they were.
      JSONObject metric = metricsByDriverId.get(driverId).toJson();
      if (metric == null) {
        // Failed to create the JSON object for this driver, discard the data and return early
        return;
      }
      try {
        metrics.put(driverId, metric);
      } catch (JSONException e) {
        DebugLogger.debugTagged("DriveResumeMetricGenerator", "writeToFile",
            "Couldn't store metrics for: " + driverId + ": " + e.getMessage());
      }
    }

    try {
      FileStore.writeBytes(appContext, DRIVE_RESUMES_METRIC_FILE_NAME,
          metrics.toString().getBytes());
    } catch (FileNotFoundException e) {
      DebugLogger.debugTagged("DriveResumeMetricGenerator", "writeToFile",
          "Error opening driver resumes metric file: " + e.getMessage());
    } catch (IOException e) {
      DebugLogger.debugTagged("DriveResumeMetricGenerator", "writeToFile",
          "Unable to close driver resumes metric output stream: " + e.getMessage());
    }
  }

  private void reset() {
    // Replaces the map rather than clearing it, then saves the empty state right away.
    metricsByDriverId = new HashMap<>();
    writeToFile();
  }

  private JSONObject readFromFile() {
    return FileStore.readJson(appContext, DRIVE_RESUMES_METRIC_FILE_NAME);
  }

  @Override
  public final void handleIntent(Intent intent) {
    if (intent.getAction().equals(
            "drive_resumes_event")) {
      DriveResumeEvent event =
          intent.getParcelableExtra(
              "drive_resumes_event");
      // The first event for a driver creates a counter object starting at zero.
      if (!metricsByDriverId.containsKey(event.driverId)) {
        DriveResumesMetrics metrics = new DriveResumesMetrics();
        metricsByDriverId.put(event.driverId, metrics);
      }

      DriveResumesMetrics metrics = metricsByDriverId.get(event.driverId);
      metrics.numResumes++;
      // Running mean using integer division: an average of 100 over 2 resumes plus a 400 ms miss
      // gives (100*2+400)/3 = 200.
      metrics.averageMissedDuration = (metrics.averageMissedDuration
          * (metrics.numResumes - 1) + event.missedDuration) / metrics.numResumes;
      writeToFile();
    }
  }

  @Override
  public final List<String> getActions() {
    return eventNames;
  }

  @Override
  public final ResourceUsageType getMetricType() {
    return ResourceUsageType.DriveResume;
  }

  @Override
  final void finish() {
    /**
     * Delete the metric file
     */
    File file = new File(FilePaths.getSdkDir(appContext), DRIVE_RESUMES_METRIC_FILE_NAME);
    if (!file.delete()) {
      DebugLogger.warn("DriveResumeMetricGenerator", "deleteMetricFile",
          "Unable to delete file: " + file.getName());
    }
  }

  @Override
  public final JSONObject getJsonPayload() {
    /**
     * 1. Read file -> jsonobject
     * 2. reset metric file
     * 3. return jsonobject
     */
    JSONObject metrics = readFromFile();
    reset();

    return metrics;
  }

  static final class DriveResumesMetrics {
    int numResumes = 0;
    long averageMissedDuration = 0;

    /**
     * Fields read before a missing key keep their values; later fields stay at zero after the
     * error is logged.
     */
    public DriveResumesMetrics(JSONObject jsonObject) {
      try {
        this.numResumes = jsonObject.getInt("numResumes");
        this.averageMissedDuration = jsonObject.getLong("averageMissedDuration");
      } catch (JSONException e) {
        DebugLogger.debugTagged("DriveResumesMetrics", "<init>",
            "Couldn't extract field from JSON object when creating metric: " + e.getMessage());
      }
    }

    private DriveResumesMetrics() { }

    /**
     * Returns null on failure, which makes writeToFile skip writing the file.
     */
    public JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
        json.put("numResumes", numResumes);
        json.put("averageMissedDuration", averageMissedDuration);
        return json;
      } catch (JSONException e) {
        DebugLogger.debugTagged("DriveResumesMetrics", "toJson",
            "Exception occurred when trying to convert DriveResumes metrics to JSON: "
                + e.getMessage());
        return null;
      }
    }
  }
}
