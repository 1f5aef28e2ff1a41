package com.gallevo.sdk.internal;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import java.util.Locale;

/**
 * Internal helper class holding the aggregated network, charging, debug and feedback state
 * of the device.
 */
public final class DeviceState {

    /**
     * A snapshot of connectivity, charging and timestamp state, built by fromContext for upload
     * decisions.
     */
    private static final String TAG = "DeviceState";

    @VisibleForTesting
    boolean wifiConnected;

    @VisibleForTesting
    public boolean networkConnected;

    @VisibleForTesting
    boolean charging;

    /**
     * Debug timestamp, -1 if none.
     */
    @VisibleForTesting
    long debugTimestamp = -1;

    /**
     * Time of last received user feedback.
     */
    @VisibleForTesting
    long feedbackTimestamp = -1;

    /**
     * Retrieve {@link DeviceState} for the current state of the device.
     *
     * @param deviceSettings upload configuration
     * @return {@link DeviceState} instance based on the current state of the device.
     */
    static DeviceState fromContext(Context context, DeviceSettings deviceSettings) {
        DeviceState state = new DeviceState();
        state.wifiConnected = NetworkState.isUnmeteredConnection(context);
        state.networkConnected = NetworkState.isConnected(context);
        AuthState preferences = AuthState.getInstance(context);
        Long debugTimestamp = preferences.getDebugTimestamp();
        // A missing stored value becomes -1.
        state.debugTimestamp = debugTimestamp == null ? -1 : debugTimestamp;

        state.charging = ChargingState.isCharging(context);

        // The feedback timestamp is only used when upload rules are based on feedback
        Boolean rulesBasedOnFeedback = deviceSettings.rulesBasedOnFeedback;
        Long feedbackTimestamp = null;
        // Only an explicit TRUE reads the stored feedback time. Null or false leaves -1.
        if (rulesBasedOnFeedback == Boolean.TRUE) {
            feedbackTimestamp = preferences.getFeedbackTimestamp();
        }
        state.feedbackTimestamp = feedbackTimestamp == null ? -1 : feedbackTimestamp;

        DebugLogger.debugTagged(TAG, "getState",
                "Device state %s", state.toString());

        return state;
    }

    @Override
    public String toString() {
        // Order of fields: network, wifi, charging, debug, feedback.
        return String.format(Locale.US, "%s, %s, %s, %s, %s",
                networkConnected ? "n/w" : "no n/w",
                wifiConnected ? "wifi" : "no wifi",
                charging ? "charging" : "no charging",
                debugTimestamp >= 0 ? "debug " + debugTimestamp : " no debug",
                feedbackTimestamp >= 0 ? "feedback " + feedbackTimestamp : " no feedback");
    }
}
