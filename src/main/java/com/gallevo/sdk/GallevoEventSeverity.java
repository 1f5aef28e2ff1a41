/*
 * Severity attached to a GallevoEvent, with a NOT_AVAILABLE value.
 */
package com.gallevo.sdk;

public enum GallevoEventSeverity {
    HIGH,
    LOW,
    NOT_AVAILABLE
}
