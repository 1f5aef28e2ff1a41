/*
 * Copies an Event's fields into the native CEvent this class extends. Data is left unset when it
 * is null, the event type is mapped through EventTypeChecker, and the severity code goes through
 * swigToEnum.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.swig.CEvent;
import com.gallevo.sdk.swig.CEventSeverity;
import com.gallevo.sdk.swig.CEventType;

public final class CEventAdapter extends CEvent {
  public CEventAdapter(Event event) {
    setTimestamp(event.timestamp);
    setTimestampEnd(event.timestampEnd);
    if (event.data != null) {
      setData(event.data);
    }
    setEventDetectorId(event.eventDetectorId);

    final CEventType type = EventTypeChecker.toCEventType(event.eventType);
    // EventTypeChecker returns null for a type it cannot map, and that case is stored as Unknown.
    setEventType(type == null ? CEventType.Unknown : type);

    setLatitudeStart(event.latitudeStart);
    setLongitudeStart(event.longitudeStart);
    setLatitudeEnd(event.latitudeEnd);
    setLongitudeEnd(event.longitudeEnd);

    setSeverity(CEventSeverity.swigToEnum(event.severity));
  }
}
