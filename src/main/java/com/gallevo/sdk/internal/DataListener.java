/*
 * Abstract base for receivers of GPS, motion and tick callbacks: subclasses get a shared store and
 * broadcast sender when constructed, and pass detected events to forwardEvent, which saves each
 * one to the store and then flushes it.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

/**
 * For internal use.
 */
public abstract class DataListener {

  /**
   * Set once in the constructor and never changed, unlike the per-call timestamp that onTick
   * receives.
   */
  public final long timestamp;
  protected Event lastEvent = null;
  protected CentralDataStore store;
  protected boolean prod;
  private BroadcastSender broadcastSender;

  protected DataListener(CentralDataStore store, BroadcastSender broadcastSender, long timestamp,
                         boolean prod) {
    this.store = store;
    this.broadcastSender = broadcastSender;
    this.timestamp = timestamp;
    this.prod = prod;
  }

  public abstract void onGps(GPS gpsPoint);
  public abstract void onMotion(Motion motionPoint);
  public abstract void onTick(long timestamp);

  // Stores the event and marks the store as changed.
  protected final void forwardEvent(Event event) {
    store.save(event);
    store.flush(true);
  }
}
