/*
 * Holds the shared, mutable timeout in seconds used by the drive-ending states.
 */
package com.gallevo.sdk.internal;

public final class DriveConfig {
    public static int timeoutSeconds = 300;
}
