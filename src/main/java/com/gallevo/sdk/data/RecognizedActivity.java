package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Clock;
import com.gallevo.sdk.internal.Record;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One activity recognition result. activity is JSON text listing the probable activities, most
 * probable first: [{"type":0,"confidence":80},...] with the DetectedActivity type codes.
 * generatedAtTimestamp is when the result was made, timestamp when the SDK received it.
 */
public class RecognizedActivity extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "RecognizedActivity";

    private static final String TYPE_KEY = "type";
    private static final String CONFIDENCE_KEY = "confidence";

    public String activity;
    public long generatedAtTimestamp;

    public RecognizedActivity() {}

    public static RecognizedActivity fromActivityRecognitionResult(
            ActivityRecognitionResult result) {
        JSONArray activities = new JSONArray();
        List<DetectedActivity> probableActivities =
                new ArrayList<DetectedActivity>(result.getProbableActivities());
        // Most probable first; the sort is stable, so equal confidences keep their order.
        Collections.sort(probableActivities, new Comparator<DetectedActivity>() {
            @Override
            public int compare(DetectedActivity first, DetectedActivity second) {
                return Integer.compare(second.getConfidence(), first.getConfidence());
            }
        });
        try {
            for (DetectedActivity detectedActivity : probableActivities) {
                JSONObject entry = new JSONObject();
                entry.put(TYPE_KEY, detectedActivity.getType());
                entry.put(CONFIDENCE_KEY, detectedActivity.getConfidence());
                activities.put(entry);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        RecognizedActivity recognizedActivity = new RecognizedActivity();
        recognizedActivity.activity = activities.toString();
        recognizedActivity.generatedAtTimestamp = result.getTime();
        recognizedActivity.timestamp = Clock.getTimestamp();
        return recognizedActivity;
    }

    /**
     * Confidence (0-100) of IN_VEHICLE, or -1 when the result does not list it.
     */
    public int getInVehicleConfidence() {
        return getConfidence(DetectedActivity.IN_VEHICLE);
    }

    /**
     * Confidence (0-100) of TILTING, or -1 when the result does not list it.
     */
    public int getTiltingConfidence() {
        return getConfidence(DetectedActivity.TILTING);
    }

    /**
     * The first listed activity, or null when none is listed.
     */
    public DetectedActivity getMostProbableActivity() {
        JSONArray activities = parse();
        JSONObject first = activities.optJSONObject(0);
        if (first == null) {
            return null;
        }
        return new DetectedActivity(first.optInt(TYPE_KEY), first.optInt(CONFIDENCE_KEY));
    }

    private int getConfidence(int activityType) {
        JSONArray activities = parse();
        for (int i = 0; i < activities.length(); i++) {
            JSONObject entry = activities.optJSONObject(i);
            if (entry != null && entry.optInt(TYPE_KEY, -1) == activityType) {
                return entry.optInt(CONFIDENCE_KEY, -1);
            }
        }
        return -1;
    }

    private JSONArray parse() {
        if (activity == null) {
            return new JSONArray();
        }
        try {
            return new JSONArray(activity);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    @Override
    public int uploadSizeBytes() {
        return 2 * 8 + (activity != null ? activity.length() : 0);
    }
}
