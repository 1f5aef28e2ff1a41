/*
 * Lists detection problems, each with a fixed integer code from 0 to 5, read through getValue.
 */
package com.gallevo.sdk.internal;

public enum DetectionIssue implements ValueProvider {
    PowerSaverMode(0),
    BackgroundRestriction(1),
    LocationPermission(2),
    LocationSettings(3),
    WifiScanning(4),
    PlayServicesConnectionError(5);
    
    public final int value;

    private DetectionIssue(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return this.value;
    }
}
