package com.gallevo.sdk.swig;

/**
 * A trip trail point handed by the detector library to CTripProcessor.Callback.saveTripTrailPoint.
 * It lives on the Java side only: there is no native peer, so getCPtr gives 0.
 */
public class CTripTrailPoint {
  private final double latitude;
  private final double longitude;
  private final double course;
  private final boolean speedLimitMark;
  private final long timestamp;

  CTripTrailPoint(double latitude, double longitude, double course, boolean speedLimitMark,
                  long timestamp) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.course = course;
    this.speedLimitMark = speedLimitMark;
    this.timestamp = timestamp;
  }

  protected static long getCPtr(CTripTrailPoint obj) {
    return 0;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public double getCourse() {
    return course;
  }

  /** True for points the trail marks for a speed-limit query. */
  public boolean getSpeedLimitMark() {
    return speedLimitMark;
  }

  public long getTimestamp() {
    return timestamp;
  }
}
