package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

/**
 * Base for trip states. Each handler returns the state to switch to, or null or its own state to
 * stay.
 */
public abstract class UserState {

    protected final TripStateMachine machine;
    protected int priority;
    protected StateData stateData = new StateData();

    public UserState(DriveListener state, TripStateMachine machine, int priority) {
        this.stateData.state = state;
        this.machine = machine;
        this.priority = priority;
    }

    public abstract DriveListener onGPS(GPS gps);

    public abstract DriveListener onMotion(@NonNull Motion motion);

    public abstract DriveListener onActivity(RecognizedActivity activity);

    public abstract void enter(StateData data, TripManager manager, TripTimer timer);
    public abstract DriveListener onManualDrive(String label);
    public abstract DriveListener getManualStopState();

    /**
     * Both report helpers only report the problem. They do not throw, so the caller continues.
     */
    protected final void reportIllegalState(String method) {
        new IllegalStateException(
                "Illegal state " + stateData.state.name() + " msg: " + method);
        ErrorReporter.report();
    }

    protected final void reportIllegalTransition(DriveListener targetState) {
        new IllegalStateException(
                "Illegal TSM state " + stateData.state.name() + " from " + targetState.name());
        ErrorReporter.report();
    }

    public final StateData getStateData() {
        return stateData;
    }

    /**
     * switchState calls this on the outgoing state, passing the incoming state's data. It does
     * nothing by default.
     */
    public void onEnter(StateData stateData, TripManager manager) {

    }

    /**
     * The extras carry values between states, such as the trip start reason set by
     * TripStateMachine.start.
     */
    public static final class StateData {
        public DriveListener state;
        public ExtraBundle extras = new ExtraBundle();
    }

    public final DriveListener getState() {
        return stateData.state;
    }

    protected abstract DriveListener getStateFor(GallevoDriveDetectionMode mode);

    /**
     * Reads the machine's detection mode at call time, so it reflects a mode change made just
     * before the call.
     */
    public final DriveListener getDetectionState() {
        return this.getStateFor(machine.detectionMode);
    }

    /**
     * An accurate fix at driving speed.
     */
    protected static boolean isDrivingFix(GPS gps) {
        return gps.horizontalAccuracy <= TripConstants.GPS_UNUSABLE_ACCURACY_THRESHOLD_METERS
                && gps.estimatedSpeed >= ApiInitializer.e();
    }

    /**
     * AUTO_OFF ends the trip with the reason AutoOff; other modes keep the state.
     */
    protected final DriveListener endOnAutoOff(GallevoDriveDetectionMode mode) {
        if (mode == GallevoDriveDetectionMode.AUTO_OFF) {
            stateData.extras.setString("kTripEndReason", "AutoOff");
            return DriveListener.END;
        }
        return stateData.state;
    }
}
