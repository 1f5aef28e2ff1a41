package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;

/**
 * Specifies the basic functionality to process sensor data.
 */
public abstract class SensorDataProcessor {
    /**
     * A null iterator counts as an empty stream.
     */
    private static boolean hasPending(@Nullable DataStoreIterator<?> iter) {
        return iter != null && iter.hasNext();
    }

    /**
     * Processes the sensor data in time-ascending order, handing each point to the
     * matching callback.
     */
    public final void processAll(
        @Nullable GpsIterator<GPS> gpsIter,
        @Nullable DataStoreIterator<Motion> motionIter,
        @Nullable DataStoreIterator<PhoneScreenTap> tapIter,
        @Nullable GpsIterator<HighFreqGps> highFreqIter) {

        // These counts only feed the debug log below.
        int gpsCount = 0, motionCount = 0, tapCount = 0, highFreqCount = 0;
        // Each stream holds at most one looked-ahead point until it is dispatched. Null means the
        // next pass fetches a new one.
        GPS gps = null;
        Motion motion = null;
        PhoneScreenTap tap = null;
        HighFreqGps highFreqGps = null;

        while (gps != null || motion != null || tap != null || highFreqGps != null
                || hasPending(gpsIter) || hasPending(motionIter) || hasPending(tapIter) || hasPending(highFreqIter)) {
            // A stream with nothing pending keeps Long.MAX_VALUE, so any earlier timestamp beats
            // it.
            long gpsTime = Long.MAX_VALUE, motionTime = Long.MAX_VALUE, tapTime = Long.MAX_VALUE,
                    highFreqTime = Long.MAX_VALUE;

            if (gps != null || hasPending(gpsIter)) {
                if (gps == null) {
                    gps = gpsIter.nextItem();
                }
                gpsTime = gps.timestamp;
            }
            if (motion != null || hasPending(motionIter)) {
                if (motion == null) {
                    motion = motionIter.nextItem();
                }
                motionTime = motion.timestamp;
            }

            if (tap != null || hasPending(tapIter)) {
                if (tap == null) {
                    tap = tapIter.nextItem();
                }
                tapTime = tap.timestamp;
            }
            if (highFreqGps != null || hasPending(highFreqIter)) {
                if (highFreqGps == null) {
                    highFreqGps = highFreqIter.nextItem();
                }
                highFreqTime = highFreqGps.timestamp;
            }

            // The comparisons are strict, so on equal timestamps the later stream in the order
            // GPS, motion, tap, high-freq GPS goes first. For example, GPS and motion both at 1000
            // dispatch motion first.
            if (gpsTime < motionTime && gpsTime < tapTime && gpsTime < highFreqTime) {
                gpsCount++;
                onGps(gps);
                // Clearing the slot makes the next pass pull a fresh point from this stream. The
                // other streams keep their held points.
                gps = null;
            } else if (motionTime < tapTime && motionTime < highFreqTime) {
                motionCount++;
                onMotion(motion);
                motion = null;
            } else if (tapTime < highFreqTime) {
                tapCount++;
                onTap(tap);
                tap = null;
            } else {
                highFreqCount++;
                onHighFreqGps(highFreqGps);
                highFreqGps = null;
            }
        }

        DebugLogger.debugTagged(
            "SensorDataProcessor", "process",
            "Number of gps, motion, tap and high freq gps points processed: %d, %d, %d and %d resp.",
            gpsCount, motionCount, tapCount,  highFreqCount);
    }

    /**
     * Method called to provide the subclass with the GPS data.
     *
     * @param gps Current {@link GPS} data point
     */
    protected abstract void onGps(GPS gps);

    /**
     * Method called to provide the subclass with a motion data point.
     *
     * @param rawMotion {@link Motion} to be processed.
     */
    protected abstract void onMotion(Motion rawMotion);

    /**
     * Method called to provide the subclass with a high frequency GPS data point.
     *
     * @param highFreqGps {@link HighFreqGps} point to be processed.
     */
    protected abstract void onHighFreqGps(HighFreqGps highFreqGps);

    /** Method called to provide the subclass with a phone screen tap. */
    protected abstract void onTap(PhoneScreenTap tap);
}
