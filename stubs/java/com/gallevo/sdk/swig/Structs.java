// Part of the stand-in for the native detector library `zdcd` (see cdetectorlibJNI): the library's
// structs and lists as plain Java objects kept in the Heap. Setters of struct-typed members and
// list adds copy by value, as the C++ library does; members are owned by their struct or list.
package com.gallevo.sdk.swig;

import java.util.ArrayList;
import java.util.LinkedHashMap;

final class Structs {
  private Structs() {
  }

  /** A struct or list owning members kept under their own handles. */
  interface Owner {
    void freeMembers();
  }

  static final class Motion {
    double accelerationX, accelerationY, accelerationZ;
    double gyroscopeX, gyroscopeY, gyroscopeZ;
    double pitch, quaternionW, quaternionX, quaternionY, quaternionZ, roll, yaw;
    boolean proximity;
    long timestamp;
  }

  static final class Event {
    long timestamp, timestampEnd;
    int eventType = CEventType.Unknown.swigValue();
    double latitudeStart, longitudeStart, latitudeEnd, longitudeEnd;
    int severity = CEventSeverity.NOT_AVAILABLE.swigValue();
    String data = "";
    String eventDetectorId = "";

    Event copy() {
      Event e = new Event();
      e.timestamp = timestamp; e.timestampEnd = timestampEnd; e.eventType = eventType;
      e.latitudeStart = latitudeStart; e.longitudeStart = longitudeStart;
      e.latitudeEnd = latitudeEnd; e.longitudeEnd = longitudeEnd;
      e.severity = severity; e.data = data; e.eventDetectorId = eventDetectorId;
      return e;
    }
  }

  /** A list of structs, each element under its own handle owned by the list. */
  static final class StructList implements Owner {
    final ArrayList<Long> elements = new ArrayList<Long>();

    /** Replaces the elements by copies of another list of events. */
    void copyEventsFrom(StructList other) {
      if (other == this) {
        return;
      }
      freeMembers();
      for (long element : other.elements) {
        elements.add(Heap.alloc(Heap.<Event>get(element).copy()));
      }
    }

    @Override
    public void freeMembers() {
      for (long element : elements) {
        Heap.free(element);
      }
      elements.clear();
    }
  }

  static final class StringList {
    final ArrayList<String> elements = new ArrayList<String>();
  }

  static final class EventData implements Owner {
    String detectorId = "";
    final long events = Heap.alloc(new StructList());

    EventData copy() {
      EventData d = new EventData();
      d.detectorId = detectorId;
      Heap.<StructList>get(d.events).copyEventsFrom(Heap.<StructList>get(events));
      return d;
    }

    @Override
    public void freeMembers() {
      Heap.free(events);
    }
  }

  static final class Sensors {
    boolean accelerometerAvailable, gpsAvailable, gravityAvailable, gyroscopeAvailable,
        magnetometerAvailable, proximityAvailable;

    Sensors copy() {
      Sensors s = new Sensors();
      s.accelerometerAvailable = accelerometerAvailable; s.gpsAvailable = gpsAvailable;
      s.gravityAvailable = gravityAvailable; s.gyroscopeAvailable = gyroscopeAvailable;
      s.magnetometerAvailable = magnetometerAvailable; s.proximityAvailable = proximityAvailable;
      return s;
    }
  }

  static final class LoggerConfig {
    int logLevel = CLogLevel.LOGLEVEL_INFO.swigValue();
    CLoggerSink sink;

    void copyFrom(LoggerConfig other) {
      logLevel = other.logLevel;
      sink = other.sink;
    }
  }

  static final class ProcessorConfig implements Owner {
    String countryCode = "";
    String deviceType = "";
    boolean enableSensorFusionSampling;
    final long sensors = Heap.alloc(new Sensors());
    final long loggerConfig = Heap.alloc(new LoggerConfig());

    @Override
    public void freeMembers() {
      Heap.free(sensors);
      Heap.free(loggerConfig);
    }
  }

  static final class ScorerConfig implements Owner {
    final long loggerConfig = Heap.alloc(new LoggerConfig());

    @Override
    public void freeMembers() {
      Heap.free(loggerConfig);
    }
  }

  static final class TripSummary {
    double pgrDistanceFraction, mountFraction;
    long nonIdleTimeMilliseconds;
    short numTotalLeftTurns, numTotalRightTurns;
  }

  static final class TripInfo {
    String countryCode = "";
    double distance;
    long nonIdleTimeMillisecond;
    short numTotalLeftTurns, numTotalRightTurns;
  }

  static final class TripScore {
    double rapidAccelerationScore = -1, hardBrakeScore = -1, hardTurnScore = -1,
        phoneUseScore = -1, overspeedingScore = -1, gallevoScore = -1;
    int rapidAccelerationRating = CEventRating.NA.swigValue(),
        hardBrakeRating = CEventRating.NA.swigValue(),
        hardTurnRating = CEventRating.NA.swigValue(),
        phoneUseRating = CEventRating.NA.swigValue(),
        overspeedingRating = CEventRating.NA.swigValue();
  }

  /** The callback object of a director: calls into Java go to the connected Java object. */
  static final class Director {
    CTripProcessor.Callback self;
  }

  /** Ordered key/value features of a trip. */
  static final class TripFeatures extends LinkedHashMap<String, String> {
  }
}
