/*
 * Immutable record of one screen tap, holding a timestamp, an int angle and an in-app flag. It can
 * be built through its public constructor or through PhoneScreenTapBuilder, whose public fields
 * feed that constructor. getBuilderClass exposes the builder type, and equality is exact-class and
 * field by field.
 */
package com.gallevo.sdk.data;

import android.support.annotation.Keep;

import com.gallevo.sdk.internal.Record;
import com.gallevo.sdk.internal.RecordBuilder;

public class PhoneScreenTap extends Record {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "PhoneScreenTap";

    public final int angle;
    public final boolean inApp;

    /**
     * The timestampSec argument is stored as given into Record's timestamp, with no unit
     * conversion.
     */
    public PhoneScreenTap(long timestampSec, int angle, boolean inApp) {
        this.timestamp = timestampSec;
        this.angle = angle;
        this.inApp = inApp;
    }

    /**
     * Fields default to 0, 0 and false if never set before building.
     */
    public static class PhoneScreenTapBuilder  extends RecordBuilder {
        public long timestamp;
        public int angle;
        public boolean inApp;

        public final PhoneScreenTap buildPhoneScreenTap() {
            return new PhoneScreenTap(this.timestamp, this.angle, this.inApp);
        }

        @Override
        public final Record build() {
            return buildPhoneScreenTap();
        }
    }

    @Keep
    static public Class<?> getBuilderClass() {
        return PhoneScreenTapBuilder.class;
    }


    @Override
    public int uploadSizeBytes() {
        // Constant total of 13 bytes per tap.
        return  (8 + 4 + 1);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Exact class match, so subclasses never equal a PhoneScreenTap.
        if (object == null || PhoneScreenTap.class != object.getClass()) {
            return false;
        }
        if (!super.equals(object)) {
            return false;
        }

        PhoneScreenTap that = (PhoneScreenTap) object;

        return angle == that.angle && inApp == that.inApp;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // For example, with super.hashCode() = h, angle 90 and inApp true, the result is 31 * (31
        // * h + 90) + 1.
        result = 31 * result + angle;
        result = 31 * result + (inApp ? 1 : 0);
        return result;
    }
}
