package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.GPS;

/**
 * Smoothed version of a GPS point.
 */
public final class SmoothedGpsPoint {

  /**
   * Estimated speed for the GPS point. -1.0 means the speed could not be
   * estimated.
   */
  public double estimatedSpeed = -1.0;

  /**
   * Source point; SpeedEstimator sets it, GpsSmoother.smoothedPoints leaves it null.
   */
  public GPS gps;

  /**
   * Copied from the source point, even when no estimate exists.
   */
  public long timestamp;

  /**
   * Smoothed latitude for the GPS point. -200.0 means it is not available
   * and should be ignored.
   */
  public double smoothedLatitude = -200.0;

  /**
   * Smoothed longitude for the GPS point. -200.0 means it is not available
   * and should be ignored.
   */
  public double smoothedLongitude = -200.0;

}
