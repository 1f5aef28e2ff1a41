/*
 * create() wraps the application context and the listener in a SensorMotionSource. start()
 * registers one listener object for accelerometer, gyroscope and pressure, and stop() unregisters
 * it from all of them at once. Each event is stamped in SDK time and routed by sensor type:
 * gyroscope readings are only stored, and the next accelerometer sample carries them out in its
 * AccidentMotion.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.RawAccelerometer;

/**
 * Builds the MotionSource over the device's SensorManager.
 */
public final class MotionSourceFactory {
    /**
     * 10,000 us between samples is the 100 Hz the collision detector expects.
     */
    private static final int ACCELERATION_PERIOD_US = 10000;

    public static MotionSource create(Context context, MotionSource.Listener listener) {
        // Passes on the application context, so the source keeps no reference to the caller's own
        // context.
        return new SensorMotionSource(context.getApplicationContext(), listener);
    }

    /**
     * Every accelerometer sample is reported raw and, with the latest rotation rate, as an
     * accident motion. Events arrive on the handler thread, where the recorder they feed runs.
     */
    static final class SensorMotionSource implements MotionSource, SensorEventListener {
        private final SensorManager sensorManager;
        private final MotionSource.Listener listener;
        /**
         * All sensor callbacks run on this one looper, so the gyroscope fields are written and
         * read on a single thread.
         */
        private final Handler handler = new Handler(HandlerHolder.getLooper());
        /**
         * These are zero until the first gyroscope event, so early accident motions carry zero
         * rotation; after that each holds the latest reading until the next one replaces it.
         */
        private double gyroscopeX, gyroscopeY, gyroscopeZ;

        SensorMotionSource(Context context, MotionSource.Listener listener) {
            this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            this.listener = listener;
        }

        @Override
        public final void start() {
            register(Sensor.TYPE_ACCELEROMETER, ACCELERATION_PERIOD_US);
            register(Sensor.TYPE_GYROSCOPE, ACCELERATION_PERIOD_US);
            // Pressure takes the platform's normal delay constant rather than a period in
            // microseconds, so it reports far less often than the motion sensors.
            register(Sensor.TYPE_PRESSURE, SensorManager.SENSOR_DELAY_NORMAL);
        }

        private void register(int sensorType, int periodUs) {
            Sensor sensor = sensorManager.getDefaultSensor(sensorType);
            // A sensor the device lacks is skipped; the others still report.
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, periodUs, handler);
            }
        }

        @Override
        public final void stop() {
            // The gyroscope fields are not cleared, so after a restart the first accident motions
            // reuse the last rotation rate seen.
            sensorManager.unregisterListener(this);
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            // Sensor times are nanoseconds since boot.
            long timestamp = Clock.elapsedRealtimeToTimestamp(event.timestamp / 1000000);
            // By this point the nanoseconds have been cut to whole milliseconds, for example
            // 5,000,123,456 ns becomes 5,000 ms, before Clock turns elapsed time into a timestamp.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    listener.onRawAccelerometer(new RawAccelerometer(timestamp,
                            event.values[0], event.values[1], event.values[2]));
                    // Pairs this acceleration with the most recent rotation rate, which may be
                    // older than the acceleration sample.
                    listener.onAccidentMotion(new AccidentMotion(timestamp,
                            event.values[0], event.values[1], event.values[2],
                            gyroscopeX, gyroscopeY, gyroscopeZ));
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    gyroscopeX = event.values[0];
                    gyroscopeY = event.values[1];
                    gyroscopeZ = event.values[2];
                    break;
                case Sensor.TYPE_PRESSURE:
                    // Only the first value is used, which on Android is the air pressure in hPa.
                    listener.onBarometer(new Barometer(timestamp, event.values[0]));
                    break;
                default:
                    break;
            }
        }

        /**
         * Accuracy changes are ignored; samples keep flowing as they are.
         */
        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
