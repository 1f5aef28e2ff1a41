/*
 * Terminal trip state: every event handler and mode change returns END itself, so only entering
 * does any work. On entry it cancels the trip timer and shuts down whatever the previous state had
 * running. It saves the drive with the reason that state stored. It then resets the core instance
 * when one exists.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

public final class EndState extends UserState {
    public EndState(TripStateMachine machine) {
        super(DriveState.END, machine, 4);
    }

    @Override
    public final DriveState onMotion(@NonNull Motion motion) {
        return stateData.state;
    }

    @Override
    public final DriveState onGPS(GPS gps) {
        return stateData.state;
    }

    @Override
    public final DriveState onManualDrive(String userId) {
        return stateData.state;
    }

    @Override
    public final void enter(StateData oldState, TripManager manager, TripTimer tripTimer) {
        // Read before the switch so the reason stored by the prior state reaches the save calls
        // below.
        String endReason = oldState.extras.getString("kTripEndReason");
        tripTimer.cancelTimer();
        switch (oldState.state) {
            case START:
            case TEARDOWN:
                // An illegal prior state is reported, but break rather than return lets the core
                // reset below still run.
                reportIllegalTransition(oldState.state);
                break;
            case PARTIAL_TRIP:
                // No break: after recovering the partial trip, control falls into the IN_DRIVE
                // case and saves it like an active drive.
                manager.recoverPartialTrip();
            case IN_DRIVE:
            case DRIVE_ENDING:
            case DRIVE_ENDING_BY_WALKING:
                manager.stopAndSaveActiveDrive(endReason);
                manager.stopSensorRecorder();
                manager.stopLocationUpdates();
                break;
            case HIGH_POWER_READY_FOR_DRIVE:
                manager.stopLocationUpdates();
                break;
            case MANUAL_DRIVE:
                manager.stopAndSaveActiveDrive(endReason);
                manager.stopSensorRecorder();
                manager.stopLocationUpdates();
                break;
            case MAYBE_IN_DRIVE:
                // A drive that was only maybe detected ends with the fixed reason FalseDetection
                // instead of the stored one.
                manager.endMaybeInDriveTrip(Clock.getTimestamp(), "FalseDetection");
                manager.stopSensorRecorder();
                manager.stopLocationUpdates();
                break;
        }
        GallevoCore core = GallevoCore.getInstance();
        if (core != null) {
            core.resetState();
        }
    }

    @Override
    public final DriveState onActivity(RecognizedActivity activity) {
        return stateData.state;
    }

    @Override
    protected final DriveState getStateFor(GallevoDriveDetectionMode mode) {
        return stateData.state;
    }

    @Override
    public final DriveState getManualStopState() {
        return stateData.state;
    }
}
