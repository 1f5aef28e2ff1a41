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
    private int fastFixCount = 0;

    HighPowerReadyState(TripStateMachine machine) {
        super(DriveListener.HIGH_POWER_READY_FOR_DRIVE, machine, 0);
    }

    @Override
    public final void enter(StateData oldState, TripManager manager, TripTimer tripTimer) {
        if (oldState.state != DriveListener.START) {
            reportIllegalTransition(oldState.state);
            return;
        }
        manager.startLocationUpdates();
    }

    @Override
    public final DriveListener onGPS(GPS gps) {
        if (isDrivingFix(gps)) {
            fastFixCount++;
        }
        if (fastFixCount >= 3) {
            return DriveListener.MAYBE_IN_DRIVE;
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
