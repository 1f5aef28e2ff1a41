// Stand-in for firebase-jobdispatcher's Job (the library is not served): one job description as
// built by the SDK's JobScheduler.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job implements JobParameters {

    private final String tag;
    private final Class<? extends JobService> service;
    private final boolean recurring;
    private final int[] constraints;
    private final Bundle extras;
    private final JobTrigger trigger;

    private Job(Builder builder) {
        this.tag = builder.tag;
        this.service = builder.service;
        this.recurring = builder.recurring;
        this.constraints = builder.constraints == null ? new int[0] : builder.constraints.clone();
        this.extras = builder.extras == null ? new Bundle() : builder.extras;
        this.trigger = builder.trigger;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public JobTrigger getTrigger() {
        return trigger;
    }

    @Override
    public boolean isRecurring() {
        return recurring;
    }

    public Class<? extends JobService> getService() {
        return service;
    }

    /** Raw constraint ints: 1 unmetered network, 2 any network, 4 charging, 8 idle. */
    public int[] getConstraints() {
        return constraints.clone();
    }

    public static final class Builder {
        private String tag;
        private Class<? extends JobService> service;
        private boolean recurring;
        private int[] constraints;
        private Bundle extras;
        private JobTrigger trigger;

        Builder() {
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        /** The driver always replaces a scheduled job of the same tag. */
        public Builder setReplaceCurrent(boolean replaceCurrent) {
            // The library keeps an existing job of the same tag when this is false; this stub
            // ignores the argument.
            return this;
        }

        public Job build() {
            // This stub does no validation here, whereas the library's build() throws when
            // required fields such as the tag or service are missing.
            return new Job(this);
        }
    }
}
