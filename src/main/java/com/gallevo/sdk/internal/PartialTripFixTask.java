/*
 * Runnable that runs PartialTripFixer.fixPartialTrip with the context it was constructed with.
 */
package com.gallevo.sdk.internal;

import android.content.Context;

final class PartialTripFixTask implements Runnable {
  final Context context;

  PartialTripFixTask(Context context) {
    this.context = context;
  }

  @Override
  public final void run() {
    PartialTripFixer.fixPartialTrip(this.context);
  }
}
