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
        super(DriveListener.PARTIAL_TRIP, machine, 1);
    }

    @Override
    public final void enter(StateData oldState, TripManager manager, TripTimer tripTimer) {
        if (oldState.state != DriveListener.START) {
            reportIllegalTransition(oldState.state);
            return;
        }
        // Set before the timer starts, so a timeout reaches EndState with this reason.
        stateData.extras.setString("kTripEndReason", "PartialTrip");
        tripTimer.start(RESUME_TIMEOUT_MILLIS, DriveListener.END);
        manager.startLocationUpdates();
    }

    @Override
    public final DriveListener onGPS(GPS gps) {
        if (isDrivingFix(gps)) {
            return DriveListener.IN_DRIVE;
        }
        return stateData.state;
    }

    @Override
    public final DriveListener onMotion(@NonNull Motion motion) {
        return stateData.state;
    }

    @Override
    public final DriveListener onActivity(RecognizedActivity activity) {
        return stateData.state;
    }

    @Override
    public final DriveListener onManualDrive(String label) {
        stateData.extras.setString("kTripEndReason", "ManualStart");
        return DriveListener.MANUAL_DRIVE;
    }

    @Override
    public final DriveListener getManualStopState() {
        return stateData.state;
    }

    @Override
    protected final DriveListener getStateFor(GallevoDriveDetectionMode mode) {
        return endOnAutoOff(mode);
    }
}
