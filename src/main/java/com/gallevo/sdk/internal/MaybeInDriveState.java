/*
 * Inputs arrive through onGPS, onMotion and onActivity, and each returns the next DriveState,
 * which is the current state while nothing is decided. A handler that picks a transition first
 * records its reason in nextStateReason. Entering the state starts the maybe-in-drive phase in the
 * manager only when the previous state is START or HIGH_POWER_READY_FOR_DRIVE. The counters and
 * start time gathered along the way go into the event sent from onExit.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.location.DetectedActivity;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

/**
 * A drive may have started: high-power location and sensors run while the state waits for
 * proof. Three accurate fixes at driving speed, not necessarily consecutive, make it IN_DRIVE.
 * It ends after 300 s without that, or on a confident on-foot or still activity. Leaving the
 * state broadcasts an InDetectionEvent for the detection metrics.
 */
final class MaybeInDriveState extends UserState {
    /**
     * 300,000 ms (5 minutes), measured against the time of each input.
     */
    private static final long DETECTION_TIMEOUT_MILLIS = 300 * 1000;

    private final Context appContext;
    private final DriveOptions driveOptions;
    /**
     * Set when the state object is built, not when it is entered; both the timeout and the
     * duration in the exit event count from here.
     */
    private final long startTimestamp = Clock.getTimestamp();
    /**
     * Counts every fix; fastFixCount counts only the fixes that pass isDrivingFix.
     */
    private int numGpsPoints = 0;
    private int fastFixCount = 0;
    /**
     * Stays null until a handler picks a transition; onExit then falls back to the next state's
     * name.
     */
    private String nextStateReason;

    MaybeInDriveState(TripStateMachine machine, Context appContext, DriveOptions driveOptions,
                      TripManager manager) {
        super(DriveState.MAYBE_IN_DRIVE, machine, 1);
        this.appContext = appContext;
        this.driveOptions = driveOptions;
    }

    @Override
    public final void enter(StateData oldState, TripManager manager, TripTimer tripTimer) {
        // Any other previous state is reported as illegal, and the detection phase is not started.
        switch (oldState.state) {
            case START:
            case HIGH_POWER_READY_FOR_DRIVE:
                manager.startMaybeInDrive(startTimestamp);
                return;
            default:
                reportIllegalTransition(oldState.state);
        }
    }

    private DriveState evaluateTimeout(long timestamp) {
        // The test is strictly greater. With a start at 1,000 ms, an input stamped 301,000 ms
        // stays here, while one at 301,001 ms ends the detection.
        if (timestamp - startTimestamp > DETECTION_TIMEOUT_MILLIS) {
            nextStateReason = "DriveTimeout";
            return DriveState.END;
        }
        return stateData.state;
    }

    @Override
    public final DriveState onGPS(GPS gps) {
        numGpsPoints++;
        if (isDrivingFix(gps)) {
            fastFixCount++;
        }
        // The speed test runs before the timeout, so a third driving fix that arrives after 300 s
        // still leads to IN_DRIVE rather than END.
        if (fastFixCount >= 3) {
            nextStateReason = "GpsSpeed";
            return DriveState.IN_DRIVE;
        }
        return evaluateTimeout(gps.timestamp);
    }

    @Override
    public final DriveState onMotion(@NonNull Motion motion) {
        return evaluateTimeout(motion.timestamp);
    }

    @Override
    public final DriveState onActivity(RecognizedActivity activity) {
        DetectedActivity mostProbableActivity = activity.getMostProbableActivity();
        // Confidence must exceed 75, so 75 itself is not enough; lower confidence or any other
        // activity falls through to the timeout check, which uses the activity's generation time.
        if (mostProbableActivity.getConfidence() > 75) {
            if (mostProbableActivity.getType() == DetectedActivity.ON_FOOT) {
                nextStateReason = "WalkingActivity";
                return DriveState.END;
            }
            if (mostProbableActivity.getType() == DetectedActivity.STILL) {
                nextStateReason = "StillActivity";
                return DriveState.END;
            }
        }
        return evaluateTimeout(activity.generatedAtTimestamp);
    }

    @Override
    public final DriveState onManualDrive(String label) {
        // A manual start wins over the detection in progress; this state's exit event records it
        // as ManualStart.
        nextStateReason = "ManualStart";
        return DriveState.MANUAL_DRIVE;
    }

    @Override
    public final DriveState getManualStopState() {
        // A manual stop means nothing here, since no drive has started.
        return stateData.state;
    }

    @Override
    protected final DriveState getStateFor(GallevoDriveDetectionMode mode) {
        // Only AUTO_OFF ends the detection; every other mode leaves it running.
        switch (mode) {
            case AUTO_OFF:
                nextStateReason = "AutoOff";
                return DriveState.END;
            default:
                return stateData.state;
        }
    }

    /**
     * Runs as this state is left, with the data of the state that follows.
     */
    @Override
    public final void onExit(StateData nextState, TripManager manager) {
        String reason = nextStateReason != null ? nextStateReason : nextState.state.name();
        // The duration runs from construction to the moment of exit, and each in-vehicle
        // confidence is -1 when that activity is missing.
        InDetectionEvent event = new InDetectionEvent(driveOptions.startReason,
                Clock.getTimestamp() - startTimestamp, numGpsPoints, nextState.state, reason,
                inVehicleConfidence(driveOptions.previousActivity),
                inVehicleConfidence(driveOptions.currentActivity));
        Intent intent = new Intent("in_detection_event");
        intent.putExtra("in_detection_event", event);
        BroadcastSender.getInstance(appContext).sendBroadcast(intent);
    }

    private static int inVehicleConfidence(RecognizedActivity activity) {
        return activity == null ? -1 : activity.getInVehicleConfidence();
    }
}
