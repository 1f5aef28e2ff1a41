/*
 * Waits for a drive while location updates run, handing off to MAYBE_IN_DRIVE once isDrivingFix
 * has accepted three fixes. Motion and activity input never change the state. A manual drive
 * request moves straight to MANUAL_DRIVE.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

/**
 * Waits for a drive with high-power location only, for devices without activity recognition.
 * Three accurate fixes at driving speed, not necessarily consecutive, make it MAYBE_IN_DRIVE.
 */
final class HighPowerReadyState extends UserState {
    /**
     * This class never resets the count, so accepted fixes add up with any number of rejected
     * fixes between them.
     */
    private int fastFixCount = 0;

    HighPowerReadyState(TripStateMachine machine) {
        super(DriveState.HIGH_POWER_READY_FOR_DRIVE, machine, 0);
    }

    @Override
    public final void enter(StateData oldState, TripManager manager, TripTimer tripTimer) {
        // Entry is legal only from START. Any other predecessor is reported, and location updates
        // are not started.
        if (oldState.state != DriveState.START) {
            reportIllegalTransition(oldState.state);
            return;
        }
        manager.startLocationUpdates();
    }

    @Override
    public final DriveState onGPS(GPS gps) {
        if (isDrivingFix(gps)) {
            fastFixCount++;
        }
        // The check runs on every fix, so once the count reaches 3 each later fix returns
        // MAYBE_IN_DRIVE as well.
        if (fastFixCount >= 3) {
            return DriveState.MAYBE_IN_DRIVE;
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
