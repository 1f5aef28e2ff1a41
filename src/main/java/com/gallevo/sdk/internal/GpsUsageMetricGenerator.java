/*
 * Combines GPS usage events into counts and running averages of duration and point count. The
 * results are grouped by event type name and then by source, with an extra "total" source for each
 * type and an overall totalDuration across all events. The nested map is rewritten to a JSON file
 * after every event, restored from it in the constructor, and read and then reset by
 * getJsonPayload; finish deletes the file. The file layout is {type: {source: {count,
 * averageDuration, averageNumPoints}}, "totalDuration": n}.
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
 * Generates gps usage metric. This requires an instance of context to access the file store.
 */
public final class GpsUsageMetricGenerator extends MetricGenerator {
  private static final List<String> eventNames =
      Collections.singletonList("gps_usage_event");
  private Context appContext;
  /**
   * The outer key is the event type's enum name; the inner key is the source string or "total".
   */
  private Map<String, Map<String, GpsUsageMetrics>> metricsByType;
  /**
   * The sum of every event duration since the last reset, stored as a top-level key next to the
   * type objects.
   */
  private long totalDuration = 0;
  private static final String GPS_USAGE_METRIC_FILE_NAME = "gallevo_gpsUsageMetricFile";

  public GpsUsageMetricGenerator(Context appContext) {
    this.appContext = appContext;
    FileStore.prepareFile(this.appContext, GPS_USAGE_METRIC_FILE_NAME);

    metricsByType = new HashMap<>();
    File file = new File(FilePaths.getSdkDir(this.appContext), GPS_USAGE_METRIC_FILE_NAME);
    if (!file.exists()) {
      reset();
    } else {
      JSONObject jsonObject = readFromFile();
      if (jsonObject != null) {
        try {
          Iterator<String> iterator = jsonObject.keys();
          while (iterator.hasNext()) {
            String key = iterator.next();
            // "totalDuration" is the only top-level key handled on its own; every other key is
            // parsed as a map of sources.
            if (key.equals("totalDuration")) {
              this.totalDuration = jsonObject.getLong("totalDuration");
            } else {
              Map<String, GpsUsageMetrics> metricsBySource = new HashMap<>();
              JSONObject sourcesJson = jsonObject.getJSONObject(key);
              Iterator<String> iter = sourcesJson.keys();
              while (iter.hasNext()) {
                String source = iter.next();
                metricsBySource.put(
                    source, new GpsUsageMetrics(sourcesJson.getJSONObject(source)));
              }
              // If parsing fails partway through a type, the exception skips this put, so that
              // type and any later keys are not loaded.
              metricsByType.put(key, metricsBySource);
            }
          }
        } catch (JSONException e) {
          // Types fully loaded before the failure remain in metricsByType.
          DebugLogger.debugTagged("GpsUsageMetricGenerator", "loadGeneratorFields",
              "Error occurred extracting gps usage metric field from JSON: " + e.getMessage());
        }
      }
    }
  }

  private void writeToFile() {
    JSONObject metrics = new JSONObject();
    for (String type : metricsByType.keySet()) {
      Map<String, GpsUsageMetrics> metricsBySource = metricsByType.get(type);
      JSONObject sourceObject = new JSONObject();
      for (String source : metricsBySource.keySet()) {
        JSONObject metric = metricsBySource.get(source).toJson();
        // On null the method returns before the file write, so the previous file contents remain.
        if (metric == null) {
          // Failed to create the JSON object for this source, discard the data and return early
          return;
        }
        try {
          sourceObject.put(source, metric);
        } catch (JSONException e) {
          DebugLogger.debugTagged("GpsUsageMetricGenerator", "writeToFile",
              "Couldn't store metrics for: " + source + ": " + e.getMessage());
        }
      }

      try {
        metrics.put(type, sourceObject);
      } catch (JSONException e) {
        DebugLogger.debugTagged("GpsUsageMetricGenerator", "writeToFile",
            "Couldn't store metrics for: " + type + ": " + e.getMessage());
      }
    }

    try {
      // This put and the file write share one try block, so a JSON failure here also skips the
      // write.
      metrics.put("totalDuration", totalDuration);

      FileStore.writeBytes(appContext, GPS_USAGE_METRIC_FILE_NAME,
          metrics.toString().getBytes());
    } catch (FileNotFoundException e) {
      DebugLogger.debugTagged("GpsUsageMetricGenerator", "writeToFile",
          "Error opening gps usage metric file: " + e.getMessage());
    } catch (IOException e) {
      DebugLogger.debugTagged("GpsUsageMetricGenerator", "writeToFile",
          "Unable to close gps usage metric output stream: " + e.getMessage());
    } catch (JSONException e) {
      DebugLogger.debugTagged("GpsUsageMetricGenerator", "writeToFile",
          "Couldn't store metrics for: " + "totalDuration" + ": " + e.getMessage());
    }
  }

