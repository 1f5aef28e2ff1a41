package com.gallevo.sdk;

/**
 * Device settings problems that keep drive detection from working fully.
 */
public enum GallevoIssueType {
    LOCATION_SETTINGS_ERROR,
    LOCATION_PERMISSION_DENIED,
    POWER_SAVER_MODE_ENABLED,
    BACKGROUND_RESTRICTION_ENABLED,
    WIFI_SCANNING_DISABLED,
    GOOGLE_PLAY_CONNECTION_ERROR,
    GOOGLE_PLAY_SETTINGS_ERROR
}
