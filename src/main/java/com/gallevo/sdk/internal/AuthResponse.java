/*
 * Produces the SDK configuration used at startup, either by authenticating over the network or by
 * wrapping the configuration bytes already stored in AuthState as a synthetic 200 response;
 * isNetworkResponse records which path produced the result.
 */
package com.gallevo.sdk.internal;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;

import java.util.Arrays;

public final class AuthResponse {
    public byte[] sdkConfig;
    public int statusCode;
    public boolean isNetworkResponse = false;

    public AuthResponse(byte[] sdkConfig, int statusCode) {
        this.sdkConfig = sdkConfig;
        this.statusCode = statusCode;
    }

    /**
     * Returns null when authentication is not needed and no stored binary config exists, so
     * callers must handle that case.
     */
    public static AuthResponse authenticate(Context context, AuthState preferences,
                                            GallevoConfiguration config, String driverId) {
        AuthResponse response = null;
        if (isAuthenticationNeeded(preferences, config)) {
            response = PublicApiUtils.authenticateSdk(context, config, driverId);
            response.isNetworkResponse = true;
        } else if (preferences.getBinarySdkConfig() != null) {
            response = new AuthResponse(preferences.getBinarySdkConfigBytes(), 200);
            response.isNetworkResponse = false;
        }
        return response;
    }

    @Override
    public boolean equals(Object other) {
        // Equality ignores isNetworkResponse and compares the config bytes by content.
        return (other instanceof AuthResponse) &&
                (statusCode == ((AuthResponse) other).statusCode) &&
                Arrays.equals(sdkConfig, ((AuthResponse) other).sdkConfig);
    }

    @Override
    public String toString() {
        return "GallevoAuthenticateResponse{" +
                "statusCode=" + statusCode +
                ", sdkConfig=" + SdkConfigCodec.fromBinary(sdkConfig) +
                ", isNetworkResponse=" + isNetworkResponse +
                '}';
    }

    /**
     * Authentication is needed if SdkConfigCodec.isVerboseEnabled is false, if the passed
     * configuration differs from the stored one, or if no successful authentication was ever
     * recorded (timestamp -1).
     */
    private static boolean isAuthenticationNeeded(AuthState preferences,
                                                  GallevoConfiguration config) {
        if (!SdkConfigCodec.isVerboseEnabled(preferences)) {
            return true;
        }

        if (!PublicApiUtils.isSameConfiguration(config, preferences.getGallevoConfiguration())) {
            return true;
        }

        return preferences.getLastAuthenticationSuccessTimestamp() == -1;
    }
}
