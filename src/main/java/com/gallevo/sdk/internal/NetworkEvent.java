package com.gallevo.sdk.internal;

/**
 * One finished HTTP request, broadcast as "network_event" for the network usage metric.
 */
public final class NetworkEvent extends AbstractParcelable {

    /** Data type the request carried, e.g. "sdkLog" or "speedLimit". */
    public String requestType;
    public boolean success;
    /** Sent over an unmetered connection. */
    public boolean isWifi;
    /** Bytes sent plus bytes received. */
    public long numBytes;
    /** Milliseconds from the start of the request to the response code. */
    public long latency;

    public NetworkEvent() {
    }

    public NetworkEvent(String requestType, boolean success, boolean isWifi, long numBytes,
                        long latency) {
        this.requestType = requestType;
        this.success = success;
        this.isWifi = isWifi;
        this.numBytes = numBytes;
        this.latency = latency;
    }
}
