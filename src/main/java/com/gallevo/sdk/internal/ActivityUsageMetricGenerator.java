/*
 * Builds a daily JSON metric that counts recognized activity points in the central data store and
 * splits them by whether they fall inside a trip. getJsonPayload first counts every point from the
 * past day. It then runs a query over each trip's start and end timestamps in that window, adds up
 * those counts as in-trip points, and reports the rest as out-of-trip. No intents are consumed and
 * nothing is kept between calls.
 */
package com.gallevo.sdk.internal;

import android.content.Intent;

import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates a metric of the recognized activity points stored during the last day,
 * split into points inside and outside of trips.
 */
public final class ActivityUsageMetricGenerator extends MetricGenerator {
  private static final List<String> eventNames =
      Collections.singletonList("recognized_activity_usage");
  private CentralDataStore dataStore;

  public ActivityUsageMetricGenerator(CentralDataStore dataStore) {
    this.dataStore = dataStore;
  }

  @Override
  public final List<String> getActions() {
    return eventNames;
  }

  @Override
  public final void handleIntent(Intent intent) {}

  @Override
  public final ResourceUsageType getMetricType() {
    return ResourceUsageType.RecognizedActivityUsage;
  }

  @Override
  public final void finish() {}

  @Override
  public final JSONObject getJsonPayload() {
    final long timeStamp = Clock.getTimestamp();
    // 86400000 ms is 24 hours, so the window runs from one day back up to the current timestamp.
    long oneDayBefore = timeStamp - 86400000L;
    List<RecognizedActivity> allActivities =
        dataStore.getRange(RecognizedActivity.class, oneDayBefore, timeStamp, -1);
    int totalPoints = allActivities.size();
    int tripPoints = 0;
    for (Trip trip : dataStore.getTrips(oneDayBefore, timeStamp, -1)) {
      // Each trip gets its own range query, so if one trip covers 3 of 10 daily points, the
      // payload reports 3 in-trip and 7 out-of-trip.
      tripPoints += dataStore.getRange(RecognizedActivity.class, trip.timestamp, trip.timestampEnd, -1).size();
    }

    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("InTripNumPoints", tripPoints);
      jsonObject.put("OutOfTripNumPoints", totalPoints - tripPoints);
      return jsonObject;
    } catch (JSONException e) {
      DebugLogger.debugTagged("ActivityUsageMetricGenerator", "finalizeMetric",
          "Error creating Recognized Activity Usage Metric in finalize: %s", e.getMessage());
    }

    return null;
  }
}
