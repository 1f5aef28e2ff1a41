package com.gallevo.sdk.internal;

import java.nio.ByteBuffer;

/**
 * Reads one BSON element kind from a little-endian buffer.
 */
public interface Reader {
    Object read(ByteBuffer buffer);
}
