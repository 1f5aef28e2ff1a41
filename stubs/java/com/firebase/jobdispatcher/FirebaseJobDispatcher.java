// Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (the library is not served): the
// front the SDK calls; the work is done by its Driver (GooglePlayDriver).
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public int schedule(Job job) {
        return driver.schedule(job);
    }

    public int cancel(String tag) {
        return driver.cancel(tag);
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }
}
