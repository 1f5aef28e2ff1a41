/*
 * Bridges internal SDK data to the public API. toGallevoEvent maps an internal Event to a
 * GallevoEvent, reading speed, turn and severity details from the event's JSON data through
 * computeSeverity and local parsing. The other static helpers validate input, derive a driver id
 * by hashing, and run authentication through SdkAuthClient into an AuthResponse. They also compare
 * configurations, delete file trees and choose a handler looper, and none of them keeps state
 * between calls.
 */
package com.gallevo.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoEvent;
import com.gallevo.sdk.GallevoEventSeverity;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.GallevoTurnDirection;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.swig.CEventSeverity;
import com.gallevo.sdk.swig.CHardTurnEvent;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PublicApiUtils {

    @Nullable
    static GallevoEvent toGallevoEvent(Event event) {
        GallevoEventType gallevoEventType = EventTypeMapper.toPublicEventType(event.eventType);
        // Callers must expect null for events whose type has no public counterpart.
        if (gallevoEventType == null) {
            // No public event type for this event.
            return null;
        }
        GallevoEvent gallevoEvent = new GallevoEvent();
        gallevoEvent.eventType = gallevoEventType;
        gallevoEvent.startTimestampMillis = event.timestamp;
        gallevoEvent.endTimestampMillis = event.timestampEnd;
        gallevoEvent.startLocation = new LocationPoint(event.latitudeStart, event.longitudeStart);
        gallevoEvent.endLocation = new LocationPoint(event.latitudeEnd, event.longitudeEnd);
        gallevoEvent.severity = computeSeverity(event);
        if (gallevoEventType == GallevoEventType.SPEEDING) {
            try {
                JSONObject dataJSON = new JSONObject(event.data);
                // speedingInfo exists only once the data has parsed; a later getDouble failure
                // leaves it partly filled, with unset fields at their defaults.
                gallevoEvent.speedingInfo = gallevoEvent.new SpeedingInfo();
                // Speeds are converted from mph to m/s.
                gallevoEvent.speedingInfo.speedLimit = dataJSON.has("speed_limit_mph") ?
                        dataJSON.getDouble("speed_limit_mph") * 0.4469444444444444 : -1.0;
                // For example, a max_user_speed_mph of 60 becomes about 26.82 m/s, and a missing
                // key gives the -1.0 sentinel instead.
                gallevoEvent.speedingInfo.maxSpeed = dataJSON.has("max_user_speed_mph") ?
                        dataJSON.getDouble("max_user_speed_mph") * 0.4469444444444444 : -1.0;
                gallevoEvent.speedingInfo.avgSpeed = dataJSON.has("user_speed_mph") ?
                        dataJSON.getDouble("user_speed_mph") * 0.4469444444444444 : -1.0;
            } catch (JSONException e) {
                DebugLogger.debugTagged("PublicAPIUtility", "getGallevoEvent",
                        "Error parsing speeding event.data %s", e.toString());
                ErrorReporter.report();
            }
        } else if (gallevoEventType == GallevoEventType.HARD_TURN) {
            try {
                JSONObject dataJSON = new JSONObject(event.data);
                // The turn type is read as a string under the key named by CHardTurnEvent and
                // mapped back to the native enum.
                CHardTurnEvent.TurnType turnType = CHardTurnEvent.turnTypeFromString(
                        dataJSON.get(CHardTurnEvent.turnTypeKey()).toString());
                // Only HARD_LEFT and HARD_RIGHT set turnDirection; any other turn type leaves it
                // unset.
                switch (turnType) {
                    case HARD_LEFT:
                        gallevoEvent.turnDirection = GallevoTurnDirection.LEFT;
                        break;
                    case HARD_RIGHT:
                        gallevoEvent.turnDirection = GallevoTurnDirection.RIGHT;
                        break;
                }
            } catch (JSONException e) {
                DebugLogger.debugTagged("PublicAPIUtility", "getGallevoEvent",
                        "Error parsing hard turn event.data %s", e.toString());
                ErrorReporter.report();
            }
        }
        // Parse failures are logged and reported but do not stop the event from being returned.
        return gallevoEvent;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    private static GallevoEventSeverity computeSeverity(Event event) {
        // Only hard brakes and aggressive accelerations carry a severity; every other type is
        // NOT_AVAILABLE.
        switch (event.eventType) {
            case HardBrake:
                try {
                    JSONObject dataJSON = new JSONObject(event.data);
                    if (dataJSON.has("magnitude_mps2")) {
                        double magnitude =
                                Math.abs(dataJSON.getDouble("magnitude_mps2"));
                        // The absolute value is used, so braking reported as -5.0 m/s² counts as
                        // HIGH, while exactly 4.4 is still LOW.
                        if (magnitude > 4.4) {
                            return GallevoEventSeverity.HIGH;
                        } else {
                            return GallevoEventSeverity.LOW;
                        }
                    } else {
                        return GallevoEventSeverity.NOT_AVAILABLE;
                    }
                } catch (JSONException e) {
                    DebugLogger.debugTagged("PublicAPIUtility", "getSeverity",
                            "Error parsing event.data %s", e.toString());
                    ErrorReporter.report();
                    return GallevoEventSeverity.NOT_AVAILABLE;
                }
            case AggressiveAcceleration:
                // Aggressive acceleration takes its severity from the integer event.severity,
                // converted to the native CEventSeverity enum, not from the JSON data.
                CEventSeverity internalSeverity = CEventSeverity.swigToEnum(event.severity);
                switch (internalSeverity) {
                    case LOW:
                        return GallevoEventSeverity.LOW;
                    case HIGH:
                        return GallevoEventSeverity.HIGH;
                    case NOT_AVAILABLE:
                        return GallevoEventSeverity.NOT_AVAILABLE;
                    // Unexpected enum values are reported and turn into NOT_AVAILABLE rather than
                    // failing the conversion.
                    default:
                        new IllegalStateException("Unknown severity: " + internalSeverity.name());
                        ErrorReporter.report();
                        return GallevoEventSeverity.NOT_AVAILABLE;
                }
            default:
                return GallevoEventSeverity.NOT_AVAILABLE;
        }
    }

    public static Handler createMainHandler() {
        Looper currentThreadLooper = Looper.myLooper();
        // Uses the calling thread's looper when it has one, so the handler is bound to the main
        // thread only when the caller is on the main thread or on a thread without a looper.
        Looper looper = currentThreadLooper == null ? Looper.getMainLooper() : currentThreadLooper;
        return new Handler(looper);
    }

    public static boolean deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion. Child results are ignored and only the top-level delete outcome is returned.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public static boolean isValidInputParameter(final String input) {
        // Rejects null, empty, and any string containing a question mark, space, backslash,
        // ampersand, slash, semicolon or hash; for example "abc-1" passes and "a b" fails.
        return !(input == null || "".equals(input) ||
                input.matches(".*[? \\\\&/;#]+.*"));
    }

    public static void logResultForUser(GallevoOperationResult result) {
        if (!result.isSuccess()) {
            DebugLogger.error("PublicAPIUtility", "maybeLogResultForUser",
                    result.getErrorMessage());
        }
    }

    public static String computeDriverId(String installationId, String gcmSenderId1,
                                         String gcmSenderId2, String apiKey) {
        String uniqueId = null;
        try {
            // Hash Algorithm
            final MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            // The digest covers both sender ids, the API key and the installation id in this fixed
            // order, using the platform default charset. Reordering changes every derived id, and
            // all four inputs must be non-null.
            sha1.update(gcmSenderId1.getBytes());
            sha1.update(gcmSenderId2.getBytes());
            sha1.update(apiKey.getBytes());
            sha1.update(installationId.getBytes());
            final byte[] data = sha1.digest();
            // Only the first 9 of the 20 digest bytes are encoded, giving a 12-character URL-safe
            // string without line breaks.
            uniqueId = Base64.encodeToString(data, 0, 9, Base64.URL_SAFE | Base64.NO_WRAP)
                    .replaceAll("=", "-");
        } catch (NoSuchAlgorithmException e) {
            DebugLogger.debugTagged("PublicAPIUtility", "computeDriverId",
                    Gallevo.class.getName() + ":Invalid algorithm for computing digest", e);
        }
        // Null when SHA1 is unavailable on the platform.
        return uniqueId;
    }

    public static AuthResponse authenticateSdk(Context context,
                                               GallevoConfiguration configuration,
                                               String driverId) {
        SdkAuthClient.AuthResult httpResponse = SdkAuthClient.
                fetchAuthResponse(context, configuration.getSdkKey(),
                        configuration.getDriverId(), driverId,
                        configuration.getDriverAttributes().getServiceLevel());
        // A null body means SdkAuthClient saw a non-200 status; 401 and 403 are not logged as
        // verification failures here.
        if (httpResponse.body == null) {
            int responseCode = httpResponse.statusCode;
            if (401 != responseCode && 403 != responseCode) {
                DebugLogger.error("PublicAPIUtility",
                        "getAuthenticateSDKResponse",
                        "Failed to verify gallevo api key.");
            }
        }
        AuthResponse authResponse = new AuthResponse(httpResponse.body, httpResponse.statusCode);
        // The response is marked as coming from the network on every path, failures included.
        authResponse.isNetworkResponse = true;
        return authResponse;
    }

    public static boolean isSameConfiguration(GallevoConfiguration c1,
                                              GallevoConfiguration c2) {
        // False if either is null. Otherwise the SDK key, driver id and service level must all be
        // equal, and each getter must return non-null to avoid a NullPointerException.
        return (c1 != null && c2 != null && c1.getSdkKey().equals(c2.getSdkKey()) &&
                c1.getDriverId().equals(c2.getDriverId()) &&
                c2.getDriverAttributes().getServiceLevel().
                        equals(c1.getDriverAttributes().getServiceLevel()));
    }
}
