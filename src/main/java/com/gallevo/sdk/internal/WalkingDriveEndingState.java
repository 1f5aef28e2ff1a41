/*
 * Watches a drive that seems to have ended because the user is walking and decides whether it
 * resumes, ends or stays. Motion, GPS and activity callbacks each return the next DriveState, and
 * returning the current state means stay. Each path falls back to a walking timeout measured from
 * this object's creation. Unlike DriveEndingState, times here stay in Clock's raw units, and three
 * fast GPS fixes are enough to resume driving.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

import java.util.ArrayList;
import java.util.Iterator;

final class WalkingDriveEndingState extends UserState {
    private GPS lastGps;
    private int inVehicleCount = 0;
    private ArrayList<Double> speedSamples = new ArrayList<>(32);
    /**
     * Creation time in Clock's raw units; the timeout check multiplies its seconds by 1000 to
     * compare, so event timestamps must use the same units.
     */
    private long startTimestamp = Clock.getTimestamp();

    WalkingDriveEndingState(TripStateMachine machine) {
        super(DriveState.DRIVE_ENDING_BY_WALKING, machine, 4);
    }

    // Ends the trip once walking has lasted past the timeout; the timeout is longer while a collision is processed.
    private DriveState evaluateWalkingTimeout(long timestamp) {
        long timeout;
        if (DetectionServices.recorder.isCollisionInProcess()) {
            timeout = DriveConfig.timeoutSeconds;
        } else {
            timeout = 60;
        }
        // Inclusive: with the 60-second limit and a start of 1,000,000, a timestamp of 1,060,000
        // ends the trip.
        if (timestamp - this.startTimestamp >= timeout * 1000) {
            stateData.extras.setString("kTripEndReason", "WalkingDetector");
            return DriveState.END;
        }
        return stateData.state;
    }

    @Override
    public final DriveState onMotion(@NonNull Motion motion) {
        // Motion samples never resume the drive; they only give the timeout a chance to fire.
        return evaluateWalkingTimeout(motion.timestamp);
    }

    @Override
    public final DriveState onGPS(GPS gps) {
        // Same order as in DriveEndingState: an invalid trip is reported before low displacement.
        if (!DetectionServices.recorder.isTripValid()) {
            stateData.extras.setString("kTripEndReason", "InvalidTrip");
            return DriveState.END;
        } else if (DetectionServices.recorder.isLowDisplacement()) {
            stateData.extras.setString("kTripEndReason", "LowDisplacement");
            return DriveState.END;
        } else {
            // Unlike DriveEndingState, every fix is kept, whatever its horizontal accuracy.
            this.lastGps = gps;
            this.speedSamples.add(this.lastGps.estimatedSpeed);
            int aboveThresholdCount = 0;
            Iterator it = this.speedSamples.iterator();
            while (it.hasNext()) {
                if (((Double) it.next()).doubleValue() >= DriveDetectionDefaults.getMinDriveSpeedMps()) {
                    aboveThresholdCount++;
                }
            }

            // Three kept fixes at or above the minimum speed, anywhere in the list, resume the
            // drive.
            if (aboveThresholdCount >= 3) {
                return DriveState.IN_DRIVE;
            }

            return evaluateWalkingTimeout(this.lastGps.timestamp);
        }
    }

    @Override
    public final DriveState onManualDrive(String label) {
        stateData.extras.setString("kTripEndReason", "ManualStart");
        return DriveState.MANUAL_DRIVE;
    }

    @Override
    public final void enter(StateData oldState, TripManager manager, TripTimer tripTimer) {
        // Entering from these states is reported as illegal; arriving from IN_DRIVE or
        // DRIVE_ENDING cancels the trip timer, and other states do nothing.
        switch (oldState.state) {
            case START:
            case PARTIAL_TRIP:
            case MANUAL_DRIVE:
            case MAYBE_IN_DRIVE:
            case HIGH_POWER_READY_FOR_DRIVE:
            case END:
            case TEARDOWN:
                reportIllegalTransition(oldState.state);
                return;
            case IN_DRIVE:
            case DRIVE_ENDING:
                tripTimer.cancelTimer();
                return;
            default:
        }
    }

    @Override
    public final DriveState onActivity(RecognizedActivity activity) {
        // Reports at 90 or more in-vehicle confidence add up across calls; the third one resumes
        // the drive and resets the count, and the activity type itself is not checked here.
        if (activity.getInVehicleConfidence() >= 90) {
            this.inVehicleCount++;
        }

        if (this.inVehicleCount >= 3) {
            this.inVehicleCount = 0;
            return DriveState.IN_DRIVE;
        }

        return evaluateWalkingTimeout(activity.generatedAtTimestamp);
    }

    @Override
    protected final DriveState getStateFor(GallevoDriveDetectionMode mode) {
        switch (mode) {
            case AUTO_OFF:
                // Auto-off ends the trip with reason AutoOff; other modes keep this state, and a
                // manual stop changes nothing either.
                stateData.extras.setString("kTripEndReason", "AutoOff");
                return DriveState.END;
            default:
                return stateData.state;
        }
    }

    @Override
    public final DriveState getManualStopState() {
        return stateData.state;
    }
}
