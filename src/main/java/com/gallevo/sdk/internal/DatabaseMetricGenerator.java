package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Database metric generator. It listens to no event and has no metric type of its own (the
 * database size is reported by DiskUsageMetricGenerator), so it never yields a payload.
 */
public final class DatabaseMetricGenerator extends MetricGenerator {

  DatabaseMetricGenerator(Context context) {
  }

  @Override
  final void handleIntent(Intent intent) {}

  @Override
  final List<String> getActions() {
    return Collections.emptyList();
  }

  @Override
  final ResourceUsageType getMetricType() {
    return null;
  }

  @Override
  final void finish() {}

  @Override
  final JSONObject getJsonPayload() {
    return null;
  }
}
