package com.gallevo.sdk.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values a trip state hands to the next one, such as kTripStartReason and kTripEndReason.
 */
public final class ExtraBundle {
    private final Map<String, Object> values = new HashMap<String, Object>();

    public final void setInt(String key, int value) {
        values.put(key, value);
    }

    public final void setString(String key, String value) {
        values.put(key, value);
    }

    /**
     * A missing key gives null; a value stored with setInt is returned as its decimal text.
     */
    public final String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }
}
