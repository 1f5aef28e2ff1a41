// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionResult: the
// result the Play services stand-in (FakeGms.sendActivity) puts into the activity-update broadcast.
// Called members only.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {
    static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;
    private final long time;

    /**
     * Unlike Play services, no check rejects an empty activity list or a time that is not
     * positive.
     */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time) {
        this.probableActivities = new ArrayList<>(probableActivities);
        this.time = time;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_RESULT);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT);
    }

    public long getTime() {
        return time;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
