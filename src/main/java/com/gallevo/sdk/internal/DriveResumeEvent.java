package com.gallevo.sdk.internal;

/**
 * A drive picked up again after the SDK missed part of it, broadcast as "drive_resumes_event" for
 * the drive resume metric.
 */
public final class DriveResumeEvent extends AbstractParcelable {

    public String driverId;
    /** Milliseconds of the drive that were not recorded. */
    public long missedDuration;

    public DriveResumeEvent() {
    }

    public DriveResumeEvent(String driverId, long missedDuration) {
        this.driverId = driverId;
        this.missedDuration = missedDuration;
    }
}
