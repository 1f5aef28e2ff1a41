package com.gallevo.sdk;

/**
 * How drives are detected: automatically, not at all, or during insurance periods.
 */
public enum GallevoDriveDetectionMode {
    AUTO_ON,
    AUTO_OFF,
    INSURANCE
}
