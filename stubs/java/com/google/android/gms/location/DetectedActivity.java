// Stand-in for Google Play services' com.google.android.gms.location.DetectedActivity (constants as in
// play-services-location 17.0.0). Called members only.
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * Serializable here, while the real class is Parcelable.
 */
public class DetectedActivity implements Serializable {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int TILTING = 5;

    private final int type;
    private final int confidence;

    public DetectedActivity(int activityType, int confidence) {
        this.type = activityType;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
