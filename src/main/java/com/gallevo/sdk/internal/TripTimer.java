package com.gallevo.sdk.internal;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public final class TripTimer {

    private TripStateMachine machine;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> timeoutTask;

    public TripTimer(TripStateMachine machine, ScheduledExecutorService executor) {
        this.machine = machine;
        this.executor = executor;
    }

    /**
     * cancel(false) lets a task that is already running finish. Clearing the field makes repeated
     * calls no-ops.
     */
    public synchronized void cancelTimer() {
        if (timeoutTask != null) {
            timeoutTask.cancel(false);
            timeoutTask = null;
        }
    }
}
