/*
 * Callers fill a five-slot buffer through its public arrays and count. Flush hands all five slots
 * to a forwarder built on the shared trip processor, then resets the buffer.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.swig.CGps;
import com.gallevo.sdk.swig.CMotion;
import com.gallevo.sdk.swig.CSensorsBufferedForwarder;
import com.gallevo.sdk.swig.CTripProcessor;

/**
 * Batches 100Hz acceleration samples and forwards five of them per native call.
 */
public final class SensorBatcher {
    public static final class AccelBuffer {
        public final int size = 5;
        public final long[] timestamps = new long[size];
        public final double[] accelX = new double[size];
        public final double[] accelY = new double[size];
        public final double[] accelZ = new double[size];
        public int count = 0;

        public AccelBuffer() {
            clear();
        }

        public final void clear() {
            count = 0;
            for (int i = 0; i < size; i++) {
                // Timestamp -1 marks a slot as unused; the acceleration arrays are not reset here.
                timestamps[i] = -1;
            }
        }

        public final boolean isEmpty() {
            return count == 0;
        }
    }

    public final AccelBuffer buffer = new AccelBuffer();
    public final CTripProcessor tripProcessor;
    private final CSensorsBufferedForwarder forwarder;


    public SensorBatcher(CTripProcessor tripProcessor) {
        this.tripProcessor = tripProcessor;
        // The forwarder wraps the same processor that GPS and motion points are sent to directly.
        this.forwarder = new CSensorsBufferedForwarder(tripProcessor);
    }

    public final void flush() {
        // Nothing is sent when count is 0, so repeated flushes from GPS and motion calls make no
        // native call.
        if (buffer.isEmpty()) {
            return;
        }
        // All five slots go out whatever count is, so with count 2, slots 2 to 4 reach the
        // forwarder with timestamp -1.
        forwarder.process100HzAcc(
            buffer.timestamps[0],
            buffer.accelX[0], buffer.accelY[0], buffer.accelZ[0],
            buffer.timestamps[1],
            buffer.accelX[1], buffer.accelY[1], buffer.accelZ[1],
            buffer.timestamps[2],
            buffer.accelX[2], buffer.accelY[2], buffer.accelZ[2],
            buffer.timestamps[3],
            buffer.accelX[3], buffer.accelY[3], buffer.accelZ[3],
            buffer.timestamps[4],
            buffer.accelX[4], buffer.accelY[4], buffer.accelZ[4]
        );
        // Clearing after the send lets the next sample start again at slot 0.
        buffer.clear();
    }

    // GPS and motion both flush the batched acceleration data first, so the
    // processor receives the samples in order.

    public final void processGps(CGps gps) {
        flush();
        tripProcessor.processGps(gps);
    }

    public final void processMotion(CMotion motion) {
        flush();
        tripProcessor.processMotion(motion);
    }
}
