/*
 * Carries an accident as a Parcelable. writeToParcel and the private constructor must handle
 * fields in the same order, because a Parcel has no field names. The location is preceded by an
 * int flag, and the confidence is sent by its enum name.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An accident detected during a drive, sent to the app's GallevoBroadcastReceiver.
 */
public final class AccidentInfo implements Parcelable {
    public String driveId;
    public LocationPoint location;
    public long timestampMillis;
    public String sessionId;
    public String trackingId;
    public GallevoAccidentConfidence confidence;
    public String accidentId;

    public AccidentInfo() {
    }

    private AccidentInfo(Parcel in) {
        driveId = in.readString();
        // A flag of 1 means two doubles follow; Java evaluates arguments left to right, so
        // latitude is read before longitude. A flag of 0 leaves location null.
        if (in.readInt() == 1) {
            location = new LocationPoint(in.readDouble(), in.readDouble());
        }
        timestampMillis = in.readLong();
        sessionId = in.readString();
        trackingId = in.readString();
        String confidenceName = in.readString();
        // valueOf throws IllegalArgumentException if the name matches no constant, so renaming a
        // constant breaks reading parcels written with the old name.
        confidence = confidenceName == null ? null : GallevoAccidentConfidence.valueOf(confidenceName);
        accidentId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(driveId);
        if (location == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeDouble(location.latitude);
            dest.writeDouble(location.longitude);
        }
        dest.writeLong(timestampMillis);
        dest.writeString(sessionId);
        dest.writeString(trackingId);
        dest.writeString(confidence == null ? null : confidence.name());
        dest.writeString(accidentId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild the object from a Parcel.
     */
    public static final Creator<AccidentInfo> CREATOR = new Creator<AccidentInfo>() {
        @Override
        public AccidentInfo createFromParcel(Parcel in) {
            return new AccidentInfo(in);
        }

        @Override
        public AccidentInfo[] newArray(int size) {
            return new AccidentInfo[size];
        }
    };
}
