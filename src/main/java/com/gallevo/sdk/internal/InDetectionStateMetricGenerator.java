/*
 * Keeps running counts and averages for in_detection_event broadcasts and persists them as a
 * single JSON file in the SDK directory. The metrics map holds one InDetectionStateMetrics per
 * event type name plus a "total" entry, and under "details" it holds a list with one DetailMetric
 * per handled event. The constructor reloads that map from the file, handleIntent updates it and
 * rewrites the whole file after each event, and getJsonPayload returns the file's contents and
 * then empties both the map and the file.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InDetectionStateMetricGenerator extends MetricGenerator {

  private static final String TAG = "InDetectionStateMetricGenerator";

  /** The base file name for the inDetectionState metric file. */
  private static final String IN_DETECTION_METRIC_FILE_NAME = "gallevo_inDetectionStateMetricFile";

  private static final List<String> ACTIONS =
      Collections.singletonList("in_detection_event");

  private Context context;

  /**
   * Every key except "details" maps to an InDetectionStateMetrics; "details" maps to a list of
   * DetailMetric. handleIntent and writeToFile cast each value according to this rule.
   */
  private Map<String, Object> metrics;

  public InDetectionStateMetricGenerator(Context context) {
    this.context = context;

    FileStore.prepareFile(context, IN_DETECTION_METRIC_FILE_NAME);
    this.metrics = new HashMap<String, Object>();

    // Check if file exists
    File file = new File(FilePaths.getSdkDir(this.context),
        IN_DETECTION_METRIC_FILE_NAME);

    // With no file present, reset writes an empty JSON object, so the file exists once
    // construction finishes.
    if (!file.exists()) {
      // Initialize to default values.
      reset();
    } else {
      // Read metrics from file.
      JSONObject obj = readFromFile();
      // If the read yields null, the map stays empty until the next event arrives.
      if (obj != null) {
        try {
          boolean hasDetails = false;
          Iterator<String> keys = obj.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            // "details" holds an array rather than an object, and getJSONObject would throw on it.
            // So it is skipped here and parsed after the loop.
            if (key.equals("details")) {
              hasDetails = true;
              continue;
            }
            JSONObject field = obj.getJSONObject(key);
            this.metrics.put(key, new InDetectionStateMetrics(field));
          }

          // Extract the details field as a list specifically.
          if (hasDetails) {
            JSONArray details = obj.getJSONArray("details");
            List<DetailMetric> pairs = new ArrayList<>();

            for (int i = 0; i < details.length(); ++i) {
              JSONObject field = details.getJSONObject(i);
              pairs.add(new DetailMetric(field));
            }
            this.metrics.put("details", pairs);
          }
        } catch (JSONException e) {
          // A failure stops the load partway through; entries already put stay in the map, and the
          // rest are lost when the next write replaces the file.
          DebugLogger.debugTagged(TAG, "loadGeneratorFields",
              "Error occurred extracting inDetectionState metric field from JSON: "
                  + e.getMessage());
        }
      }
    }
  }

  /**
   * Holds counters and running means for trip starts (next state IN_DRIVE), for false
   * in-detections (any other state except TEARDOWN), and for all recorded events together.
   */
  static final class InDetectionStateMetrics{
    int tripStartCount = 0;
    long tripStartAverageDuration = 0;
    int tripStartAverageNumGPSPoints = 0;

    int falseInDetectionCount = 0;
    long falseInDetectionAverageDuration = 0;
    int falseInDetectionAverageNumGPSPoints = 0;

    int totalCount = 0;
    long totalAverageDuration = 0;
    int totalAverageNumGPSPoints = 0;

    public InDetectionStateMetrics() {}

    /**
     * A missing or mistyped key ends the read at that field. Fields parsed before it keep their
     * values, and the later ones stay zero.
     */
    public InDetectionStateMetrics(JSONObject obj) {
      try {
        tripStartCount = obj.getInt("tripStartCount");
        tripStartAverageDuration = obj.getLong("tripStartAverageDuration");
        tripStartAverageNumGPSPoints = obj.getInt(
            "tripStartAverageNumGPSPoints");

        falseInDetectionCount = obj.getInt("falseInDetectionCount");
        falseInDetectionAverageDuration =
            obj.getLong("falseInDetectionAverageDuration");
        falseInDetectionAverageNumGPSPoints = obj.getInt(
            "falseInDetectionAverageNumGPSPoints");

        totalCount = obj.getInt("totalCount");
        totalAverageDuration = obj.getLong("totalAverageDuration");
        totalAverageNumGPSPoints = obj.getInt("totalAverageNumGPSPoints");

      } catch (JSONException e) {
        DebugLogger.debugTagged(
            "InDetectionStateMetrics", "<init>",
            "Couldn't extract field from JSON object when creating metric: " +
            e.getMessage());
      }
    }

    public final JSONObject toJson() {
      JSONObject obj = new JSONObject();
      try {
        obj.put("tripStartCount", tripStartCount);
        obj.put("tripStartAverageDuration", tripStartAverageDuration);
        obj.put("tripStartAverageNumGPSPoints", tripStartAverageNumGPSPoints);

        obj.put("falseInDetectionCount", falseInDetectionCount);
        obj.put("falseInDetectionAverageDuration",
            falseInDetectionAverageDuration);
        obj.put("falseInDetectionAverageNumGPSPoints",
            falseInDetectionAverageNumGPSPoints);

        obj.put("totalCount", totalCount);
        obj.put("totalAverageDuration", totalAverageDuration);
        obj.put("totalAverageNumGPSPoints", totalAverageNumGPSPoints);
        obj.put("terminatedCount", 0); // Always written as zero.

      } catch (JSONException e) {
        DebugLogger.debugTagged("InDetectionStateMetrics", "toJson",
            "Exception occurred when trying to convert inDetectionState " +
            "metrics to JSON: " + e.getMessage());
        // A null return makes writeToFile stop before saving anything, so the file keeps its
        // previous contents.
        return null;
      }

      return obj;
    }

    public final void record(InDetectionEvent event) {
      DriveState nextState = event.nextState;

      // A TEARDOWN event leaves every counter untouched, although handleIntent still appends a
      // detail row for it.
      if (nextState == DriveState.TEARDOWN) {
        // Don't record the TEARDOWN state.
        return;
      }

      if (nextState == DriveState.IN_DRIVE) {
        ++tripStartCount;

        // Incremental mean with integer division. For example, an average of 10 over one event
        // plus a duration of 15 gives (10*1 + 15) / 2 = 12; the .5 is dropped, and such losses
        // accumulate.
        tripStartAverageDuration =
            (tripStartAverageDuration * (tripStartCount - 1) + event.duration)
                / tripStartCount;

        tripStartAverageNumGPSPoints =
            (tripStartAverageNumGPSPoints * (tripStartCount - 1) +
             event.numGpsPoints) / tripStartCount;

      } else {
        ++falseInDetectionCount;

        falseInDetectionAverageDuration =
            (falseInDetectionAverageDuration * (falseInDetectionCount - 1)
             + event.duration) / falseInDetectionCount;

        falseInDetectionAverageNumGPSPoints =
            (falseInDetectionAverageNumGPSPoints * (falseInDetectionCount - 1) +
             event.numGpsPoints) / falseInDetectionCount;
      }

      // The totals move on every recorded event, so totalCount always equals tripStartCount plus
      // falseInDetectionCount.
      ++totalCount;

      totalAverageDuration =
          (totalAverageDuration * (totalCount - 1)
              + event.duration) / totalCount;

      totalAverageNumGPSPoints =
          (totalAverageNumGPSPoints * (totalCount - 1) +
              event.numGpsPoints) / totalCount;
    }
  }

  /**
   * One row per handled event, written under "details". It is an inner class, so each instance is
   * bound to a generator instance.
   */
  final class DetailMetric {

    long duration;
    String nextState;
    String nextStateReason;
    int previousActivityInDriveConfidence;
    int currentActivityInDriveConfidence;

    /**
     * Same partial-fill behaviour as InDetectionStateMetrics: fields after a failing key remain at
     * their defaults.
     */
    public DetailMetric(JSONObject obj) {
      try {
        duration = obj.getLong("duration");
        nextState = obj.getString("nextState");
        nextStateReason = obj.getString("nextStateReason");
        previousActivityInDriveConfidence = obj.getInt("previousActivityInDriveConfidence");
        currentActivityInDriveConfidence = obj.getInt("currentActivityInDriveConfidence");
      } catch (JSONException e) {
        DebugLogger.debugTagged(
            "DetailMetrics", "<init>",
            "Couldn't extract field from JSON object when creating metric: " +
                e.getMessage());
      }
    }

    public DetailMetric(long duration, String nextState, String nextStateReason,
        int previousActivityInDriveConfidence, int currentActivityInDriveConfidence) {
      this.duration = duration;
      this.nextState = nextState;
      this.nextStateReason = nextStateReason;
      this.previousActivityInDriveConfidence = previousActivityInDriveConfidence;
      this.currentActivityInDriveConfidence = currentActivityInDriveConfidence;
    }
  }

  @Override
  public final void handleIntent(Intent intent) {
    // A null action would throw here, because equals is called on it.
    if (intent.getAction().equals("in_detection_event")) {
      InDetectionEvent event = intent.getParcelableExtra("in_detection_event");

      // Each event is recorded twice, once under its own event type name and once under "total",
      // so "total" sums every type.
      if (!this.metrics.containsKey(event.eventType.name())) {
        this.metrics.put(event.eventType.name(), new InDetectionStateMetrics());
      }
      ((InDetectionStateMetrics) metrics.get(event.eventType.name())).record(event);

      if (!this.metrics.containsKey("total")) {
        this.metrics.put("total", new InDetectionStateMetrics());
      }
      ((InDetectionStateMetrics) metrics.get("total")).record(event);

      if (!this.metrics.containsKey("details")) {
        this.metrics.put("details", new ArrayList<DetailMetric>());
      }

      ((ArrayList<DetailMetric>) (metrics.get("details"))).add(
          new DetailMetric(event.duration, event.nextState.name(), event.nextStateReason,
              event.previousActivityInDriveConfidence, event.currentActivityInDriveConfidence));

      // The entire map is serialized after every event, so the file always mirrors the in-memory
      // state.
      writeToFile();
    }
  }

  /**
   * Builds a single JSON object from the map, turning "details" into an array and every other key
   * into its toJson form, then overwrites the file with it.
   */
  private void writeToFile() {
    JSONObject obj = new JSONObject();

    Iterator<String> iter = metrics.keySet().iterator();

    while (iter.hasNext()) {
      String key = iter.next();

      if (key.equals("details")) {
        // Create an array of base JSON objects and store the array.
        ArrayList<DetailMetric> metricDetails =
            (ArrayList<DetailMetric>) (metrics.get("details"));

        JSONArray detailsArr = new JSONArray();

        for (DetailMetric detail : metricDetails) {
          JSONObject pair = new JSONObject();
          try {
            pair.put("duration", detail.duration);
            pair.put("nextState", detail.nextState);
            pair.put("nextStateReason", detail.nextStateReason);
            pair.put("previousActivityInDriveConfidence",
                detail.previousActivityInDriveConfidence);
            pair.put("currentActivityInDriveConfidence",
                detail.currentActivityInDriveConfidence);
          } catch (JSONException e) {
            DebugLogger.debugTagged("InDetectionStateMetricGenerator",
                "writeToFile",
                "Couldn't store metrics for: details: " + e.getMessage());
          }

          // The row is appended even if one of its puts failed, so it may lack some fields.
          detailsArr.put(pair);
        }

        try {
          obj.put("details", detailsArr);
        } catch (JSONException e) {
          DebugLogger.debugTagged("InDetectionStateMetricGenerator",
              "writeToFile",
              "Couldn't store metrics for: details: " + e.getMessage());
        }

        continue;
      }

      // This local shadows the map field, which is why the cast reads this.metrics.
      InDetectionStateMetrics metrics =
          (InDetectionStateMetrics) this.metrics.get(key);
      JSONObject metricsJson = metrics.toJson();
      if (metricsJson == null) {
        // Returning here skips the file write entirely, so keys already added to obj are discarded
        // as well.
        return;
      }
      try {
        obj.put(key, metricsJson);
      } catch (JSONException e) {
        DebugLogger.debugTagged("InDetectionStateMetricGenerator",
            "writeToFile",
            "Couldn't store metrics for: " + key + ": " + e.getMessage());
      }
    }

    try {
      FileStore.writeBytes(this.context, IN_DETECTION_METRIC_FILE_NAME,
          obj.toString().getBytes());
    } catch (FileNotFoundException e) {
      DebugLogger.debugTagged("InDetectionStateMetricGenerator", "writeToFile",
          "Error opening inDetectionState metric file: " + e.getMessage());
    } catch (IOException e) {
      DebugLogger.debugTagged("InDetectionStateMetricGenerator", "writeToFile",
          "Unable to close inDetectionState metric output stream: " + e.getMessage());
    }
  }

  private void reset() {
    // Replaces the map and writes an empty JSON object, clearing the persisted state as well.
    this.metrics = new HashMap<String, Object>();
    writeToFile();
  }

  private JSONObject readFromFile() {
    return FileStore.readJson(context, IN_DETECTION_METRIC_FILE_NAME);
  }

  @Override
  public final List<String> getActions() {
    return ACTIONS;
  }

  @Override
  public final ResourceUsageType getMetricType() {
    return ResourceUsageType.InDetectionState;
  }

  @Override
  final void finish() {
    File file = new File(FilePaths.getSdkDir(context), IN_DETECTION_METRIC_FILE_NAME);
    if (!file.delete()) {
      DebugLogger.warn(TAG, "deleteMetricFile", "Unable to delete file: " + file.getName());
    }
  }

  @Override
  public final JSONObject getJsonPayload() {
    // The payload comes back from the file, not from the in-memory map. It matches the map because
    // every change is written through, and it may be null if reading fails.
    JSONObject payload = readFromFile();

    // Clearing after the read starts a fresh collection period for the next payload.
    reset();
    return payload;
  }
}
