package com.gallevo.sdk;

/**
 * Receives the result of an asynchronous Gallevo operation.
 */
public interface GallevoOperationCallback {
    void onCompletion(GallevoOperationResult result);
}
