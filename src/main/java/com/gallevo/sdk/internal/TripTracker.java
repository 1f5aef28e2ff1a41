/*
 * Tracks one drive. The constructor fills a Trip with ids, device details and detection settings,
 * then builds the first ActiveDriveInfo snapshot. For each GPS point, addPoint adds the haversine
 * distance between consecutive smoothed positions, keeps the highest estimated speed and the
 * latest point in a plausible driving range, and refreshes the snapshot when needed. endTrip sets
 * the end time and validity and, for valid trips, recomputes distance and speeds from stored GPS
 * points. It then clears the snapshot and records GPS usage for the trip and for the time since it
 * ended. addPoint reads the snapshot, so it relies on the constructor having built one.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.gallevo.sdk.ActiveDriveInfo;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;

public final class TripTracker {
  private final Context appContext;
  @NonNull
  public final Trip trip = new Trip();

  /**
   * Running distance in metres, copied into the snapshot's distanceMeters.
   */
  public double distance = 0;
  private ActiveDriveInfo activeDrive;
  /**
   * Starts at -1, so the first non-negative estimated speed replaces it.
   */
  public double maxSpeed = -1;

  @VisibleForTesting
  public boolean manualStart = false;
  @VisibleForTesting
  public GPS lastPoint = null;
  @VisibleForTesting
  public GPS lastGoodPoint = null;

  private TripTracker(
      long timestamp, String trackingId, String sessionId, Period insurancePeriod,
      @NonNull TripSource tripStartReason, Context context
  ) {
    // Logs when a manual trip has a null or empty tracking id, or when any other trip has a
    // non-empty one.
    if ((tripStartReason == TripSource.Manual) == (trackingId == null || trackingId.isEmpty())) {
      ErrorReporter.log(tripStartReason.name() + " trip with invalid tracking id: " + trackingId);
    }
    this.manualStart = (tripStartReason == TripSource.Manual);

    // Null ids are stored as empty strings, and buildDriveInfo turns them back into null.
    trip.trackingId = (trackingId == null) ? "" : trackingId;
    trip.sessionId = (sessionId == null) ? "" : sessionId;
    trip.insurancePeriod = insurancePeriod;
    trip.timestamp = timestamp;
    trip.accelerometerFrequency = DriveDetectionDefaults.getAccelerometerFrequencyHz();
    trip.buildNumber = "android-5.9.2";
    trip.deviceMode = "Device";
    trip.deviceVersion = FeatureFlags.DEVICE_VERSION;
    trip.deviceType = getDeviceType();
    trip.minDriveSpeedMPS = DriveDetectionDefaults.getMinDriveSpeedMps();
    trip.maxIdleTimeSeconds = DriveDetectionDefaults.getMaxIdleTimeSeconds();
    trip.tripTypeV2 = TripType.Drive;
    trip.tripEndReason = "";
    trip.tripStartReason = tripStartReason;
    appContext = context.getApplicationContext();
    trip.countryCode = TripUtil.getCountryCode(appContext);
    try {
      // Records the installed Google Play services version code, or -1 when the package is not
      // found.
      trip.playServicesVersion = appContext.getPackageManager()
          .getPackageInfo("com.google.android.gms", 0).versionCode;
    } catch (PackageManager.NameNotFoundException ex) {
      trip.playServicesVersion = -1;
    }
    // The first snapshot has distance 0 and no current location, so the first addPoint call
    // rebuilds it.
    buildDriveInfo();
  }

  public static TripTracker create(
      long timestamp,
      String trackingId,
      String sessionId,
      Period period,
      @NonNull TripSource tripStartReason,
      Context context
  ) {
    return new TripTracker(timestamp, trackingId, sessionId, period, tripStartReason, context);
  }

  @NonNull
  public static String getDeviceType() {
    return Build.MANUFACTURER + "-" + Build.MODEL;
  }

  public ActiveDriveInfo buildDriveInfo() {
    ActiveDriveInfo info = new ActiveDriveInfo();
    info.startTimeMillis = trip.timestamp;
    // The drive id is the start timestamp as a decimal string.
    info.driveId = "" + trip.timestamp;
    info.distanceMeters = this.distance;
    info.sessionId = TripUtil.emptyToNull(trip.sessionId);
    info.trackingId = TripUtil.emptyToNull(trip.trackingId);
    info.insurancePeriod = TripUtil.toInsurancePeriod(trip.insurancePeriod);
    // The location stays null until a first point arrives.
    info.currentLocation = lastPoint == null
        ? null
        : new LocationPoint(lastPoint.smoothedLatitude, lastPoint.smoothedLongitude);
    info.currentSpeed = currentSpeed();
    this.activeDrive = info;
    return this.activeDrive;
  }

  private double currentSpeed() {
    // With no point yet, timestamp is 0, so any clock reading above 30000 returns -1 before
    // lastPoint is read.
    long timestamp = (lastPoint == null) ? 0 : lastPoint.timestamp;
    long now = Clock.getTimestamp();
    // A point older than 30 seconds gives no current speed.
    if (now - timestamp > 30000) {
      return -1.0;
    }

    return lastPoint.estimatedSpeed;
  }

  public void endTrip(String reason, boolean gracefulClose, CentralDataStore store, long endTimestamp) {
    // Manual trips are always valid with the given end. Otherwise an end of -1 gives an invalid
    // zero-length trip, and any other end takes its validity from gracefulClose.
    if (manualStart) {
      trip.timestampEnd = endTimestamp;
      trip.isValid = true;
    } else if (endTimestamp == -1) {
      trip.timestampEnd = trip.timestamp;
      trip.isValid = false;
    } else {
      trip.timestampEnd = endTimestamp;
      trip.isValid = gracefulClose;
    }
    // Converts milliseconds to seconds, so 90000 ms becomes 90.0.
    trip.driveTime = (trip.timestampEnd - trip.timestamp) / 1000.0;

    if (trip.isValid) {
      trip.distance = TripUtil.getTripDistance(store, trip);
      // A zero drive time yields -1 instead of dividing by zero.
      trip.averageSpeed = (0 != trip.driveTime) ? (trip.distance / trip.driveTime) : -1.0;
      ArrayList<GPS> gpsPoints = store.getGpsPoints(trip.timestamp, trip.timestampEnd);
      GpsSmoother smoother = new GpsSmoother(gpsPoints);
      double maxSpeed = smoother.percentile99Speed();
      // The 99th-percentile speed is kept only when it exceeds the average, and is -1 otherwise.
      trip.maxSpeed = (maxSpeed > trip.averageSpeed) ? maxSpeed : -1.0;
    } else {
      trip.distance = 0;
      trip.averageSpeed = -1;
      trip.maxSpeed = -1;
    }

    trip.tripEndReason = (reason == null) ? "" : reason;
    // Clears the live snapshot once the trip has ended.
    this.activeDrive = null;

    long sensorEnd = trip.timestampEnd;
    long sensorStart = trip.timestamp;
    // The in-trip usage event counts stored GPS points between the trip's start and end.
    int sensorCount = store.getGpsPoints(sensorStart, sensorEnd).size();
    GpsUsageEvent.record(
        appContext,
        GpsUsageEvent.Stage.inTrip,
        sensorEnd - sensorStart,
        trip.tripStartReason.name(),
        sensorCount
    );

    // The second usage event covers the span from the trip end up to now.
    sensorEnd = Clock.getTimestamp();
    sensorStart = trip.timestampEnd;
    sensorCount = store.getGpsPoints(sensorStart, sensorEnd).size();
    GpsUsageEvent.record(
        appContext,
        GpsUsageEvent.Stage.afterTripEnd,
        sensorEnd - sensorStart,
        trip.tripEndReason,
        sensorCount
    );
  }

  public void addPoint(@NonNull final GPS point) {
    maxSpeed = Math.max(maxSpeed, point.estimatedSpeed);
    // A point counts as good when its speed is at least the minimum drive speed and at most 100.
    if (point.estimatedSpeed <= 100 && point.estimatedSpeed >= DriveDetectionDefaults.getMinDriveSpeedMps()) {
      lastGoodPoint = point;
    }

    // The first point has no predecessor, so it adds no distance.
    if (lastPoint != null) {
      distance += GeoMath.haversineDistance(
          lastPoint.smoothedLatitude, lastPoint.smoothedLongitude,
          point.smoothedLatitude, point.smoothedLongitude
      );
    }

    lastPoint = point;
    // With the snapshot at 100 m, a distance of 121 m rebuilds it because 21 > 20, while 120 m
    // does not.
    if (distance - activeDrive.distanceMeters > 20 || activeDrive.currentLocation == null) {
      buildDriveInfo();
    }
  }
}
