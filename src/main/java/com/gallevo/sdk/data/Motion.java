/*
 * Immutable motion sensor sample: acceleration and gyroscope on three axes, roll, pitch and yaw, a
 * quaternion and a proximity flag, with a timestamp. Instances are built from MotionBuilder's
 * public fields or copied from another Motion. For upload, asMapForUpload turns the doubles into
 * fixed-point ints and drops the quaternion. The quaternion still takes part in equals and
 * hashCode.
 */
package com.gallevo.sdk.data;

import android.support.annotation.Keep;

import com.gallevo.sdk.internal.Record;
import com.gallevo.sdk.internal.RecordBuilder;

import java.util.Map;

public class Motion extends Record {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "Motion";

    public final boolean proximity;
    public final double accelerationX, accelerationY, accelerationZ;
    public final double gyroscopeX, gyroscopeY, gyroscopeZ;
    public final double roll, pitch, yaw;
    public final double quaternionX, quaternionY, quaternionZ, quaternionW;


    /**
     * Fields default to 0.0, false and 0 until set. Unlike the other builders, its methods are not
     * final, so a subclass may override them.
     */
    public static class MotionBuilder extends RecordBuilder {
        public double accelerationX, accelerationY, accelerationZ;
        public double gyroscopeX, gyroscopeY, gyroscopeZ;
        public double roll, pitch, yaw;
        public double quaternionX, quaternionY, quaternionZ, quaternionW;
        public boolean proximity;
        public long timestamp;


        /**
         * Passes the builder's own timestamp field into the private constructor, which stores it
         * on the Record.
         */
        public Motion buildMotion() {
            return new Motion(accelerationX, accelerationY, accelerationZ,
                    gyroscopeX, gyroscopeY, gyroscopeZ,
                    roll, pitch, yaw,
                    quaternionX, quaternionY, quaternionZ, quaternionW,
                    proximity, timestamp);
        }

        @Override
        public Record build() {
            return buildMotion();
        }
    }

    @Keep
    static public Class<?> getBuilderClass() {
        return MotionBuilder.class;
    }

    /**
     * Horizontal magnitude from X and Y only; Z is ignored. For example, X = 3 and Y = 4 give 5.
     */
    public double accelerationXYMagnitude() {
        return Math.sqrt(Math.pow(accelerationX, 2) + Math.pow(accelerationY, 2));
    }

    @Override
    public Map<String, Object> asMapForUpload() {
        // The base map must be mutable, since the values below are put into it and keys are
        // removed from it.
        Map<String, Object> fieldMap = super.asMapForUpload();
        // Scales by one million and truncates toward zero, e.g. 1.2345678 becomes 1234567 and
        // -0.0000009 becomes 0. Values beyond about ±2147.48 saturate at Integer.MAX_VALUE or
        // MIN_VALUE, and NaN becomes 0.
        fieldMap.put("accelerationX", (int)(accelerationX*1000000));
        fieldMap.put("accelerationY", (int)(accelerationY*1000000));
        fieldMap.put("accelerationZ", (int)(accelerationZ*1000000));
        fieldMap.put("gyroscopeX", (int)(gyroscopeX*1000000));
        fieldMap.put("gyroscopeY", (int)(gyroscopeY*1000000));
        fieldMap.put("gyroscopeZ", (int)(gyroscopeZ*1000000));
        fieldMap.put("roll", (int)(roll*1000000));
        fieldMap.put("pitch", (int)(pitch*1000000));
        fieldMap.put("yaw", (int)(yaw*1000000));
        // Proximity is uploaded as a boolean, not scaled.
        fieldMap.put("proximity", proximity);
        // Keeps any quaternion entries from the base map out of the upload. Removing a key that is
        // absent does nothing.
        fieldMap.remove("quaternionX");
        fieldMap.remove("quaternionY");
        fieldMap.remove("quaternionZ");
        fieldMap.remove("quaternionW");
        return fieldMap;
    }

    @Override
    public boolean equals(Object object) {
        // Uses instanceof, so a subclass instance can match. The double comparisons use ==, so NaN
        // never equals NaN and 0.0 equals -0.0.
        if (object instanceof Motion) {
            Motion other = (Motion) object;
            return super.equals(object) &&
                    accelerationX == other.accelerationX &&
                    accelerationY == other.accelerationY &&
                    accelerationZ == other.accelerationZ &&

                    gyroscopeX == other.gyroscopeX &&
                    gyroscopeY == other.gyroscopeY &&
                    gyroscopeZ == other.gyroscopeZ &&

                    roll == other.roll &&
                    pitch == other.pitch &&
                    yaw == other.yaw &&

                    proximity == other.proximity &&

                    quaternionX == other.quaternionX &&
                    quaternionY == other.quaternionY &&
                    quaternionZ == other.quaternionZ &&
                    quaternionW == other.quaternionW;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines all component hashes with XOR. Identical components cancel, e.g. accelerationX
        // = accelerationY = 1.0 together contribute nothing.
        return super.hashCode()
                ^ ((Double)accelerationX).hashCode()
                ^ ((Double)accelerationY).hashCode()
                ^ ((Double)accelerationZ).hashCode()

                ^ ((Double)gyroscopeX).hashCode()
                ^ ((Double)gyroscopeY).hashCode()
                ^ ((Double)gyroscopeZ).hashCode()

                ^ ((Double)roll).hashCode()
                ^ ((Double)pitch).hashCode()
                ^ ((Double)yaw).hashCode()

                ^ ((Boolean)proximity).hashCode()

                ^ ((Double)quaternionX).hashCode()
                ^ ((Double)quaternionY).hashCode()
                ^ ((Double)quaternionZ).hashCode()
                ^ ((Double)quaternionW).hashCode();
    }

    /**
     * Private, so new samples come from MotionBuilder or the copy constructor.
     */
    private Motion(
            double accelerationX,
            double accelerationY,
            double accelerationZ,

            double gyroscopeX,
            double gyroscopeY,
            double gyroscopeZ,

            double roll,
            double pitch,
            double yaw,

            double quaternionX,
            double quaternionY,
            double quaternionZ,
            double quaternionW,
            boolean proximity,
            long timestamp
    ) {
        this.accelerationX = accelerationX;
        this.accelerationY = accelerationY;
        this.accelerationZ = accelerationZ;

        this.gyroscopeX = gyroscopeX;
        this.gyroscopeY = gyroscopeY;
        this.gyroscopeZ = gyroscopeZ;

        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;

        this.quaternionX = quaternionX;
        this.quaternionY = quaternionY;
        this.quaternionZ = quaternionZ;
        this.quaternionW = quaternionW;

        this.proximity = proximity;
        this.timestamp = timestamp;
    }

    public Motion(Motion motion) {
        // Base Record state is copied by Record's copy constructor. Only this class's own fields
        // are assigned below.
        super(motion);
        this.accelerationX = motion.accelerationX;
        this.accelerationY = motion.accelerationY;
        this.accelerationZ = motion.accelerationZ;

        this.gyroscopeX = motion.gyroscopeX;
        this.gyroscopeY = motion.gyroscopeY;
        this.gyroscopeZ = motion.gyroscopeZ;

        this.roll = motion.roll;
        this.pitch = motion.pitch;
        this.yaw = motion.yaw;

        this.quaternionW = motion.quaternionW;
        this.quaternionX = motion.quaternionX;
        this.quaternionY = motion.quaternionY;
        this.quaternionZ = motion.quaternionZ;

        this.proximity = motion.proximity;
    }


    @Override
    public int uploadSizeBytes() {
        // Fixed per-record upload estimate of 45 bytes.
        return 45;
    }
}
