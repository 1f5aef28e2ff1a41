package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports screen interaction while driving: taps made while the last fix was at driving speed
 * are grouped while each follows the previous one within 10 s, and each group becomes one
 * PhoneTap event from its first to its last tap.
 */
public final class PhoneTapDetector extends DataListener {
    private static final long MAX_TAP_GAP_MILLIS = 10 * 1000;

    private GPS lastGps;
    private long firstTapTimestamp = -1;
    private long lastTapTimestamp = -1;
    private int tapCount = 0;
    private GPS firstTapGps;
    private GPS lastTapGps;

    public PhoneTapDetector(CentralDataStore store, BroadcastSender broadcastSender, long timestamp,
                            boolean prod) {
        super(store, broadcastSender, timestamp, prod);
    }

    /**
     * Taps are only seen on a touch screen.
     */
    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    @Override
    public final void onGps(GPS gpsPoint) {
        if (gpsPoint == null) {
            return;
        }
        lastGps = gpsPoint;
        // A group whose last tap is more than 10 s behind the newest fix can no longer grow.
        if (tapCount > 0 && gpsPoint.timestamp - lastTapTimestamp > MAX_TAP_GAP_MILLIS) {
            reportTaps();
        }
    }

    @Override
    public final void onMotion(Motion motionPoint) {
    }

    public final void onPhoneTap(PhoneScreenTap tap) {
        if (tap == null || lastGps == null
                || lastGps.estimatedSpeed < DriveDetectionDefaults.getMinDriveSpeedMps()) {
            return;
        }
        if (tapCount > 0 && tap.timestamp - lastTapTimestamp > MAX_TAP_GAP_MILLIS) {
            reportTaps();
        }
        if (tapCount == 0) {
            firstTapTimestamp = tap.timestamp;
            firstTapGps = lastGps;
        }
        lastTapTimestamp = tap.timestamp;
        lastTapGps = lastGps;
        tapCount++;
    }

    /**
     * Reports the open group, if any, when detection stops.
     */
    @Override
    public final void onTick(long timestamp) {
        if (tapCount > 0) {
            reportTaps();
        }
    }

    private void reportTaps() {
        JSONObject json = new JSONObject();
        try {
            json.put("num_taps", tapCount);
        } catch (JSONException e) {
            ErrorReporter.reportError();
        }
        Event.EventBuilder builder = new Event.EventBuilder(
                EventType.PhoneTap, "sdk_phone_tap_v1", firstTapTimestamp, prod);
        builder.timestampEnd = lastTapTimestamp;
        builder.data = json.toString();
        Event.EventBuilder located = builder
                .setStartLocation(firstTapGps.latitude, firstTapGps.longitude)
                .setEndLocation(lastTapGps.latitude, lastTapGps.longitude);
        forwardEvent(located.buildEvent());
        tapCount = 0;
        firstTapTimestamp = -1;
        lastTapTimestamp = -1;
    }
}
