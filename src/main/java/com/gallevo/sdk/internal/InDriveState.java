package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

/**
 * Driving. The trip timer moves to DRIVE_ENDING when no accurate fix at driving speed has come
 * for DriveDetectionDefaults.getMaxIdleTimeSeconds() (300) seconds; each such fix restarts it. Fixes below driving speed for
 * 120 s in a row also lead to DRIVE_ENDING, and walking to DRIVE_ENDING_BY_WALKING.
 */
final class InDriveState extends UserState {
    private static final long SLOW_TIMEOUT_MILLIS = 120 * 1000;

    private final TripTimer timer;
    /**
     * Time of the last fix at driving speed, or of entering the state.
     */
    private long lastFastTimestamp = Clock.getTimestamp();

    InDriveState(TripStateMachine machine, TripTimer timer) {
        super(DriveState.IN_DRIVE, machine, 2);
        this.timer = timer;
    }

    private void restartTimer() {
        timer.start(DriveDetectionDefaults.getMaxIdleTimeSeconds() * 1000L, DriveState.DRIVE_ENDING);
    }

    @Override
    public final void enter(StateData oldState, TripManager manager, TripTimer tripTimer) {
        switch (oldState.state) {
            case MAYBE_IN_DRIVE:
                manager.promoteMaybeInDrive(lastFastTimestamp);
                ServiceManager.startTripService(manager.context, 1);
                break;
            case PARTIAL_TRIP:
                manager.recoverPartialTrip();
                // A resumed trip had no sensors running while it waited for a fix.
                manager.startSensorRecorder();
                ServiceManager.startTripService(manager.context, 1);
                break;
            case DRIVE_ENDING:
            case DRIVE_ENDING_BY_WALKING:
                // The drive goes on; its recording never stopped.
                break;
            default:
                reportIllegalTransition(oldState.state);
                return;
        }
        restartTimer();
    }

    @Override
    public final DriveState onGPS(GPS gps) {
        if (DetectionServices.recorder.isWalking()) {
            return DriveState.DRIVE_ENDING_BY_WALKING;
        }
        // Inaccurate fixes neither restart the timer nor count as slow.
        if (gps.horizontalAccuracy > TripConstants.GPS_UNUSABLE_ACCURACY_THRESHOLD_METERS) {
            return stateData.state;
        }
        if (gps.estimatedSpeed >= DriveDetectionDefaults.getMinDriveSpeedMps()) {
            lastFastTimestamp = gps.timestamp;
            restartTimer();
            return stateData.state;
        }
        if (gps.timestamp - lastFastTimestamp >= SLOW_TIMEOUT_MILLIS) {
            return DriveState.DRIVE_ENDING;
        }
        return stateData.state;
    }

    @Override
    public final DriveState onMotion(@NonNull Motion motion) {
        if (DetectionServices.recorder.isWalking()) {
            return DriveState.DRIVE_ENDING_BY_WALKING;
        }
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
