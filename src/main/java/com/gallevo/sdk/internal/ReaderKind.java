package com.gallevo.sdk.internal;

import java.nio.ByteBuffer;

/**
 * The reading side of ElementKind. The SDK only writes BSON (its uploads), so no kind is read.
 */
public enum ReaderKind implements Reader {
    DOCUMENT,
    FIELD,
    KEY;

    @Override
    public Object read(ByteBuffer buffer) {
        throw new UnsupportedOperationException("BSON is not read by the SDK");
    }
}
