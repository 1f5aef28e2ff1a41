/*
 * A streaming form of GPS smoothing that processes one fix per update call and reports results to
 * a listener as they become available. Inaccurate fixes, and fixes under 500 ms after the last
 * usable one, are passed straight back with no speed and extrapolated set to false. Usable fixes
 * pass through two stages of 7-slot buffers. The first computes the centre fix's pair speed and
 * the median of its three raw speeds. emit feeds those into the second stage, which publishes a
 * median speed and position for its own centre. The first time each stage fills, the entries at
 * indexes 0 to 2 are also sent out with the same values.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.GPS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SpeedEstimator {
  private SpeedEstimatorListener listener;
  /**
   * Set after the second stage first fills and its seed points are published; initWindows does not
   * reset it.
   */
  private boolean estimatesSeeded = false;
  /**
   * Set after the first stage first fills and its seed samples are emitted; initWindows does not
   * reset it.
   */
  private boolean windowSeeded = false;
  private MotionRingBuffer<GPS> gpsWindow;
  private MotionRingBuffer<Double> estimatedSpeeds;
  private MotionRingBuffer<Double> latitudes;
  private MotionRingBuffer<Double> longitudes;
  private MotionRingBuffer<Double> medianSpeeds;
  private MotionRingBuffer<Double> rawSpeeds;
  private MotionRingBuffer<GPS> centerPoints;
  /**
   * Last usable fix; unusable fixes never replace it, so spacing is always measured from an
   * accepted fix.
   */
  private GPS lastPoint;

  /**
   * Carries one first-stage result into the second stage.
   */
  static final class Sample {
    double speed;
    double medianSpeed;
    GPS gps;
  }

  public SpeedEstimator(SpeedEstimatorListener listener) {
    this.listener = listener;
    initWindows();
  }

  public interface SpeedEstimatorListener {
    void onEstimate(SmoothedGpsPoint smoothedGpsPoint, boolean extrapolated);
  }

  public final void update(GPS location) {
    if (isUsable(location)) {
      processPoint(location);
      lastPoint = location;
    } else {
      // This result keeps the default speed of -1 and position of -200.
      SmoothedGpsPoint result = new SmoothedGpsPoint();
      result.timestamp = location.timestamp;
      result.gps = location;
      listener.onEstimate(result, false);
    }
  }

  private boolean isUsable(GPS gps) {
    return gps.horizontalAccuracy <= TripConstants.GPS_UNUSABLE_ACCURACY_THRESHOLD_METERS
        && !isTooClose(gps, lastPoint);
  }

  private static boolean isTooClose(GPS p1, GPS p2) {
    // Timestamps are in milliseconds. A fix 400 ms after the last usable one is too close, while
    // 500 ms passes; an earlier timestamp gives a negative gap and also counts as too close.
    return (p2 != null && p1.timestamp - p2.timestamp < 500);
  }

  private void processPoint(GPS gps) {
    gpsWindow.add(gps);

    double rawSpeed = gps.rawSpeed;
    // The negated test also catches NaN.
    if (!(rawSpeed <= 70)) {
      rawSpeed = -1.0;
    }
    rawSpeeds.add(rawSpeed);

    List<GPS> currentPoints = gpsWindow.snapshot();
    // With a full 7-point window the centre index is 3.
    int windowCenterIndex = currentPoints.size() / 2;
    if (currentPoints.size() < 7) {
      return;
    }

    GPS centerPoint = currentPoints.get(windowCenterIndex);
    double currentEstimate = speedAt(windowCenterIndex, currentPoints);
    List<Double> medianWindow =
        rawSpeeds.snapshot().subList(windowCenterIndex - 1, windowCenterIndex + 2);
    double medianSpeed = MedianFilter.median(medianWindow);

    if (!windowSeeded) {
      for (int i = 0; i < 3; i++) {
        Sample extrapolatedSample = new Sample();
        extrapolatedSample.speed = currentEstimate;
        extrapolatedSample.medianSpeed = medianSpeed;
        extrapolatedSample.gps = currentPoints.get(i);
        emit(extrapolatedSample);
      }
      windowSeeded = true;
    }

    Sample currentSample = new Sample();
    currentSample.speed = currentEstimate;
    currentSample.medianSpeed = medianSpeed;
    currentSample.gps = centerPoint;
    emit(currentSample);
  }

  public final void initWindows() {
    rawSpeeds = new MotionRingBuffer<>(7, Double.class);
    gpsWindow = new MotionRingBuffer<>(7, GPS.class);
    estimatedSpeeds = new MotionRingBuffer<>(7, Double.class);
    latitudes = new MotionRingBuffer<>(7, Double.class);
    longitudes = new MotionRingBuffer<>(7, Double.class);
    medianSpeeds = new MotionRingBuffer<>(7, Double.class);
    centerPoints = new MotionRingBuffer<>(7, GPS.class);
  }

  private void emit(Sample s) {
    estimatedSpeeds.add(s.speed);
    latitudes.add(s.gps.latitude);
    longitudes.add(s.gps.longitude);
    medianSpeeds.add(s.medianSpeed);
    centerPoints.add(s.gps);

    List<Double> windowSamples = estimatedSpeeds.snapshot();
    // Nothing is published until seven samples have been emitted.
    if (windowSamples.size() < 7) {
      return;
    }

    double medianValue = MedianFilter.median(windowSamples);
    // A non-negative raw median overrides the pair-speed median. For example, a window median of
    // 12.0 with a raw median of 11.5 publishes 11.5, while a raw median of -1 publishes 12.0.
    double medianSpeed = medianSpeeds.snapshot().get(3);
    if (!(medianSpeed < 0)) {
      medianValue = medianSpeed;
    }
    double medianLatitude = MedianFilter.median(latitudes.snapshot());
    double medianLongitude = MedianFilter.median(longitudes.snapshot());
    GPS centerPoint = centerPoints.snapshot().get(3);

    if (!estimatesSeeded) {
      // Seed points at indexes 0 to 2 reuse the current median speed and position.
      for (int i = 0; i < 3; i++) {
        GPS seedPoint = centerPoints.snapshot().get(i);
        publish(medianValue, seedPoint, medianLatitude, medianLongitude);
      }
      estimatesSeeded = true;
    }

    publish(medianValue, centerPoint, medianLatitude, medianLongitude);
  }

  private void publish(double medianValue, GPS gps, double medianLatitude,
                       double medianLongitude) {
    SmoothedGpsPoint result = new SmoothedGpsPoint();
    result.estimatedSpeed = medianValue;
    result.smoothedLatitude = medianLatitude;
    result.smoothedLongitude =  medianLongitude;
    result.timestamp = gps.timestamp;
    result.gps = gps;
    // Every smoothed output, seeded or not, is reported with extrapolated set to true.
    listener.onEstimate(result, true);
  }

  private static double speedAt(int index, List<GPS> filteredPoints) {
    List<Double> speedsAroundPoint = new ArrayList<>();
    speedsAroundPoint.add(speedBetween(index, index + 1, filteredPoints));
    speedsAroundPoint.add(speedBetween(index - 1, index, filteredPoints));
    speedsAroundPoint.add(speedBetween(index, index + 2, filteredPoints));
    speedsAroundPoint.add(speedBetween(index - 2, index, filteredPoints));
    speedsAroundPoint.add(speedBetween(index - 1, index + 1, filteredPoints));
    speedsAroundPoint.add(speedBetween(index - 2, index + 1, filteredPoints));
    speedsAroundPoint.add(speedBetween(index - 1, index + 2, filteredPoints));
    speedsAroundPoint.add(speedBetween(index - 3, index, filteredPoints));
    speedsAroundPoint.add(speedBetween(index, index + 3, filteredPoints));
    speedsAroundPoint.add(speedBetween(index - 2, index + 2, filteredPoints));
    // The window holds up to seven points, so some pairs around index 3 can fall outside it and
    // count as 0.
    if (Collections.max(speedsAroundPoint) > 70) {
      return -1;
    }
    return MedianFilter.median(speedsAroundPoint);
  }

  private static double speedBetween(int i, int j, List<GPS> filteredPoints) {
    if (Math.min(i, j) < 0 ||
        Math.max(i, j) >= filteredPoints.size()) {
      return 0;
    } else {
      GPS p1 = filteredPoints.get(i);
      GPS p2 = filteredPoints.get(j);
      // Null entries count as 0, the same as pairs that fall outside the list.
      if (p1 == null || p2 == null) {
        return 0;
      }
      double d = GeoMath.haversineDistance(p1.latitude, p1.longitude,
          p2.latitude, p2.longitude);
      double t = Math.abs(p2.timestamp - p1.timestamp);
      double deltaSeconds = t / 1000d;
      // Equal timestamps give -1 instead of dividing by zero.
      if (deltaSeconds > 0) {
        return d / deltaSeconds;
      }
      return -1;
    }
  }
}
