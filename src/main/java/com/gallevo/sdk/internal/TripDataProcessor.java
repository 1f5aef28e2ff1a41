/*
 * Fans incoming sensor data out to an optional trip tracker, the listeners and the trip's
 * EventRecorder, with motion forwarding gated by a flag fixed in the constructor. The flag is set
 * when the active trip enables a bicycling, walking or distance-calculator component, when
 * includeAll is set, when any enabled component is not a supported detector, or when any listener
 * exists. GPS is passed to the tracker if present, then to all listeners, then to the recorder.
 * Taps reach only the first PhoneTapDetector among the listeners. High-frequency GPS flushes the
 * accelerometer batch before the sample is processed.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.swig.CStringList;
import com.gallevo.sdk.swig.cdetectorlib;

import java.util.List;

/**
 * Class for fanning out incoming sensor data to data receivers
 * Dispatches data to
 * 1. Trip Tracker for distance covered calculation
 * 2. The event recorder of the trip
 * 3. Data listeners that need to do some processing
 */
public final class TripDataProcessor extends SensorDataProcessor {
  @Nullable
  private final TripTracker tripTracker;
  @NonNull
  private final EventRecorder tripSession;
  private final List<DataListener> listeners;
  /**
   * Decides whether onMotion forwards anything, and is not changed after construction.
   */
  boolean hasDetector = false;
  private PhoneTapDetector phoneTapDetector = null;

  public TripDataProcessor(@Nullable TripTracker tripTracker, @NonNull EventRecorder tripSession,
                           @NonNull List<DataListener> listeners) {
    super();
    this.tripTracker = tripTracker;
    this.tripSession = tripSession;
    this.listeners = listeners;
    this.hasDetector = false;
    // Enabled components are only inspected with an active trip, so without one, only a non-empty
    // listener list can set the flag.
    if (tripSession.hasActiveTrip) {
      String bicyclingDetectorId = cdetectorlib.getBicyclingDetectorId();
      String walkingDetectorId = cdetectorlib.getWalkingDetectorId();
      CStringList enabledComponents = tripSession.getEnabledComponentsList();
      for (int i = 0; i < enabledComponents.size(); i++) {
        String component = enabledComponents.get(i);
        // One matching component is enough, so the scan stops at the first.
        if (component.equals(bicyclingDetectorId) || component.equals(walkingDetectorId)
            || component.equals(cdetectorlib.getPgrDistanceCalculatorId())
            || tripSession.includeAll || !EventTypeChecker.isSupportedDetector(component)) {
          hasDetector = true;
          break;
        }
      }
    } else {
      EventRecorder.logWarning("Trip not started, cannot determine");
    }

    // Any listener at all enables motion forwarding, independent of the trip's components.
    if (!listeners.isEmpty()) {
      hasDetector = true;
      for (int i = 0; i < this.listeners.size(); i++) {
        if (this.listeners.get(i) instanceof PhoneTapDetector) {
          this.phoneTapDetector = (PhoneTapDetector) this.listeners.get(i);
          // Only the first PhoneTapDetector found is kept.
          return;
        }
      }
    }
  }

  @Override
  public void onGps(GPS gps) {
    if (tripTracker != null) {
      tripTracker.addPoint(gps);
    }

    for (int i = 0; i < listeners.size(); ++i) {
      listeners.get(i).onGps(gps);
    }

    // The recorder receives the point after the tracker and listeners.
    tripSession.recordGps(gps);
  }

  boolean hasPhoneTapDetector() {
    return (this.phoneTapDetector != null);
  }

  @Override
  public void onMotion(Motion motion) {
    // When no detector or listener needs motion, the sample reaches neither the listeners nor the
    // recorder.
    if (!hasDetector) {
      return;
    }
    for (int i = 0; i < listeners.size(); ++i) {
      listeners.get(i).onMotion(motion);
    }

    tripSession.recordMotion(motion);
  }

  @Override
  public void onTap(PhoneScreenTap tap) {
    // Taps are dropped when no PhoneTapDetector listener was found at construction.
    if (this.phoneTapDetector == null) {
      return;
    }
    this.phoneTapDetector.onPhoneTap(tap);
  }

  @Override
  public void onHighFreqGps(HighFreqGps data) {
    if (!tripSession.hasActiveTrip) {
      EventRecorder.logWarning("Cannot process high frequency gps, no active trip");
      return;
    }

    SensorBatcher sensorBatcher = tripSession.sensorBatcher;
    // A null input is passed on as a null sample rather than rejected.
    GpsAdapter sample = data == null ? null : new GpsAdapter(data);
    // The batch is flushed before the GPS sample is processed, whether or not it is full.
    sensorBatcher.flush();
    sensorBatcher.tripProcessor.processHighFreqGps(sample);
  }
}
