package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

/**
 * A drive started by the app with a tracking id. Only stopManualDrive ends it (or teardown);
 * inputs, detection mode changes and further starts leave it as it is.
 */
final class ManualDriveState extends UserState {
    private final String label;

    ManualDriveState(String label, TripStateMachine machine, TripManager manager) {
        super(DriveState.MANUAL_DRIVE, machine, 3);
        this.label = label;
    }

    /**
     * A drive already in progress is saved first, with the reason ManualStart; a maybe-in-drive
     * detection is closed.
     */
    @Override
    public final void enter(StateData oldState, TripManager manager, TripTimer tripTimer) {
        tripTimer.cancelTimer();
        switch (oldState.state) {
            case MANUAL_DRIVE:
            case TEARDOWN:
            case END:
                reportIllegalTransition(oldState.state);
                return;
            default:
                manager.closeDetection(oldState.state, "ManualStart");
        }
        manager.startActiveDrive(Clock.getTimestamp(), TripSource.Manual, label);
        manager.startLocationUpdates();
        manager.startSensorRecorder();
    }

    @Override
    public final DriveState onGPS(GPS gps) {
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

    /**
     * GallevoImpl starts a new manual drive and then calls this again for the same id.
     */
    @Override
    public final DriveState onManualDrive(String label) {
        return stateData.state;
    }

    @Override
    public final DriveState getManualStopState() {
        stateData.extras.setString("kTripEndReason", "ManualStop");
        return DriveState.END;
    }

    @Override
    protected final DriveState getStateFor(GallevoDriveDetectionMode mode) {
        return stateData.state;
    }
}
