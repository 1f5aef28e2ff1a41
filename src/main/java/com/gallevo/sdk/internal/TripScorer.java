/*
 * Computes a trip's driving score with the native scorer. Event configs from the stored binary SDK
 * config are kept when their event type is enabled and their prod flag is TRUE. The given events
 * are then grouped by detector id into one native list per kept config. Trip totals are copied
 * into a native trip info and scored, and the resulting per-category scores and star ratings are
 * packed into a TripInsight stamped with the trip's timestamp.
 */
package com.gallevo.sdk.internal;

import android.content.Context;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.swig.CEventData;
import com.gallevo.sdk.swig.CEventDataList;
import com.gallevo.sdk.swig.CEventList;
import com.gallevo.sdk.swig.CLogLevel;
import com.gallevo.sdk.swig.CLoggerConfig;
import com.gallevo.sdk.swig.CTripInfo;
import com.gallevo.sdk.swig.CTripScore;
import com.gallevo.sdk.swig.CTripScorer;

import java.util.ArrayList;
import java.util.List;

public final class TripScorer {

  public static TripInsight scoreTrip(Context context, Trip trip, List<Event> events) {
    List<EventConfig> eventConfigs =
            ValueFilter.getValidEntries(AuthState.getInstance(
            context.getApplicationContext()).getBinarySdkConfig().eventConfigList);

    // Reset for each config; event types without a case below stay disabled.
    boolean isEnabled;
    final List<String> detectorIds = new ArrayList<String>();
    for (EventConfig config : eventConfigs) {
      isEnabled = false;
      switch (config.eventType) {
        case PhoneUse:
          isEnabled = EventManager.getEnabledEventTypes(context)
                  .get(GallevoEventType.PHONE_HANDLING);
          break;
        case PhoneTap:
          isEnabled = EventManager.getEnabledEventTypes(context)
                  .get(GallevoEventType.PHONE_SCREEN_INTERACTION);
          break;
        case OverSpeeding:
          isEnabled = EventManager.getEnabledEventTypes(context)
                  .get(GallevoEventType.SPEEDING);
          break;
        case HardBrake:
          isEnabled = EventManager.getEnabledEventTypes(context)
                  .get(GallevoEventType.HARD_BRAKE);
          break;
        case Accident:
          isEnabled = EventManager.getEnabledEventTypes(context)
                  .get(GallevoEventType.COLLISION);
          break;
        case AggressiveAcceleration:
          isEnabled = EventManager.getEnabledEventTypes(context)
                  .get(GallevoEventType.AGGRESSIVE_ACCELERATION);
          break;
        case HardTurn:
          // Hard turns count only when both turn counts are non-negative.
          isEnabled = EventManager.getEnabledEventTypes(context)
                  .get(GallevoEventType.HARD_TURN)
                  && (trip.numLeftTurns >= 0 && trip.numRightTurns >= 0);
          break;
      }
      // A prod flag that is null or FALSE excludes the config even when its type is enabled.
      if (isEnabled && config.prod == Boolean.TRUE) {
        // Names are not deduplicated, so a name in two configs yields two entries carrying the
        // same events.
        detectorIds.add(config.name);
      }
    }

    final CEventDataList eventDataList = new CEventDataList();
    // Every kept detector gets an entry, even when no event matches it.
    for (String detector_id : detectorIds) {
      CEventData data = new CEventData();
      data.setDetectorId(detector_id);
      CEventList list = new CEventList();
      for (Event event : events) {
        // Events are matched by exact detector id; events whose id belongs to no kept config are
        // left out of scoring.
        if (detector_id.equals(event.eventDetectorId)) {
          list.add(new CEventAdapter(event));
        }
      }
      data.setEvents(list);
      eventDataList.add(data);
      DebugLogger.debugTagged("GallevoScorer", "calculateTripScore",
              "Added " + data.getEvents().size() + " events for detector_id: " + data
                      .getDetectorId()
                      + " to eventDataList.");
    }
    CTripInfo cTripInfo = new CTripInfo();
    cTripInfo.setCountryCode(trip.countryCode);
    cTripInfo.setDistance(trip.distance);
    cTripInfo.setNonIdleTimeMillisecond(trip.nonIdleTimeMillis);
    // Turn counts are narrowed to short, so counts outside the short range wrap.
    cTripInfo.setNumTotalLeftTurns((short) trip.numLeftTurns);
    cTripInfo.setNumTotalRightTurns((short) trip.numRightTurns);

    CTripScorer.Config cTripScorerConfig = new CTripScorer.Config();
    // The native scorer logs at info level through the logcat sink.
    cTripScorerConfig.setLoggerConfig(
            new CLoggerConfig(CLogLevel.LOGLEVEL_INFO, LogcatLoggerSink.INSTANCE));
    final CTripScorer cTripScorer = new CTripScorer(cTripScorerConfig);
    // A new native scorer is built for every call.
    final CTripScore cTripScore = cTripScorer.getTripScore(cTripInfo, eventDataList);

    // Arguments pair each score with its star rating for acceleration, hard brake, hard turn,
    // phone use and overspeeding, followed by the overall score and the trip timestamp.
    TripInsight tripInsight = new TripInsight(
            cTripScore.getRapidAccelerationScore(),
            EventTypeChecker.toStarRating(cTripScore.getRapidAccelerationRating()),
            cTripScore.getHardBrakeScore(),
            EventTypeChecker.toStarRating(cTripScore.getHardBrakeRating()),
            cTripScore.getHardTurnScore(),
            EventTypeChecker.toStarRating(cTripScore.getHardTurnRating()),
            cTripScore.getPhoneUseScore(),
            EventTypeChecker.toStarRating(cTripScore.getPhoneUseRating()),
            cTripScore.getOverspeedingScore(),
            EventTypeChecker.toStarRating(cTripScore.getOverspeedingRating()),
            cTripScore.getGallevoScore(),
            trip.timestamp);

    DebugLogger.debugTagged("GallevoScorer", "calculateTripScore",
            "Created %s", tripInsight.toString());
    return tripInsight;
  }
}
