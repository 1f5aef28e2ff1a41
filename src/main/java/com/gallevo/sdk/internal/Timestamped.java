package com.gallevo.sdk.internal;

/**
 * A sample that is not a Record but can still be kept in a TimedBuffer.
 */
public interface Timestamped {
    long getTimestamp();
}
