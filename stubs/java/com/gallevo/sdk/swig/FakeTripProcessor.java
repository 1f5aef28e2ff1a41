// Part of the stand-in for the native detector library `zdcd` (see cdetectorlibJNI): the trip
// processor behind CTripProcessor. It computes, with simple rules and from nothing but the GPS,
// motion and 100 Hz acceleration it is fed, the trip's distance, non-idle time, turns, trail
// points, walking changes and the events of the enabled detectors, and reports them through the
// CTripProcessor.Callback it was built with.
package com.gallevo.sdk.swig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

final class FakeTripProcessor {
  /** Fixes less accurate than this (meters) are ignored. */
  static final double MAX_ACCURACY_METERS = 65.0;
  /** Speed (m/s) from which time counts as non-idle. */
  static final double MOVING_SPEED = 2.2352;
  /** A fix gap (s) longer than this is not counted as non-idle time. */
  static final double MAX_NON_IDLE_GAP_SECONDS = 30.0;
  static final double TRAIL_SPACING_METERS = 50.0;
  static final double SPEED_LIMIT_MARK_SPACING_METERS = 500.0;
  /** Course change rate (deg/s) at which the vehicle counts as turning, and the rules of a turn. */
  static final double TURNING_RATE = 5.0;
  static final double TURN_MIN_SPEED = 3.0;
  static final double TURN_MIN_DEGREES = 45.0;
  static final double TURN_MAX_GAP_SECONDS = 5.0;
  /** Peak lateral acceleration (m/s2) of a turn that makes it a hard turn, and a high-severity one. */
  static final double HARD_TURN_LATERAL = 4.0;
  static final double HARD_TURN_LATERAL_HIGH = 6.0;
  /** Speed gain (m/s2) between fixes at most 3 s apart that is a rapid acceleration. */
  static final double RAPID_ACCELERATION = 3.0;
  static final double RAPID_ACCELERATION_HIGH = 4.5;
  static final double RAPID_ACCELERATION_MAX_GAP_SECONDS = 3.0;
  /** Overspeeding: above 33.52 m/s, or above the posted limit by 4.4704 m/s, for more than 15 s. */
  static final double OVERSPEED_NO_POSTED = 33.52;
  static final double OVERSPEED_POSTED_MARGIN = 4.4704;
  static final long OVERSPEED_MIN_MILLIS = 15000L;
  /** Miles per hour in one m/s: the factor SpeedingDetector writes event speeds in mph with. */
  static final double MPH_PER_MPS = 2.237414543194531;
  /** Walking: 5 fixes in a row at walking speed; it stops at a fix above 5 m/s. */
  static final double WALKING_MIN_SPEED = 0.3;
  static final double WALKING_MAX_SPEED = 2.5;
  static final int WALKING_FIXES = 5;
  static final double WALKING_STOP_SPEED = 5.0;
  /** Impacts (in g): near collision from 2.5, collision from 4, high severity from 6. */
  static final double GRAVITY = 9.81;
  static final double NEAR_COLLISION_G = 2.5;
  static final double COLLISION_G = 4.0;
  static final double COLLISION_HIGH_G = 6.0;
  static final long IMPACT_REFRACTORY_MILLIS = 10000L;
  static final long COLLISION_IN_PROCESS_MILLIS = 60000L;
  /** Rotation rate (rad/s) under which the phone counts as mounted, and as held still for PGR. */
  static final double MOUNTED_GYRO = 0.1;
  static final double PGR_GYRO = 0.5;

  private static final class Fix {
    final double latitude, longitude, speed, course;
    final long timestamp;

