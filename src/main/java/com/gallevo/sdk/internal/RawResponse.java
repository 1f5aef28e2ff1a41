/*
 * Pairs a status code with the raw bytes of a response body.
 */
package com.gallevo.sdk.internal;

public final class RawResponse {
    public int statusCode;
    public byte[] body;

    public RawResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
