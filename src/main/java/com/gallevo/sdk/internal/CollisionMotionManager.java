/*
 * Creates a motion source whose listener feeds sensor samples into an EventRecorder while that
 * recorder has an active trip, and drops samples otherwise. Each raw accelerometer reading is
 * written into the recorder's SensorBatcher arrays, which are flushed when full. The same reading
 * is also copied into the collision handler's raw buffer. Accident-motion and barometer samples go
 * only to their collision buffers. startMotionUpdates starts the source once, and later calls only
 * log.
 */
package com.gallevo.sdk.internal;

import android.content.Context;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.RawAccelerometer;

public final class CollisionMotionManager {
  public MotionSource motionSource;
  public boolean motionStarted;
  private MotionSource.Listener listener;

  public CollisionMotionManager(Context context, final EventRecorder eventRecorder) {
    listener = new MotionSource.Listener() {
      @Override
      public void onRawAccelerometer(RawAccelerometer data) {
        if (eventRecorder.hasActiveTrip) {
          SensorBatcher sensorBatcher = eventRecorder.sensorBatcher;
          SensorBatcher.AccelBuffer batch = sensorBatcher.buffer;
          // count is the next free slot, and all four arrays are written at that same index so a
          // sample's time and axes stay aligned.
          int index = batch.count;
          batch.timestamps[index] = data.timestamp;
          batch.accelX[index] = data.accelerationX;
          batch.accelY[index] = data.accelerationY;
          batch.accelZ[index] = data.accelerationZ;
          batch.count = index + 1;
          // Flush once the batch is full.
          if (batch.count == batch.size) {
            sensorBatcher.flush();
          }
          // Every accelerometer sample is also kept for accident replay, whether or not it
          // triggered a flush.
          eventRecorder.collisionHandler.rawAccelerometerBuffer
              .add(new AccidentRawAccelerometer(data));
        }
      }

      @Override
      public void onAccidentMotion(AccidentMotion data) {
        if (eventRecorder.hasActiveTrip) {
          eventRecorder.collisionHandler.motionBuffer.add(data);
        }
      }

      @Override
      public void onBarometer(Barometer data) {
        if (eventRecorder.hasActiveTrip) {
          eventRecorder.collisionHandler.barometerBuffer.add(data);
        }
      }
    };

    // The listener is built first so the factory can attach it when creating the source.
    motionSource = MotionSourceFactory.create(context, listener);
  }

  public void startMotionUpdates() {
    // motionStarted is never cleared in this class, so the source can be started at most once per
    // manager.
    if (motionStarted) {
      DebugLogger.debugTagged("CollisionMotionManager", "startMotionUpdates",
          "Cannot restart CollisionMotionManager");
      return;
    }
    motionSource.start();
    motionStarted = true;
    DebugLogger.debugTagged("CollisionMotionManager", "startMotionUpdates",
        "Started motion updates for accident detection");
  }
}
