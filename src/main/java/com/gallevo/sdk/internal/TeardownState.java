package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

/**
 * The SDK is being torn down: a drive in progress is saved with the reason Teardown, and
 * location and sensors stop. No event leads out of this state.
 */
final class TeardownState extends UserState {

    TeardownState(TripStateMachine machine) {
        super(DriveListener.TEARDOWN, machine, 4);
    }

    @Override
    public final void enter(StateData oldState, TripManager manager, TripTimer tripTimer) {
        tripTimer.cancelTimer();
        switch (oldState.state) {
            case START:
            case TEARDOWN:
                reportIllegalTransition(oldState.state);
                return;
            case PARTIAL_TRIP:
                // Falls through: the partial trip is recovered, then saved like a drive.
                manager.recoverPartialTrip();
            case IN_DRIVE:
            case DRIVE_ENDING:
            case DRIVE_ENDING_BY_WALKING:
            case MANUAL_DRIVE:
                manager.stopAndSaveActiveDrive("Teardown");
                break;
            case MAYBE_IN_DRIVE:
                manager.endMaybeInDriveTrip(Clock.getTimestamp(), "Teardown");
                break;
            default:
                // HIGH_POWER_READY_FOR_DRIVE and END have nothing to save.
                break;
        }
        manager.stopSensorRecorder();
        manager.stopLocationUpdates();
    }

    @Override
    public final DriveListener onGPS(GPS gps) {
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
        return stateData.state;
    }

    @Override
    public final DriveListener getManualStopState() {
        return stateData.state;
    }

    @Override
    protected final DriveListener getStateFor(GallevoDriveDetectionMode mode) {
        return stateData.state;
    }
}
