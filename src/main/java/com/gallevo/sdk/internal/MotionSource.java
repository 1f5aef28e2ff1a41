package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.RawAccelerometer;

/**
 * High-rate motion feed for accident detection: raw acceleration, acceleration with rotation rate,
 * and air pressure. Built by MotionSourceFactory.
 */
public interface MotionSource {

    interface Listener {
        void onRawAccelerometer(RawAccelerometer data);

        void onAccidentMotion(AccidentMotion data);

        void onBarometer(Barometer data);
    }

    void start();

    void stop();
}