    Fix(double latitude, double longitude, double speed, double course, long timestamp) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.speed = speed;
      this.course = course;
      this.timestamp = timestamp;
    }
  }

  private static final class Episode {
    Fix start, end;
    double peak;
    /** Overspeeding: the speed limit (the posted one, if any), and the speeds above it. */
    double limit = -1;
    double speedSum;
    int speeds;
  }

  private final String countryCode;
  private final String deviceType;
  private final Structs.LoggerConfig logger = new Structs.LoggerConfig();
  private final CTripProcessor.Callback callback;

  private final LinkedHashSet<String> components = new LinkedHashSet<String>();
  /** Enabled event detectors, with the speed limits given to those that take them. */
  private final LinkedHashMap<String, NavigableMap<Long, Double>> eventDetectors =
      new LinkedHashMap<String, NavigableMap<Long, Double>>();

  private boolean active;
  private long startTimestamp;
  private long latestTimestamp;
  private Fix last;
  private Fix lastTrailPoint;
  private double metersSinceTrailPoint;
  private double metersSinceSpeedLimitMark;
  private double distance;
  private double pgrDistance;
  private long nonIdleMillis;
  private int leftTurns;
  private int rightTurns;
  private int motions;
  private int mountedMotions;
  private double lastGyro = Double.NaN;
  private double maxSpeed;
  private double movingSpeedSum;
  private int movingFixes;
  private Episode turn;
  private int turnSign;
  private double turnDegrees;
  private Episode acceleration;
  private final Map<String, Episode> overspeeding = new LinkedHashMap<String, Episode>();
  private int walkingFixes;
  private boolean walking;
  private long impactStart = -1;
  private long impactEnd;
  private double impactPeak;
  private long lastImpact = Long.MIN_VALUE;

  FakeTripProcessor(Structs.ProcessorConfig config, CTripProcessor.Callback callback) {
    this.countryCode = config == null ? "" : config.countryCode;
    this.deviceType = config == null ? "" : config.deviceType;
    if (config != null) {
      logger.copyFrom(Heap.<Structs.LoggerConfig>get(config.loggerConfig));
    }
    this.callback = callback;
    components.add(cdetectorlibJNI.MOUNT_FRACTION_CALCULATOR);
  }

  // ---- components ----

  synchronized int enableComponent(String id) {
    return components.add(id) ? CComponentEnableStatus.OK.swigValue()
        : CComponentEnableStatus.ERR_COMPONENT_ALREADY_ENABLED.swigValue();
  }

  synchronized int disableComponent(String id) {
    return components.remove(id) ? CComponentDisableStatus.OK.swigValue()
        : CComponentDisableStatus.ERR_COMPONENT_NOT_ENABLED.swigValue();
  }

  synchronized int enableEventDetector(String id, byte[] speedLimitData) {
    if (!cdetectorlibJNI.isSupportedEventDetector(id)) {
      return CComponentEnableStatus.ERR_COMPONENT_NOT_SUPPORTED.swigValue();
    }
    if (eventDetectors.containsKey(id)) {
      return CComponentEnableStatus.ERR_COMPONENT_ALREADY_ENABLED.swigValue();
    }
    NavigableMap<Long, Double> limits = new TreeMap<Long, Double>();
    if (speedLimitData != null && speedLimitData.length > 0) {
      try {
        JSONArray array = new JSONObject(new String(speedLimitData, "UTF-8")).getJSONArray("speed_limits");
        for (int i = 0; i < array.length(); i++) {
          JSONObject limit = array.getJSONObject(i);
          limits.put(limit.getLong("timestamp"), limit.getDouble("limit_mps"));
        }
      } catch (JSONException | java.io.UnsupportedEncodingException e) {
        log(CLogLevel.LOGLEVEL_ERROR, "Bad speed limit data for " + id + ": " + e.getMessage());
        return CComponentEnableStatus.ERR_OTHER.swigValue();
      }
    }
    eventDetectors.put(id, limits);
    return CComponentEnableStatus.OK.swigValue();
  }

  synchronized int disableAllEventDetectors() {
    eventDetectors.clear();
    overspeeding.clear();
    return CComponentDisableStatus.OK.swigValue();
  }

  synchronized ArrayList<String> enabledComponents() {
    ArrayList<String> list = new ArrayList<String>(components);
    list.addAll(eventDetectors.keySet());
    return list;
  }

  // ---- the trip ----

  synchronized void startTrip(long timestamp, int reason) {
    active = true;
    startTimestamp = timestamp;
    latestTimestamp = timestamp;
    last = null;
    lastTrailPoint = null;
    metersSinceTrailPoint = 0;
    metersSinceSpeedLimitMark = 0;
    distance = 0;
    pgrDistance = 0;
    nonIdleMillis = 0;
    leftTurns = 0;
    rightTurns = 0;
    motions = 0;
    mountedMotions = 0;
    lastGyro = Double.NaN;
    maxSpeed = 0;
    movingSpeedSum = 0;
    movingFixes = 0;
    turn = null;
    turnSign = 0;
    acceleration = null;
    overspeeding.clear();
    walkingFixes = 0;
    walking = false;
    impactStart = -1;
    lastImpact = Long.MIN_VALUE;
    log(CLogLevel.LOGLEVEL_INFO, "Trip started at " + timestamp + " ("
        + CTripStartReason.swigToEnum(reason) + ")");
  }

  synchronized void processGps(CGps gps) {
    if (!active || gps == null) {
      return;
    }
    latestTimestamp = Math.max(latestTimestamp, gps.getTimestamp());
    if (gps.getHorizontalAccuracy() > MAX_ACCURACY_METERS) {
      return;
    }
    if (last != null && gps.getTimestamp() <= last.timestamp) {
      return;
    }
    double meters = last == null ? 0
        : haversine(last.latitude, last.longitude, gps.getLatitude(), gps.getLongitude());
    double seconds = last == null ? 0 : (gps.getTimestamp() - last.timestamp) / 1000.0;
    double speed = gps.getSpeed();
    if (!(speed >= 0)) {
      speed = seconds > 0 ? meters / seconds : 0;
    }
    Fix fix = new Fix(gps.getLatitude(), gps.getLongitude(), speed, gps.getCourse(),
        gps.getTimestamp());
    maxSpeed = Math.max(maxSpeed, speed);
    if (speed >= MOVING_SPEED) {
      movingSpeedSum += speed;
      movingFixes++;
    }
    if (last == null) {
      last = fix;
      if (components.contains(cdetectorlibJNI.TRIP_TRAIL_GENERATOR)) {
        emitTrailPoint(fix, true);
      }
    } else {
      distance += meters;
      if (components.contains(cdetectorlibJNI.PGR_DISTANCE_CALCULATOR) && lastGyro < PGR_GYRO) {
        pgrDistance += meters;
      }
      if (speed >= MOVING_SPEED && seconds <= MAX_NON_IDLE_GAP_SECONDS) {
        nonIdleMillis += fix.timestamp - last.timestamp;
      }
      metersSinceTrailPoint += meters;
      metersSinceSpeedLimitMark += meters;
      Fix previous = last;
      last = fix;
      if (components.contains(cdetectorlibJNI.TRIP_TRAIL_GENERATOR)
          && metersSinceTrailPoint >= TRAIL_SPACING_METERS) {
        emitTrailPoint(fix, false);
      }
      updateTurn(previous, fix, seconds);
      updateAcceleration(previous, fix, seconds);
    }
    updateOverspeeding(fix);
    updateWalking(fix);
  }

  synchronized void processMotion(Structs.Motion motion) {
    if (!active || motion == null) {
      return;
    }
    latestTimestamp = Math.max(latestTimestamp, motion.timestamp);
    lastGyro = Math.sqrt(motion.gyroscopeX * motion.gyroscopeX
        + motion.gyroscopeY * motion.gyroscopeY + motion.gyroscopeZ * motion.gyroscopeZ);
    motions++;
    if (lastGyro < MOUNTED_GYRO) {
      mountedMotions++;
    }
  }

  /** One 100 Hz accelerometer sample (m/s2, gravity included); timestamp -1 marks an empty slot. */
  synchronized void process100HzAcc(long timestamp, double x, double y, double z) {
    if (!active || timestamp == -1) {
      return;
    }
    latestTimestamp = Math.max(latestTimestamp, timestamp);
    if (!eventDetectors.containsKey(cdetectorlibJNI.COLLISION_V1)) {
      return;
    }
    double g = Math.sqrt(x * x + y * y + z * z) / GRAVITY;
    if (g >= NEAR_COLLISION_G) {
      if (impactStart >= 0) {
        impactPeak = Math.max(impactPeak, g);
        impactEnd = timestamp;
      } else if (lastImpact == Long.MIN_VALUE || timestamp - lastImpact >= IMPACT_REFRACTORY_MILLIS) {
        impactStart = timestamp;
        impactEnd = timestamp;
        impactPeak = g;
      }
    } else if (impactStart >= 0) {
      endImpact();
    }
  }

  synchronized boolean isCollisionInProcess() {
    return active && (impactStart >= 0 || (lastImpact != Long.MIN_VALUE
        && latestTimestamp - lastImpact < COLLISION_IN_PROCESS_MILLIS));
  }

  synchronized void endTrip(long timestamp, CGps triggerLocation, int reason) {
    if (!active) {
      return;
    }
    processGps(triggerLocation);
    latestTimestamp = Math.max(latestTimestamp, timestamp);
    endTurn();
    endAcceleration();
    for (String id : new ArrayList<String>(overspeeding.keySet())) {
      endOverspeeding(id);
    }
    if (impactStart >= 0) {
      endImpact();
    }
    if (components.contains(cdetectorlibJNI.TRIP_TRAIL_GENERATOR) && last != null
        && last != lastTrailPoint) {
      emitTrailPoint(last, false);
    }
    active = false;
    log(CLogLevel.LOGLEVEL_INFO, "Trip ended at " + timestamp + " ("
        + CTripEndReason.swigToEnum(reason) + "): " + Math.round(distance) + " m, "
        + leftTurns + " left / " + rightTurns + " right turns");
  }

  synchronized Structs.TripSummary summary() {
    Structs.TripSummary summary = new Structs.TripSummary();
    summary.pgrDistanceFraction = components.contains(cdetectorlibJNI.PGR_DISTANCE_CALCULATOR)
        && distance > 0 ? pgrDistance / distance : 0;
    summary.mountFraction = components.contains(cdetectorlibJNI.MOUNT_FRACTION_CALCULATOR)
        && motions > 0 ? (double) mountedMotions / motions : 0;
    summary.nonIdleTimeMilliseconds = nonIdleMillis;
    summary.numTotalLeftTurns = (short) leftTurns;
    summary.numTotalRightTurns = (short) rightTurns;
    return summary;
  }

  /** What the DVP detector computed over the trip; empty when it is not enabled. */
  synchronized Structs.TripFeatures features() {
    Structs.TripFeatures features = new Structs.TripFeatures();
    if (!components.contains(cdetectorlibJNI.DVP_DETECTOR_V2)) {
      return features;
    }
    features.put("country_code", countryCode);
    features.put("device_type", deviceType);
    features.put("distance_meters", String.valueOf(distance));
    features.put("duration_seconds", String.valueOf((latestTimestamp - startTimestamp) / 1000.0));
    features.put("non_idle_seconds", String.valueOf(nonIdleMillis / 1000.0));
    features.put("max_speed_mps", String.valueOf(maxSpeed));
    features.put("mean_moving_speed_mps",
        String.valueOf(movingFixes == 0 ? 0 : movingSpeedSum / movingFixes));
    features.put("left_turns", String.valueOf(leftTurns));
    features.put("right_turns", String.valueOf(rightTurns));
    features.put("mount_fraction", String.valueOf(motions == 0 ? 0 : (double) mountedMotions / motions));
    return features;
  }

  // ---- rules ----

  private void emitTrailPoint(Fix fix, boolean first) {
    boolean mark = first || metersSinceSpeedLimitMark >= SPEED_LIMIT_MARK_SPACING_METERS;
    if (mark) {
      metersSinceSpeedLimitMark = 0;
    }
    metersSinceTrailPoint = 0;
    lastTrailPoint = fix;
    if (callback != null) {
      callback.saveTripTrailPoint(new CTripTrailPoint(fix.latitude, fix.longitude, fix.course, mark,
          fix.timestamp));
    }
  }

  /** Course is in degrees clockwise from north, so a growing course is a right turn. */
  private void updateTurn(Fix from, Fix to, double seconds) {
    if (seconds <= 0 || seconds > TURN_MAX_GAP_SECONDS || to.speed < TURN_MIN_SPEED) {
      endTurn();
      return;
    }
    double delta = to.course - from.course;
    while (delta > 180) {
      delta -= 360;
    }
    while (delta <= -180) {
      delta += 360;
    }
    double rate = Math.abs(delta) / seconds;
    if (rate < TURNING_RATE) {
      endTurn();
      return;
    }
    int sign = delta > 0 ? 1 : -1;
    if (turn != null && sign != turnSign) {
      endTurn();
    }
    if (turn == null) {
      turn = new Episode();
      turn.start = from;
      turnSign = sign;
      turnDegrees = 0;
    }
    turnDegrees += delta;
    turn.end = to;
    turn.peak = Math.max(turn.peak, to.speed * Math.toRadians(rate));
  }

  private void endTurn() {
    Episode t = turn;
    turn = null;
    if (t == null || Math.abs(turnDegrees) < TURN_MIN_DEGREES) {
      return;
    }
    boolean right = turnSign > 0;
    if (right) {
      rightTurns++;
    } else {
      leftTurns++;
    }
    if (eventDetectors.containsKey(cdetectorlibJNI.HARD_TURN_V1) && t.peak >= HARD_TURN_LATERAL) {
      JSONObject data = new JSONObject();
      try {
        data.put(cdetectorlibJNI.CHardTurnEvent_turnTypeKey(), right ? "HARD_RIGHT" : "HARD_LEFT");
        data.put("max_lateral_acceleration", t.peak);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
      emitEvent(cdetectorlibJNI.HARD_TURN_V1, CEventType.HardTurn,
          t.peak >= HARD_TURN_LATERAL_HIGH ? CEventSeverity.HIGH : CEventSeverity.LOW,
          t.start, t.end, data);
    }
  }

  private void updateAcceleration(Fix from, Fix to, double seconds) {
    if (!eventDetectors.containsKey(cdetectorlibJNI.RAPID_ACCELERATION_V1)) {
      return;
    }
    double rate = seconds > 0 ? (to.speed - from.speed) / seconds : 0;
    if (seconds > 0 && seconds <= RAPID_ACCELERATION_MAX_GAP_SECONDS && rate >= RAPID_ACCELERATION) {
      if (acceleration == null) {
        acceleration = new Episode();
        acceleration.start = from;
      }
      acceleration.end = to;
      acceleration.peak = Math.max(acceleration.peak, rate);
    } else {
      endAcceleration();
    }
  }

  private void endAcceleration() {
    Episode a = acceleration;
    acceleration = null;
    if (a == null || !eventDetectors.containsKey(cdetectorlibJNI.RAPID_ACCELERATION_V1)) {
      return;
    }
    JSONObject data = new JSONObject();
    try {
      data.put("max_acceleration", a.peak);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    emitEvent(cdetectorlibJNI.RAPID_ACCELERATION_V1, CEventType.AggressiveAcceleration,
        a.peak >= RAPID_ACCELERATION_HIGH ? CEventSeverity.HIGH : CEventSeverity.LOW,
        a.start, a.end, data);
  }

  private void updateOverspeeding(Fix fix) {
    for (Map.Entry<String, NavigableMap<Long, Double>> detector : eventDetectors.entrySet()) {
      String id = detector.getKey();
      if (cdetectorlibJNI.eventTypeOf(id) != CEventType.OverSpeeding) {
        continue;
      }
      double limit;
      double margin = 0;
      if (cdetectorlibJNI.eventDetectorNeedsSpeedingData(id)) {
        Map.Entry<Long, Double> posted = detector.getValue().floorEntry(fix.timestamp);
        if (posted == null) {
          endOverspeeding(id);
          continue;
        }
        limit = posted.getValue();
        margin = OVERSPEED_POSTED_MARGIN;
      } else {
        limit = OVERSPEED_NO_POSTED;
      }
      if (fix.speed > limit + margin) {
        Episode e = overspeeding.get(id);
        if (e == null) {
          e = new Episode();
          e.start = fix;
          overspeeding.put(id, e);
        }
        e.end = fix;
        e.peak = Math.max(e.peak, fix.speed);
        e.speedSum += fix.speed;
        e.speeds++;
        e.limit = limit;
      } else {
        endOverspeeding(id);
      }
    }
  }

  private void endOverspeeding(String id) {
    Episode e = overspeeding.remove(id);
    if (e == null || e.end.timestamp - e.start.timestamp <= OVERSPEED_MIN_MILLIS) {
      return;
    }
    JSONObject data = new JSONObject();
    try {
      data.put("speed_limit_mph", e.limit * MPH_PER_MPS);
      data.put("max_user_speed_mph", e.peak * MPH_PER_MPS);
      data.put("user_speed_mph", e.speedSum / e.speeds * MPH_PER_MPS);
    } catch (JSONException ex) {
      throw new IllegalStateException(ex);
    }
    emitEvent(id, CEventType.OverSpeeding, CEventSeverity.NOT_AVAILABLE, e.start, e.end, data);
  }

  private void updateWalking(Fix fix) {
    if (!components.contains(cdetectorlibJNI.WALKING_DETECTOR)) {
      return;
    }
    if (!walking) {
      if (fix.speed >= WALKING_MIN_SPEED && fix.speed <= WALKING_MAX_SPEED) {
        walkingFixes++;
      } else {
        walkingFixes = 0;
      }
      if (walkingFixes >= WALKING_FIXES) {
        walking = true;
        if (callback != null) {
          callback.walkingDetected(fix.timestamp);
        }
      }
    } else if (fix.speed > WALKING_STOP_SPEED) {
      walking = false;
      walkingFixes = 0;
      if (callback != null) {
        callback.walkingStopped(fix.timestamp);
      }
    }
  }

  private void endImpact() {
    boolean collision = impactPeak >= COLLISION_G;
    CEventSeverity severity = collision && impactPeak >= COLLISION_HIGH_G
        ? CEventSeverity.HIGH : CEventSeverity.LOW;
    JSONObject data = new JSONObject();
    try {
      data.put("peak_g", impactPeak);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    double latitude = last == null ? 0 : last.latitude;
    double longitude = last == null ? 0 : last.longitude;
    emitEvent(cdetectorlibJNI.COLLISION_V1, collision ? CEventType.Collision : CEventType.NearCollision,
        severity, latitude, longitude, latitude, longitude, impactStart, impactEnd, data);
    lastImpact = impactStart;
    impactStart = -1;
  }

  private void emitEvent(String detectorId, CEventType type, CEventSeverity severity, Fix start,
                         Fix end, JSONObject data) {
    emitEvent(detectorId, type, severity, start.latitude, start.longitude, end.latitude,
        end.longitude, start.timestamp, end.timestamp, data);
  }

  private void emitEvent(String detectorId, CEventType type, CEventSeverity severity,
                         double latitudeStart, double longitudeStart, double latitudeEnd,
                         double longitudeEnd, long timestamp, long timestampEnd, JSONObject data) {
    Structs.Event event = new Structs.Event();
    event.timestamp = timestamp;
    event.timestampEnd = timestampEnd;
    event.eventType = type.swigValue();
    event.latitudeStart = latitudeStart;
    event.longitudeStart = longitudeStart;
    event.latitudeEnd = latitudeEnd;
    event.longitudeEnd = longitudeEnd;
    event.severity = severity.swigValue();
    event.data = data.toString();
    event.eventDetectorId = detectorId;
    log(CLogLevel.LOGLEVEL_INFO, type + " event by " + detectorId + " at " + timestamp);
    if (callback == null) {
      return;
    }
    long handle = Heap.alloc(event);
    try {
      callback.saveEvent(new CEvent(handle, false));
    } finally {
      Heap.free(handle);
    }
  }

  private void log(CLogLevel level, String message) {
    CLoggerSink sink = logger.sink;
    if (sink == null || level.swigValue() < logger.logLevel) {
      return;
    }
    switch (level) {
      case LOGLEVEL_INFO:
        sink.logInfo("TripProcessor", message);
        break;
      default:
        sink.logError("TripProcessor", message);
    }
  }

  static double haversine(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
        * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
  }
}
