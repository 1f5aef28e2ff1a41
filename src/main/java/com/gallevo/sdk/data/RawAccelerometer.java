package com.gallevo.sdk.data;

/**
 * One accelerometer sample as the sensor gave it (m/s^2). Not stored.
 */
public class RawAccelerometer {
    public long timestamp;
    public double accelerationX, accelerationY, accelerationZ;

    public RawAccelerometer(long timestamp, double accelerationX, double accelerationY,
                            double accelerationZ) {
        this.timestamp = timestamp;
        this.accelerationX = accelerationX;
        this.accelerationY = accelerationY;
        this.accelerationZ = accelerationZ;
    }
}
