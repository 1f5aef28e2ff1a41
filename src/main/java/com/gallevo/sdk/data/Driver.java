package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Record;

/**
 * Who drives with this installation, saved when the driver or the device changes.
 */
public class Driver extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "Driver";

    public String applicationId, installationId, userId, groupId;
    /** JSON text of the driver's attributes. */
    public String attributes;
    /** JSON text of the device description. */
    public String deviceInfo;

    public Driver() {}

    @Override
    public int uploadSizeBytes() {
        return 8 + length(applicationId) + length(installationId) + length(userId)
                + length(groupId) + length(attributes) + length(deviceInfo);
    }

    private static int length(String value) {
        return value != null ? value.length() : 0;
    }
}
