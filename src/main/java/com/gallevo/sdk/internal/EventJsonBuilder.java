package com.gallevo.sdk.internal;

import android.os.Build;
import android.support.annotation.NonNull;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON objects for entries queued in the debug data store.
 */
public final class EventJsonBuilder {

    /**
     * Initialized at construction time
     */
    final DebugDataStore debugDataStore;
    /**
     * Initialized at construction time
     */
    private final AuthState session;

    DebugDataStore.DebugEntry pendingEvent;

    /**
     * Create an instance of this class.
     */
    public EventJsonBuilder(@NonNull DebugDataStore debugDataStore,
                            @NonNull AuthState session
    ) {
        this.debugDataStore = debugDataStore;
        this.session = session;
    }

    /**
     * Inserts an entry of the given type with the given base and event data
     * into the debug data store.
     *
     * @param type           the entry type
     * @param baseJson       the base json object
     * @param eventData      the data json object containing event specific
     *                       information
     */
    public final void enqueueEvent(
            String type,
            JSONObject baseJson,
            JSONObject eventData) {
        debugDataStore.insert(new DebugDataStore.DebugEntry(
                type, baseJson, eventData));
    }

    /**
     * Enqueues trip internal data holding a single long value under the given key.
     */
    public final void logTripLong(String type, long timestampLong) {
        // Both timestamp and timestampEnd get this same current time, so the entry marks a single
        // instant.
        long timestamp = Clock.getTimestamp();
        JSONObject baseJson = buildBaseJson(session, timestamp, timestamp);
        JSONObject json = new JSONObject();
        // The type string becomes the JSON key; a null type makes put throw, and the entry is then
        // dropped without being enqueued.
        try {
            json.put(type, timestampLong);
        } catch (JSONException e) {
            return;
        }
        enqueueEvent("TripInternalData", baseJson,
                json);

    }

    /**
     * Creates the base JSON object shared by the entries.
     *
     * @param sharedPreferences shared preferences providing the driver and application data
     * @return The base JSON object
     */
    public static JSONObject buildBaseJson(AuthState sharedPreferences,
                                              final long timestamp,
                                              final long timestampEnd) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("driverId", sharedPreferences.getDriverId());
            // The application id is decoded from the SDK key in the stored binary config.
            jsonObject.put("applicationId",
                    SdkKeyCodec.decodeSdkKey(sharedPreferences.getBinarySdkConfig()
                            .sdkKey).applicationId);
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("timestampEnd", timestampEnd);
            jsonObject.put("buildNumber", "android-5.9.2");
            jsonObject.put("version", 1);
            // The two parts are joined with a hyphen, so manufacturer A and model B give "A-B".
            jsonObject.put("deviceType", Build.MANUFACTURER + "-" + Build.MODEL);
            jsonObject.put("deviceVersion", FeatureFlags.DEVICE_VERSION);
            // Records the default zone ID at build time, so entries built after a zone change
            // carry the new ID.
            jsonObject.put("timezone", TimeZone.getDefault().getID());
        } catch (JSONException e) {
            // exception will not happen
        }
        // If a put fails, the object comes back holding only the fields added before the failure.
        return jsonObject;
    }


    /**
     * Creates the base JSON with the given diagnostic type.
     *
     * @param diagnosticType the type of DiagnosticEvent to be recorded
     */
    final JSONObject buildDiagnosticJson(final long timestamp, DiagnosticType diagnosticType) {

        // Diagnostic entries mark a single instant, so timestamp and timestampEnd are equal.
        JSONObject jsonObject = buildBaseJson(session, timestamp, timestamp);
        try {
            jsonObject.put("diagnosticType", diagnosticType.value);
        } catch (JSONException e) {
            // not possible
        }
        return jsonObject;
    }


}
