package com.gallevo.sdk.internal;

import android.content.Intent;

/**
 * Local broadcast telling that a Google Play services client lost its connection.
 */
final class ConnectionEvents {
    static final String ACTION = "com.gallevo.sdk.CONNECTION_SUSPENDED";

    private ConnectionEvents() {
    }

    /**
     * @param causeCode       GoogleApiClient.ConnectionCallbacks cause
     * @param connectedSince  when the client had connected
     * @param clientType      which SDK client was suspended
     */
    static Intent create(int causeCode, long connectedSince, String clientType) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("cause", causeCode);
        intent.putExtra("connectedSince", connectedSince);
        intent.putExtra("client", clientType);
        return intent;
    }
}
