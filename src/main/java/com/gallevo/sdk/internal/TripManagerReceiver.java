/*
 * Routes broadcast intents to the TripManager by action. GPS and motion points mark the clock as
 * received and are forwarded only when present, while recognized-activity points are forwarded
 * without that check. Accident intents carrying both an event and the drive start time, for a
 * collision that is not a mock, trigger a trip lookup: first the tracker's live trip, then the
 * trip store by exact start time. An upload task is then scheduled immediately on the manager's
 * executor. Near-accident intents only stamp a debug timestamp when the event is high confidence,
 * and drive-detection-mode intents update the manager's mode.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class TripManagerReceiver extends FilteredReceiver {
  TripManager tripManager;

  public TripManagerReceiver(TripManager tripManager) {
    super();
    this.tripManager = tripManager;
  }

  @Override
  public final void handleIntent(Context context, Intent intent) {
    String action = intent.getAction();
    if (action.equals("com.gallevo.sdk.GPS")) {
      GPS point = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      if (point != null) {
        Clock.markReceived();
        tripManager.onGpsUpdate(point);
      }
    } else if (action.equals("com.gallevo.sdk.Motion")) {
      Motion point = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      if (point != null) {
        Clock.markReceived();
        tripManager.onMotion(point);
      }
    } else if(action.equals("com.gallevo.sdk.RecognizedActivity")) {
      // Unlike the GPS and motion branches, the point is forwarded without a null check.
      RecognizedActivity point = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      Clock.markReceived();
      tripManager.onRecognizedActivity(point);
    } else if (action.equals(EventManager.getFullEventName(EventType.Accident))) {
      Event event = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      // -1 is the default used when the extra is absent, and it ends handling together with a
      // missing event.
      long driveStartTime = intent.getLongExtra("EventTripStartTimestamp", -1);
      if (event == null || driveStartTime == -1) {
        return;
      }
      if (EventTypeChecker.isMockCollision(event)) {
        DebugLogger.debugTagged("TripManager", "processAccident", "Not real accident");
        return;
      }
      DebugLogger.debugTagged("TripManager", "processAccident", "Accident occured at %d",
          event.timestamp);
      // The same clock reading is stored as the debug timestamp and handed to the upload task.
      long timestamp = Clock.getTimestamp();
      AuthState.getInstance(tripManager.context)
          .setDebugTimestamp(timestamp);
      // Look for the accident's trip in the active trip first, then in stored trips.
      Trip trip = null;
      TripTracker tripTracker = tripManager.tripTracker;
      // The live trip is used only when its start timestamp equals the broadcast's start time
      // exactly.
      if (tripTracker != null && tripTracker.trip.timestamp == driveStartTime) {
        trip = tripTracker.trip;
      } else {
        // The store is queried with driveStartTime as both bounds, and a trip is used only when
        // exactly one comes back.
        List<Trip> trips = tripManager.tripStore.getTrips(driveStartTime, driveStartTime, 1);
        if (trips.size() == 1) {
          trip = trips.get(0);
        }
      }
      if (trip == null) {
        DebugLogger.debugTagged("TripManager", "processAccident", "Trip for accident not found");
        return;
      }
      Context managerContext = tripManager.context;
      ScheduledExecutorService executor = tripManager.executor;
      // Zero delay runs the task as soon as the executor is free, and nothing is scheduled once it
      // has been shut down.
      if (!executor.isShutdown()) {
        AccidentUploadTask task =
            AccidentUploadTask.create(managerContext, CentralDataStore.getInstance(), trip, timestamp);
        // A null task from create means no upload is queued, but the upload scheduler below still
        // runs.
        if (task != null) {
          executor.schedule(task, 0, TimeUnit.SECONDS);
        }
      }
      UploadScheduler.scheduleIfEnabled(managerContext, executor);
    } else if (action.equals(EventManager.getFullEventName(EventType.NearAccident))) {
      Event event = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      long driveStartTime = intent.getLongExtra("EventTripStartTimestamp", -1);
      if (event == null || driveStartTime == -1) {
        return;
      }
      AuthState prefs = AuthState.getInstance(tripManager.context);
      // Near accidents that are not high confidence pass through with no effect.
      if (EventTypeChecker.isHighConfidenceNearAccident(event)) {
        DebugLogger.debugTagged("TripManager", "processNearAccident",
            "Uploading on high impulse near accident occured at %d", event.timestamp);
        prefs.setDebugTimestamp(Clock.getTimestamp());
      }
    } else if (action.equals("com.gallevo.sdk.DriveDetectionMode")) {
      // The cast gives null when the extra is missing, and that null is passed straight to
      // updateDetectionMode.
      GallevoDriveDetectionMode mode = (GallevoDriveDetectionMode)
          intent.getSerializableExtra("DRIVE_DETECTION_MODE_EXTRA_KEY");
      tripManager.updateDetectionMode(mode);
    }
  }
}
