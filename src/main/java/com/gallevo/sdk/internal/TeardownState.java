/*
 * enter first cancels the trip timer. Coming from START or TEARDOWN, it reports an illegal
 * transition and returns before stopping anything. From any other state, it closes detection with
 * the reason "Teardown", then stops the sensor recorder and location updates. Every event handler
 * and the detection-mode lookup return the current state, so the machine stays here.
 */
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
        super(DriveState.TEARDOWN, machine, 4);
    }

    @Override
    public final void enter(StateData oldState, TripManager manager, TripTimer tripTimer) {
        // The timer is cancelled before the state check, so this happens even when entry is
        // illegal.
        tripTimer.cancelTimer();
        switch (oldState.state) {
            case START:
            case TEARDOWN:
                // This early return also skips stopping the sensor recorder and location updates.
                reportIllegalTransition(oldState.state);
                return;
            default:
                manager.closeDetection(oldState.state, "Teardown");
        }
        manager.stopSensorRecorder();
        manager.stopLocationUpdates();
    }

    @Override
    public final DriveState onGPS(GPS gps) {
        // Returning the current state means a GPS fix causes no transition.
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
        return stateData.state;
    }

    @Override
    public final DriveState getManualStopState() {
        return stateData.state;
    }

    @Override
    protected final DriveState getStateFor(GallevoDriveDetectionMode mode) {
        return stateData.state;
    }
}
