/*
 * Lets each enum here expose its fixed integer code through one method.
 */
package com.gallevo.sdk.internal;

public interface ValueProvider {
    int getValue();
}