  private void reset() {
    metricsByType = new HashMap<>();
    // All counters are cleared together, so the file written next holds only "totalDuration": 0.
    totalDuration = 0;
    writeToFile();
  }

  private JSONObject readFromFile() {
    return FileStore.readJson(appContext, GPS_USAGE_METRIC_FILE_NAME);
  }

  @Override
  public final void handleIntent(Intent intent) {
    if (intent.getAction().equals(
        "gps_usage_event")) {
      GpsUsageEvent event =
          (GpsUsageEvent) intent.getParcelableExtra(
              "gps_usage_event");
      // A new type gets both its source entry and a "total" entry; an existing type only gains
      // missing sources, because "total" is created together with the type.
      if (!metricsByType.containsKey(event.type.name())) {
        Map<String, GpsUsageMetrics> metricsBySource = new HashMap<>();
        metricsBySource.put(event.source, new GpsUsageMetrics());
        metricsBySource.put("total", new GpsUsageMetrics());
        metricsByType.put(event.type.name(), metricsBySource);
      } else {
        Map<String, GpsUsageMetrics> metricsBySource = metricsByType.get(
            event.type.name());
        if (!metricsBySource.containsKey(event.source)) {
          metricsBySource.put(event.source, new GpsUsageMetrics());
        }
      }

      Map<String, GpsUsageMetrics> metricsBySource =
          metricsByType.get(event.type.name());
      // Each event updates its own source and its type's "total", so "total" counts every event of
      // that type.
      metricsBySource.get(event.source).addEvent(event);
      metricsBySource.get("total").addEvent(event);
      this.totalDuration += event.duration;
      writeToFile();
    }
  }

  @Override
  public final List<String> getActions() {
    return eventNames;
  }

  @Override
  public final ResourceUsageType getMetricType() {
    return ResourceUsageType.GpsUsage;
  }

  @Override
  final void finish() {
    /**
     * Delete the metric file
     */
    File file = new File(FilePaths.getSdkDir(appContext), GPS_USAGE_METRIC_FILE_NAME);
    if (!file.delete()) {
      DebugLogger.warn("GpsUsageMetricGenerator", "deleteMetricFile",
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

  static final class GpsUsageMetrics {
    int count = 0;
    long averageDuration = 0;
    int averageNumPoints = 0;

    /**
     * Fields read before a missing key keep their values; later fields stay at zero.
     */
    public GpsUsageMetrics(JSONObject jsonObject) {
      try {
        this.count = jsonObject.getInt("count");
        this.averageDuration = jsonObject.getLong("averageDuration");
        this.averageNumPoints = jsonObject.getInt("averageNumPoints");
      } catch (JSONException e) {
        DebugLogger.debugTagged("GpsUsageMetrics", "<init>",
            "Couldn't extract field from JSON object when creating metric: " + e.getMessage());
      }
    }

    public GpsUsageMetrics() { }

    /**
     * Running means using integer division with the new count: an averageDuration of 50 over 1
     * event plus a 70 ms event gives (50*1+70)/2 = 60. Point counts are averaged the same way.
     */
    public void addEvent(GpsUsageEvent event) {
      this.count++;
      this.averageDuration = (this.averageDuration * (this.count - 1)
          + event.duration) / this.count;
      this.averageNumPoints = (this.averageNumPoints * (this.count - 1)
          + event.numPoints) / this.count;
    }

    /**
     * Returns null on failure, which makes writeToFile skip writing the file.
     */
    public JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
        json.put("count", count);
        json.put("averageDuration", averageDuration);
        json.put("averageNumPoints", averageNumPoints);
        return json;
      } catch (JSONException e) {
        DebugLogger.debugTagged("GpsUsageMetrics", "toJson",
            "Exception occurred when trying to convert gpsUsage metrics to JSON: "
                + e.getMessage());
        return null;
      }
    }
  }
}
