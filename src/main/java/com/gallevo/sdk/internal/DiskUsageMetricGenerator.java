/*
 * Reports storage usage on demand: the size of the current driver's database file plus the size of
 * each log file type's directory, both measured through FilePaths.sizeOf. It listens to no intents
 * and keeps no state between payloads.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Disk Usage metric generator. */
public final class DiskUsageMetricGenerator extends MetricGenerator {
  private Context appContext;

  DiskUsageMetricGenerator(Context appContext) {
    this.appContext = appContext;
  }

  /**
   * A size that sizeOf rejects with IllegalArgumentException counts as 0 instead of failing the
   * whole payload.
   */
  private static long getFileSize(File file) {
    try {
      return FilePaths.sizeOf(file);
    } catch (IllegalArgumentException ignored) {
    }
    return 0;
  }

  @Override
  final List<String> getActions() {
    return Collections.emptyList();
  }

  @Override
  final ResourceUsageType getMetricType() {
    return ResourceUsageType.StorageUsage;
  }

  @Nullable
  @Override
  final JSONObject getJsonPayload() {
    String driverId =
        AuthState.getInstance(appContext).getDriverId();

    long sizeOfDb = getFileSize(CentralDataStore.getDatabaseFile(appContext, driverId));

    JSONObject sizeOfLogFiles = new JSONObject();
    long totalLogSize = 0;
    // Adds one entry per LogFileType name; each size is added to the total even if its JSON put
    // failed.
    for (LogFileType buffer : LogFileType.values()) {
      File file = LogFileCache.getLogTypeDir(appContext, driverId, buffer);
      long size = getFileSize(file);
      try {
        sizeOfLogFiles.put(buffer.name(), size);
      } catch (JSONException e) {
        DebugLogger.debugTagged("DiskUsageMetricGenerator", "finalizeMetric",
            "JsonException: " + e.getMessage());
      }
      totalLogSize += size;
    }
    // For example, a 2,000-byte database with log directories of 500 and 300 bytes gives a
    // totalSizeBytes of 2,800.
    long totalSize = totalLogSize + sizeOfDb;

    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("totalSizeBytes", totalSize);
      jsonObject.put("dbSizeBytes", sizeOfDb);
      jsonObject.put("logSizeBytes", sizeOfLogFiles);
      return jsonObject;
    } catch (JSONException e) {
      DebugLogger.debugTagged("DiskUsageMetricGenerator", "finalizeMetric",
          "Error occurred while obtaining the size of the DB on Phone: %s", e.getMessage());
    }

    return null;
  }

  @Override
  public final void handleIntent(Intent intent) {}

  @Override
  public final void finish() {}
}
