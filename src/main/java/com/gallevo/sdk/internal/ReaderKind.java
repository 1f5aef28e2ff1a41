package com.gallevo.sdk.internal;

/**
 * The reading side of ElementKind. The SDK only writes BSON (its uploads), so no kind is read.
 */
public enum ReaderKind implements Reader {
    DOCUMENT,
    FIELD,
    KEY
}
