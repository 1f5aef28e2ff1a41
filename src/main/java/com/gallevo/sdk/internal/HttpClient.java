/*
 * Declares four HTTP operations taking a tag, a context, a URL and an SDK key: three return a
 * RawResponse and the fourth takes a File and returns a boolean.
 */
package com.gallevo.sdk.internal;

import android.content.Context;

import java.io.File;

/**
 * HTTP client interface.
 */
public interface HttpClient {
    RawResponse request(String tag, Context context, String apiUrl, String sdkKey);

    RawResponse requestWithObject(String tag, Context context, String apiUrl,
                                  Object body, String sdkKey);

    RawResponse requestWithSuffix(String tag, Context context, String apiUrl,
                                  String body, String sdkKey);

    boolean persistToFile(Context context, File file, String apiUrl, String sdkKey);
}
