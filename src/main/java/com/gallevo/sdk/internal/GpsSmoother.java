/*
 * Smooths a fixed list of GPS fixes in one pass. filterAccuracy drops inaccurate fixes and any fix
 * less than 500 ms after the last kept one. Two speed series are then built. The first is reported
 * raw speeds, with values over 70 marked -1 and a 3-wide median applied. The second takes, for
 * each point, the median of ten distance-over-time speeds to nearby points, then applies a 7-wide
 * median. Each point takes its raw speed unless that is negative, and otherwise its pair speed.
 * Latitudes and longitudes get a 5-wide median. All of this is recomputed on every call.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.VisibleForTesting;

import com.gallevo.sdk.data.GPS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Deprecated
public final class GpsSmoother {

  private List<GPS> points;

  public GpsSmoother(List<GPS> points) {
    this.points = points;
  }

  private static double speedBetween(int i, int j, List<GPS> filteredPoints) {
    // Pairs that reach past either end give 0, so edge points have zeros in their median.
    if (Math.min(i, j) < 0 ||
         Math.max(i, j) >= filteredPoints.size()) {
      return 0;
    } else {
      GPS p1 = filteredPoints.get(i);
      GPS p2 = filteredPoints.get(j);
      double d = GeoMath.haversineDistance(p1.latitude, p1.longitude,
          p2.latitude, p2.longitude);
      double t = Math.abs(p2.timestamp - p1.timestamp);
      double deltaSeconds = t / 1000d;
      // Two fixes with the same timestamp give -1 instead of dividing by zero.
      if (deltaSeconds > 0) {
        return d / deltaSeconds;
      } else {
        return -1;
      }
    }
  }

  private static List<Double> rawSpeedSeries(List<GPS> filteredPoints) {
    List<Double> speeds = new ArrayList<>();
    for (GPS p : filteredPoints) {
      double rawSpeed = p.rawSpeed;
      // Written as a negation so that NaN, which fails every comparison, is also marked -1.
      if (!(rawSpeed <= 70)) {
        rawSpeed = -1;
      }
      speeds.add(rawSpeed);
    }

    if (speeds.size() >= 3) {
      MedianFilter filter = new MedianFilter(3);
      speeds = filter.applyMedianFilter(speeds);
    }

    return speeds;
  }

  @VisibleForTesting
  private static List<Double> pairSpeedSeries(List<GPS> filteredPoints) {
    List<Double> speeds = new ArrayList<>();

    // For point i the ten pairs span up to three indexes on either side; one pair above 70 marks
    // the whole point -1.
    for (int i = 0; i < filteredPoints.size(); i++) {
      List<Double> speedsAroundPoint = new ArrayList<>();
      speedsAroundPoint.add(speedBetween(i, i + 1, filteredPoints));
      speedsAroundPoint.add(speedBetween(i - 1, i, filteredPoints));
      speedsAroundPoint.add(speedBetween(i, i + 2, filteredPoints));
      speedsAroundPoint.add(speedBetween(i - 2, i, filteredPoints));
      speedsAroundPoint.add(speedBetween(i - 1, i + 1, filteredPoints));
      speedsAroundPoint.add(speedBetween(i - 2, i + 1, filteredPoints));
      speedsAroundPoint.add(speedBetween(i - 1, i + 2, filteredPoints));
      speedsAroundPoint.add(speedBetween(i - 3, i, filteredPoints));
      speedsAroundPoint.add(speedBetween(i, i + 3, filteredPoints));
      speedsAroundPoint.add(speedBetween(i - 2, i + 2, filteredPoints));
      if (Collections.max(speedsAroundPoint) > 70) {
        // The point is discarded as its speed is too high
        speeds.add(-1d);
      } else {
        speeds.add(MedianFilter.median(speedsAroundPoint));
      }
    }

    if (speeds.size() >= 7) {
      MedianFilter filter = new MedianFilter(7);
      speeds = filter.applyMedianFilter(speeds);
    }

    return speeds;
  }

  /**
   * Speed with respect to 99 percentile.
   */
  public final double percentile99Speed() {
    List<SmoothedGpsPoint> speedPoints = smoothedPoints();
    double percentileSpeed = -1;
    if (!speedPoints.isEmpty()) {
      Collections.sort(speedPoints, new Comparator<SmoothedGpsPoint>() {
        @Override
        public int compare(SmoothedGpsPoint a,
                           SmoothedGpsPoint b) {
          return (a.estimatedSpeed <
              b.estimatedSpeed ? -1 :
              (a.estimatedSpeed ==
                  b.estimatedSpeed ? 0 : 1));
        }
      });
      // The index is the floor of 99% of the size, so it is always in range: 50 points give index
      // 49, the maximum, and 200 give index 198.
      int percentile99 = (int) (speedPoints.size() * 99.0 / 100);
      percentileSpeed = speedPoints.get(percentile99).estimatedSpeed;
    }
    return percentileSpeed;
  }

  public final List<SmoothedGpsPoint> smoothedPoints() {
    List<GPS> filteredPoints = filterAccuracy(points);
    List<Double> pairSpeedSeries = pairSpeedSeries(filteredPoints);
    List<Double> rawSpeedSeries = rawSpeedSeries(filteredPoints);

    List<Double> latitude = new ArrayList<>();
    List<Double> longitude = new ArrayList<>();
    for (GPS p : filteredPoints) {
      latitude.add(p.latitude);
      longitude.add(p.longitude);
    }

    MedianFilter positionFilter = new MedianFilter(5);
    latitude = positionFilter.applyMedianFilter(latitude);
    longitude = positionFilter.applyMedianFilter(longitude);

    List<SmoothedGpsPoint> smoothedPoints = new ArrayList<>();
    for (int i = 0; i < rawSpeedSeries.size(); i++) {
      // Negative raw values, whether missing, over 70 or NaN, fall back to the pair speed, which
      // may itself be -1.
      double smoothedSpeed = rawSpeedSeries.get(i) < 0 ?
          pairSpeedSeries.get(i) : rawSpeedSeries.get(i);
      SmoothedGpsPoint point = new SmoothedGpsPoint();
      point.estimatedSpeed = smoothedSpeed;
      point.timestamp = filteredPoints.get(i).timestamp;
      point.smoothedLatitude = latitude.get(i);
      point.smoothedLongitude = longitude.get(i);
      smoothedPoints.add(point);
    }
    return smoothedPoints;
  }

  /**
   * Filter raw GPS points and remove GPS points that don't have enough
   * accuracy.
   */
  private static List<GPS> filterAccuracy(List<GPS> rawPoints) {
    GPS lastPoint = null;
    List<GPS> result = new ArrayList<>();
    for (GPS point : rawPoints) {
      // Spacing is measured from the last kept fix, not the last one seen, so a run of close fixes
      // keeps only every fix that is at least 500 ms past the last one kept.
      if (point.horizontalAccuracy <= TripConstants.GPS_UNUSABLE_ACCURACY_THRESHOLD_METERS &&
          (lastPoint == null ||
              point.timestamp - lastPoint.timestamp >= 500)) {
        result.add(point);
        lastPoint = point;
      }
    }
    return result;
  }
}
