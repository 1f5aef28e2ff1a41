/*
 * Turns motion samples into PhoneUse events. onGps only keeps the newest fix. onMotion opens,
 * extends or closes a span of fast rotation taken at driving speed, and onTick closes any span
 * still open. spanStart and spanEnd hold -1 while no span is open, and closeSpan, shared by both
 * paths, emits an event only for spans of at least 5 s.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports handling of the phone while driving: the rotation rate stays above 1 rad/s, with no
 * pause longer than 1 s, for at least 5 s while the last fix was at driving speed.
 */
public final class PhoneUseDetector extends DataListener {
    private static final double MIN_ROTATION_RATE = 1.0;
    private static final long MAX_PAUSE_MILLIS = 1000;
    private static final long MIN_DURATION_MILLIS = 5 * 1000;

    private GPS lastGps;
    private long spanStart = -1;
    private long spanEnd = -1;
    private GPS spanStartGps;
    private GPS spanEndGps;

    public PhoneUseDetector(long timestamp, CentralDataStore store, BroadcastSender broadcastSender,
                            boolean prod) {
        super(store, broadcastSender, timestamp, prod);
    }

    /**
     * All three sensors must be present; any missing one makes the detector unsupported.
     */
    public static boolean isSupported(DeviceInfo deviceInfo) {
        return deviceInfo.isAvailable("gyroscope")
                && deviceInfo.isAvailable("accelerometer")
                && deviceInfo.isAvailable("gps");
    }

    @Override
    public final void onGps(GPS gpsPoint) {
        if (gpsPoint != null) {
            lastGps = gpsPoint;
        }
    }

    @Override
    public final void onMotion(Motion motion) {
        if (motion == null) {
            return;
        }
        // An open span whose last fast rotation is more than 1 s old is over.
        if (spanStart != -1 && motion.timestamp - spanEnd > MAX_PAUSE_MILLIS) {
            // Closing comes before the rate check, so even a slow sample ends a stale span; a fast
            // sample then starts a fresh span at its own timestamp.
            closeSpan();
        }
        // The rate is the length of the gyroscope vector: x 0.6, y 0.8, z 0 gives exactly 1.0,
        // which is not above the threshold and is ignored.
        double rotationRate = Math.sqrt(motion.gyroscopeX * motion.gyroscopeX
                + motion.gyroscopeY * motion.gyroscopeY
                + motion.gyroscopeZ * motion.gyroscopeZ);
        // A slow sample or a fix below driving speed leaves an open span untouched; it ends only
        // through the 1 s gap or a tick.
        if (rotationRate <= MIN_ROTATION_RATE || lastGps == null
                || lastGps.estimatedSpeed < DriveDetectionDefaults.getMinDriveSpeedMps()) {
            return;
        }
        if (spanStart == -1) {
            spanStart = motion.timestamp;
            spanStartGps = lastGps;
        }
        spanEnd = motion.timestamp;
        spanEndGps = lastGps;
    }

    @Override
    public final void onTick(long timestamp) {
        if (spanStart != -1) {
            closeSpan();
        }
    }

    private void closeSpan() {
        // Example: spanStart 1000 and spanEnd 7500 give 6500 ms, so an event with duration_seconds
        // 6.5 is sent; a 4000 ms span is dropped.
        if (spanEnd - spanStart >= MIN_DURATION_MILLIS) {
            JSONObject json = new JSONObject();
            try {
                json.put("duration_seconds", (spanEnd - spanStart) / 1000.0);
            } catch (JSONException e) {
                ErrorReporter.reportError();
            }
            Event.EventBuilder builder = new Event.EventBuilder(
                    EventType.PhoneUse, "sdk_phoneuse_v1", spanStart, prod);
            builder.timestampEnd = spanEnd;
            builder.data = json.toString();
            Event.EventBuilder located = builder
                    .setStartLocation(spanStartGps.latitude, spanStartGps.longitude)
                    .setEndLocation(spanEndGps.latitude, spanEndGps.longitude);
            forwardEvent(located.buildEvent());
        }
        // The reset runs whether or not an event was sent.
        spanStart = -1;
        spanEnd = -1;
    }
}
