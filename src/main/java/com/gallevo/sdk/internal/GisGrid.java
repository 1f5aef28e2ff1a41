/*
 * Represents one whole-degree latitude and longitude cell of transit data. requestGrid serves the
 * stored bytes when the store holds a copy fetched within maxAgeMillis and records the visit;
 * otherwise it downloads the cell on the executor. A successful download is saved to the store. A
 * failed one leaves a placeholder or refreshes the stale row so that the cell is not fetched again
 * at once. The callback runs directly for a stored hit and is posted through HandlerHolder after a
 * download. Equality and hashing use only the cell coordinates.
 */
package com.gallevo.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.NonNull;

import com.gallevo.sdk.data.GPS;

import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class GisGrid {

  public final long gridLat;
  public final long gridLong;

  public long fetchTimestamp;

  public long lastVisitTimestamp;

  public byte[] data = null;

  Context context;

  public GisGrid(Context context, GPS gps) {
    this.context = context;
    // floor rounds toward negative infinity, so 37.8 becomes 37 and -122.4 becomes -123.
    gridLat = (long) Math.floor(gps.latitude);
    gridLong = (long) Math.floor(gps.longitude);
  }

  public GisGrid(long gridLat, long gridLong, long fetchTimestamp, byte[] data) {
    this.gridLat = gridLat;
    this.gridLong = gridLong;
    this.fetchTimestamp = fetchTimestamp;
    // Rows loaded by findGrid therefore carry the load time as their last visit.
    this.lastVisitTimestamp = Clock.getTimestamp();
    this.data = data;
  }

  /**
   * Callback interface for reporting on the completion of a grid request.
   */
  public interface GridCallback {
    /**
     * Called when the grid request has finished.
     */
    void onComplete(boolean success);
  }

  public void requestGrid(@NonNull final GridCallback callback, @NonNull final GisGridDataStore store, final String session, ScheduledExecutorService executor) {
    GisGrid gisGrid = store.findGrid(this);
    GisGrid last = null;
    // findGrid builds grids with the constructor that stamps lastVisitTimestamp with the current
    // time, so this update records the visit as happening now.
    if (gisGrid != null && gisGrid.fetchTimestamp >= (Clock.getTimestamp() - GisGridDataStore.maxAgeMillis)) {
      last = gisGrid;
      ContentValues values = new ContentValues();
      values.put("lastVisitTimestamp", gisGrid.lastVisitTimestamp);
      String[] keyArgs = GisGridDataStore.keyArgs(this);
      store.database.update("grids", values, "gridLat = ? AND gridLong = ?", keyArgs);
    }
    gisGrid = last;
    if (gisGrid != null) {
      data = gisGrid.data;
      // On a stored hit the callback runs synchronously on the calling thread.
      callback.onComplete(true);
      return;
    }
    SdkStateGuard.check();
    final Context applicationContext = context.getApplicationContext();
    // If the executor is shut down, nothing is scheduled and the callback is never called.
    if (!executor.isShutdown()) {
      executor.schedule(
          new Runnable() {
            @Override
            public final void run() {
              boolean success = false;
              if (!ManifestConfig.isNetworkDisabled(context)) {
                DebugLogger.debugTagged("GisGrid",
                    "fetchGisData",
                    "Downloading GisGrid for (%d,%d)",
                    gridLat, gridLong);
                // The box runs from the cell's corner to one degree east and north, given in
                // longitude, latitude order.
                RawResponse response = SdkHttpFunctions.get("gis", context, String.format(Locale.US,
                    "https://sdk-api.example/v4/transit_detection?node_type=railway&bbox=%d,%d,%d,%d&response_type=cartesian",
                        gridLong, gridLat, gridLong + 1, gridLat + 1), session);
                if (response.statusCode == 200) {
                  data = response.body;
                  fetchTimestamp = Clock.getTimestamp();
                  lastVisitTimestamp = fetchTimestamp;
                  success = true;
                }  else if (response.statusCode == 400) {
                  data = "{}".getBytes();
                  fetchTimestamp = Clock.getTimestamp();
                  lastVisitTimestamp = fetchTimestamp;
                  success = true;
                }
              }

              if (success) {
                DebugLogger.debugTagged("GisGrid", "run", "Data fetched for grid " + GisGrid.this);
                if (!store.saveGrid(GisGrid.this)) {
                  DebugLogger.debugTagged("GisGrid", "run", "Error saving grid data. Ignoring");
                  // success stays true, but data is cleared so no unsaved bytes are held.
                  data = null;
                }
              } else {
                // Store a placeholder so that the grid is not requested again right away
                GisGrid saved = store.findGrid(GisGrid.this);
                if (saved == null) {
                  // maxAgeMillis is 60 days, so a placeholder dated 59 days back counts as fresh
                  // for about one day before the cell is fetched again.
                  long placeholderFetchTimestamp = Clock.getTimestamp() - TimeUnit.DAYS.toMillis(59);
                  if (!store.saveGrid(new GisGrid(gridLat, gridLong, placeholderFetchTimestamp, GisGridDataStore.emptyBlob))) {
                    DebugLogger.debugTagged("GisGridDataStore", "maybeSaveGridWithDefaultBlob",
                        "Error saving dummy blob for grid: " + GisGrid.this.toString());
                  }
                } else {
                  // An existing stale row keeps its bytes but gets a new fetch time, so it is
                  // served again instead of being refetched.
                  saved.fetchTimestamp = Clock.getTimestamp();
                  store.saveGrid(saved);
                }
                DebugLogger.debugTagged("GisGrid", "run", "Data fetch unsuccessful for grid " + GisGrid.this);
              }
              final boolean result = success;
              HandlerHolder.postWithContext(applicationContext, new Runnable() {
                @Override
                public final void run() {
                  callback.onComplete(result);
                }
              });
            }
          }, 0, TimeUnit.SECONDS
      );
    }
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GisGrid gisGrid = (GisGrid)o;

    if (gridLat != gisGrid.gridLat) return false;
    return gridLong == gisGrid.gridLong;
  }

  @Override
  public final int hashCode() {
    int result = (int) (gridLat ^ (gridLat >>> 32));
    result = 31 * result + (int) (gridLong ^ (gridLong >>> 32));
    return result;
  }

  @Override
  public final String toString() {
    return "GisGrid{" +
        "gridLat=" + gridLat +
        ", gridLong=" + gridLong +
        '}';
  }
}
