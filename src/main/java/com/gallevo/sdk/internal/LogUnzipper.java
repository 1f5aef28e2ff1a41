package com.gallevo.sdk.internal;

/**
 * Marker made before a gzipped log file is read; the reading itself is done by the caller with
 * GZIPInputStream.
 */
public final class LogUnzipper {

    public LogUnzipper() {
    }
}
