// Stand-in for firebase-jobdispatcher's Trigger (the library is not served): the factory of job
// triggers. NOW is a single shared instance, compared by reference.
package com.firebase.jobdispatcher;

public final class Trigger {

    public static final JobTrigger.ImmediateTrigger NOW = new JobTrigger.ImmediateTrigger();

    private Trigger() {
    }

    /**
     * @param windowStart earliest start, in seconds after scheduling
     * @param windowEnd   latest start, in seconds after scheduling
     */
    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
    }
}
