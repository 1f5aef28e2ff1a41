/*
 * Fixed drive-detection defaults; each static getter returns a constant, and g() returns 60.
 */
package com.gallevo.sdk.internal;

public final class DriveDetectionDefaults {

  public static int getAccelerometerFrequencyHz() {
    return 5;
  }

  public static double getMinDriveSpeedMps() {
    return 2.23520f;
  }

  public static int getMaxIdleTimeSeconds() {
    return 300;
  }

  public static int g() {
    return 60;
  }
}
