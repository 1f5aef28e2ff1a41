/*
 * Tallies network_event broadcasts into a nested JSON tree that is mirrored to a file after each
 * event. The top level is keyed by request type plus "total". Each of these holds wifi, data and
 * total connection sections, and each connection section holds success, failure and total
 * NetworkMetrics with call count, mean latency and byte sum. handleIntent applies every event
 * through updateSection twice, and getJsonPayload returns the file's contents and clears them.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class NetworkMetricGenerator extends MetricGenerator {
  private static final String TAG = "NetworkMetricGenerator";

  /** The base file name for the network metric file. */
  private static final String NETWORK_METRIC_FILE_NAME = "gallevo_network_metric_file";

  private static final List<String> ACTIONS =
      Collections.singletonList("network_event");

  private Context context;
  private JSONObject metrics;

  NetworkMetricGenerator(Context context) {
    this.context = context;
    FileStore.prepareFile(context, NETWORK_METRIC_FILE_NAME);

    // Check if file exists
    File file = new File(FilePaths.getSdkDir(this.context),
        NETWORK_METRIC_FILE_NAME);

    // With no file, reset writes an empty object. Otherwise the read result may be null, and
    // handleIntent replaces a null tree before use.
    if (!file.exists()) {
      // Initialize to default values.
      reset();
    } else {
      // Read metrics from file.
      this.metrics = FileStore.readJson(this.context, NETWORK_METRIC_FILE_NAME);
    }
  }

  /**
   * A short-lived view of one JSON leaf: it is read, updated by accumulate, and written back
   * through toJson.
   */
  static final class NetworkMetrics {
    int numCalls;
    long averageLatency;
    int numBytes;

    NetworkMetrics() {}

    /**
     * A missing or mistyped key stops the read, leaving that field and the later ones at zero.
     */
    NetworkMetrics(JSONObject obj) {
      try {
        numCalls = obj.getInt("numCalls");
        averageLatency = obj.getInt("averageLatency");
        numBytes = obj.getInt("numBytes");
      } catch (JSONException e) {
        DebugLogger.debugTagged(
            "NetworkMetrics", "<init>",
            "Couldn't extract field from JSON object when creating metric: " +
            e.getMessage());
      }
    }

    final JSONObject toJson() {
      JSONObject obj = new JSONObject();
      try {
        obj.put("numCalls", numCalls);
        obj.put("averageLatency", averageLatency);
        obj.put("numBytes", numBytes);
      } catch (JSONException e) {
        DebugLogger.debugTagged("NetworkMetrics", "toJson",
            "Error occurred when creating network metric JSON: " + e.getMessage());
        return null;
      }
      return obj;
    }
  }

  /**
   * Creates any missing connection section, so the getJSONObject calls in updateSection find all
   * three.
   */
  private static void ensureConnectionSections(JSONObject obj) throws JSONException {
    if (!obj.has("wifi")) {
      obj.put("wifi", new JSONObject());
    }
    if (!obj.has("data")) {
      obj.put("data", new JSONObject());
    }
    if (!obj.has("total")) {
      obj.put("total", new JSONObject());
    }
  }

  /**
   * Seeds zeroed success, failure and total leaves, so the NetworkMetrics reads in updateSection
   * do not throw on the first event.
   */
  private static void ensureDefaults(JSONObject obj) throws JSONException {
    if (!obj.has("success")) {
      obj.put("success", (new NetworkMetrics()).toJson());
    }
    if (!obj.has("failure")) {
      obj.put("failure", (new NetworkMetrics()).toJson());
    }
    if (!obj.has("total")) {
      obj.put("total", (new NetworkMetrics()).toJson());
    }
  }

  private static void accumulate(NetworkEvent event, NetworkMetrics metrics) {
    ++metrics.numCalls;
    // Incremental mean with integer division. For example, an average of 100 over 1 call plus a
    // latency of 50 gives (100*1 + 50) / 2 = 75.
    metrics.averageLatency =
        (metrics.averageLatency * (metrics.numCalls - 1) + event.latency) / metrics.numCalls;
    metrics.numBytes += event.numBytes;
  }

  /**
   * Updates four leaves under the given top-level key. For a successful wifi event these are
   * wifi.success, wifi.total, total.success and total.total.
   */
  private void updateSection(NetworkEvent event, String section) throws JSONException {
    JSONObject obj = metrics.getJSONObject(section);
    ensureConnectionSections(obj);

    JSONObject sectionObj = obj.getJSONObject("wifi");
    // Any connection that is not wifi is counted under "data".
    if (!event.isWifi) {
      sectionObj = obj.getJSONObject("data");
    }
    ensureDefaults(sectionObj);

    NetworkMetrics metrics;

    // network section
    String name = event.success ? "success" : "failure";
    metrics = new NetworkMetrics(sectionObj.getJSONObject(name));
    accumulate(event, metrics);
    sectionObj.put(name, metrics.toJson());

    metrics = new NetworkMetrics(sectionObj.getJSONObject("total"));
    accumulate(event, metrics);
    sectionObj.put("total", metrics.toJson());

    // "$section"."total"
    obj = obj.getJSONObject("total");
    ensureDefaults(obj);

    metrics = new NetworkMetrics(obj.getJSONObject(name));
    accumulate(event, metrics);
    obj.put(name, metrics.toJson());

    metrics = new NetworkMetrics(obj.getJSONObject("total"));
    accumulate(event, metrics);
    obj.put("total", metrics.toJson());
  }

  private void writeToFile() {
    try {
      FileStore.writeBytes(this.context, NETWORK_METRIC_FILE_NAME, metrics.toString().getBytes());
    } catch (FileNotFoundException e) {
      DebugLogger.debugTagged(TAG, "writeToFile",
          "Error opening network metric file: " + e.getMessage());
    } catch (IOException e) {
      DebugLogger.debugTagged(TAG, "writeToFile",
          "Unable to close network metric output stream: " + e.getMessage());
    }
  }

  private void reset() {
    this.metrics = new JSONObject();
    writeToFile();
  }

  @Override
  public final void handleIntent(Intent intent) {
    if (intent.getAction().equals("network_event")) {

      NetworkEvent event = intent.getParcelableExtra("network_event");
      try {
        // Covers a file that existed but could not be read as JSON in the constructor.
        if (metrics == null) {
          DebugLogger.debugTagged(TAG, "processIntent",
              "Network metrics Json is NULL. Initializing.");
          metrics = new JSONObject();
        }
        // Both top-level keys must exist before updateSection, because it calls getJSONObject on
        // them.
        if (!metrics.has(event.requestType)) {
          metrics.put(event.requestType, new JSONObject());
        }
        if (!metrics.has("total")) {
          metrics.put("total", new JSONObject());
        }

        // Applying the same event under its request type and under "total" makes the top-level
        // total aggregate every request type.
        updateSection(event, event.requestType);
        updateSection(event, "total");

        // The whole tree is rewritten after each event; on a JSONException nothing is written.
        writeToFile();
      } catch (JSONException e) {
        DebugLogger.debugTagged(TAG, "processIntent",
            "Unable to update network metrics Json object: " + e.getMessage());
      }
    }
  }

  @Override
  public final List<String> getActions() {
    return ACTIONS;
  }

  @Override
  public final ResourceUsageType getMetricType() {
    return ResourceUsageType.NetworkUsage;
  }

  @Override
  final void finish() {
    File file = new File(FilePaths.getSdkDir(context), NETWORK_METRIC_FILE_NAME);
    if (!file.delete()) {
      DebugLogger.warn(TAG, "deleteMetricFile", "Unable to delete file: " + file.getName());
    }
  }

  @Override
  public final JSONObject getJsonPayload() {
    // Reads back what was last written rather than the in-memory tree; the result may be null if
    // parsing fails.
    JSONObject payload = FileStore.readJson(context, NETWORK_METRIC_FILE_NAME);

    // Resets after the read so the next payload covers only later events.
    reset();
    return payload;
  }
}
