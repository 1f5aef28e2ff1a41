// Stand-in for the native detector library `zdcd` (libzdcd.so) and its SWIG JNI entry points
// (com.gallevo.sdk.swig.cdetectorlibJNI), which cannot be had here. Plain Java, no native code:
// every object the SWIG classes hold by pointer lives in a handle table (Heap), structs and lists
// are plain Java objects (Structs), the trip processor computes from the GPS and motion it is fed
// with simple rules (FakeTripProcessor), and the scorer scores from the events it is given
// (FakeTripScorer); the module functions below hold the library's table of component ids and event
// detectors. Calls that no part of the SDK makes either do a one-line struct or list operation or
// throw UnsupportedOperationException.
// No libzdcd.so exists: the SDK loads the library through JniLoader with ReLinker, whose
// System.loadLibrary call Robolectric turns into a no-op (ReLinker is in instrumentedPackages in
// robolectric.properties).
package com.gallevo.sdk.swig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class cdetectorlibJNI {
  private cdetectorlibJNI() {
  }

  /**
   * Entry points that throw the exception built here fail on every call in this stub, whatever
   * their arguments, where the native SWIG entry point of the same name runs the library's code
   * and returns.
   */
  private static UnsupportedOperationException unsupported(String call) {
    return new UnsupportedOperationException(call + " is not provided by the zdcd stand-in");
  }

  /** The object a CSensorsBufferedForwarder points to: it forwards batches to its processor. */
  private static final class Forwarder {
    final FakeTripProcessor processor;

    Forwarder(FakeTripProcessor processor) {
      this.processor = processor;
    }
  }

  // ---- module functions: the library's component ids and event detectors ----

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

  /** The event detectors, with the event type each reports. */
  private static final Map<String, CEventType> EVENT_DETECTORS = new HashMap<String, CEventType>();

  static {
    EVENT_DETECTORS.put(RAPID_ACCELERATION_V1, CEventType.AggressiveAcceleration);
    EVENT_DETECTORS.put(OVERSPEEDING_POSTED_SPEEDS_V1, CEventType.OverSpeeding);
    EVENT_DETECTORS.put(OVERSPEEDING_NO_POSTED_SPEEDS_V1, CEventType.OverSpeeding);
    EVENT_DETECTORS.put(OVERSPEEDING_V1_EXTERNAL, CEventType.OverSpeeding);
    EVENT_DETECTORS.put(HARD_TURN_V1, CEventType.HardTurn);
    EVENT_DETECTORS.put(COLLISION_V1, CEventType.Collision);
  }

  /** The event type an event detector reports, null for ids that are none. */
  static CEventType eventTypeOf(String detectorId) {
    return EVENT_DETECTORS.get(detectorId);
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

  /** "" for the SDK's own event types, such as hard brake and phone use. */
  public static String getDefaultEventDetector(int eventType) {
    switch (CEventType.swigToEnum(eventType)) {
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

  // ---- struct fields ----

  public static String CEvent_data_get(long self, CEvent jself) {
    return Heap.<Structs.Event>get(self).data;
  }

  public static void CEvent_data_set(long self, CEvent jself, String value) {
    Heap.<Structs.Event>get(self).data = value;
  }

  public static String CEvent_eventDetectorId_get(long self, CEvent jself) {
    return Heap.<Structs.Event>get(self).eventDetectorId;
  }

  public static void CEvent_eventDetectorId_set(long self, CEvent jself, String value) {
    Heap.<Structs.Event>get(self).eventDetectorId = value;
  }

  public static int CEvent_eventType_get(long self, CEvent jself) {
    return Heap.<Structs.Event>get(self).eventType;
  }

  public static void CEvent_eventType_set(long self, CEvent jself, int value) {
    Heap.<Structs.Event>get(self).eventType = value;
  }

  public static double CEvent_latitudeEnd_get(long self, CEvent jself) {
    return Heap.<Structs.Event>get(self).latitudeEnd;
  }

  public static void CEvent_latitudeEnd_set(long self, CEvent jself, double value) {
    Heap.<Structs.Event>get(self).latitudeEnd = value;
  }

  public static double CEvent_latitudeStart_get(long self, CEvent jself) {
    return Heap.<Structs.Event>get(self).latitudeStart;
  }

  public static void CEvent_latitudeStart_set(long self, CEvent jself, double value) {
    Heap.<Structs.Event>get(self).latitudeStart = value;
  }

  public static double CEvent_longitudeEnd_get(long self, CEvent jself) {
    return Heap.<Structs.Event>get(self).longitudeEnd;
  }

  public static void CEvent_longitudeEnd_set(long self, CEvent jself, double value) {
    Heap.<Structs.Event>get(self).longitudeEnd = value;
  }

  public static double CEvent_longitudeStart_get(long self, CEvent jself) {
    return Heap.<Structs.Event>get(self).longitudeStart;
  }

  public static void CEvent_longitudeStart_set(long self, CEvent jself, double value) {
    Heap.<Structs.Event>get(self).longitudeStart = value;
  }

  public static int CEvent_severity_get(long self, CEvent jself) {
    return Heap.<Structs.Event>get(self).severity;
  }

  public static void CEvent_severity_set(long self, CEvent jself, int value) {
    Heap.<Structs.Event>get(self).severity = value;
  }

  public static long CEvent_timestampEnd_get(long self, CEvent jself) {
    return Heap.<Structs.Event>get(self).timestampEnd;
  }

  public static void CEvent_timestampEnd_set(long self, CEvent jself, long value) {
    Heap.<Structs.Event>get(self).timestampEnd = value;
  }

  public static long CEvent_timestamp_get(long self, CEvent jself) {
    return Heap.<Structs.Event>get(self).timestamp;
  }

  public static void CEvent_timestamp_set(long self, CEvent jself, long value) {
    Heap.<Structs.Event>get(self).timestamp = value;
  }

  public static double CMotion_accelerationX_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).accelerationX;
  }

  public static void CMotion_accelerationX_set(long self, CMotion jself, double value) {
    Heap.<Structs.Motion>get(self).accelerationX = value;
  }

  public static double CMotion_accelerationY_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).accelerationY;
  }

  public static void CMotion_accelerationY_set(long self, CMotion jself, double value) {
    Heap.<Structs.Motion>get(self).accelerationY = value;
  }

  public static double CMotion_accelerationZ_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).accelerationZ;
  }

  public static void CMotion_accelerationZ_set(long self, CMotion jself, double value) {
    Heap.<Structs.Motion>get(self).accelerationZ = value;
  }

  public static double CMotion_gyroscopeX_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).gyroscopeX;
  }

  public static void CMotion_gyroscopeX_set(long self, CMotion jself, double value) {
    Heap.<Structs.Motion>get(self).gyroscopeX = value;
  }

  public static double CMotion_gyroscopeY_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).gyroscopeY;
  }

  public static void CMotion_gyroscopeY_set(long self, CMotion jself, double value) {
    Heap.<Structs.Motion>get(self).gyroscopeY = value;
  }

  public static double CMotion_gyroscopeZ_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).gyroscopeZ;
  }

  public static void CMotion_gyroscopeZ_set(long self, CMotion jself, double value) {
    Heap.<Structs.Motion>get(self).gyroscopeZ = value;
  }

  public static double CMotion_pitch_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).pitch;
  }

  public static void CMotion_pitch_set(long self, CMotion jself, double value) {
    Heap.<Structs.Motion>get(self).pitch = value;
  }

  public static double CMotion_quaternionW_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).quaternionW;
  }

  public static void CMotion_quaternionW_set(long self, CMotion jself, double value) {
    Heap.<Structs.Motion>get(self).quaternionW = value;
  }

  public static double CMotion_quaternionX_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).quaternionX;
  }

  public static void CMotion_quaternionX_set(long self, CMotion jself, double value) {
    Heap.<Structs.Motion>get(self).quaternionX = value;
  }

  public static double CMotion_quaternionY_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).quaternionY;
  }

  public static void CMotion_quaternionY_set(long self, CMotion jself, double value) {
    Heap.<Structs.Motion>get(self).quaternionY = value;
  }

  public static double CMotion_quaternionZ_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).quaternionZ;
  }

  public static void CMotion_quaternionZ_set(long self, CMotion jself, double value) {
    Heap.<Structs.Motion>get(self).quaternionZ = value;
  }

  public static double CMotion_roll_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).roll;
  }

  public static void CMotion_roll_set(long self, CMotion jself, double value) {
    Heap.<Structs.Motion>get(self).roll = value;
  }

  public static double CMotion_yaw_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).yaw;
  }

  public static void CMotion_yaw_set(long self, CMotion jself, double value) {
    Heap.<Structs.Motion>get(self).yaw = value;
  }

  public static boolean CMotion_proximity_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).proximity;
  }

  public static void CMotion_proximity_set(long self, CMotion jself, boolean value) {
    Heap.<Structs.Motion>get(self).proximity = value;
  }

  public static long CMotion_timestamp_get(long self, CMotion jself) {
    return Heap.<Structs.Motion>get(self).timestamp;
  }

  public static void CMotion_timestamp_set(long self, CMotion jself, long value) {
    Heap.<Structs.Motion>get(self).timestamp = value;
  }

  public static boolean CSensors_accelerometerAvailable_get(long self, CSensors jself) {
    return Heap.<Structs.Sensors>get(self).accelerometerAvailable;
  }

  public static void CSensors_accelerometerAvailable_set(long self, CSensors jself, boolean value) {
    Heap.<Structs.Sensors>get(self).accelerometerAvailable = value;
  }

  public static boolean CSensors_gpsAvailable_get(long self, CSensors jself) {
    return Heap.<Structs.Sensors>get(self).gpsAvailable;
  }

  public static void CSensors_gpsAvailable_set(long self, CSensors jself, boolean value) {
    Heap.<Structs.Sensors>get(self).gpsAvailable = value;
  }

  public static boolean CSensors_gravityAvailable_get(long self, CSensors jself) {
    return Heap.<Structs.Sensors>get(self).gravityAvailable;
  }

  public static void CSensors_gravityAvailable_set(long self, CSensors jself, boolean value) {
    Heap.<Structs.Sensors>get(self).gravityAvailable = value;
  }

  public static boolean CSensors_gyroscopeAvailable_get(long self, CSensors jself) {
    return Heap.<Structs.Sensors>get(self).gyroscopeAvailable;
  }

  public static void CSensors_gyroscopeAvailable_set(long self, CSensors jself, boolean value) {
    Heap.<Structs.Sensors>get(self).gyroscopeAvailable = value;
  }

  public static boolean CSensors_magnetometerAvailable_get(long self, CSensors jself) {
    return Heap.<Structs.Sensors>get(self).magnetometerAvailable;
  }

  public static void CSensors_magnetometerAvailable_set(long self, CSensors jself, boolean value) {
    Heap.<Structs.Sensors>get(self).magnetometerAvailable = value;
  }

  public static boolean CSensors_proximityAvailable_get(long self, CSensors jself) {
    return Heap.<Structs.Sensors>get(self).proximityAvailable;
  }

  public static void CSensors_proximityAvailable_set(long self, CSensors jself, boolean value) {
    Heap.<Structs.Sensors>get(self).proximityAvailable = value;
  }

  public static String CTripInfo_countryCode_get(long self, CTripInfo jself) {
    return Heap.<Structs.TripInfo>get(self).countryCode;
  }

  public static void CTripInfo_countryCode_set(long self, CTripInfo jself, String value) {
    Heap.<Structs.TripInfo>get(self).countryCode = value;
  }

  public static double CTripInfo_distance_get(long self, CTripInfo jself) {
    return Heap.<Structs.TripInfo>get(self).distance;
  }

  public static void CTripInfo_distance_set(long self, CTripInfo jself, double value) {
    Heap.<Structs.TripInfo>get(self).distance = value;
  }

  public static long CTripInfo_nonIdleTimeMillisecond_get(long self, CTripInfo jself) {
    return Heap.<Structs.TripInfo>get(self).nonIdleTimeMillisecond;
  }

  public static void CTripInfo_nonIdleTimeMillisecond_set(long self, CTripInfo jself, long value) {
    Heap.<Structs.TripInfo>get(self).nonIdleTimeMillisecond = value;
  }

  public static short CTripInfo_numTotalLeftTurns_get(long self, CTripInfo jself) {
    return Heap.<Structs.TripInfo>get(self).numTotalLeftTurns;
  }

  public static void CTripInfo_numTotalLeftTurns_set(long self, CTripInfo jself, short value) {
    Heap.<Structs.TripInfo>get(self).numTotalLeftTurns = value;
  }

  public static short CTripInfo_numTotalRightTurns_get(long self, CTripInfo jself) {
    return Heap.<Structs.TripInfo>get(self).numTotalRightTurns;
  }

  public static void CTripInfo_numTotalRightTurns_set(long self, CTripInfo jself, short value) {
    Heap.<Structs.TripInfo>get(self).numTotalRightTurns = value;
  }

  public static double CTripProcessor_TripSummary_mountFraction_get(long self, CTripProcessor.TripSummary jself) {
    return Heap.<Structs.TripSummary>get(self).mountFraction;
  }

  public static void CTripProcessor_TripSummary_mountFraction_set(long self, CTripProcessor.TripSummary jself, double value) {
    Heap.<Structs.TripSummary>get(self).mountFraction = value;
  }

  public static long CTripProcessor_TripSummary_nonIdleTimeMilliseconds_get(long self, CTripProcessor.TripSummary jself) {
    return Heap.<Structs.TripSummary>get(self).nonIdleTimeMilliseconds;
  }

  public static void CTripProcessor_TripSummary_nonIdleTimeMilliseconds_set(long self, CTripProcessor.TripSummary jself, long value) {
    Heap.<Structs.TripSummary>get(self).nonIdleTimeMilliseconds = value;
  }

  public static short CTripProcessor_TripSummary_numTotalLeftTurns_get(long self, CTripProcessor.TripSummary jself) {
    return Heap.<Structs.TripSummary>get(self).numTotalLeftTurns;
  }

  public static void CTripProcessor_TripSummary_numTotalLeftTurns_set(long self, CTripProcessor.TripSummary jself, short value) {
    Heap.<Structs.TripSummary>get(self).numTotalLeftTurns = value;
  }

  public static short CTripProcessor_TripSummary_numTotalRightTurns_get(long self, CTripProcessor.TripSummary jself) {
    return Heap.<Structs.TripSummary>get(self).numTotalRightTurns;
  }

  public static void CTripProcessor_TripSummary_numTotalRightTurns_set(long self, CTripProcessor.TripSummary jself, short value) {
    Heap.<Structs.TripSummary>get(self).numTotalRightTurns = value;
  }

  public static double CTripProcessor_TripSummary_pgrDistanceFraction_get(long self, CTripProcessor.TripSummary jself) {
    return Heap.<Structs.TripSummary>get(self).pgrDistanceFraction;
  }

  public static void CTripProcessor_TripSummary_pgrDistanceFraction_set(long self, CTripProcessor.TripSummary jself, double value) {
    Heap.<Structs.TripSummary>get(self).pgrDistanceFraction = value;
  }

  public static double CTripScore_hardBrakeScore_get(long self, CTripScore jself) {
    return Heap.<Structs.TripScore>get(self).hardBrakeScore;
  }

  public static void CTripScore_hardBrakeScore_set(long self, CTripScore jself, double value) {
    Heap.<Structs.TripScore>get(self).hardBrakeScore = value;
  }

  public static double CTripScore_hardTurnScore_get(long self, CTripScore jself) {
    return Heap.<Structs.TripScore>get(self).hardTurnScore;
  }

  public static void CTripScore_hardTurnScore_set(long self, CTripScore jself, double value) {
    Heap.<Structs.TripScore>get(self).hardTurnScore = value;
  }

  public static double CTripScore_overspeedingScore_get(long self, CTripScore jself) {
    return Heap.<Structs.TripScore>get(self).overspeedingScore;
  }

  public static void CTripScore_overspeedingScore_set(long self, CTripScore jself, double value) {
    Heap.<Structs.TripScore>get(self).overspeedingScore = value;
  }

  public static double CTripScore_phoneUseScore_get(long self, CTripScore jself) {
    return Heap.<Structs.TripScore>get(self).phoneUseScore;
  }

  public static void CTripScore_phoneUseScore_set(long self, CTripScore jself, double value) {
    Heap.<Structs.TripScore>get(self).phoneUseScore = value;
  }

  public static double CTripScore_rapidAccelerationScore_get(long self, CTripScore jself) {
    return Heap.<Structs.TripScore>get(self).rapidAccelerationScore;
  }

  public static void CTripScore_rapidAccelerationScore_set(long self, CTripScore jself, double value) {
    Heap.<Structs.TripScore>get(self).rapidAccelerationScore = value;
  }

  public static double CTripScore_gallevoScore_get(long self, CTripScore jself) {
    return Heap.<Structs.TripScore>get(self).gallevoScore;
  }

  public static void CTripScore_gallevoScore_set(long self, CTripScore jself, double value) {
    Heap.<Structs.TripScore>get(self).gallevoScore = value;
  }

  public static int CTripScore_hardBrakeRating_get(long self, CTripScore jself) {
    return Heap.<Structs.TripScore>get(self).hardBrakeRating;
  }

  public static void CTripScore_hardBrakeRating_set(long self, CTripScore jself, int value) {
    Heap.<Structs.TripScore>get(self).hardBrakeRating = value;
  }

  public static int CTripScore_hardTurnRating_get(long self, CTripScore jself) {
    return Heap.<Structs.TripScore>get(self).hardTurnRating;
  }

  public static void CTripScore_hardTurnRating_set(long self, CTripScore jself, int value) {
    Heap.<Structs.TripScore>get(self).hardTurnRating = value;
  }

  public static int CTripScore_overspeedingRating_get(long self, CTripScore jself) {
    return Heap.<Structs.TripScore>get(self).overspeedingRating;
  }

  public static void CTripScore_overspeedingRating_set(long self, CTripScore jself, int value) {
    Heap.<Structs.TripScore>get(self).overspeedingRating = value;
  }

  public static int CTripScore_phoneUseRating_get(long self, CTripScore jself) {
    return Heap.<Structs.TripScore>get(self).phoneUseRating;
  }

  public static void CTripScore_phoneUseRating_set(long self, CTripScore jself, int value) {
    Heap.<Structs.TripScore>get(self).phoneUseRating = value;
  }

  public static int CTripScore_rapidAccelerationRating_get(long self, CTripScore jself) {
    return Heap.<Structs.TripScore>get(self).rapidAccelerationRating;
  }

  public static void CTripScore_rapidAccelerationRating_set(long self, CTripScore jself, int value) {
    Heap.<Structs.TripScore>get(self).rapidAccelerationRating = value;
  }

  public static String CTripProcessor_Config_countryCode_get(long self, CTripProcessor.Config jself) {
    return Heap.<Structs.ProcessorConfig>get(self).countryCode;
  }

  public static void CTripProcessor_Config_countryCode_set(long self, CTripProcessor.Config jself, String value) {
    Heap.<Structs.ProcessorConfig>get(self).countryCode = value;
  }

  public static String CTripProcessor_Config_deviceType_get(long self, CTripProcessor.Config jself) {
    return Heap.<Structs.ProcessorConfig>get(self).deviceType;
  }

  public static void CTripProcessor_Config_deviceType_set(long self, CTripProcessor.Config jself, String value) {
    Heap.<Structs.ProcessorConfig>get(self).deviceType = value;
  }

  public static boolean CTripProcessor_Config_enableSensorFusionSampling_get(long self, CTripProcessor.Config jself) {
    return Heap.<Structs.ProcessorConfig>get(self).enableSensorFusionSampling;
  }

  public static void CTripProcessor_Config_enableSensorFusionSampling_set(long self, CTripProcessor.Config jself, boolean value) {
    Heap.<Structs.ProcessorConfig>get(self).enableSensorFusionSampling = value;
  }

  public static int CLoggerConfig_logLevel_get(long self, CLoggerConfig jself) {
    return Heap.<Structs.LoggerConfig>get(self).logLevel;
  }

  public static void CLoggerConfig_logLevel_set(long self, CLoggerConfig jself, int value) {
    Heap.<Structs.LoggerConfig>get(self).logLevel = value;
  }

  public static String CEventData_detectorId_get(long self, CEventData jself) {
    return Heap.<Structs.EventData>get(self).detectorId;
  }

  public static void CEventData_detectorId_set(long self, CEventData jself, String value) {
    Heap.<Structs.EventData>get(self).detectorId = value;
  }

  // ---- struct-typed members (a pointer to the member; set copies the value) ----

  public static long CEventData_events_get(long self, CEventData jself) {
    return Heap.<Structs.EventData>get(self).events;
  }

  public static void CEventData_events_set(long self, CEventData jself, long value, CEventList jvalue) {
    Structs.EventData data = Heap.get(self);
    Heap.<Structs.StructList>get(data.events).copyEventsFrom(Heap.<Structs.StructList>get(value));
  }

  public static long CTripProcessor_Config_loggerConfig_get(long self, CTripProcessor.Config jself) {
    return Heap.<Structs.ProcessorConfig>get(self).loggerConfig;
  }

  public static void CTripProcessor_Config_loggerConfig_set(long self, CTripProcessor.Config jself,
                                                            long value, CLoggerConfig jvalue) {
    Structs.ProcessorConfig config = Heap.get(self);
    Heap.<Structs.LoggerConfig>get(config.loggerConfig).copyFrom(Heap.<Structs.LoggerConfig>get(value));
  }

  public static long CTripProcessor_Config_sensors_get(long self, CTripProcessor.Config jself) {
    return Heap.<Structs.ProcessorConfig>get(self).sensors;
  }

  public static void CTripProcessor_Config_sensors_set(long self, CTripProcessor.Config jself,
                                                       long value, CSensors jvalue) {
    Structs.ProcessorConfig config = Heap.get(self);
    Structs.Sensors copy = Heap.<Structs.Sensors>get(value).copy();
    Structs.Sensors member = Heap.get(config.sensors);
    member.accelerometerAvailable = copy.accelerometerAvailable;
    member.gpsAvailable = copy.gpsAvailable;
    member.gravityAvailable = copy.gravityAvailable;
    member.gyroscopeAvailable = copy.gyroscopeAvailable;
    member.magnetometerAvailable = copy.magnetometerAvailable;
    member.proximityAvailable = copy.proximityAvailable;
  }

  public static long CTripScorer_Config_loggerConfig_get(long self, CTripScorer.Config jself) {
    return Heap.<Structs.ScorerConfig>get(self).loggerConfig;
  }

  public static void CTripScorer_Config_loggerConfig_set(long self, CTripScorer.Config jself,
                                                         long value, CLoggerConfig jvalue) {
    Structs.ScorerConfig config = Heap.get(self);
    Heap.<Structs.LoggerConfig>get(config.loggerConfig).copyFrom(Heap.<Structs.LoggerConfig>get(value));
  }

  /** The sink is a Java object with no native peer, so there is no pointer to give back. */
  public static long CLoggerConfig_loggerSink_get(long self, CLoggerConfig jself) {
    throw unsupported("CLoggerConfig_loggerSink_get");
  }

  public static void CLoggerConfig_loggerSink_set(long self, CLoggerConfig jself, long value,
                                                  CLoggerSink jvalue) {
    // The long value is ignored and only the Java sink object is kept, unlike a SWIG setter for a
    // pointer member, which stores the C++ pointer and keeps no reference to the Java proxy.
    Heap.<Structs.LoggerConfig>get(self).sink = jvalue;
  }

  // ---- constructors and destructors ----

  public static long new_CEvent__SWIG_0() {
    return Heap.alloc(new Structs.Event());
  }

  public static long new_CEvent__SWIG_1(long timestamp, long timestampEnd, int eventType,
                                        double latitudeStart, double longitudeStart,
                                        double latitudeEnd, double longitudeEnd, int severity,
                                        String data, String eventDetectorId) {
    throw unsupported("new_CEvent__SWIG_1");
  }

  public static long new_CEventData() {
    return Heap.alloc(new Structs.EventData());
  }

  public static long new_CEventList__SWIG_0() {
    return Heap.alloc(new Structs.StructList());
  }

  public static long new_CEventList__SWIG_1(long size) {
    throw unsupported("new_CEventList__SWIG_1");
  }

  public static long new_CEventDataList__SWIG_0() {
    return Heap.alloc(new Structs.StructList());
  }

  public static long new_CEventDataList__SWIG_1(long size) {
    throw unsupported("new_CEventDataList__SWIG_1");
  }

  public static long new_CStringList__SWIG_0() {
    return Heap.alloc(new Structs.StringList());
  }

  public static long new_CStringList__SWIG_1(long capacity) {
    throw unsupported("new_CStringList__SWIG_1");
  }

  public static long new_CHardTurnEvent() {
    throw unsupported("new_CHardTurnEvent");
  }

  public static long new_CLoggerConfig__SWIG_0() {
    return Heap.alloc(new Structs.LoggerConfig());
  }

  public static long new_CLoggerConfig__SWIG_1(int level, long sink, CLoggerSink jsink) {
    Structs.LoggerConfig config = new Structs.LoggerConfig();
    config.logLevel = level;
    // The sink's long pointer argument is ignored and the Java object is stored instead, as in
    // CLoggerConfig_loggerSink_set.
    config.sink = jsink;
    return Heap.alloc(config);
  }

  public static long new_CMotion__SWIG_0() {
    return Heap.alloc(new Structs.Motion());
  }

  public static long new_CMotion__SWIG_1(double accelerationX, double accelerationY,
                                         double accelerationZ, double gyroscopeX, double gyroscopeY,
                                         double gyroscopeZ, double pitch, double quaternionW,
                                         double quaternionX, double quaternionY, double quaternionZ,
                                         double roll, double yaw, boolean proximity, long timestamp) {
    Structs.Motion motion = new Structs.Motion();
    motion.accelerationX = accelerationX;
    motion.accelerationY = accelerationY;
    motion.accelerationZ = accelerationZ;
    motion.gyroscopeX = gyroscopeX;
    motion.gyroscopeY = gyroscopeY;
    motion.gyroscopeZ = gyroscopeZ;
    motion.pitch = pitch;
    motion.quaternionW = quaternionW;
    motion.quaternionX = quaternionX;
    motion.quaternionY = quaternionY;
    motion.quaternionZ = quaternionZ;
    motion.roll = roll;
    motion.yaw = yaw;
    motion.proximity = proximity;
    motion.timestamp = timestamp;
    return Heap.alloc(motion);
  }

  public static long new_CMotion__SWIG_2(long other, CMotion jother) {
    throw unsupported("new_CMotion__SWIG_2");
  }

  public static long new_CSensors() {
    return Heap.alloc(new Structs.Sensors());
  }

  public static long new_CSensorsBufferedForwarder(long trip, CTripProcessor jtrip) {
    return Heap.alloc(new Forwarder(Heap.<FakeTripProcessor>get(trip)));
  }

  public static long new_CTripFeatures() {
    return Heap.alloc(new Structs.TripFeatures());
  }

  public static long new_CTripInfo() {
    return Heap.alloc(new Structs.TripInfo());
  }

  /**
   * The processor keeps the callback's Java object (connected by director_connect), so the
   * callback lives as long as the processor.
   */
  public static long new_CTripProcessor(long config, CTripProcessor.Config jconfig, long callback,
                                        CTripProcessor.Callback jcallback) {
    Structs.ProcessorConfig processorConfig = config == 0 ? null : Heap.<Structs.ProcessorConfig>get(config);
    CTripProcessor.Callback self = callback == 0 ? null : Heap.<Structs.Director>get(callback).self;
    return Heap.alloc(new FakeTripProcessor(processorConfig, self));
  }

  public static long new_CTripProcessor_Callback() {
    return Heap.alloc(new Structs.Director());
  }

  public static long new_CTripProcessor_Config() {
    return Heap.alloc(new Structs.ProcessorConfig());
  }

  public static long new_CTripProcessor_TripSummary() {
    return Heap.alloc(new Structs.TripSummary());
  }

  public static long new_CTripScore() {
    return Heap.alloc(new Structs.TripScore());
  }

  public static long new_CTripScorer(long config, CTripScorer.Config jconfig) {
    return Heap.alloc(new FakeTripScorer(config == 0 ? null : Heap.<Structs.ScorerConfig>get(config)));
  }

  public static long new_CTripScorer_Config() {
    return Heap.alloc(new Structs.ScorerConfig());
  }

  public static void delete_CEvent(long self) {
    Heap.free(self);
  }

  public static void delete_CEventData(long self) {
    Heap.free(self);
  }

  public static void delete_CEventDataList(long self) {
    Heap.free(self);
  }

  public static void delete_CEventList(long self) {
    Heap.free(self);
  }

  public static void delete_CHardTurnEvent(long self) {
    Heap.free(self);
  }

  public static void delete_CLoggerConfig(long self) {
    Heap.free(self);
  }

  public static void delete_CMotion(long self) {
    Heap.free(self);
  }

  public static void delete_CSensors(long self) {
    Heap.free(self);
  }

  public static void delete_CSensorsBufferedForwarder(long self) {
    Heap.free(self);
  }

  public static void delete_CStringList(long self) {
    Heap.free(self);
  }

  public static void delete_CTripFeatures(long self) {
    Heap.free(self);
  }

  public static void delete_CTripInfo(long self) {
    Heap.free(self);
  }

  public static void delete_CTripProcessor(long self) {
    Heap.free(self);
  }

  public static void delete_CTripProcessor_Callback(long self) {
    Heap.free(self);
  }

  public static void delete_CTripProcessor_Config(long self) {
    Heap.free(self);
  }

  public static void delete_CTripProcessor_TripSummary(long self) {
    Heap.free(self);
  }

  public static void delete_CTripScore(long self) {
    Heap.free(self);
  }

  public static void delete_CTripScorer(long self) {
    Heap.free(self);
  }

  public static void delete_CTripScorer_Config(long self) {
    Heap.free(self);
  }

  // ---- lists ----

  public static void CStringList_add(long self, CStringList jself, String value) {
    Heap.<Structs.StringList>get(self).elements.add(value);
  }

  public static long CStringList_capacity(long self, CStringList jself) {
    throw unsupported("CStringList_capacity");
  }

  public static void CStringList_clear(long self, CStringList jself) {
    Heap.<Structs.StringList>get(self).elements.clear();
  }

  public static String CStringList_get(long self, CStringList jself, int index) {
    return Heap.<Structs.StringList>get(self).elements.get(index);
  }

  public static boolean CStringList_isEmpty(long self, CStringList jself) {
    return Heap.<Structs.StringList>get(self).elements.isEmpty();
  }

  public static void CStringList_reserve(long self, CStringList jself, long capacity) {
    throw unsupported("CStringList_reserve");
  }

  public static void CStringList_set(long self, CStringList jself, int index, String value) {
    Heap.<Structs.StringList>get(self).elements.set(index, value);
  }

  public static long CStringList_size(long self, CStringList jself) {
    return Heap.<Structs.StringList>get(self).elements.size();
  }

  /** Adds a copy of the event. */
  public static void CEventList_add(long self, CEventList jself, long value, CEvent jvalue) {
    Heap.<Structs.StructList>get(self).elements.add(Heap.alloc(Heap.<Structs.Event>get(value).copy()));
  }

  public static long CEventList_capacity(long self, CEventList jself) {
    throw unsupported("CEventList_capacity");
  }

  public static void CEventList_clear(long self, CEventList jself) {
    Heap.<Structs.StructList>get(self).freeMembers();
  }

  /** A pointer to the element, owned by the list. */
  public static long CEventList_get(long self, CEventList jself, int index) {
    return Heap.<Structs.StructList>get(self).elements.get(index);
  }

  public static boolean CEventList_isEmpty(long self, CEventList jself) {
    return Heap.<Structs.StructList>get(self).elements.isEmpty();
  }

  public static void CEventList_reserve(long self, CEventList jself, long capacity) {
    throw unsupported("CEventList_reserve");
  }

  public static void CEventList_set(long self, CEventList jself, int index, long value, CEvent jvalue) {
    throw unsupported("CEventList_set");
  }

  public static long CEventList_size(long self, CEventList jself) {
    return Heap.<Structs.StructList>get(self).elements.size();
  }

  /** Adds a copy of the event data, with copies of its events. */
  public static void CEventDataList_add(long self, CEventDataList jself, long value, CEventData jvalue) {
    Heap.<Structs.StructList>get(self).elements.add(Heap.alloc(Heap.<Structs.EventData>get(value).copy()));
  }

  public static long CEventDataList_capacity(long self, CEventDataList jself) {
    throw unsupported("CEventDataList_capacity");
  }

  public static void CEventDataList_clear(long self, CEventDataList jself) {
    Heap.<Structs.StructList>get(self).freeMembers();
  }

  public static long CEventDataList_get(long self, CEventDataList jself, int index) {
    return Heap.<Structs.StructList>get(self).elements.get(index);
  }

  public static boolean CEventDataList_isEmpty(long self, CEventDataList jself) {
    return Heap.<Structs.StructList>get(self).elements.isEmpty();
  }

  public static void CEventDataList_reserve(long self, CEventDataList jself, long capacity) {
    throw unsupported("CEventDataList_reserve");
  }

  public static void CEventDataList_set(long self, CEventDataList jself, int index, long value,
                                        CEventData jvalue) {
    throw unsupported("CEventDataList_set");
  }

  public static long CEventDataList_size(long self, CEventDataList jself) {
    return Heap.<Structs.StructList>get(self).elements.size();
  }

  public static void CTripFeatures_add(long self, CTripFeatures jself, String key, String value) {
    Heap.<Structs.TripFeatures>get(self).put(key, value);
  }

  public static boolean CTripFeatures_hasKey(long self, CTripFeatures jself, String key) {
    return Heap.<Structs.TripFeatures>get(self).containsKey(key);
  }

  public static long CTripFeatures_keys(long self, CTripFeatures jself) {
    Structs.StringList keys = new Structs.StringList();
    keys.elements.addAll(Heap.<Structs.TripFeatures>get(self).keySet());
    return Heap.alloc(keys);
  }

  /** The value of a key, "" for a key it does not have. */
  public static String CTripFeatures_value(long self, CTripFeatures jself, String key) {
    String value = Heap.<Structs.TripFeatures>get(self).get(key);
    return value == null ? "" : value;
  }

  // ---- hard turn event ----

  public static String CHardTurnEvent_turnTypeKey() {
    return "turn_type";
  }

  public static String CHardTurnEvent_turnTypeToString(int turnType) {
    return CHardTurnEvent.TurnType.swigToEnum(turnType).name();
  }

  /** -1 for a name that is no turn type. */
  public static int CHardTurnEvent_turnTypeFromString(String name) {
    for (CHardTurnEvent.TurnType type : CHardTurnEvent.TurnType.values()) {
      if (type.name().equals(name)) {
        return type.swigValue();
      }
    }
    return -1;
  }

  // ---- trip processor callback (director) ----

  public static void CTripProcessor_Callback_director_connect(CTripProcessor.Callback self, long cPtr,
                                                              boolean memOwn, boolean weakGlobal) {
    // memOwn and weakGlobal are ignored in this stub, which keeps a plain strong Java reference.
    // SWIG's director_connect holds the Java object through a JNI global reference, or through a
    // weak global reference when weakGlobal is true.
    Heap.<Structs.Director>get(cPtr).self = self;
  }

  /**
   * Does nothing in this stub, unlike SWIG's change_ownership, which switches the director's hold
   * on its Java object between a weak and a strong global reference.
   */
  public static void CTripProcessor_Callback_change_ownership(CTripProcessor.Callback self, long cPtr,
                                                              boolean takeOwnership) {
  }

  // The base callback does nothing with what it is told; subclasses override these.

  public static void CTripProcessor_Callback_saveEvent(long self, CTripProcessor.Callback jself,
                                                       long event, CEvent jevent) {
  }

  public static void CTripProcessor_Callback_saveTripTrailPoint(long self, CTripProcessor.Callback jself,
                                                                long point, CTripTrailPoint jpoint) {
  }

  public static void CTripProcessor_Callback_walkingDetected(long self, CTripProcessor.Callback jself,
                                                             long timestamp) {
  }

  public static void CTripProcessor_Callback_walkingStopped(long self, CTripProcessor.Callback jself,
                                                            long timestamp) {
  }

  // ---- trip processor ----

  private static FakeTripProcessor processor(long self) {
    return Heap.get(self);
  }

  public static void CTripProcessor_startTrip(long self, CTripProcessor jself, long timestamp, int reason) {
    processor(self).startTrip(timestamp, reason);
  }

  public static void CTripProcessor_endTrip(long self, CTripProcessor jself, long timestamp, long gps,
                                            CGps jgps, int reason) {
    processor(self).endTrip(timestamp, jgps, reason);
  }

  public static void CTripProcessor_processGps(long self, CTripProcessor jself, long gps, CGps jgps) {
    processor(self).processGps(jgps);
  }

  public static void CTripProcessor_processHighFreqGps(long self, CTripProcessor jself, long gps, CGps jgps) {
    processor(self).processGps(jgps);
  }

  public static void CTripProcessor_processMotion(long self, CTripProcessor jself, long motion,
                                                  CMotion jmotion) {
    processor(self).processMotion(motion == 0 ? null : Heap.<Structs.Motion>get(motion));
  }

  public static void CTripProcessor_process100HzAcc(long self, CTripProcessor jself, long timestamp,
                                                    double x, double y, double z) {
    processor(self).process100HzAcc(timestamp, x, y, z);
  }

  public static void CSensorsBufferedForwarder_process100HzAcc(
      long self, CSensorsBufferedForwarder jself,
      long t1, double x1, double y1, double z1, long t2, double x2, double y2, double z2,
      long t3, double x3, double y3, double z3, long t4, double x4, double y4, double z4,
      long t5, double x5, double y5, double z5) {
    FakeTripProcessor processor = Heap.<Forwarder>get(self).processor;
    processor.process100HzAcc(t1, x1, y1, z1);
    processor.process100HzAcc(t2, x2, y2, z2);
    processor.process100HzAcc(t3, x3, y3, z3);
    processor.process100HzAcc(t4, x4, y4, z4);
    processor.process100HzAcc(t5, x5, y5, z5);
  }

  public static void CTripProcessor_processCpuUsage(long self, CTripProcessor jself, long timestamp,
                                                    short cpuUsage) {
    throw unsupported("CTripProcessor_processCpuUsage");
  }

  public static boolean CTripProcessor_isCollisionInProcess(long self, CTripProcessor jself) {
    return processor(self).isCollisionInProcess();
  }

  public static long CTripProcessor_getTripSummary(long self, CTripProcessor jself) {
    return Heap.alloc(processor(self).summary());
  }

  public static long CTripProcessor_getTripFeatures(long self, CTripProcessor jself) {
    return Heap.alloc(processor(self).features());
  }

  private static long stringList(ArrayList<String> values) {
    Structs.StringList list = new Structs.StringList();
    list.elements.addAll(values);
    return Heap.alloc(list);
  }

  public static long CTripProcessor_getEnabledComponentsList(long self, CTripProcessor jself) {
    return stringList(processor(self).enabledComponents());
  }

  public static long CTripProcessor_getEnabledEventDetectorComponentsList(long self, CTripProcessor jself) {
    throw unsupported("CTripProcessor_getEnabledEventDetectorComponentsList");
  }

  public static long CTripProcessor_getEnabledNonEventDetectorComponentsList(long self,
                                                                             CTripProcessor jself) {
    throw unsupported("CTripProcessor_getEnabledNonEventDetectorComponentsList");
  }

  public static int CTripProcessor_enableEventDetector__SWIG_0(long self, CTripProcessor jself,
                                                               String configName) {
    return processor(self).enableEventDetector(configName, null);
  }

  public static int CTripProcessor_enableEventDetector__SWIG_1(long self, CTripProcessor jself,
                                                               String configName, byte[] configBuffer) {
    return processor(self).enableEventDetector(configName, configBuffer);
  }

  public static int CTripProcessor_disableAllEventDetectors(long self, CTripProcessor jself) {
    return processor(self).disableAllEventDetectors();
  }

  public static int CTripProcessor_enableTripTrailGenerator(long self, CTripProcessor jself) {
    return processor(self).enableComponent(TRIP_TRAIL_GENERATOR);
  }

  public static int CTripProcessor_disableTripTrailGenerator(long self, CTripProcessor jself) {
    return processor(self).disableComponent(TRIP_TRAIL_GENERATOR);
  }

  public static int CTripProcessor_enableWalkingDetector(long self, CTripProcessor jself) {
    return processor(self).enableComponent(WALKING_DETECTOR);
  }

  public static int CTripProcessor_disableWalkingDetector(long self, CTripProcessor jself) {
    return processor(self).disableComponent(WALKING_DETECTOR);
  }

  public static int CTripProcessor_enablePgrDistanceCalculator(long self, CTripProcessor jself) {
    return processor(self).enableComponent(PGR_DISTANCE_CALCULATOR);
  }

  public static int CTripProcessor_disablePgrDistanceCalculator(long self, CTripProcessor jself) {
    return processor(self).disableComponent(PGR_DISTANCE_CALCULATOR);
  }

  public static int CTripProcessor_enableMountFractionCalculator(long self, CTripProcessor jself) {
    return processor(self).enableComponent(MOUNT_FRACTION_CALCULATOR);
  }

  public static int CTripProcessor_disableMountFractionCalculator(long self, CTripProcessor jself) {
    return processor(self).disableComponent(MOUNT_FRACTION_CALCULATOR);
  }

  public static int CTripProcessor_enableDvpDetector(long self, CTripProcessor jself) {
    throw unsupported("CTripProcessor_enableDvpDetector");
  }

  public static int CTripProcessor_disableDvpDetector(long self, CTripProcessor jself) {
    throw unsupported("CTripProcessor_disableDvpDetector");
  }

  public static int CTripProcessor_enableDvpDetectorV2(long self, CTripProcessor jself) {
    return processor(self).enableComponent(DVP_DETECTOR_V2);
  }

  public static int CTripProcessor_disableDvpDetectorV2(long self, CTripProcessor jself) {
    return processor(self).disableComponent(DVP_DETECTOR_V2);
  }

  // The stand-in has no bicycling or transit detector: enabling them reports NOT_SUPPORTED.

  public static int CTripProcessor_enableBicyclingDetector(long self, CTripProcessor jself) {
    return CComponentEnableStatus.ERR_COMPONENT_NOT_SUPPORTED.swigValue();
  }

  public static int CTripProcessor_disableBicyclingDetector(long self, CTripProcessor jself) {
    return CComponentDisableStatus.ERR_COMPONENT_NOT_SUPPORTED.swigValue();
  }

  public static boolean CTripProcessor_isBicyclingTrip(long self, CTripProcessor jself) {
    throw unsupported("CTripProcessor_isBicyclingTrip");
  }

  public static int CTripProcessor_enableTransitDetector(long self, CTripProcessor jself, long dataSource,
                                                         CDataSource jdataSource) {
    return CComponentEnableStatus.ERR_COMPONENT_NOT_SUPPORTED.swigValue();
  }

  public static int CTripProcessor_disableTransitDetector(long self, CTripProcessor jself) {
    return CComponentDisableStatus.ERR_COMPONENT_NOT_SUPPORTED.swigValue();
  }

  public static boolean CTripProcessor_isTransitTrip(long self, CTripProcessor jself) {
    throw unsupported("CTripProcessor_isTransitTrip");
  }

  public static boolean CTripProcessor_addTransitGisData(long self, CTripProcessor jself, byte[] data) {
    throw unsupported("CTripProcessor_addTransitGisData");
  }

  public static void CTripProcessor_clearTransitGisData(long self, CTripProcessor jself) {
    throw unsupported("CTripProcessor_clearTransitGisData");
  }

  // ---- trip scorer ----

  public static long CTripScorer_getTripScore(long self, CTripScorer jself, long tripInfo,
                                              CTripInfo jtripInfo, long eventList,
                                              CEventDataList jeventList) {
    FakeTripScorer scorer = Heap.get(self);
    return Heap.alloc(scorer.score(Heap.<Structs.TripInfo>get(tripInfo),
        Heap.<Structs.StructList>get(eventList)));
  }
}
