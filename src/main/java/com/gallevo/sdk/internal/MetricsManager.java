/*
 * Owns the set of metric generators, registers one receiver for every action they list, and passes
 * each received intent to all of them. Before dispatching, handleIntent checks whether more than
 * UPLOAD_INTERVAL has passed since the stored start timestamp. If so, it stores each generator's
 * non-null payload in the debug data store as an SdkMetric entry and restarts the window.
 * deleteAllMetricFiles removes the generators' files without needing a manager instance.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetricsManager extends FilteredReceiver {

  private final AuthState prefs;
  public final Context context;
  private final CentralDataStore dataStore;
  private List<MetricGenerator> generators;

  public boolean enabled = true;

  /**
   * Interval after which accumulated metrics are flushed, in milliseconds.
   */
  private final static long UPLOAD_INTERVAL = 24 * 60 * 60 * 1000;


  public MetricsManager(Context context, CentralDataStore dataStore) {
    this.context = context;
    this.dataStore = dataStore;
    prefs = AuthState.getInstance(context);

    // Set start time of the metric file if the file has not been created yet.
    if (prefs.getLastSdkMetricTimestamp() == -1L) {
      prefs.setLastSdkMetricTimestamp(Clock.getTimestamp());
    }

    generators = createGenerators(context, dataStore);

    IntentFilter inIntentFilter = new IntentFilter();
    // A single filter carries every generator's actions, so one registration covers them all.
    for (MetricGenerator generator : generators) {
      for (String tag : generator.getActions()) {
        inIntentFilter.addAction(tag);
      }
    }
    register(BroadcastSender.getInstance(context), inIntentFilter);
  }

  public static void deleteAllMetricFiles(Context context) {
    // Generators are built only so that finish() can delete their files; a null data store is
    // passed for this.
    for (MetricGenerator generator : createGenerators(context, null)) {
      generator.finish();
    }
  }

  private static List<MetricGenerator> createGenerators(Context context, CentralDataStore dataStore) {
    List<MetricGenerator> generators = new ArrayList<>();
    generators.add(new NetworkMetricGenerator(context));
    generators.add(new InDetectionStateMetricGenerator(context));
    generators.add(new GpsUsageMetricGenerator(context));
    generators.add(new CpuMetricGenerator(context));
    generators.add(new ActivityUsageMetricGenerator(dataStore));
    generators.add(new JobSchedulerMetricGenerator(context));
    generators.add(new DriveResumeMetricGenerator(context));
    generators.add(new DiskUsageMetricGenerator(context));
    generators.add(new DatabaseMetricGenerator(context));
    generators.add(new PowerMetricGenerator(context));

    return generators;
  }

  @Override
  public final void handleIntent(Context context, Intent intent) {
    // While disabled, intents are dropped entirely; neither the flush check nor any generator sees
    // them.
    if (!enabled) {
      return;
    }

    long timestamp = Clock.getTimestamp();
    long startTime = prefs.getLastSdkMetricTimestamp();
    if (startTime == -1) {
      // this shouldn't be possible, but be safe
      prefs.setLastSdkMetricTimestamp(timestamp);
      startTime = timestamp;
    }
    // The check runs only when an intent arrives, so a window can exceed 86,400,000 ms by however
    // long no broadcast comes.
    if ((timestamp - startTime) > UPLOAD_INTERVAL) {
      // flush data
      for (MetricGenerator tripEventSink : generators) {
        // Taking the payload also resets each generator's stored data, and a null payload is
        // skipped.
        JSONObject payload = tripEventSink.getJsonPayload();
        if (payload == null) {
          continue;
        }

        ResourceUsageType type = tripEventSink.getMetricType();
        JSONObject debugJson = EventJsonBuilder.buildBaseJson(prefs, startTime, timestamp);
        try {
          // A failure here is ignored, and the entry is still inserted without metricType.
          debugJson.put("metricType", type.value);
        } catch (JSONException e) {
        }

        dataStore.debugDataStore.insert(
            new DebugDataStore.DebugEntry(
                "SdkMetric", debugJson, payload));
      }

      prefs.setLastSdkMetricTimestamp(timestamp);
    }

    // Every generator sees every intent and filters by its own action. Dispatch comes after the
    // flush, so the current event counts toward the new window.
    for (MetricGenerator tripEventSink : generators) {
      tripEventSink.handleIntent(intent);
    }
  }
}
