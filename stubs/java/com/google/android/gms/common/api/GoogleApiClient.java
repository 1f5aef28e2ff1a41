// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. It connects to the
// Play services stand-in of this process (com.google.android.gms.location.FakeGms): connect() answers on
// the stand-in's own thread, as the real client answers later and never inside connect().
// Called members only.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.FakeGms;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    // The thread the stand-in answers connection requests on.
    private static final ExecutorService CONNECTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FakeGms-connect");
        t.setDaemon(true);
        return t;
    });

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected;
    private boolean connecting;
    // Counts disconnects, so an answer to a connect() that was since disconnected is dropped.
    private int generation;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new ArrayList<>(builder.callbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    /** Starts connecting; the callbacks are told the outcome on the stand-in's thread. */
    public void connect() {
        final int gen;
        synchronized (this) {
            if (connected || connecting) {
                return;
            }
            connecting = true;
            gen = generation;
        }
        CONNECTOR.execute(() -> {
            int code = FakeGms.getServiceState();
            synchronized (this) {
                if (gen != generation) {
                    return;
                }
                connecting = false;
                connected = code == ConnectionResult.SUCCESS;
            }
            if (code == ConnectionResult.SUCCESS) {
                for (ConnectionCallbacks c : callbacks) {
                    c.onConnected(null);
                }
            } else {
                ConnectionResult result = new ConnectionResult(code);
                for (OnConnectionFailedListener l : failedListeners) {
                    l.onConnectionFailed(result);
                }
            }
        });
    }

    /** Connects on the calling thread; the callbacks are not called. */
    public ConnectionResult blockingConnect() {
        int code = FakeGms.getServiceState();
        synchronized (this) {
            connecting = false;
            connected = code == ConnectionResult.SUCCESS;
        }
        return new ConnectionResult(code);
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return blockingConnect();
    }

    /** Listener registrations made through this client end with it; PendingIntent ones stay. */
    public synchronized void disconnect() {
        generation++;
        connecting = false;
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }
}
