/*
 * Static helpers that map the SDK's event types, star ratings and accident confidence to and from
 * the native detector library's enums, and decide which event types and detector ids a device
 * supports. Support checks combine the native library's answers with a short list of SDK-only
 * detector ids and with sensor availability from DeviceInfo or the live SensorManager. Accident
 * ids come from createId, a hash of a timestamp and the stored driver id. getAccidentId falls back
 * to that same hash when an event's data has no id, and createMockAccidentEvent writes one into
 * the mock event it saves and flushes.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoStarRating;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.swig.CEventRating;
import com.gallevo.sdk.swig.CEventSeverity;
import com.gallevo.sdk.swig.CEventType;
import com.gallevo.sdk.swig.cdetectorlib;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventTypeChecker {
  /**
   * SDK-side detector ids that isSupportedDetector accepts even when the native library does not
   * list them.
   */
  public static final String sdkDetectorIds[] = new String[] {
      "sdk_hard_brake_v1",
      "sdk_phoneuse_v1",
      "sdk_speeding_v1",
      "sdk_phone_tap_v1"
  };

  /**
   * Filled from the native library when the class loads. The fourth entry is the rapid
   * acceleration detector id, so isOverspeedingDetector also returns true for it.
   */
  public static final String overspeedingDetectorIds[] = new String[] {
      cdetectorlib.getOverspeedingDetectorPostedSpeedsV1Id(),
      cdetectorlib.getOverspeedingDetectorNoPostedSpeedsV1Id(),
      cdetectorlib.getOverspeedingDetectorV1ExternalId(),
      cdetectorlib.getRapidAccelerationDetectorV1Id()
  };

  /**
   * Linear scan; equals is called on the array entry, so matching is exact and case-sensitive.
   */
  public static boolean isOverspeedingDetector(String detectorId) {
    for (String id : overspeedingDetectorIds) {
      if (id.equals(detectorId)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isSupportedDetector(String detectorId) {
    // The native library is asked first; the SDK-only ids are checked only when it says no.
    if (cdetectorlib.isSupportedEventDetector(detectorId)) {
      return true;
    }
    for (String id : sdkDetectorIds) {
      if (id.equals(detectorId)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasAccelerometer(Context context) {
    SensorManager sensorManager =
        (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // Devices with no accelerometer at all report false before the range is read.
    if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
      return false;
    }

    float maxRange = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER).getMaximumRange();
    // Gravity = 9.8, check for sensor range >= 2G
    if (maxRange < 9.8 * 2) {
      return false;
    }

    return true;
  }

  public static boolean isSupportedOnDevice(EventType eventType, DeviceInfo deviceInfo, Context context) {
    boolean isSupported;
    // Each type has its own sensor rule. Accident queries the live SensorManager through the
    // context, while the others read DeviceInfo or a detector's own check.
    switch (eventType) {
      case PhoneUse:
        isSupported = PhoneUseDetector.isSupported(deviceInfo);
        break;
      case DeviceInMount:
        isSupported = deviceInfo.isAvailable("accelerometer") &&
            deviceInfo.isAvailable("gps");
        break;
      case HardBrake:
        isSupported = HardBrakeDetector.hasRequiredSensors(deviceInfo);
        break;
      case OverSpeeding:
        isSupported = deviceInfo.isAvailable("gps");
        break;
      case HardTurn:
        isSupported = deviceInfo.isAvailable("gps") &&
            deviceInfo.isAvailable("gyroscope") &&
            deviceInfo.isAvailable("gravity") &&
            deviceInfo.isAvailable("magnetometer");
        break;
      case AggressiveAcceleration:
        isSupported = deviceInfo.isAvailable("gps");
        break;
      case Accident:
        isSupported = EventTypeChecker.hasAccelerometer(context);
        break;
      case PhoneTap:
        isSupported = PhoneTapDetector.isSupported(context);
        break;
      default:
        // Types with no case here, such as NearAccident, return false without being logged.
        return false;
    }

    DebugLogger.debugTagged("EventManagerUtil", "isSupportedOnDevice",
        eventType.name() + " isSupported on device: " +
            String.valueOf(isSupported));
    return isSupported;
  }

  public static String createId(long timestamp, String driverId) {
    // Long.hashCode folds the high and low 32 bits together, and the result is XORed with the
    // driver id's hash, so the id can be negative. Different pairs can give the same string, and a
    // null driverId throws.
    return Integer.toString(Long.valueOf(timestamp).hashCode() ^
        driverId.hashCode());
  }


  public static String getDefaultDetectorId(EventType eventType) {
    String detectorId = null;
    CEventType ceventType = toCEventType(eventType);
    if (ceventType != null) {
      // An empty string from the native library means no default detector and becomes null.
      detectorId = cdetectorlib.getDefaultEventDetector(ceventType);
      if (detectorId.isEmpty()) {
        detectorId = null;
      }
    }
    // PhoneTap falls back to the SDK-only tap detector when the native library gives none.
    if (detectorId == null && eventType == EventType.PhoneTap) {
      detectorId = "sdk_phone_tap_v1";
    }
    return detectorId;
  }

  @Nullable
  public static CEventType toCEventType(EventType eventType) {
    // Accident maps to Collision and NearAccident to NearCollision; any type without a case here
    // yields null.
    switch (eventType) {
      case AggressiveAcceleration:
        return CEventType.AggressiveAcceleration;
      case DeviceInMount:
        return CEventType.DeviceInMount;
      case PhoneUse:
        return CEventType.PhoneUse;
      case HardBrake:
        return CEventType.HardBrake;
      case OverSpeeding:
        return CEventType.OverSpeeding;
      case Accident:
        return CEventType.Collision;
      case PhoneTap:
        return CEventType.PhoneTap;
      case HardTurn:
        return CEventType.HardTurn;
      case NearAccident:
        return CEventType.NearCollision;
    }
    return null;
  }

  public static String getAccidentId(Event event) {
    String accidentId;
    try {
      // A missing key and malformed JSON both raise JSONException, so either case uses the
      // fallback below.
      accidentId = new JSONObject(event.data).getString("accidentId");
    } catch (JSONException e) {
      DebugLogger.debugTagged("EventManagerUtil", "getAccidentIdFromEvent",
          "Cannot fetch accidentId from accident event");
      // Uses the same hash as createMockAccidentEvent, so an event with the same timestamp and
      // driver gets the same id.
      accidentId = createId(event.timestamp,
          GallevoCore.getInstance().getSettingsStore().getDriverId());
    }
    return accidentId;
  }

  public static boolean needsSpeedingData(Context context, String eventDetectorId) {
    // Speeding data is wanted only when the detector needs it and the manifest has not disabled
    // networking.
    return (cdetectorlib.eventDetectorNeedsSpeedingData(eventDetectorId) &&
        !ManifestConfig.isNetworkDisabled(context));
  }

  public static boolean isHighConfidenceNearAccident(Event event) {
    // The stored severity is an int and is turned back into the native enum before being mapped.
    return event.eventType == EventType.NearAccident &&
        toAccidentConfidence(CEventSeverity.swigToEnum(event.severity)) ==
        GallevoAccidentConfidence.HIGH;
  }

  public static boolean isMockCollision(Event event) {
    // Matches the detector id that createMockAccidentEvent assigns; a null detector id throws.
    return event.eventDetectorId.equals("mock_collision");
  }

  /**
   * Only events of prod detectors are published to listeners; the others are stored only.
   */
  public static boolean isProdEvent(Event event) {
    return event.prod;
  }

  public static EventType fromCEventType(CEventType ceventType) {
    EventType eventType = null;
    // This is the inverse of toCEventType. Unlisted values give null, and a null argument throws
    // on the switch.
    switch(ceventType) {
      case AggressiveAcceleration:
        eventType = EventType.AggressiveAcceleration;
        break;
      case DeviceInMount:
        eventType = EventType.DeviceInMount;
        break;
      case HardBrake:
        eventType = EventType.HardBrake;
        break;
      case OverSpeeding:
        eventType = EventType.OverSpeeding;
        break;
      case PhoneUse:
        eventType = EventType.PhoneUse;
        break;
      case Collision:
        eventType = EventType.Accident;
        break;
      case NearCollision:
        eventType = EventType.NearAccident;
        break;
      case HardTurn:
        eventType = EventType.HardTurn;
        break;
      case PhoneTap:
        eventType = EventType.PhoneTap;
        break;
    }
    return eventType;
  }

  public static GallevoAccidentConfidence toAccidentConfidence(CEventSeverity severity) {
    // Any severity other than HIGH, including values with no case here, maps to LOW.
    switch (severity) {
      case LOW:
        return GallevoAccidentConfidence.LOW;
      case HIGH:
        return GallevoAccidentConfidence.HIGH;
    }

    return GallevoAccidentConfidence.LOW;
  }

  public static Event createMockAccidentEvent(
      long timestampMillis,
      GallevoAccidentConfidence confidence,
      LocationPoint location) {
    // If adding the id fails, data becomes null and the event is stored with an empty data string.
    JSONObject data = new JSONObject();
    try {
      data.put("accidentId", EventTypeChecker.createId(timestampMillis,
          GallevoCore.getInstance().getSettingsStore().getDriverId()));
    } catch (JSONException e) {
      DebugLogger.debugTagged("EventManagerUtil", "saveAndGetFakeAccidentEvent",
          "Cannot add accident id to fake event");
      data = null;
    }

    Event.EventBuilder builder = new Event.EventBuilder(EventType.Accident, "mock_collision",
        timestampMillis, true);
    // HIGH confidence maps to HIGH severity, and anything else to LOW.
    builder.severity = (confidence == GallevoAccidentConfidence.HIGH ?
        CEventSeverity.HIGH :
        CEventSeverity.LOW).swigValue();
    // The start and end are the same point; a null location throws here.
    Event.EventBuilder locatedBuilder = builder
        .setStartLocation(location.latitude, location.longitude)
        .setEndLocation(location.latitude, location.longitude);
    locatedBuilder.data = data == null ? "" : data.toString();
    Event event = locatedBuilder.buildEvent();
    CentralDataStore eventBus = GallevoCore.getInstance().getDataStore();
    // The event is saved and then flushed before it is returned to the caller.
    eventBus.save(event);
    eventBus.flush(true);
    return event;
  }

  public static StarRating toStarRating(CEventRating cEventRating) {
    // Null, NA and any value without a case here all become NA.
    if (cEventRating == null) {
      return StarRating.NA;
    }

    StarRating starRating;
    switch (cEventRating) {
      case FIVE:
        starRating = StarRating.FIVE;
        break;
      case FOUR:
        starRating = StarRating.FOUR;
        break;
      case THREE:
        starRating = StarRating.THREE;
        break;
      case TWO:
        starRating = StarRating.TWO;
        break;
      case ONE:
        starRating = StarRating.ONE;
        break;
      case NA:
      default:
        starRating = StarRating.NA;
    }
    return starRating;
  }

  public static GallevoStarRating toGallevoStarRating(@NonNull StarRating starRating) {
    GallevoStarRating gallevoStarRating;
    // NA and any unlisted value both become NOT_AVAILABLE.
    switch (starRating) {
      case FIVE:
        gallevoStarRating = GallevoStarRating.FIVE;
        break;
      case FOUR:
        gallevoStarRating = GallevoStarRating.FOUR;
        break;
      case THREE:
        gallevoStarRating = GallevoStarRating.THREE;
        break;
      case TWO:
        gallevoStarRating = GallevoStarRating.TWO;
        break;
      case ONE:
        gallevoStarRating = GallevoStarRating.ONE;
        break;
      case NA:
        gallevoStarRating = GallevoStarRating.NOT_AVAILABLE;
        break;
      default:
        gallevoStarRating = GallevoStarRating.NOT_AVAILABLE;
    }
    return gallevoStarRating;
  }
}
