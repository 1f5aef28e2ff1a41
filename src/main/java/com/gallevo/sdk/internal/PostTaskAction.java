/*
 * Adds a signal() callback to Runnable, separate from run().
 */
package com.gallevo.sdk.internal;

public interface PostTaskAction extends Runnable {
    public void signal();
}
