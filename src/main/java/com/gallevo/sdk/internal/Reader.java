package com.gallevo.sdk.internal;

/**
 * The reading side of one BSON element kind. The SDK reads no BSON, so nothing is declared.
 */
public interface Reader {
}
