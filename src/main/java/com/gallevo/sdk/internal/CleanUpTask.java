/*
 * Deletes expired local records in one pass and returns a status code: 0 when it finishes or is
 * disabled, 2 when the thread is interrupted. runCleanUp first trims trips, trip insights and
 * speed-limit points to a shared trip cutoff. It then walks every registered data class and picks
 * a per-class delete timestamp from the retention config, the client snapshot's upload watermarks
 * and the valid trips, and also deletes any extra ranges those trips allow. It finishes with
 * driver-data cleanup for the current driver id, plus the null driver when its directory exists,
 * and merges those statuses with the database status.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CleanUpTask {
  @VisibleForTesting
  static public boolean cleanUpDisabled = false;
  private LocalDatabaseCleanup databaseCleanup;
  private DriverDataCleanup driverDataCleanup;

  public CleanUpTask(Context context, CentralDataStore dataStore) {
    AuthState prefs = AuthState.getInstance(context);
    this.databaseCleanup = new LocalDatabaseCleanup(context, dataStore);
    // The driver id is read once here, so a driver change after construction is not seen by
    // runCleanUp.
    driverDataCleanup = new DriverDataCleanup(context, prefs.getDriverId());
  }

  /**
   * Deletes expired local data. Returns 2 when the thread was interrupted.
   */
  public final int runCleanUp() {
    DebugLogger.debugTagged("CleanUpTask", "runJob", "cleanUpTask running");
    if (cleanUpDisabled) {
      return 0;
    }
    LocalDatabaseCleanup cleanup = this.databaseCleanup;
    RetentionConfig config =
        AuthState.getInstance(cleanup.context).getBinarySdkConfig().retentionConfig;
    // With no retention config stored, the defaults from an empty builder are used.
    if (config == null) {
      config = new RetentionConfig.Builder().build();
    }
    long now = Clock.getTimestamp();
    ArrayList<Trip> trips = cleanup.dataStore.getRange(Trip.class, 0L, now, -1);
    ArrayList<Trip> validTrips = new ArrayList<>(trips.size());
    for (int i = 0; i < trips.size(); i++) {
      Trip trip = trips.get(i);
      if (trip.isValid) {
        validTrips.add(trip);
      }
    }
    // A cutoff of -1 turns off the per-class cap applied inside the loop below.
    long cutoff = cleanup.getCutoffTimestamp(validTrips);
    long tripCleanupTimestamp =
        LocalDatabaseCleanup.getCleanupTimestamp(validTrips, config, Trip.class, cutoff);
    ClientSnapshot snapshot = cleanup.dataStore.getClientSnapshot();
    ArrayList dataClasses = DataPointTypes.getDataClasses();
    long uploadWatermark =
        snapshot.getUploadWatermark(DataPointTypes.typeOf(TripSummary.class));
    // A watermark of 0 means no TripSummary upload is recorded, so there is nothing to extend.
    if (uploadWatermark != 0L) {
      // Extend the watermark to the end of the latest trip before it
      List<Trip> lastTrips = cleanup.dataStore.getRange(Trip.class, 0L, uploadWatermark, 1,
          CentralDataStore.SortOrder.DESCENDING);
      if (!lastTrips.isEmpty()) {
        // Example: with the watermark at 1000 and the latest trip starting at or before it ending
        // at 1500, summary parts can be deleted up to 1500, so a trip that was partly uploaded is
        // cleaned as a whole.
        uploadWatermark = lastTrips.get(0).timestampEnd;
      }
    }
    // The earlier of the two times wins. Example: trip timestamp 5000, now 10000 and retention
    // 3000 give min(5000, 7000) = 5000.
    long tripCutoff = Math.min(tripCleanupTimestamp,
        now - LocalDatabaseCleanup.getRetentionMillis(config, Trip.class));
    DebugLogger.debugTagged("LocalDatabaseCleanupTask", "localDatabaseCleanup",
        "database cleanup " + String.valueOf(Trip.class) + ": " + tripCutoff);
    // These three classes share tripCutoff and are skipped in the loop, so they are deleted only
    // here.
    cleanup.dataStore.deleteRange(Trip.class, 0L, tripCutoff, 2000);
    cleanup.dataStore.deleteRange(TripInsight.class, 0L, tripCutoff, 2000);
    cleanup.dataStore.deleteRange(SpeedLimitDataPoint.class, 0L, tripCutoff, 2000);
    Iterator iterator = dataClasses.iterator();
    int status;
    cleanupLoop:
    while (true) {
      if (!iterator.hasNext()) {
        status = 0;
        break;
      }
      Class klass = (Class) iterator.next();
      // Interruption is checked before each class, and the loop stops with status 2 without
      // touching that class.
      if (Thread.currentThread().isInterrupted()) {
        status = 2;
        break;
      }
      long cleanupTimestamp =
          LocalDatabaseCleanup.getCleanupTimestamp(validTrips, config, klass, cutoff);
      if (klass != Trip.class && klass != TripInsight.class && klass != SpeedLimitDataPoint.class) {
        if (klass == ClientSnapshot.class) {
          // Keeps the current snapshot and anything newer, and drops every older one.
          cleanupTimestamp = snapshot.timestamp - 1L;
        } else if (klass == Driver.class) {
          DataPointType dataType = DataPointTypes.typeOf(klass);
          // Never goes past the upload watermark and always keeps the newest saved driver row.
          // Example: watermark 800 and max saved 900 give 800, while watermark 950 and max 900
          // give 899.
          cleanupTimestamp = Math.min(snapshot.getUploadWatermark(dataType),
              snapshot.getMaxSavedTimestamp(dataType) - 1L);
        } else if (TripSummary.isPartOfTripSummary(klass)) {
          // Summary parts may be deleted past their retention time, up to the trip-extended upload
          // watermark.
          cleanupTimestamp = Math.max(uploadWatermark, cleanupTimestamp);
        } else if (DataPointTypes.typeOf(klass) != null) {
          cleanupTimestamp = Math.max(cleanupTimestamp,
              snapshot.getUploadWatermark(DataPointTypes.typeOf(klass)));
        }
        // The cap applies after the class-specific choice, so even uploaded data newer than cutoff
        // is kept.
        if (cutoff != -1L) {
          cleanupTimestamp = Math.min(cleanupTimestamp, cutoff);
        }
        DebugLogger.debugTagged("LocalDatabaseCleanupTask", "localDatabaseCleanup",
            "database cleanup " + klass + ":  " + cleanupTimestamp + ": ");
        cleanup.dataStore.deleteRange(klass, 0L, cleanupTimestamp, 2000);
        // Snapshots and drivers are trimmed only by timestamp, not by deletable ranges.
        if (klass != ClientSnapshot.class && klass != Driver.class) {
          // Each deletable range is removed separately, with an interrupt check before each one,
          // and an interrupt leaves both loops with status 2.
          for (TimeRange range : LocalDatabaseCleanup.getDeletableRanges(validTrips, cutoff, now,
              LocalDatabaseCleanup.getRetentionMillis(config, klass))) {
            if (Thread.currentThread().isInterrupted()) {
              status = 2;
              break cleanupLoop;
            }
            cleanup.dataStore.deleteRange(klass, range.start, range.end, 2000);
          }
        }
      }
    }
    // This catches both a loop that broke with status 2 and an interrupt that arrived after the
    // loop ended.
    if (Thread.currentThread().isInterrupted()) {
      return 2;
    }
    DriverDataCleanup driverCleanup = this.driverDataCleanup;
    int driverStatus = driverCleanup.cleanUp(driverCleanup.driverId);
    // The current driver's cleanup always runs before this check. If the thread is interrupted
    // afterwards, 2 is merged in place of the driver results, and the null-driver cleanup runs
    // only when its directory exists.
    return StatusMerger.merge(status,
        Thread.currentThread().isInterrupted() ? 2 : StatusMerger.merge(driverStatus,
            LogFileCache.getDriverDir(driverCleanup.context, null).exists() ? driverCleanup.cleanUp(null) : 0));
  }
}
