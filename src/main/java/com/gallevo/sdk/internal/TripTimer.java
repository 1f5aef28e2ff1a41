/*
 * Holds at most one pending timeout per machine: each start() cancels the previous one and
 * schedules a switch to the given state on the shared executor.
 */
package com.gallevo.sdk.internal;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TripTimer {

    private TripStateMachine machine;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> timeoutTask;

    public TripTimer(TripStateMachine machine, ScheduledExecutorService executor) {
        this.machine = machine;
        this.executor = executor;
    }

    /**
     * Replaces any pending timeout: after delayMs the machine switches to target, unless it has
     * stopped by then.
     */
    public synchronized void start(long delayMs, final DriveState target) {
        // For example, start(5000, END) and then start(3000, X) leave only the switch to X, firing
        // after 3000 ms.
        cancelTimer();
        timeoutTask = executor.schedule(new Runnable() {
            @Override
            public void run() {
                // This takes the machine's monitor, like the input methods do, and skips the
                // switch when stop() or teardown() has already cleared started.
                synchronized (machine) {
                    if (machine.started) {
                        machine.switchState(target, null);
                    }
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void cancelTimer() {
        if (timeoutTask != null) {
            // Passing false lets a run that is already executing finish. Its started check still
            // guards the switch.
            timeoutTask.cancel(false);
            timeoutTask = null;
        }
    }
}
