package com.gallevo.sdk.internal;

import android.content.Intent;
import android.support.annotation.Nullable;

import java.util.List;

import org.json.JSONObject;

/**
 * Package-private contract for the metric generators, which consume the intents of their actions.
 * Callers must handle a null JSON payload.
 */
abstract class MetricGenerator {

    abstract void handleIntent(Intent intent);

    abstract List<String> getActions();

    abstract ResourceUsageType getMetricType();

    abstract void finish();

    /**
     * @return Json object for the corresponding trip, can be null.
     */
    @Nullable abstract JSONObject getJsonPayload();
}
