package com.gallevo.sdk.internal;

/**
 * Upload rules: whether the device state allows an upload, and up to which time data may be
 * uploaded.
 */
public final class UploadRules {

    private UploadRules() {
    }

    /**
     * The arguments are permissions: an upload over a metered network, and on battery. Any upload
     * needs a network connection; without the permissions it needs wifi, and charging.
     */
    public static boolean isUploadAllowed(boolean allowedOnMetered, boolean allowedOnBattery,
                                          DeviceState deviceState) {
        return deviceState.networkConnected
                && (allowedOnMetered || deviceState.wifiConnected)
                && (allowedOnBattery || deviceState.charging);
    }

    /**
     * The time up to which data of this upload config may be uploaded: now, or for a config that
     * uploads only on request the later of the debug and feedback timestamps; -1 when the device
     * state does not allow the upload.
     */
    public static long getUploadUntilTimestamp(DataTypeUploadConfig config, DeviceState deviceState) {
        if (!isUploadAllowed(!Boolean.TRUE.equals(config.onlyOnWifi),
                !Boolean.TRUE.equals(config.onlyWhenCharging), deviceState)) {
            return -1;
        }
        if (Boolean.TRUE.equals(config.onlyOnDebugUpload)) {
            return Math.max(deviceState.debugTimestamp, deviceState.feedbackTimestamp);
        }
        return Clock.getTimestamp();
    }
}
