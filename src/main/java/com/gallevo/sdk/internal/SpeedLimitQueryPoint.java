package com.gallevo.sdk.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place and time of a trip where the speed limit is to be looked up.
 */
public class SpeedLimitQueryPoint extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "SpeedLimitQueryPoint";

    public double latitude, longitude, course;

    public SpeedLimitQueryPoint() {}

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("course", course);
        return json;
    }

    @Override
    public int uploadSizeBytes() {
        return 3 * 8 + 8;
    }
}
