/*
 * A Runnable that reconnects a UserActivityManager for activity updates, but only while that
 * manager's started flag is still set.
 */
package com.gallevo.sdk.internal;

final class RetryStartTask implements Runnable {
  final UserActivityManager manager;

  RetryStartTask(UserActivityManager manager) { this.manager = manager; }

  @Override
  public final void run() {
    if (manager.started) manager.startActivityUpdates();
  }
}
