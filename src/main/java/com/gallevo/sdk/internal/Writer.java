package com.gallevo.sdk.internal;

import java.nio.ByteBuffer;

/**
 * Writes one BSON element kind into a little-endian buffer.
 */
public interface Writer {
    void write(ByteBuffer buffer, Object value);
}
