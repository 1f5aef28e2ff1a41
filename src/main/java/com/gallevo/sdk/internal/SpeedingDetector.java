/*
 * Detects sustained high speed from smoothed GPS. On each tick it loads GPS points up to the
 * tick's time, smooths them and checks each consecutive pair, keeping at most one open span in
 * overSpeedState. A span opens when a point's estimated speed exceeds a fixed threshold, gathers
 * each over-threshold speed, and closes when speed falls back, when two points lie more than 60 *
 * 1000 apart, or at the tick's last point. A closed span longer than 15 * 1000 is forwarded as an
 * OverSpeeding event; the motion and GPS callbacks do nothing.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SpeedingDetector extends DataListener {
    private OverSpeedState overSpeedState;

    static final class OverSpeedState {
        public long endTime;
        public SmoothedGpsPoint startPoint;
        public SmoothedGpsPoint endPoint;
        public long startTime;
        public LinkedList<Double> speeds;

        private OverSpeedState() {
            this.startTime = -1;
            this.endTime = -1;
            this.speeds = new LinkedList<>();
        }

        public final boolean isComplete() {
            return this.startTime > 0
                    && this.endTime > 0
                    && this.startPoint != null
                    && this.endPoint != null
                    && !this.speeds.isEmpty();
        }
    }

    public SpeedingDetector(CentralDataStore tripStore,
                            BroadcastSender broadcastSender,
                            long timestamp,
                            boolean prod) {
        super(tripStore, broadcastSender, timestamp, prod);
    }

    @Override
    public final void onMotion(Motion motion) {
    }

    @Override
    public final void onGps(GPS gps) {
    }

    private void checkOverSpeed(SmoothedGpsPoint current, SmoothedGpsPoint previous) {
        boolean isOverspeeding = current.estimatedSpeed > 33.52083333333333;

        // A wide gap closes any open span at the earlier point, and because of the else-if the
        // later point is not checked for speed in this call.
        if (current.timestamp - previous.timestamp > 60 * 1000) {
            if (this.overSpeedState != null) {
                OverSpeedState state = this.overSpeedState;
                state.endTime = previous.timestamp;
                state.endPoint = previous;
            }
            finishOverSpeedEvent();
        } else if (isOverspeeding) {
            if (this.overSpeedState == null) {
                this.overSpeedState = new OverSpeedState();
                OverSpeedState state = this.overSpeedState;
                // The span starts at the previous point's time, but its start location is the
                // current point.
                state.startTime = previous.timestamp;
                state.endTime = -1;
                state.startPoint = current;
            }
            this.overSpeedState.speeds.add(Double.valueOf(current.estimatedSpeed));
        } else {
            if (this.overSpeedState != null) {
                OverSpeedState state = this.overSpeedState;
                // Falling back below the threshold ends the span at the previous point's time,
                // with the current point as its end location.
                state.endTime = previous.timestamp;
                state.endPoint = current;
                finishOverSpeedEvent();
            }
        }
    }

    private void finishOverSpeedEvent() {
        // An incomplete span stays open; a complete one is cleared after the emit attempt, whether
        // or not it was long enough to emit.
        if (this.overSpeedState != null && this.overSpeedState.isComplete()) {
            emitOverSpeedEvent();
            this.overSpeedState = null;
        }
    }

    private void emitOverSpeedEvent() {
        if (this.overSpeedState != null) {
            // Spans of 15 * 1000 or less are dropped: start 1,000 and end 20,000 gives 19,000 and
            // emits, while end 14,000 gives 13,000 and does not.
            if (this.overSpeedState.endTime - this.overSpeedState.startTime > 15 * 1000) {
                // speeds is non-empty here because isComplete checked it, so neither the average
                // nor the max sees an empty list.
                Double averageSpeed = Averages.average(this.overSpeedState.speeds);
                Double maxSpeed = Collections.max(this.overSpeedState.speeds);
                JSONObject eventData = new JSONObject();
                try {
                    // Both speeds are scaled by the same constant into the mph fields, and the
                    // reported limit is a fixed 75.
                    eventData.put("user_speed_mph", averageSpeed.doubleValue() * 2.237414543194531d);
                    eventData.put("max_user_speed_mph", maxSpeed.doubleValue() * 2.237414543194531d);
                    eventData.put("speed_limit_mph", 75.0d);
                } catch (JSONException e) {
                    // A JSON failure is reported, and the event is still built with whatever
                    // fields were set.
                    ErrorReporter.reportError();
                }
                Event.EventBuilder builder = new Event.EventBuilder(
                        EventType.OverSpeeding,
                        "sdk_speeding_v1",
                        this.overSpeedState.startTime,
                        prod
                );
                OverSpeedState overSpeedState = this.overSpeedState;
                builder.timestampEnd = overSpeedState.endTime;

                SmoothedGpsPoint startPoint = overSpeedState.startPoint;
                Event.EventBuilder withStart = builder
                        .setStartLocation(startPoint.smoothedLatitude,
                                startPoint.smoothedLongitude);

                SmoothedGpsPoint endPoint = this.overSpeedState.endPoint;
                Event.EventBuilder withEnd = withStart
                        .setEndLocation(endPoint.smoothedLatitude, endPoint.smoothedLongitude);

                withEnd.data = eventData.toString();
                forwardEvent(withEnd.buildEvent());
            }
        }
    }

    @Override
    public final void onTick(long currentTimestamp) {
        ArrayList<GPS> gpsPoints = GpsRangeLoader.load(this.timestamp, currentTimestamp);

        List<SmoothedGpsPoint> smoothedPoints = new GpsSmoother(gpsPoints).smoothedPoints();
        if (!smoothedPoints.isEmpty()) {
            // Each point is checked against its predecessor, e.g. four points give the pairs
            // (1,0), (2,1) and (3,2).
            for (int i = 1; i < smoothedPoints.size(); i++) {
                int previousIndex = i - 1;
                checkOverSpeed(smoothedPoints.get(i), smoothedPoints.get(previousIndex));
            }
            SmoothedGpsPoint lastPoint = smoothedPoints.get(smoothedPoints.size() - 1);
            // A single point, which yields no pair, is paired with itself: that can open a span
            // but never triggers the gap rule. Otherwise the loop has checked the last point.
            if (smoothedPoints.size() == 1) {
                checkOverSpeed(lastPoint, lastPoint);
            }
            // A span still open is closed at the tick's last point and handed to
            // finishOverSpeedEvent, so a complete span never stays open past the tick.
            if (this.overSpeedState != null) {
                OverSpeedState state = this.overSpeedState;
                state.endTime = lastPoint.timestamp;
                state.endPoint = lastPoint;
            }
            finishOverSpeedEvent();
        }
    }
}
