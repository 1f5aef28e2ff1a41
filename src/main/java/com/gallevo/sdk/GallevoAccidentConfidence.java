/*
 * Confidence of an AccidentInfo, which is parceled by constant name.
 */
package com.gallevo.sdk;

public enum GallevoAccidentConfidence {
    HIGH,
    LOW
}
