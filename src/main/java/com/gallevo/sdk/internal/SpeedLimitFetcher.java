/*
 * Requests posted speed limits for a trip from a remote endpoint. The request carries the trip
 * start, the driver id, query points built by merging the stored points for the trip window with
 * the sanitized trails, and the trails as given. A 200 returns the raw body, a 204 an empty array,
 * and null comes back after three other statuses or on a JSON error.
 */
package com.gallevo.sdk.internal;

import android.content.Context;

import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripTrail;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SpeedLimitFetcher {
    private static final String TAG = "SpeedLimitFetcher";

    public static byte[] fetchSpeedLimits(CentralDataStore tripStore, Trip trip, Context context, List<TripTrail> trails) {
        AuthState preferences = AuthState.getInstance(context);
        String sdkKey = preferences.getGallevoConfiguration().getSdkKey();
        try {
            JSONObject request = new JSONObject();
            request.put("timestamp", trip.timestamp);
            request.put("driver_id", preferences.getDriverId());
            long timestamp = trip.timestamp;
            long timestampEnd = trip.timestampEnd;
            // Sanitized trails feed only the merge; the "trail" field below serializes the
            // unsanitized list.
            List<TripTrail> sanitizedTrails = TrailUtils.sanitize(trails);
            List<SpeedLimitQueryPoint> queryPoints =
                    TrailUtils.merge(tripStore.getSpeedLimitQueryPoints(timestamp, timestampEnd), sanitizedTrails);
            JSONArray queryPointArray = new JSONArray();
            for (SpeedLimitQueryPoint queryPoint : queryPoints) {
                queryPointArray.put(queryPoint.toJson());
            }
            request.put("speed_limit_query_points", queryPointArray);
            JSONArray trailArray = new JSONArray();
            for (TripTrail trail : trails) {
                trailArray.put(trail.toJson());
            }
            request.put("trail", trailArray);
            // Up to three attempts; 204 means no speed limit data is available
            for (int attempt = 0; attempt < 3; attempt++) {
                // Any other status uses up an attempt at once, with no wait before the next post;
                // the SDK key goes with each post.
                RawResponse response = SdkHttpFunctions.postJsonObject("speedLimit", context,
                        "https://sdk-api.telematics.example/v2/posted_speed_limit", request, sdkKey);
                if (response.statusCode == 200) {
                    return response.body;
                }
                if (response.statusCode == 204) {
                    return new byte[0];
                }
            }
        } catch (JSONException e) {
            DebugLogger.error(TAG, "getSpeedLimits", "getSpeedLimit error:" + e.getMessage());
        }
        return null;
    }
}
