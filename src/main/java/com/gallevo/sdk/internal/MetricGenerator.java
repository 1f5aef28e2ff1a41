package com.gallevo.sdk.internal;

import android.content.Intent;
import android.support.annotation.Nullable;

import java.util.List;

import org.json.JSONObject;

/**
 * Package-private contract for sinks that consume trip intents. Callers must handle a null JSON
 * payload.
 */
abstract class TripEventSink {

    abstract void handleIntent(Intent intent);

    abstract List<String> getTags();

    abstract ResourceUsageType getTripRecord();

    abstract void finish();

    /**
     * @return Json object for the corresponding trip, can be null.
     */
    @Nullable abstract JSONObject getJsonPayload();
}
