/*
 * Base class for each trip state. The machine passes every input to the current state's onGPS,
 * onMotion or onActivity. The DriveState these return is the transition target; null or the
 * state's own value means no change. stateData holds the state's DriveState and extras, and
 * switchState passes it to the next state's enter and to this state's onExit.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

public abstract class UserState {

    protected final TripStateMachine machine;
    protected int priority;
    /**
     * On a transition, the next state reads these extras in enter(), for example the
     * kTripEndReason set by endOnAutoOff.
     */
    protected StateData stateData = new StateData();

    public UserState(DriveState state, TripStateMachine machine, int priority) {
        this.stateData.state = state;
        this.machine = machine;
        this.priority = priority;
    }

    public abstract DriveState onGPS(GPS gps);

    public abstract DriveState onMotion(@NonNull Motion motion);

    public abstract DriveState onActivity(RecognizedActivity activity);

    public abstract void enter(StateData data, TripManager manager, TripTimer timer);
    public abstract DriveState onManualDrive(String label);
    public abstract DriveState getManualStopState();

    protected final void reportIllegalState(String method) {
        new IllegalStateException(
                "Illegal state " + stateData.state.name() + " msg: " + method);
        ErrorReporter.report();
    }

    protected final void reportIllegalTransition(DriveState targetState) {
        new IllegalStateException(
                "Illegal TSM state " + stateData.state.name() + " from " + targetState.name());
        ErrorReporter.report();
    }

    public final StateData getStateData() {
        return stateData;
    }

    /**
     * Called after the next state is created, so its StateData is available here. Does nothing by
     * default.
     */
    public void onExit(StateData stateData, TripManager manager) {

    }

    public static final class StateData {
        public DriveState state;
        public ExtraBundle extras = new ExtraBundle();
    }

    public final DriveState getState() {
        return stateData.state;
    }

    /**
     * Used by getDetectionState, which the machine calls after a detection mode change.
     */
    protected abstract DriveState getStateFor(GallevoDriveDetectionMode mode);

    public final DriveState getDetectionState() {
        return this.getStateFor(machine.detectionMode);
    }

    /**
     * An accurate fix at driving speed.
     */
    protected static boolean isDrivingFix(GPS gps) {
        // Both must hold. A fix with 70 m accuracy fails whatever its speed.
        return gps.horizontalAccuracy <= TripConstants.GPS_UNUSABLE_ACCURACY_THRESHOLD_METERS
                && gps.estimatedSpeed >= DriveDetectionDefaults.getMinDriveSpeedMps();
    }

    /**
     * AUTO_OFF ends the trip with the reason AutoOff; other modes keep the state.
     */
    protected final DriveState endOnAutoOff(GallevoDriveDetectionMode mode) {
        if (mode == GallevoDriveDetectionMode.AUTO_OFF) {
            stateData.extras.setString("kTripEndReason", "AutoOff");
            return DriveState.END;
        }
        // Returning the current state makes switchState treat the call as no transition.
        return stateData.state;
    }
}
