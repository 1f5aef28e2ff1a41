/*
 * Keeps three time-bounded sample buffers for raw accelerometer, accident motion and barometer
 * data, which CollisionMotionManager fills during a trip. On each detected event, the samples
 * within ten seconds either side of the event are saved to CentralDataStore. Production accident
 * events are then turned into an AccidentInfo and broadcast, and every other event goes out as a
 * near-accident broadcast. Saving and flushing happen before either broadcast is sent.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.swig.CEventSeverity;

import java.util.concurrent.TimeUnit;

public final class CollisionEventHandler {
  /**
   * Half-width of the saved window, 10000 ms, so each event keeps up to 20 seconds of samples.
   */
  private static final long ACCIDENT_WINDOW_MILLIS = TimeUnit.SECONDS.toMillis(10);

  private CentralDataStore dataStore;
  private Context context;

  /**
   * Package-private so that the CollisionMotionManager listener can add samples directly.
   */
  TimedBuffer<AccidentRawAccelerometer> rawAccelerometerBuffer =
      new TimedBuffer<>(10 * 15, AccidentRawAccelerometer.class);
  TimedBuffer<AccidentMotion> motionBuffer =
      new TimedBuffer<>(10 * 15, AccidentMotion.class);
  TimedBuffer<Barometer> barometerBuffer =
      new TimedBuffer<>(10 * 15, Barometer.class);

  public CollisionEventHandler(CentralDataStore dataStore, Context context) {
    this.dataStore = dataStore;
    this.context = context;
  }

  /**
   * Saves samples from all three buffers within timestamp ±10 s. dataStore.flush(true) comes only
   * after every sample is saved.
   */
  private void saveDataOnAccident(long timestamp) {
    DebugLogger.debugTagged(
        "CollisionEventHandler", "saveDataOnAccident", "Saving accident data");
    // For an event at 50000 ms, each buffer is read over 40000..60000 ms.
    for (AccidentRawAccelerometer point :
        rawAccelerometerBuffer.getRange(
            timestamp - ACCIDENT_WINDOW_MILLIS, timestamp + ACCIDENT_WINDOW_MILLIS)) {
      dataStore.save(point);
    }

    for (AccidentMotion point :
        motionBuffer.getRange(
            timestamp - ACCIDENT_WINDOW_MILLIS, timestamp + ACCIDENT_WINDOW_MILLIS)) {
      dataStore.save(point);
    }

    for (Barometer point :
        barometerBuffer.getRange(
            timestamp - ACCIDENT_WINDOW_MILLIS, timestamp + ACCIDENT_WINDOW_MILLIS)) {
      dataStore.save(point);
    }

    dataStore.flush(true);
  }

  @VisibleForTesting
  private AccidentInfo buildAccidentInfo(Event event, long driveId) {
    // Session and tracking ids come from the persisted auth state, not from the event.
    AuthState prefs = AuthState.getInstance(context);
    AccidentInfo newAccident = new AccidentInfo();
    // The numeric drive id is stored as its decimal string, so 12345 becomes "12345".
    newAccident.driveId = "" + driveId;
    newAccident.location = new LocationPoint(event.latitudeStart, event.longitudeStart);
    newAccident.timestampMillis = event.timestamp;
    newAccident.sessionId = prefs.getSessionId();
    newAccident.trackingId = prefs.getTrackingId();
    // The event carries severity as a raw native value, so it is mapped to the SWIG enum before
    // being converted to a confidence.
    newAccident.confidence = EventTypeChecker.toAccidentConfidence(CEventSeverity.swigToEnum(event.severity));
    newAccident.accidentId = EventTypeChecker.getAccidentId(event);
    return newAccident;
  }

  public void onEvent(Event event, long driveId) {
    saveDataOnAccident(event.timestamp);
    // Both conditions must hold, so an Accident event whose prod flag is false takes the
    // near-accident path.
    if ((event.eventType == EventType.Accident) && event.prod) {
      AccidentInfo accidentInfo = buildAccidentInfo(event, driveId);
      Broadcaster.broadcastAccident(context, accidentInfo);
    } else {
      NearAccidentBroadcaster.broadcastNearAccident(event, driveId, context);
    }
  }
}
