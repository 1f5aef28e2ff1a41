package com.gallevo.sdk.internal;

import java.nio.ByteBuffer;

/**
 * Writes one BSON element kind into a little-endian buffer.
 */
public interface Writer2 {
    void write(ByteBuffer buffer, Object value);
}
