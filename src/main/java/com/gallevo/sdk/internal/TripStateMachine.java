/*
 * Drives trip detection as a state machine. Each UserState turns GPS, motion and activity input
 * into a target DriveState, and switchState replaces the current state with a fresh instance from
 * createState. The outgoing state's onExit and the incoming state's enter swap their StateData,
 * and every transition is broadcast. Public inputs are ignored until start() sets started. These
 * inputs, the high-accuracy broadcast receiver and TripTimer callbacks all run under the machine's
 * monitor, so transitions happen one at a time.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

import java.util.concurrent.ScheduledExecutorService;

public final class TripStateMachine {

    private static final String TAG = "TripStateMachine";

    /**
     * The intent filter callback for the high accuracy unavailable broadcast.
     */
    FilteredReceiver stateReceiver;
    private Context appContext;

    @VisibleForTesting
    UserState     userState;
    public EventRecorder eventRecorder;
    @VisibleForTesting
    TripTimer timer;
    GallevoDriveDetectionMode detectionMode;
    TripStartDetectionMode startDetectionMode;
    /**
     * Inputs, timer callbacks and the broadcast receiver read this under the monitor, so nothing
     * switches state before start() or after stop()/teardown().
     */
    boolean started = false;
    private TripManager tripManager;
    /**
     * Set by start() and given to every MaybeInDriveState created afterwards.
     */
    private DriveOptions tripData;
    private RecognizedActivity lastActivity;

    public TripStateMachine(GallevoDriveDetectionMode detectionMode,
                            TripManager tripManager,
                            ScheduledExecutorService executor,
                            TripStartDetectionMode startDetectionMode,
                            @NonNull EventRecorder eventRecorder,
                            Context appContext) {
        this.tripManager = tripManager;
        this.timer = new TripTimer(this, executor);
        this.detectionMode = detectionMode;
        this.startDetectionMode = startDetectionMode;
        this.eventRecorder = eventRecorder;
        this.appContext = appContext;

        // A HIGH_ACCURACY_UNAVAILABLE broadcast moves a started machine to END from whatever state
        // it is in. Before start() it is ignored. It holds the machine's monitor, as the inputs do.
        stateReceiver = new FilteredReceiver() {
            @Override
            public void handleIntent(Context context, Intent intent) {
                synchronized (TripStateMachine.this) {
                    if (!started) {
                        return;
                    }
                    switchState(DriveState.END, null);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.gallevo.sdk.HIGH_ACCURACY_UNAVAILABLE");
        stateReceiver.register(BroadcastSender.getInstance(appContext), intentFilter);
    }

    /**
     * A new state object is built on every transition, so no state's fields carry over between
     * visits. The label is used only for MANUAL_DRIVE.
     */
    private UserState createState(DriveState targetState, String label) {
        switch (targetState) {
            case PARTIAL_TRIP:
                return new TripStartState(this);
            case MAYBE_IN_DRIVE:
                return new MaybeInDriveState(this, appContext, this.tripData, this.tripManager);
            case HIGH_POWER_READY_FOR_DRIVE:
                return new HighPowerReadyState(this);
            case IN_DRIVE:
                return new InDriveState(this, timer);
            case DRIVE_ENDING_BY_WALKING:
                return new WalkingDriveEndingState(this);
            case DRIVE_ENDING:
                return new DriveEndingState(this);
            case MANUAL_DRIVE:
                return new ManualDriveState(label, this, tripManager);
            case TEARDOWN:
                return new TeardownState(this);
            case END:
                return new EndState(this);
            default:
                new IllegalStateException(
                        "Cannot transition to state: " + targetState.name());
                ErrorReporter.report();
                return null;
        }
    }

    /**
     * The current state picks the target through onManualDrive. The label goes on to createState,
     * so a MANUAL_DRIVE target gets it.
     */
    public synchronized void startManualDrive(String label) {
        if (!started) {
            DebugLogger.debugTagged(TAG, "startManualDrive", "TripStateMachine not started");
            return;
        }
        switchState(userState.onManualDrive(label), label);
    }

    public synchronized void stopManualDrive() {
        if (!started) {
            DebugLogger.debugTagged(TAG, "stopManualDrive", "TripStateMachine not started");
            return;
        }
        switchState(userState.getManualStopState(), null);
    }

    /**
     * Starts the TSM with the correct initial state
     * @param initialState The initial state
     * @param label The manual drive's user-provided label
     * @param data Data of the partial trip
     */
    public synchronized void start(DriveState initialState, String label, DriveOptions data) {
        // The first state enters with a START StateData whose extras hold the start reason, in
        // place of the data an outgoing state would hand over.
        UserState.StateData stateData = new UserState.StateData();
        stateData.state = DriveState.START;
        stateData.extras.setInt("kTripStartReason", data.startReason.value);
        DebugLogger.debugTagged(TAG, "start", "UserState starting with %s", initialState.name());
        this.tripData = data;
        this.userState = createState(initialState, label);
        this.userState.enter(stateData, tripManager, timer);
        // Set only after enter() returns, so inputs that arrive during entry are still ignored.
        this.started = true;
    }

    public synchronized void teardown() {
        // The final transition runs while started is still true, and it is broadcast like any
        // other transition.
        switchState(DriveState.TEARDOWN, null);
        stateReceiver.unregister(BroadcastSender.getInstance(appContext));
        stateReceiver = null;
        started = false;
    }

    /**
     * Same as teardown(), but it ends in END instead of TEARDOWN.
     */
    public synchronized void stop() {
        switchState(DriveState.END, null);
        stateReceiver.unregister(BroadcastSender.getInstance(appContext));
        stateReceiver = null;
        started = false;
    }

    public synchronized void processActivity(RecognizedActivity activity) {
        if (!started) {
            DebugLogger.debugTagged(TAG, "processRecognizedActivity",
                    "TripStateMachine not started");
            return;
        }
        // The activity is 120000 ms, or two minutes, old. For example, with the clock at 1,000,000
        // and the activity generated at 850,000, the gap is 150,000, so the activity is only
        // stored as lastActivity and not sent to the current state.
        if ((Clock.getTimestamp() - activity.generatedAtTimestamp) > 120000L) {

            // Only process the activity if it is recent
            lastActivity = activity;
            return;
        }
        DriveState targetState = userState.onActivity(activity);
        lastActivity = activity;
        switchState(targetState, null);
    }

    public synchronized void processMotion(@NonNull Motion motion) {
        if (!started) {
            DebugLogger.debugTagged(TAG, "processMotion", "TripStateMachine not started");
            return;
        }

        DriveState state = userState.onMotion(motion);
        switchState(state, null);
    }

    public synchronized void processGPS(GPS gps) {
        if (!started) {
            DebugLogger.debugTagged(TAG, "processGPS", "TripStateMachine not started");
            return;
        }
        DriveState targetState = userState.onGPS(gps);
        switchState(targetState, null);
    }

    /**
     * In this class and in TripTimer, callers hold the machine's monitor while calling this.
     */
    public void switchState(DriveState targetState, String label) {
        if (targetState == null) {
            return;
        }
        UserState oldState = userState;
        // Three cases do nothing and send no broadcast: a null target, no current state (before
        // start()), or a target equal to the current state, such as IN_DRIVE to IN_DRIVE.
        if (oldState == null || oldState.getState() == null ||
                oldState.getState() == targetState) {
            return;
        }
        DebugLogger.debugTagged(TAG, "switchUserState",
                "UserState changing from " + oldState.getState().name() +
                        " to " + targetState.name());
        // Order matters. The new state is created first, so the outgoing state's onExit can see
        // the incoming state's data. The incoming state then enters with the outgoing state's
        // data.
        userState = createState(targetState, label);
        oldState.onExit(userState.getStateData(), tripManager);
        userState.enter(oldState.getStateData(), tripManager, timer);
        // Listeners receive a TripTransitionEvent with the old and new DriveState, under the same
        // string used as both action and extra key.
        broadcastTransition(oldState.getState(), userState.getState());
    }

    private void broadcastTransition(DriveState from, DriveState to) {
        TripTransitionEvent event = new TripTransitionEvent(from, to);
        Intent intent = new Intent();
        intent.setAction("trip_state_machine_transition_event");
        intent.putExtra("trip_state_machine_transition_event", event);
        BroadcastSender.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * While the machine is not started, the new mode is dropped, not stored.
     */
    public synchronized void setDetectionMode(GallevoDriveDetectionMode mode) {
        if ((mode == this.detectionMode) || !this.started) {
            return;
        }
        this.detectionMode = mode;
        // The mode is assigned first because getDetectionState reads machine.detectionMode to pick
        // the target.
        switchState(userState.getDetectionState(), null);
    }
}
