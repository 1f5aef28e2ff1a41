package com.gallevo.sdk.swig;

import java.util.HashMap;
import java.util.Map;

/**
 * The detector library's table of component ids: the event detectors with the event type each
 * reports and whether it needs speeding data (posted speed limits), and the ids of the other
 * components (trail, walking, PGR distance, DVP). SDK configs name event detectors by these ids.
 */
public class cdetectorlib {
  static final String RAPID_ACCELERATION_V1 = "rapid_acceleration_v1";
  static final String OVERSPEEDING_POSTED_SPEEDS_V1 = "overspeeding_posted_speeds_v1";
  static final String OVERSPEEDING_NO_POSTED_SPEEDS_V1 = "overspeeding_no_posted_speeds_v1";
  static final String OVERSPEEDING_V1_EXTERNAL = "overspeeding_v1_external";
  static final String HARD_TURN_V1 = "hard_turn_v1";
  /** Reports Collision and, for smaller impacts, NearCollision events. */
  static final String COLLISION_V1 = "collision_v1";

  static final String TRIP_TRAIL_GENERATOR = "trip_trail_generator";
  static final String WALKING_DETECTOR = "walking_detector";
  static final String BICYCLING_DETECTOR = "bicycling_detector";
  static final String PGR_DISTANCE_CALCULATOR = "pgr_distance_calculator";
  static final String MOUNT_FRACTION_CALCULATOR = "mount_fraction_calculator";
  static final String DVP_DETECTOR_V2 = "dvp_detector_v2";

  private static final Map<String, CEventType> EVENT_DETECTORS = new HashMap<String, CEventType>();

  static {
    EVENT_DETECTORS.put(RAPID_ACCELERATION_V1, CEventType.AggressiveAcceleration);
    EVENT_DETECTORS.put(OVERSPEEDING_POSTED_SPEEDS_V1, CEventType.OverSpeeding);
    EVENT_DETECTORS.put(OVERSPEEDING_NO_POSTED_SPEEDS_V1, CEventType.OverSpeeding);
    EVENT_DETECTORS.put(OVERSPEEDING_V1_EXTERNAL, CEventType.OverSpeeding);
    EVENT_DETECTORS.put(HARD_TURN_V1, CEventType.HardTurn);
    EVENT_DETECTORS.put(COLLISION_V1, CEventType.Collision);
  }

  public static String getBicyclingDetectorId() {
    return BICYCLING_DETECTOR;
  }

  public static String getWalkingDetectorId() {
    return WALKING_DETECTOR;
  }

  public static String getPgrDistanceCalculatorId() {
    return PGR_DISTANCE_CALCULATOR;
  }

  public static String getDvpDetectorV2Id() {
    return DVP_DETECTOR_V2;
  }

  public static String getOverspeedingDetectorPostedSpeedsV1Id() {
    return OVERSPEEDING_POSTED_SPEEDS_V1;
  }

  public static String getOverspeedingDetectorNoPostedSpeedsV1Id() {
    return OVERSPEEDING_NO_POSTED_SPEEDS_V1;
  }

  public static String getOverspeedingDetectorV1ExternalId() {
    return OVERSPEEDING_V1_EXTERNAL;
  }

  public static String getRapidAccelerationDetectorV1Id() {
    return RAPID_ACCELERATION_V1;
  }

  /**
   * The library's detector for an event type, or "" when it has none (the SDK's own detectors,
   * such as hard brake and phone use, are not the library's).
   */
  public static String getDefaultEventDetector(CEventType eventType) {
    switch (eventType) {
      case AggressiveAcceleration:
        return RAPID_ACCELERATION_V1;
      case OverSpeeding:
        return OVERSPEEDING_NO_POSTED_SPEEDS_V1;
      case HardTurn:
        return HARD_TURN_V1;
      case Collision:
        return COLLISION_V1;
      default:
        return "";
    }
  }

  public static boolean isSupportedEventDetector(String detectorId) {
    return EVENT_DETECTORS.containsKey(detectorId);
  }

  public static boolean eventDetectorNeedsSpeedingData(String detectorId) {
    return OVERSPEEDING_POSTED_SPEEDS_V1.equals(detectorId)
        || OVERSPEEDING_V1_EXTERNAL.equals(detectorId);
  }

  /** The event type a library event detector reports, null for ids it does not have. */
  static CEventType eventTypeOf(String detectorId) {
    return EVENT_DETECTORS.get(detectorId);
  }
}
