package com.gallevo.sdk.swig;

/**
 * The detector library's module functions: the ids of its components and its rules for event
 * detectors. SDK configs name event detectors by these ids.
 */
public class cdetectorlib {
  public static String getBicyclingDetectorId() {
    return cdetectorlibJNI.getBicyclingDetectorId();
  }

  public static String getWalkingDetectorId() {
    return cdetectorlibJNI.getWalkingDetectorId();
  }

  public static String getPgrDistanceCalculatorId() {
    return cdetectorlibJNI.getPgrDistanceCalculatorId();
  }

  public static String getDvpDetectorV2Id() {
    return cdetectorlibJNI.getDvpDetectorV2Id();
  }

  public static String getOverspeedingDetectorPostedSpeedsV1Id() {
    return cdetectorlibJNI.getOverspeedingDetectorPostedSpeedsV1Id();
  }

  public static String getOverspeedingDetectorNoPostedSpeedsV1Id() {
    return cdetectorlibJNI.getOverspeedingDetectorNoPostedSpeedsV1Id();
  }

  public static String getOverspeedingDetectorV1ExternalId() {
    return cdetectorlibJNI.getOverspeedingDetectorV1ExternalId();
  }

  public static String getRapidAccelerationDetectorV1Id() {
    return cdetectorlibJNI.getRapidAccelerationDetectorV1Id();
  }

  /**
   * The library's detector for an event type, or "" when it has none.
   */
  public static String getDefaultEventDetector(CEventType eventType) {
    return cdetectorlibJNI.getDefaultEventDetector(eventType.swigValue());
  }

  public static boolean isSupportedEventDetector(String detectorId) {
    return cdetectorlibJNI.isSupportedEventDetector(detectorId);
  }

  public static boolean eventDetectorNeedsSpeedingData(String detectorId) {
    return cdetectorlibJNI.eventDetectorNeedsSpeedingData(detectorId);
  }
}
