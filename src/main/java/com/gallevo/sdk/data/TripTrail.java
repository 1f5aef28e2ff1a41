package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Record;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One point of a trip's trail. Speed limit points are where the speed limit is looked up.
 */
public class TripTrail extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "TripTrail";

    public double latitude, longitude, course;
    public boolean isSpeedLimitPoint;

    public TripTrail() {}

    public static TripTrail getTripTrailPoint(GPS gps) {
        TripTrail trail = new TripTrail();
        trail.timestamp = gps.timestamp;
        trail.latitude = gps.latitude;
        trail.longitude = gps.longitude;
        trail.course = gps.course;
        return trail;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("course", course);
        json.put("isSpeedLimitPoint", isSpeedLimitPoint);
        return json;
    }

    @Override
    public int uploadSizeBytes() {
        // Three doubles, the flag and the timestamp.
        return 3 * 8 + 1 + 8;
    }
}
