/*
 * Gzip-compresses a byte array in memory and returns the compressed bytes.
 */
package com.gallevo.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Helper class for gzip utility functions
 */
public final class Gzip {

    public static byte[] compress(byte bytes[]) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            GZIPOutputStream gzos = new GZIPOutputStream(os);
            gzos.write(bytes);
            // Closing the gzip stream writes the gzip trailer, so it has to happen before the
            // bytes are read.
            gzos.close();
            os.close();
            return os.toByteArray();
        } catch (IOException e) {
            // Callers get null here, never partial output.
            return null;
        }
    }
}
