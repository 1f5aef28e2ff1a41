/*
 * Performs SDK authentication over HTTP and reduces the answer to a status code, plus a body only
 * on HTTP 200. With no proxy in the manifest it calls the service directly. With a proxy it
 * fetches and caches an RSA public key, encrypts a fresh nonce into a token, sends it, and
 * decrypts the reply with that nonce. A decryption failure or a 401 clears the cached key and
 * retries once.
 */
package com.gallevo.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.gallevo.sdk.GallevoDriverAttributes;

import java.net.HttpURLConnection;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkAuthClient {
    /**
     * Plain holder filled by fetchAuthResponse; body stays null unless statusCode is 200.
     */
    public final static class AuthResult {
        public byte[] body;
        public int statusCode;
    }

    public static AuthResult fetchAuthResponse(
            Context context, String apikey, String driverId, String deviceId,
            GallevoDriverAttributes.ServiceLevel serviceLevel) {
        RawResponse httpResponse =
                authenticate(context, apikey, driverId, deviceId, serviceLevel, true);
        AuthResult response = new AuthResult();
        response.statusCode = httpResponse.statusCode;
        // Non-200 bodies are discarded, so callers test body for null to detect failure.
        if (response.statusCode == HttpURLConnection.HTTP_OK) {
            response.body = httpResponse.body;
        }
        return response;
    }

    private static RawResponse authenticate(Context context, String apikey, String driverId,
                                     String deviceId, GallevoDriverAttributes.ServiceLevel serviceLevel,
                                     boolean allowRetry) {
        String authProxyUrl = ManifestConfig.getAuthProxyUrl(context);
        if (authProxyUrl == null) {
            // Direct call: the driver id goes as user_id, the device id as installation_id and the
            // service level by its toString, with the SDK key handed separately to the HTTP
            // helper.
            String url = String.format(
                    "https://sdk-api.service.example/v6/authenticate_sdk?user_id=%s&installation_id=%s"
                            + "&service_level=%s", driverId, deviceId, serviceLevel.toString());
            DebugLogger.debugTagged("SDKApiClient", "getHttpResponse",
                    "Network call to url %s", url);
            return SdkHttpFunctions.get("auth", context, url, apikey);
        } else if (authProxyUrl.isEmpty()){
            DebugLogger.debugTagged("SDKApiClient", "getHttpResponse",
                    "SdkAuth proxy url is empty in AndroidManifest - HTTP_NOT_FOUND");
            // An empty proxy setting is reported as 404 without any network call.
            return new RawResponse(HttpURLConnection.HTTP_NOT_FOUND, null);
        } else {
            // The nonce doubles as the password for decrypting the proxy's response.
            String nonceChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            StringBuilder nonceBuilder = new StringBuilder();
            SecureRandom random = new SecureRandom();
            // Twelve random letters or digits followed by the Clock timestamp give a fresh nonce
            // on each attempt.
            for (int i = 0; i < 12; i++) {
                nonceBuilder.append(nonceChars.charAt(random.nextInt(nonceChars.length())));
            }
            nonceBuilder.append(Clock.getTimestamp());
            String nonce = nonceBuilder.toString();
            // May be null if no key is cached and the key request fails; encryptToken then returns
            // null, which leads to the 404 below.
            String publicKey = fetchPublicKey(context, authProxyUrl, apikey);
            String token = encryptToken(nonce, publicKey);
            if (token == null) {
                DebugLogger.debugTagged("SDKApiClient", "getHttpResponse",
                        "Token for SdkAuth is null - HTTP_NOT_FOUND");
                return new RawResponse(HttpURLConnection.HTTP_NOT_FOUND, null);
            }
            String uri = authProxyUrl + "/sdk/v6/authenticate_sdk?apikey=" + apikey + "&token=" + token;
            DebugLogger.debugTagged("SDKApiClient", "getHttpResponse",
                    "Network call to url %s", uri);
            RawResponse response = SdkHttpFunctions.get("auth", context, uri, apikey);
            if (response.statusCode == HttpURLConnection.HTTP_OK && response.body != null) {
                // Decrypts the JNCryptor AES-256 format, deriving the key from the nonce with 1000
                // iterations; the decrypted bytes replace the body in place.
                JNCryptor cryptor = new AES256JNCryptor(1000);
                try {
                    response.body = cryptor.decryptData(response.body, nonce.toCharArray());
                } catch (CryptorException e) {
                    DebugLogger.debugTagged("SDKApiClient", "getHttpResponse",
                            "Exception decrypting sdk auth response: " + e.getMessage());
                    if (allowRetry) {
                        DebugLogger.debugTagged("SDKApiClient", "getHttpResponse",
                                "Retrying sdk authentication");
                        // Clearing the cached key makes the retry's fetchPublicKey request a new
                        // key from the proxy.
                        AuthState.getInstance(context).setPublicKeyForEncryption(null);
                        return authenticate(context, apikey, driverId, deviceId, serviceLevel, false);
                    }
                    DebugLogger.debugTagged("SDKApiClient", "getHttpResponse",
                            "Decryption failed - HTTP_NOT_FOUND");
                    return new RawResponse(HttpURLConnection.HTTP_NOT_FOUND, null);
                }
            } else if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && allowRetry) {
                DebugLogger.debugTagged("SDKApiClient", "getHttpResponse",
                        "SdkConfig auth unauthorized. Retrying");
                AuthState.getInstance(context).setPublicKeyForEncryption(null);
                return authenticate(context, apikey, driverId, deviceId, serviceLevel, false);
            }
            // Other statuses, and a 401 on the retry, are returned unchanged with their raw body.
            return response;
        }
    }

    @SuppressLint("TrulyRandom")
    @Nullable
    private static String encryptToken(String nonce, String publicKey) {
        String result = null;
        // If either input is null, no encryption is tried and the result is null.
        if (nonce != null && publicKey != null) {
            try {
                byte[] nonceBytes = nonce.getBytes();
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                byte[] publicKeyBytes = Base64.decode(publicKey, Base64.DEFAULT);
                X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyBytes);
                PublicKey origin = keyFactory.generatePublic(spec);

                // Plain "RSA" leaves mode and padding to the security provider's defaults.
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.ENCRYPT_MODE, origin);

                byte[] encryptedBytes = cipher.doFinal(nonceBytes);
                // URL-safe Base64 uses - and _ in place of + and /, and NO_WRAP keeps the token on
                // one line for the query string.
                result = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP | Base64.URL_SAFE);
            } catch (Exception e) {
                // Any failure, such as a malformed key, is logged and leaves the result null.
                DebugLogger.debugTagged("SDKApiClient", "getToken",
                        "Exception in generation sdk_auth token: " + e.getMessage());
            }
        }
        return result;
    }

    private static String fetchPublicKey(Context context, String authProxyUrl, String apikey) {
        String publicKey;
        AuthState prefs = AuthState.getInstance(context);
        // The key is cached in AuthState and reused across calls until authenticate clears it.
        publicKey = prefs.getPublicKeyForEncryption();
        if (publicKey == null) {
            String uri = authProxyUrl + "/sdk/v6/key_management/public_key?apikey=" + apikey;
            RawResponse response = SdkHttpFunctions.get("auth", context, uri, apikey);
            if (response.statusCode == HttpURLConnection.HTTP_OK && response.body != null) {
                try {
                    JSONObject json = new JSONObject(new String(response.body));
                    // Only a parsed public_key is stored; a failed or unparsable response leaves
                    // the cache empty and the result null.
                    publicKey = json.getString("public_key");
                    prefs.setPublicKeyForEncryption(publicKey);
                } catch (JSONException e) {
                    DebugLogger.debugTagged("SDKApiClient", "getPublicKey",
                            "Error parsing publicKey response");
                }
            }
        }
        return publicKey;
    }
}
