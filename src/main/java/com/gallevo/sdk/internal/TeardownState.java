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
            default:
                manager.closeDetection(oldState.state, "Teardown");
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
