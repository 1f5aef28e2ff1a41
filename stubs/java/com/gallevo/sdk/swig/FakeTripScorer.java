// Part of the stand-in for the native detector library `zdcd` (see cdetectorlibJNI): the trip
// scorer behind CTripScorer. It scores a trip from the events it is given per detector and from
// the trip info (distance, non-idle time, turns), with simple rules.
package com.gallevo.sdk.swig;

final class FakeTripScorer {
  /** Distances and times below these count as these, so a short trip is not scored on a few meters. */
  static final double MIN_KILOMETERS = 10.0;
  static final double MIN_HOURS = 0.25;
  static final int MIN_TURNS = 10;
  /** Points taken off 100 per event per 100 km (per hour for phone use, per 100 turns for hard turns). */
  static final double POINTS_PER_RATE = 2.0;
  static final double PHONE_USE_POINTS_PER_HOUR = 10.0;

  private static final int RAPID_ACCELERATION = 0;
  private static final int HARD_BRAKE = 1;
  private static final int HARD_TURN = 2;
  private static final int PHONE_USE = 3;
  private static final int OVERSPEEDING = 4;

  private final Structs.LoggerConfig logger = new Structs.LoggerConfig();

  FakeTripScorer(Structs.ScorerConfig config) {
    if (config != null) {
      logger.copyFrom(Heap.<Structs.LoggerConfig>get(config.loggerConfig));
    }
  }

  /**
   * A category is scored when a detector of it is in the list, even with no events; its score is
   * 100 less POINTS_PER_RATE for each event per 100 km (phone use: per hour of non-idle time; hard
   * turns: per 100 turns), floored at 0. Categories without a detector get score -1, rating NA.
   * The overall score is the mean of the scored categories as a fraction of 100 (a mean of 87.4
   * gives 0.874), -1 if there are none.
   */
  Structs.TripScore score(Structs.TripInfo info, Structs.StructList eventDataList) {
    int[] counts = new int[5];
    boolean[] present = new boolean[5];
    for (long dataHandle : eventDataList.elements) {
      Structs.EventData data = Heap.get(dataHandle);
      Structs.StructList events = Heap.get(data.events);
      int category = categoryOf(data.detectorId);
      if (category < 0 && !events.elements.isEmpty()) {
        Structs.Event first = Heap.get(events.elements.get(0));
        category = categoryOf(CEventType.swigToEnum(first.eventType));
      }
      if (category < 0) {
        continue;
      }
      present[category] = true;
      counts[category] += events.elements.size();
    }

    double kilometers = Math.max(info.distance / 1000.0, MIN_KILOMETERS);
    double hours = Math.max(info.nonIdleTimeMillisecond / 3600000.0, MIN_HOURS);
    int turns = Math.max(info.numTotalLeftTurns + info.numTotalRightTurns, MIN_TURNS);
    double[] scores = new double[5];
    for (int c = 0; c < 5; c++) {
      if (!present[c]) {
        scores[c] = -1;
        continue;
      }
      double penalty;
      if (c == PHONE_USE) {
        penalty = PHONE_USE_POINTS_PER_HOUR * counts[c] / hours;
      } else if (c == HARD_TURN) {
        penalty = POINTS_PER_RATE * counts[c] * 100.0 / turns;
      } else {
        penalty = POINTS_PER_RATE * counts[c] * 100.0 / kilometers;
      }
      scores[c] = Math.max(0, 100 - penalty);
    }

    Structs.TripScore score = new Structs.TripScore();
    score.rapidAccelerationScore = scores[RAPID_ACCELERATION];
    score.rapidAccelerationRating = rating(scores[RAPID_ACCELERATION]);
    score.hardBrakeScore = scores[HARD_BRAKE];
    score.hardBrakeRating = rating(scores[HARD_BRAKE]);
    score.hardTurnScore = scores[HARD_TURN];
    score.hardTurnRating = rating(scores[HARD_TURN]);
    score.phoneUseScore = scores[PHONE_USE];
    score.phoneUseRating = rating(scores[PHONE_USE]);
    score.overspeedingScore = scores[OVERSPEEDING];
    score.overspeedingRating = rating(scores[OVERSPEEDING]);
    double sum = 0;
    int scored = 0;
    for (double s : scores) {
      if (s >= 0) {
        sum += s;
        scored++;
      }
    }
    score.gallevoScore = scored == 0 ? -1 : sum / scored / 100;
    CLoggerSink sink = logger.sink;
    if (sink != null && logger.logLevel <= CLogLevel.LOGLEVEL_INFO.swigValue()) {
      sink.logInfo("TripScorer", "Scored " + scored + " categories over "
          + Math.round(info.distance) + " m: " + score.gallevoScore);
    }
    return score;
  }

  private static int rating(double score) {
    if (score < 0) {
      return CEventRating.NA.swigValue();
    } else if (score >= 90) {
      return CEventRating.FIVE.swigValue();
    } else if (score >= 75) {
      return CEventRating.FOUR.swigValue();
    } else if (score >= 60) {
      return CEventRating.THREE.swigValue();
    } else if (score >= 40) {
      return CEventRating.TWO.swigValue();
    }
    return CEventRating.ONE.swigValue();
  }

  /** The library's own detectors by their table; the SDK's detectors by their ids. */
  private static int categoryOf(String detectorId) {
    CEventType type = cdetectorlibJNI.eventTypeOf(detectorId);
    if (type != null) {
      return categoryOf(type);
    }
    switch (detectorId) {
      case "sdk_hard_brake_v1":
        return HARD_BRAKE;
      case "sdk_phoneuse_v1":
      case "sdk_phone_tap_v1":
        return PHONE_USE;
      case "sdk_speeding_v1":
        return OVERSPEEDING;
      default:
        return -1;
    }
  }

  private static int categoryOf(CEventType type) {
    switch (type) {
      case AggressiveAcceleration:
        return RAPID_ACCELERATION;
      case HardBrake:
        return HARD_BRAKE;
      case HardTurn:
        return HARD_TURN;
      case PhoneUse:
      case PhoneTap:
        return PHONE_USE;
      case OverSpeeding:
        return OVERSPEEDING;
      default:
        return -1;
    }
  }
}
