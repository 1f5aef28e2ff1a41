/*
 * Builds three lookup tables once, in a static block, when the class is first used: wire type to
 * stored class, class to wire type, and the ordered list of stored classes. Most types go through
 * stored(), which fills all three tables together. HighFreqGps joins only the list and the
 * class-to-type table, and the two summary classes join only the class-to-type table. After the
 * static block, lookups only read these tables.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.AccidentSummary;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.GPSDerivedFeature;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Which record class stands for which DataPointType, and which classes the store keeps (one
 * table each).
 */
public final class DataPointTypes {

    /**
     * Type to stored class. It holds only what stored() adds, so GPS maps to GPS.class and never
     * to HighFreqGps.class.
     */
    private static final Map<DataPointType, Class<? extends Record>> STORED_CLASSES =
            new HashMap<DataPointType, Class<? extends Record>>();
    /**
     * Class to wire type. Several classes can share one type, as GPS.class and HighFreqGps.class
     * both map to GPS.
     */
    private static final Map<Class<? extends Record>, DataPointType> TYPES =
            new HashMap<Class<? extends Record>, DataPointType>();
    /**
     * Insertion order is kept, so getDataClasses lists the classes in the static block's order,
     * with HighFreqGps last.
     */
    private static final ArrayList<Class<? extends Record>> DATA_CLASSES =
            new ArrayList<Class<? extends Record>>();

    static {
        // Each call here names a different type and class. A repeated type or class would
        // overwrite its map entry but still add a second list entry.
        stored(DataPointType.GPS, GPS.class);
        stored(DataPointType.Motion, Motion.class);
        stored(DataPointType.Trip, Trip.class);
        stored(DataPointType.Event, Event.class);
        stored(DataPointType.TripTrail, TripTrail.class);
        stored(DataPointType.TripInsight, TripInsight.class);
        stored(DataPointType.RecognizedActivity, RecognizedActivity.class);
        stored(DataPointType.Driver, Driver.class);
        stored(DataPointType.PhoneScreenTap, PhoneScreenTap.class);
        stored(DataPointType.InsurancePeriodEvent, InsurancePeriodEvent.class);
        stored(DataPointType.EventFeedback, EventFeedback.class);
        stored(DataPointType.TripFeedback, TripFeedback.class);
        stored(DataPointType.AccidentMotion, AccidentMotion.class);
        stored(DataPointType.AccidentRawAccelerometer, AccidentRawAccelerometer.class);
        stored(DataPointType.Barometer, Barometer.class);
        stored(DataPointType.DetectorInfo, DetectorInfo.class);
        stored(DataPointType.SpeedLimitDataPoint, SpeedLimitDataPoint.class);
        stored(DataPointType.GPSDerivedFeature, GPSDerivedFeature.class);
        stored(DataPointType.PartialTrip, PartialTrip.class);
        stored(DataPointType.TripAdditionalInfo, TripAdditionalInfo.class);
        stored(DataPointType.ClientSnapshot, ClientSnapshot.class);
        stored(DataPointType.SpeedLimitQueryPoint, SpeedLimitQueryPoint.class);
        // High-frequency fixes have their own table but upload as GPS.
        DATA_CLASSES.add(HighFreqGps.class);
        // Not added to STORED_CLASSES, so the GPS entry stays GPS.class and classOf(GPS) never
        // returns the high-frequency table.
        TYPES.put(HighFreqGps.class, DataPointType.GPS);
        // Assembled at upload time, never stored.
        TYPES.put(TripSummary.class, DataPointType.TripSummary);
        // With a type assigned, typeOf can answer for the assembled summaries, while classOf still
        // returns null for their types.
        TYPES.put(AccidentSummary.class, DataPointType.AccidentSummary);
    }

    /**
     * Keeps all three tables in step for an ordinary stored type.
     */
    private static void stored(DataPointType type, Class<? extends Record> klass) {
        STORED_CLASSES.put(type, klass);
        TYPES.put(klass, type);
        DATA_CLASSES.add(klass);
    }

    /**
     * The stored class of the type; null for types with no table of their own (TripSummary,
     * AccidentSummary, GeoFence).
     */
    @Nullable
    public static Class<? extends Record> classOf(DataPointType type) {
        return STORED_CLASSES.get(type);
    }

    @Nullable
    public static DataPointType typeOf(Class<?> klass) {
        // Matches the exact class only. A subclass of a listed class, or any unlisted class,
        // returns null.
        return TYPES.get(klass);
    }

    /**
     * Every class the store keeps a table for. A new list on each call.
     */
    public static ArrayList<Class<? extends Record>> getDataClasses() {
        // Because this is a copy, callers can add to or sort the result without changing the
        // shared list.
        return new ArrayList<Class<? extends Record>>(DATA_CLASSES);
    }
}
