/*
 * An immutable record of how one maybe-in-drive detection ended, which Android can pass between
 * components as a Parcelable. Enums travel as their names and are looked up again with valueOf
 * when read. The private Parcel constructor reads fields in exactly the order writeToParcel writes
 * them.
 */
package com.gallevo.sdk.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How one maybe-in-drive detection ended: what started it, how long it lasted, how many fixes it
 * saw and which state followed. Sent under the action and extra "in_detection_event".
 */
public final class InDetectionEvent implements Parcelable {
    public final TripSource eventType;
    public final long duration;
    public final int numGpsPoints;
    public final DriveState nextState;
    public final String nextStateReason;
    /**
     * In-vehicle confidences of the activities that started the detection, -1 when absent.
     */
    public final int previousActivityInDriveConfidence;
    public final int currentActivityInDriveConfidence;

    public InDetectionEvent(TripSource eventType, long duration, int numGpsPoints,
                            DriveState nextState, String nextStateReason,
                            int previousActivityInDriveConfidence,
                            int currentActivityInDriveConfidence) {
        this.eventType = eventType;
        this.duration = duration;
        this.numGpsPoints = numGpsPoints;
        this.nextState = nextState;
        this.nextStateReason = nextStateReason;
        this.previousActivityInDriveConfidence = previousActivityInDriveConfidence;
        this.currentActivityInDriveConfidence = currentActivityInDriveConfidence;
    }

    /**
     * Reads follow the write order: string, long, int, string, string, int, int. Reordering either
     * side shifts every later field.
     */
    private InDetectionEvent(Parcel in) {
        // valueOf throws IllegalArgumentException for a name that is not in the enum, and
        // NullPointerException for a null string.
        this.eventType = TripSource.valueOf(in.readString());
        this.duration = in.readLong();
        this.numGpsPoints = in.readInt();
        this.nextState = DriveState.valueOf(in.readString());
        this.nextStateReason = in.readString();
        this.previousActivityInDriveConfidence = in.readInt();
        this.currentActivityInDriveConfidence = in.readInt();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // A null eventType or nextState throws NullPointerException here. nextStateReason may be
        // null, because Parcel.writeString accepts null.
        dest.writeString(eventType.name());
        dest.writeLong(duration);
        dest.writeInt(numGpsPoints);
        dest.writeString(nextState.name());
        dest.writeString(nextStateReason);
        dest.writeInt(previousActivityInDriveConfidence);
        dest.writeInt(currentActivityInDriveConfidence);
    }

    @Override
    public final int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    public static final Parcelable.Creator<InDetectionEvent> CREATOR =
            new Parcelable.Creator<InDetectionEvent>() {
                @Override
                public InDetectionEvent createFromParcel(Parcel in) {
                    return new InDetectionEvent(in);
                }

                @Override
                public InDetectionEvent[] newArray(int size) {
                    return new InDetectionEvent[size];
                }
            };
}
