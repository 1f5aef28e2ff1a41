package com.gallevo.sdk.internal;

/**
 * Builder of an immutable record. Builders declare their own public fields, named as the
 * record's, so the store can fill them by name.
 */
public abstract class RecordBuilder {
    public abstract Record build();
}
