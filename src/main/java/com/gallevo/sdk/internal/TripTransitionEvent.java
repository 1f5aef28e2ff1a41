package com.gallevo.sdk.internal;

import java.io.Serializable;

/**
 * One completed state change of the trip state machine, sent with the
 * trip_state_machine_transition_event broadcast.
 */
public final class TripTransitionEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    public final DriveState from;
    public final DriveState to;

    public TripTransitionEvent(DriveState from, DriveState to) {
        this.from = from;
        this.to = to;
    }
}
