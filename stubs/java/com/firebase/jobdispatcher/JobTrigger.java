// Stand-in for firebase-jobdispatcher's JobTrigger (the library is not served). When a job may run,
// counted from the moment it is scheduled.
package com.firebase.jobdispatcher;

public abstract class JobTrigger {

    JobTrigger() {
    }

    /** Runs as soon as the constraints allow. */
    public static final class ImmediateTrigger extends JobTrigger {
        ImmediateTrigger() {
        }
    }

    /** Runs between windowStart and windowEnd seconds after scheduling. */
    public static final class ExecutionWindowTrigger extends JobTrigger {
        private final int windowStart;
        private final int windowEnd;

        ExecutionWindowTrigger(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
        }

        public int getWindowStart() {
            return windowStart;
        }

        public int getWindowEnd() {
            return windowEnd;
        }
    }
}
