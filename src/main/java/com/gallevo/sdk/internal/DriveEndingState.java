/*
 * Decides whether a drive that seems to be ending truly ends, resumes or turns into walking, one
 * decision per sensor callback. Each handler returns the next DriveState, and returning
 * stateData.state means stay. Before returning END it stores a reason under kTripEndReason in
 * stateData.extras. GPS fixes and activity reports keep separate running counts toward resuming
 * the drive. Both fall back to a timeout measured in seconds from this state's creation.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;

import com.google.android.gms.location.DetectedActivity;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class DriveEndingState extends UserState {
    private GPS lastGps;
    /**
     * Creation time: Clock's timestamp divided by 1000, matching the seconds that the timeout
     * check compares.
     */
    private long startTimestampSeconds = -1;
    private int inVehicleCount = 0;
    /**
     * Holds the speed of every accurate fix seen in this state; none are removed, so the count in
     * onGPS covers them all.
     */
    private ArrayList<Double> speedSamples = new ArrayList<>(32);

    public DriveEndingState(TripStateMachine machine) {
        super(DriveState.DRIVE_ENDING, machine, 0);
        this.startTimestampSeconds = Clock.getTimestamp() / 1000;
    }

    // Ends the trip when this state has lasted longer than the configured timeout.
    private DriveState evaluateDriveTimeout(long timestampSeconds) {
        // Strictly greater: with a start of 1000 s and the default 300, a fix at 1300 s stays here
        // and one at 1301 s ends the trip.
        if (timestampSeconds - this.startTimestampSeconds > DriveConfig.timeoutSeconds) {
            stateData.extras.setString("kTripEndReason", "DriveTimeout");
            return DriveState.END;
        }
        return stateData.state;
    }

    @Override
    public final DriveState onMotion(@NonNull Motion motion) {
        if (DetectionServices.recorder.isWalking()) {
            return DriveState.DRIVE_ENDING_BY_WALKING;
        }
        return stateData.state;
    }

    @Override
    public final DriveState onGPS(GPS gps) {
        // The recorder checks run in this order, so an invalid trip is reported as InvalidTrip
        // even if its displacement is also low.
        if (!DetectionServices.recorder.isTripValid()) {
            stateData.extras.setString("kTripEndReason", "InvalidTrip");
            return DriveState.END;
        } else if (DetectionServices.recorder.isLowDisplacement()) {
            stateData.extras.setString("kTripEndReason", "LowDisplacement");
            return DriveState.END;
        } else if (DetectionServices.recorder.isWalking()) {
            return DriveState.DRIVE_ENDING_BY_WALKING;
        } else {
            // Inaccurate fixes only count towards the timeout.
            if (gps.horizontalAccuracy > TripConstants.GPS_UNUSABLE_ACCURACY_THRESHOLD_METERS) {
                return evaluateDriveTimeout(gps.timestamp / 1000);
            }
            this.lastGps = gps;
            this.speedSamples.add(this.lastGps.estimatedSpeed);
            // Counts all kept samples at or above the minimum drive speed, not just recent or
            // consecutive ones: speeds 9, 2, 9, 9, 9, 9 against a 5 m/s minimum give 5 and resume
            // the drive.
            int aboveThresholdCount = 0;
            Iterator<Double> it = this.speedSamples.iterator();
            while (it.hasNext()) {
                if (it.next() >= DriveDetectionDefaults.getMinDriveSpeedMps()) {
                    aboveThresholdCount++;
                }
            }
            if (aboveThresholdCount >= 5) {
                return DriveState.IN_DRIVE;
            }
            return evaluateDriveTimeout(this.lastGps.timestamp / 1000);
        }
    }

    @Override
    public final DriveState onManualDrive(String userId) {
        stateData.extras.setString("kTripEndReason", "ManualStart");
        return DriveState.MANUAL_DRIVE;
    }

    @Override
    public final void enter(StateData oldState, TripManager manager, TripTimer tripTimer) {
        switch (oldState.state) {
            case START:
            case PARTIAL_TRIP:
            case MANUAL_DRIVE:
            case MAYBE_IN_DRIVE:
            case HIGH_POWER_READY_FOR_DRIVE:
            case DRIVE_ENDING_BY_WALKING:
            case END:
            case TEARDOWN:
                // Entering from any of these states is reported as illegal and does nothing else;
                // other prior states fall to default with no setup.
                reportIllegalTransition(oldState.state);
                return;
            default:
        }
    }

    @Override
    public final DriveState onActivity(RecognizedActivity activity) {
        long timestampSeconds = activity.generatedAtTimestamp / 1000;
        DetectedActivity mostProbableActivity = activity.getMostProbableActivity();
        // Activity types 2 (ON_FOOT) and 1 (ON_BICYCLE) above 50 confidence end the trip, but only
        // after more than 150 seconds in this state.
        if ((2 == mostProbableActivity.getType() || 1 == mostProbableActivity.getType())
                && mostProbableActivity.getConfidence() > 50
                && timestampSeconds - this.startTimestampSeconds > 150) {
            stateData.extras.setString("kTripEndReason", "WalkingActivity");
            return DriveState.END;
        }

        // Reports at or above 90 in-vehicle confidence add up across calls, consecutive or not;
        // the third one resumes the drive and resets the count.
        if (activity.getInVehicleConfidence() >= 90) {
            this.inVehicleCount++;
        }

        if (this.inVehicleCount >= 3) {
            this.inVehicleCount = 0;
            return DriveState.IN_DRIVE;
        }

        return evaluateDriveTimeout(timestampSeconds);
    }

    @Override
    protected final DriveState getStateFor(GallevoDriveDetectionMode mode) {
        switch (mode) {
            case AUTO_OFF:
                // Turning auto detection off ends the trip; every other mode keeps this state.
                stateData.extras.setString("kTripEndReason", "AutoOff");
                return DriveState.END;
            default:
                return stateData.state;
        }
    }

    @Override
    public final DriveState getManualStopState() {
        // A manual stop leaves this state unchanged.
        return stateData.state;
    }
}
