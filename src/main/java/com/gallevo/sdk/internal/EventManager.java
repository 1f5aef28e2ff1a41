/*
 * Builds the set of event detectors for a trip from the valid entries of an event configuration
 * list, and passes sensor broadcasts on to them. startEventDetection clears the detector list and
 * adds Java detectors for known names when the device supports them. It hands every other entry to
 * the event recorder through enableEventDetector, then registers for Motion, GPS and PhoneTap
 * broadcasts, which handleIntent dispatches. startSpeedingEventDetection rebuilds the same list
 * from OverSpeeding entries only and registers nothing. stopEventDetection gives each detector a
 * final onTick, clears the list, unregisters, and disables every recorder detector.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.swig.cdetectorlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventManager extends FilteredReceiver {

  /**
   * Detectors that handleIntent feeds. Each start method rebuilds this list and stopEventDetection
   * empties it, so it holds the detectors from whichever start method ran last.
   */
  public ArrayList<DataListener> detectors;

  private CentralDataStore dataSink;

  /**
   * Created on the first Accident entry seen by enableEventDetector and reused after that.
   * stopEventDetection stops its motion source.
   */
  private CollisionMotionManager accidentMotionManager;
  private Context context;
  private BroadcastSender broadcastSender;
  private DetectionSettings settings;
  private EventRecorder eventRecorder;

  /**
   * Reads its config from the AuthState binary SDK config rather than from settings, and builds
   * detectors with a null broadcast sender. HardTurn entries are only enabled in the recorder and
   * never appear in the returned list.
   */
  @NonNull
  public static List<DataListener> createDetectors(CentralDataStore sink, long timestamp,
                                                   Context context,
                                                   EventRecorder eventRecorder) {
    EventConfigList eventConfigList =
        AuthState.getInstance(context)
            .getBinarySdkConfig()
            .eventConfigList;
    DeviceInfo deviceInfo = DeviceInfo.collect(context);

    List<EventConfig> validEntries = ValueFilter.getValidEntries(eventConfigList);

    List<DataListener> detectors = new ArrayList<DataListener>();

    for (EventConfig eventConfig : validEntries) {
      // An entry of this type becomes a detector only when its name is exactly "sdk_phoneuse_v1".
      // Other names of the same type are skipped without notice.
      if (eventConfig.eventType == EventType.PhoneUse && PhoneUseDetector.isSupported(deviceInfo)) {
        if ("sdk_phoneuse_v1".equals(eventConfig.name)) {
          PhoneUseDetector phoneUseDetector = new PhoneUseDetector(timestamp, sink, null, (eventConfig.prod == Boolean.TRUE));
          detectors.add(phoneUseDetector);
        }
      } else if (eventConfig.eventType == EventType.PhoneTap &&
          PhoneTapDetector.isSupported(context)) {
        if ("sdk_phone_tap_v1".equals(eventConfig.name)) {
          PhoneTapDetector phoneTapDetector =
              new PhoneTapDetector(sink, null, timestamp, (eventConfig.prod == Boolean.TRUE));
          detectors.add(phoneTapDetector);
        }
      } else if (eventConfig.eventType == EventType.HardTurn
          && EventTypeChecker.isSupportedOnDevice(EventType.HardTurn, deviceInfo, context)) {
        // This uses the recorder's two-argument enableDetector, without a timestamp, unlike the
        // start methods.
        eventRecorder.enableDetector(eventConfig.name, (eventConfig.prod == Boolean.TRUE));
      }
    }

    return detectors;
  }

  /**
   * Synchronized on this manager, so two broadcasts are not dispatched into the detectors at the
   * same time. Motion and GPS payloads that are null are dropped before any detector sees them.
   */
  @Override
  public synchronized void handleIntent(Context context, Intent intent) {
    if (intent.getAction().equals("com.gallevo.sdk.Motion")) {
      Motion data = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      if (data != null) {
        for (DataListener detector : detectors) {
          detector.onMotion(data);
        }
      }
    } else if (intent.getAction().equals("com.gallevo.sdk.GPS")) {
      GPS data = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      if (data != null) {
        for (DataListener detector : detectors) {
          detector.onGps(data);
        }
      }
    } else if (intent.getAction().equals("com.gallevo.sdk.PhoneTap")) {
      PhoneScreenTap data = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      // Only PhoneTapDetector instances receive taps. Every other detector ignores this action.
      for (DataListener watcher : detectors) {
        if (watcher instanceof PhoneTapDetector) {
          ((PhoneTapDetector) watcher).onPhoneTap(data);
        }
      }
    }
  }

  public EventManager(Context context, CentralDataStore dataSink, DetectionSettings settings,
                      @NonNull EventRecorder eventRecorder) {
    // Uses the shared BroadcastSender from getInstance; the private constructor takes the sender
    // explicitly.
    this(context, dataSink, BroadcastSender.getInstance(context), settings, eventRecorder);
  }

  private EventManager(
      Context context,
      CentralDataStore store,
      BroadcastSender broadcastSender,
      DetectionSettings detectionSettings,
      @NonNull EventRecorder eventRecorder) {
    this.context = context;
    this.broadcastSender = broadcastSender;
    // Starts out empty so that handleIntent, hasPhoneTapDetector and stopEventDetection can
    // iterate before any start call.
    detectors = new ArrayList<DataListener>();
    dataSink = store;
    settings = detectionSettings;
    this.eventRecorder = eventRecorder;
  }

  public final void startEventDetection(long timestamp) {
    // Clearing first keeps a second start from leaving duplicate detectors behind.
    detectors.clear();
    DeviceInfo deviceInfo = DeviceInfo.collect(context);

    List<EventConfig> validEntries = ValueFilter.getValidEntries(settings.eventConfigList);
    for (EventConfig eventConfig : validEntries) {
      // OverSpeeding entries are left for startSpeedingEventDetection.
      if (eventConfig.eventType == EventType.OverSpeeding) {
        continue;
      }
      String eventDetectorName = eventConfig.name;
      // Comparing with Boolean.TRUE turns a null prod into false without unboxing it.
      boolean prod = (eventConfig.prod == Boolean.TRUE);
      // Every non-speeding entry is enabled in the recorder with the start timestamp before the
      // switch, including names that also get a Java detector. Names that reach the default branch
      // are enabled a second time inside enableEventDetector.
      eventRecorder.enableDetector(eventDetectorName, timestamp, prod);
      switch (eventDetectorName) {
        case "sdk_phoneuse_v1":
          if (PhoneUseDetector.isSupported(deviceInfo)) {
            DebugLogger.debugTagged(
                "EventManager",
                "startEventDetection",
                "EventManager: Starting PhoneUseDetector with prod = " +
                    (eventConfig.prod == Boolean.TRUE));
            detectors.add(new PhoneUseDetector(timestamp, dataSink, broadcastSender, prod));
          }
          break;
        case "sdk_phone_tap_v1":
          if (PhoneTapDetector.isSupported(this.context)) {
            detectors.add(new PhoneTapDetector(dataSink, broadcastSender, timestamp, prod));
          }
          break;
        case "sdk_hard_brake_v1":
          // hasRequiredSensors returns a Boolean, which the if unboxes; it needs both
          // accelerometer and GPS.
          Boolean hasReqSensors = HardBrakeDetector.hasRequiredSensors(deviceInfo);
          if (hasReqSensors) {
            DebugLogger.debugTagged(
                "EventManager",
                "startEventDetection",
                "EventManager: Starting HardBrakeDetector with prod = " +
                    eventConfig.prod);
            detectors.add(new HardBrakeDetector(dataSink, broadcastSender, timestamp, prod));
          }
          break;
        // Names with no Java detector go to the recorder path, which can also start accident
        // motion updates.
        default:
          enableEventDetector(deviceInfo, eventConfig, null);
      }
    }

    // Registration comes after the list is built, so the first broadcast already reaches every
    // detector.
    register(broadcastSender, new IntentFilter("com.gallevo.sdk.Motion"));
    register(broadcastSender, new IntentFilter("com.gallevo.sdk.GPS"));
    register(broadcastSender, new IntentFilter("com.gallevo.sdk.PhoneTap"));
    DebugLogger.debugTagged("EventManager", "startEventDetection", "Started Event Detection");
  }


  /**
   * Reports whether the current list holds any PhoneTapDetector. It returns false before a start
   * or after a stop.
   */
  public final boolean hasPhoneTapDetector() {
    boolean phoneTapDetectorPresent = false;
    for (DataListener detector : detectors) {
      if (detector instanceof PhoneTapDetector) {
        phoneTapDetectorPresent = true;
        break;
      }
    }
    return phoneTapDetectorPresent;
  }

  /**
   * speedingData is used only by recorder-side detectors that cdetectorlib says need it;
   * SpeedingDetector never receives it.
   */
  public final void startSpeedingEventDetection(byte[] speedingData, long timestamp) {
    // This also drops any detectors that startEventDetection built, and handleIntent keeps
    // dispatching to whatever this method adds.
    detectors.clear();

    DeviceInfo deviceInfo = DeviceInfo.collect(context);

    List<EventConfig> validEntries = ValueFilter.getValidEntries(settings.eventConfigList);
    for (EventConfig eventConfig : validEntries) {
      String eventDetectorName = eventConfig.name;

      if (eventConfig.eventType != EventType.OverSpeeding) {
        continue;
      }

      // We can only use speeding detection if GPS is available.
      if (!deviceInfo.isAvailable("gps")) {
        continue;
      }

      eventRecorder.enableDetector(eventConfig.name, timestamp, (eventConfig.prod == Boolean.TRUE));

      switch (eventDetectorName) {
        case "sdk_speeding_v1":
          detectors.add(new SpeedingDetector(dataSink, broadcastSender, timestamp,
              (eventConfig.prod == Boolean.TRUE)));
          break;
        default:
          // Speeding names other than "sdk_speeding_v1" go to enableEventDetector together with
          // the speeding bytes.
          enableEventDetector(deviceInfo, eventConfig, speedingData);
      }
    }

    DebugLogger.debugTagged("EventManager", "startSpeedingEventDetection",
        "Started Speeding detection");
  }


  /**
   * Returns early when EventTypeChecker rejects the type for this device. OverSpeeding entries are
   * enabled with or without speedingData, as cdetectorlib decides. Every other type is enabled,
   * and Accident also starts collision motion updates.
   */
  private void enableEventDetector(DeviceInfo deviceInfo, EventConfig eventConfig,
                                   byte[] speedingData) {
    if (!EventTypeChecker.isSupportedOnDevice(eventConfig.eventType, deviceInfo, this.context)) {
      return;
    }
    String eventDetectorName = eventConfig.name;

    if (eventConfig.eventType == EventType.OverSpeeding) {
      if (cdetectorlib.eventDetectorNeedsSpeedingData(eventDetectorName)) {
        eventRecorder.enableDetector(eventDetectorName, (eventConfig.prod == Boolean.TRUE),
            speedingData);
      } else {
        eventRecorder.enableDetector(eventDetectorName, (eventConfig.prod == Boolean.TRUE));
      }
      return;
    }

    eventRecorder.enableDetector(eventDetectorName, (eventConfig.prod == Boolean.TRUE));

    if (eventConfig.eventType.equals(EventType.Accident)) {
      if (accidentMotionManager == null) {
        accidentMotionManager = new CollisionMotionManager(this.context, eventRecorder);
      }
      // Called for each Accident entry, including on later starts with the same manager.
      accidentMotionManager.startMotionUpdates();
    }
  }

  /**
   * The final onTick with the stop timestamp lets each detector evaluate data it has buffered
   * before the list is cleared.
   */
  public final void stopEventDetection(long timestamp) {
    for (DataListener detector : detectors) {
      detector.onTick(timestamp);
    }

    detectors.clear();
    unregister(broadcastSender);
    eventRecorder.disableAllEventDetectors();
    CollisionMotionManager motionManager = this.accidentMotionManager;
    if (motionManager != null) {
      // A manager that never started returns here after the shared cleanup above. The flag is
      // cleared only once the source is stopped, so a second stop takes this branch.
      if (!motionManager.motionStarted) {
        DebugLogger.debugTagged("CollisionMotionManager", "stopMotionUpdates",
            "Cannot stop, Accident motion manager not started.");
        return;
      }
      motionManager.motionSource.stop();
      motionManager.motionStarted = false;
      DebugLogger.debugTagged("CollisionMotionManager", "stopMotionUpdates",
          "Stopped motion updates for accident detection");
    }
  }

  /**
   * For example, EventType.HardBrake gives "com.gallevo.sdk.HardBrake".
   */
  public static String getFullEventName(EventType eventType) {
    return "com.gallevo.sdk." + eventType.name();
  }

  // map from the public event type enum to whether or not it is enabled
  public static Map<GallevoEventType, Boolean> getEnabledEventTypes(Context context) {
    // Each value comes from device capabilities alone, not from the configuration. COLLISION
    // checks only for an accelerometer.
    Map<GallevoEventType, Boolean> enabledEventTypes =
        new HashMap<GallevoEventType, Boolean>();

    DeviceInfo deviceInfo = DeviceInfo.collect(context);
    enabledEventTypes.put(GallevoEventType.SPEEDING, deviceInfo.isAvailable("gps"));
    enabledEventTypes.put(GallevoEventType.PHONE_HANDLING, PhoneUseDetector.isSupported(deviceInfo));
    enabledEventTypes.put(GallevoEventType.HARD_BRAKE, HardBrakeDetector.hasRequiredSensors(deviceInfo));


    enabledEventTypes.put(GallevoEventType.AGGRESSIVE_ACCELERATION,
        EventTypeChecker.isSupportedOnDevice(EventType.AggressiveAcceleration, deviceInfo, context));
    enabledEventTypes.put(GallevoEventType.COLLISION, EventTypeChecker.hasAccelerometer(context));
    enabledEventTypes.put(GallevoEventType.HARD_TURN,
        EventTypeChecker.isSupportedOnDevice(EventType.HardTurn, deviceInfo, context));
    enabledEventTypes.put(GallevoEventType.PHONE_SCREEN_INTERACTION,
        PhoneTapDetector.isSupported(context));

    return enabledEventTypes;
  }
}
