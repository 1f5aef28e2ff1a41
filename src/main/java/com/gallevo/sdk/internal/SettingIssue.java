package com.gallevo.sdk.internal;

/**
 * Settings issues as reported in the SDK's settings debug data.
 */
public enum SettingIssue {
    LocationSettings(1),
    LocationPermission(2),
    PowerSaverMode(3),
    BackgroundRestriction(4),
    WifiScanning(5),
    PlayServicesConnectionError(6);

    public final int value;

    private SettingIssue(int value) {
        this.value = value;
    }
}
