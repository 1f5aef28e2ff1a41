package com.gallevo.sdk.swig;

/**
 * A GPS fix as the detector library reads it. The values live on the Java side only: there is no
 * native peer, so getCPtr gives 0 and the library reads the fix through its getters.
 */
public class CGps {
  private final double latitude;
  private final double longitude;
  private final double speed;
  private final double course;
  private final double horizontalAccuracy;
  private final long timestamp;

  protected CGps(double latitude, double longitude, double speed, double course,
                 double horizontalAccuracy, long timestamp) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.speed = speed;
    this.course = course;
    this.horizontalAccuracy = horizontalAccuracy;
    this.timestamp = timestamp;
  }

  protected static long getCPtr(CGps obj) {
    return 0;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  /** Speed reported with the fix, m/s. */
  public double getSpeed() {
    return speed;
  }

  /** Degrees from north. */
  public double getCourse() {
    return course;
  }

  /** Meters. */
  public double getHorizontalAccuracy() {
    return horizontalAccuracy;
  }

  public long getTimestamp() {
    return timestamp;
  }
}
