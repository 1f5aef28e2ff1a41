// Stand-in for firebase-jobdispatcher's GooglePlayDriver (the library is not served, and no Google
// Play services app exists on this machine). It keeps the scheduled jobs of the process itself and,
// when a job is due (its trigger window has opened and its constraints hold), starts the job's
// JobService with an ACTION_EXECUTE intent carrying the job's tag; JobService.onStartCommand then
// runs the job. Timing uses the main looper and SystemClock, so under Robolectric jobs fall due as
// the test advances the clock, and the started service intent is what the test hands to
// Robolectric.buildService (or it calls startNow / getJob and JobService.onStartJob itself).
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GooglePlayDriver implements Driver {

    /** Action of the intent that starts a job's service. */
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    /** Extra of that intent holding the job's tag. */
    public static final String EXTRA_TAG = "tag";

    private static final int CONSTRAINT_UNMETERED_NETWORK = 1;
    private static final int CONSTRAINT_ANY_NETWORK = 2;
    private static final int CONSTRAINT_CHARGING = 4;
    private static final int CONSTRAINT_IDLE = 8;

    /** A due job whose constraints do not hold is checked again after this delay. */
    private static final long CONSTRAINT_RECHECK_MS = 60_000L;
    private static final long INITIAL_BACKOFF_MS = 30_000L;
    private static final long MAX_BACKOFF_MS = 3_600_000L;

    private static final Object LOCK = new Object();
    /** Scheduled jobs by tag, in scheduling order. */
    private static final Map<String, Entry> JOBS = new LinkedHashMap<>();
    private static Handler handler;

    private final Context context;

    /** One scheduled job and its timing (SystemClock.elapsedRealtime based). */
    private static final class Entry {
        final Job job;
        final Context context;
        long dueAt;
        int failures;
        boolean started;
        JobService runningIn;

        Entry(Job job, Context context, long dueAt) {
            this.job = job;
            this.context = context;
            this.dueAt = dueAt;
        }
    }

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public int schedule(Job job) {
        synchronized (LOCK) {
            Entry old = JOBS.get(job.getTag());
            if (old != null) {
                drop(old);
            }
            Entry entry = new Entry(job, context, SystemClock.elapsedRealtime() + windowStartMs(job));
            JOBS.put(job.getTag(), entry);
            arm(entry);
        }
        return 0;
    }

    @Override
    public int cancel(String tag) {
        synchronized (LOCK) {
            Entry entry = JOBS.remove(tag);
            if (entry != null) {
                drop(entry);
            }
        }
        return 0;
    }

    // ---- test and run hooks ----

    /** Every job currently held, in scheduling order. */
    public static List<Job> getScheduledJobs() {
        synchronized (LOCK) {
            List<Job> jobs = new ArrayList<>();
            for (Entry entry : JOBS.values()) {
                jobs.add(entry.job);
            }
            return jobs;
        }
    }

    /** The held job with this tag, or null. */
    public static Job getJob(String tag) {
        synchronized (LOCK) {
            Entry entry = JOBS.get(tag);
            return entry == null ? null : entry.job;
        }
    }

    /**
     * Starts the job with this tag now, whatever its window and constraints.
     *
     * @return false if no such job is held or it is already started
     */
    public static boolean startNow(String tag) {
        synchronized (LOCK) {
            Entry entry = JOBS.get(tag);
            if (entry == null || entry.started) {
                return false;
            }
            start(entry);
            return true;
        }
    }

    /** Forgets every job (a fresh device). */
    public static void reset() {
        synchronized (LOCK) {
            for (Entry entry : JOBS.values()) {
                mainHandler().removeCallbacksAndMessages(entry);
            }
            JOBS.clear();
        }
    }

    // ---- called by JobService ----

    /** The started job with this tag, now running in the service; null if there is none. */
    static Job onServiceStarted(String tag, JobService service) {
        synchronized (LOCK) {
            Entry entry = tag == null ? null : JOBS.get(tag);
            if (entry == null || entry.runningIn != null) {
                return null;
            }
            entry.started = true;
            entry.runningIn = service;
            return entry.job;
        }
    }

    /** A job run ended: retry it with backoff, re-arm a recurring job, or forget a one-shot job. */
    static void onJobFinished(JobParameters job, boolean needsReschedule) {
        synchronized (LOCK) {
            Entry entry = JOBS.get(job.getTag());
            if (entry == null || entry.job != job) {
                // Cancelled or replaced while it ran.
                return;
            }
            entry.started = false;
            entry.runningIn = null;
            long now = SystemClock.elapsedRealtime();
            if (needsReschedule) {
                entry.failures++;
                long backoff = INITIAL_BACKOFF_MS << Math.min(entry.failures - 1, 16);
                entry.dueAt = now + Math.min(backoff, MAX_BACKOFF_MS);
                arm(entry);
            } else if (entry.job.isRecurring()) {
                entry.failures = 0;
                entry.dueAt = now + windowStartMs(entry.job);
                arm(entry);
            } else {
                JOBS.remove(job.getTag());
            }
        }
    }

    // ---- internals ----

    private static long windowStartMs(Job job) {
        JobTrigger trigger = job.getTrigger();
        if (trigger instanceof JobTrigger.ExecutionWindowTrigger) {
            return ((JobTrigger.ExecutionWindowTrigger) trigger).getWindowStart() * 1000L;
        }
        return 0L;
    }

    private static Handler mainHandler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static void arm(Entry entry) {
        armAt(entry, entry.dueAt);
    }

    /** Checks the entry again at this SystemClock.elapsedRealtime time. */
    private static void armAt(final Entry entry, long at) {
        Handler h = mainHandler();
        h.removeCallbacksAndMessages(entry);
        long delay = Math.max(0L, at - SystemClock.elapsedRealtime());
        h.postAtTime(new Runnable() {
            @Override
            public void run() {
                fire(entry);
            }
        }, entry, SystemClock.uptimeMillis() + delay);
    }

    private static void fire(Entry entry) {
        synchronized (LOCK) {
            if (JOBS.get(entry.job.getTag()) != entry || entry.started) {
                return;
            }
            if (!constraintsMet(entry.context, entry.job.getConstraints())) {
                armAt(entry, SystemClock.elapsedRealtime() + CONSTRAINT_RECHECK_MS);
                return;
            }
            start(entry);
        }
    }

    private static void start(Entry entry) {
        mainHandler().removeCallbacksAndMessages(entry);
        entry.started = true;
        entry.context.startService(new Intent(entry.context, entry.job.getService())
                .setAction(ACTION_EXECUTE).putExtra(EXTRA_TAG, entry.job.getTag()));
    }

    private static void drop(Entry entry) {
        mainHandler().removeCallbacksAndMessages(entry);
        final JobService service = entry.runningIn;
        entry.runningIn = null;
        if (service != null) {
            final Job job = entry.job;
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    service.stopJob(job);
                }
            });
        }
    }

    private static boolean constraintsMet(Context context, int[] constraints) {
        for (int constraint : constraints) {
            switch (constraint) {
                case CONSTRAINT_UNMETERED_NETWORK:
                    if (!isNetworkConnected(context) || connectivity(context).isActiveNetworkMetered()) {
                        return false;
                    }
                    break;
                case CONSTRAINT_ANY_NETWORK:
                    if (!isNetworkConnected(context)) {
                        return false;
                    }
                    break;
                case CONSTRAINT_CHARGING:
                    if (!isCharging(context)) {
                        return false;
                    }
                    break;
                case CONSTRAINT_IDLE:
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (pm != null && pm.isInteractive() && !pm.isDeviceIdleMode()) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static boolean isNetworkConnected(Context context) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static boolean isCharging(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
