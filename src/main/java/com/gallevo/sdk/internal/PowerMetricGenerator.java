package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Power metric generator. It listens to no event and has no metric type of its own (wake locks are
 * reported by CpuMetricGenerator), so it never yields a payload.
 */
public final class PowerMetricGenerator extends MetricGenerator {

  PowerMetricGenerator(Context context) {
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
