package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

/**
 * Resumes a partial trip left by an earlier process. One accurate fix at driving speed within
 * 60 s continues it as IN_DRIVE; otherwise the timer ends it, and EndState saves what was
 * recorded.
 */
final class TripStartState extends UserState {
    private static final long RESUME_TIMEOUT_MILLIS = 60 * 1000;

    TripStartState(TripStateMachine machine) {
        super(DriveState.PARTIAL_TRIP, machine, 1);
    }

    @Override
    public final void enter(StateData oldState, TripManager manager, TripTimer tripTimer) {
        if (oldState.state != DriveState.START) {
            reportIllegalTransition(oldState.state);
            return;
        }
        // Set before the timer starts, so a timeout reaches EndState with this reason.
        stateData.extras.setString("kTripEndReason", "PartialTrip");
        tripTimer.start(RESUME_TIMEOUT_MILLIS, DriveState.END);
        manager.startLocationUpdates();
    }

    @Override
    public final DriveState onGPS(GPS gps) {
        if (isDrivingFix(gps)) {
            return DriveState.IN_DRIVE;
        }
        return stateData.state;
    }

    @Override
    public final DriveState onMotion(@NonNull Motion motion) {
        return stateData.state;
    }

    @Override
    public final DriveState onActivity(RecognizedActivity activity) {
        return stateData.state;
    }

    @Override
    public final DriveState onManualDrive(String label) {
        stateData.extras.setString("kTripEndReason", "ManualStart");
        return DriveState.MANUAL_DRIVE;
    }

    @Override
    public final DriveState getManualStopState() {
        return stateData.state;
    }

    @Override
    protected final DriveState getStateFor(GallevoDriveDetectionMode mode) {
        return endOnAutoOff(mode);
    }
}
