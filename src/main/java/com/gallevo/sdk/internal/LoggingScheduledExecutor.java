/*
 * Single-threaded scheduled executor that logs failures of its tasks after they run. Scheduled
 * tasks are wrapped in futures that keep their exceptions, so afterExecute pulls the cause out of
 * a finished future. A failure that is, or directly wraps, a StacklessRuntimeException is not
 * logged.
 */
package com.gallevo.sdk.internal;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public final class LoggingScheduledExecutor extends ScheduledThreadPoolExecutor {
  public LoggingScheduledExecutor(ThreadFactory threadFactory) {
    // One core thread, so tasks never run concurrently.
    super(1, threadFactory);
  }

  @Override
  protected void afterExecute(Runnable runnable, Throwable thrownException) {
    super.afterExecute(runnable, thrownException);

    // Get the exception from callable call
    if (thrownException == null && runnable instanceof Future) {
      try {
        Future f = (Future) runnable;
        // Only a finished future is queried, so get returns at once. A periodic task that is still
        // scheduled is not done and is skipped.
        if (f.isDone()) {
          f.get();
        }
      } catch (CancellationException ce) {
        // do nothing
      } catch (ExecutionException ee) {
        thrownException = ee.getCause();
      } catch (InterruptedException ecx) {
        // This shouldn't happen, since we have isDone
        Thread.currentThread().interrupt(); // ignore/reset
      }
    }

    // Get just the StacklessException from Runnable
    if (thrownException instanceof RuntimeException) {
      // A RuntimeException whose direct cause is a StacklessRuntimeException is unwrapped, so the
      // check below drops it.
      if (thrownException.getCause() instanceof StacklessRuntimeException) {
        thrownException = thrownException.getCause();
      }
    }

    // Log the exception
    if (thrownException != null && !(thrownException instanceof StacklessRuntimeException)) {
      DebugLogger.debugTagged("GallevoScheduledExecutor", "afterExecute",
                              thrownException.getMessage());
    }
  }
}
