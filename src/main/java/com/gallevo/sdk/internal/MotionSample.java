/*
 * Turns a Motion reading into a CMotion by passing its fifteen values to the superclass
 * constructor and also keeping them in its own fields. Each getter overrides the CMotion one and
 * returns the Java field. The public constructor unpacks the Motion in its field order, and the
 * private one does the reordering for the super call.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.swig.CMotion;

public final class MotionSample extends CMotion {
    /**
     * Fields are declared alphabetically, not in the order either constructor takes them; the
     * constructor assigns each one by name.
     */
    double accelerationX;
    double accelerationY;
    double accelerationZ;
    double gyroscopeX;
    double gyroscopeY;
    double gyroscopeZ;
    double pitch;
    boolean proximity;
    double quaternionW;
    double quaternionX;
    double quaternionY;
    double quaternionZ;
    double roll;
    /**
     * Copied unchanged from Motion.timestamp, with no unit conversion.
     */
    long timestamp;
    double yaw;

    /**
     * Parameters follow the Motion field order: roll, pitch and yaw come before the quaternion,
     * whose W part follows X, Y and Z. The super call puts them in the CMotion constructor order.
     */
    private MotionSample(double accelerationX, double accelerationY, double accelerationZ, double gyroscopeX, double gyroscopeY, double gyroscopeZ, double roll, double pitch, double yaw, double quaternionX, double quaternionY, double quaternionZ, double quaternionW, boolean proximity, long timestamp) {
        // Swapping two doubles here still compiles but stores wrong values in the superclass, so
        // check each name against its slot when editing.
        super(accelerationX, accelerationY, accelerationZ, gyroscopeX, gyroscopeY, gyroscopeZ, pitch, quaternionW, quaternionX, quaternionY, quaternionZ, roll, yaw, proximity, timestamp);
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

    @Override
    public final double getAccelerationX() {
        return this.accelerationX;
    }

    @Override
    public final double getAccelerationY() {
        return this.accelerationY;
    }

    @Override
    public final double getAccelerationZ() {
        return this.accelerationZ;
    }

    @Override
    public final double getGyroscopeX() {
        return this.gyroscopeX;
    }

    @Override
    public final double getGyroscopeY() {
        return this.gyroscopeY;
    }

    @Override
    public final double getGyroscopeZ() {
        return this.gyroscopeZ;
    }

    @Override
    public final double getPitch() {
        return this.pitch;
    }

    @Override
    public final boolean getProximity() {
        return this.proximity;
    }

    @Override
    public final double getQuaternionW() {
        return this.quaternionW;
    }

    @Override
    public final double getQuaternionX() {
        return this.quaternionX;
    }

    @Override
    public final double getQuaternionY() {
        return this.quaternionY;
    }

    @Override
    public final double getQuaternionZ() {
        return this.quaternionZ;
    }

    @Override
    public final double getRoll() {
        return this.roll;
    }

    @Override
    public final long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public final double getYaw() {
        return this.yaw;
    }

    public MotionSample(Motion motion) {
        // Maps each Motion field one to one; a new field must be added here, to the private
        // constructor and to the super call.
        this(motion.accelerationX, motion.accelerationY, motion.accelerationZ, motion.gyroscopeX, motion.gyroscopeY, motion.gyroscopeZ, motion.roll, motion.pitch, motion.yaw, motion.quaternionX, motion.quaternionY, motion.quaternionZ, motion.quaternionW, motion.proximity, motion.timestamp);
    }
}
