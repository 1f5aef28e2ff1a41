/*
 * Builds a DVP classification request for one trip and posts it to a backend endpoint.
 * fetchDvpPrediction reads the feature JSON from the first TripAdditionalInfo in the trip's time
 * range. It calls buildLocationJson twice for the start and end fixes, and adds ids and the key
 * from AuthState plus trip metadata. A 200 response body is parsed as UTF-8 JSON and returned; any
 * other status is logged and gives null, and JSON errors are reported and rethrown as
 * IllegalArgumentException.
 */
package com.gallevo.sdk.internal;

import android.content.Context;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.swig.cdetectorlib;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actual DVP calculation runs on the backend. This class is responsible for pulling
 * the appropriate features generated, and making a REST call to the backend.
 */
public final class DvpPrediction {

  public static JSONObject fetchDvpPrediction(
      Context context,
      CentralDataStore tripStore,
      Trip trip) {

    AuthState sdkPreferences = AuthState.getInstance(context);

    ArrayList<TripAdditionalInfo> tripAdditionalInfos =
        tripStore.getRange(TripAdditionalInfo.class, trip.timestamp, trip.timestampEnd, 1);

    try {
      // If the range holds no TripAdditionalInfo, get(0) throws IndexOutOfBoundsException, which
      // this method does not catch.
      JSONObject dvpFeatures = new JSONObject(tripAdditionalInfos.get(0).tripFeaturesForDvp);
      JSONObject payload = new JSONObject();

      JSONObject startLocation = buildLocationJson(tripStore, trip, CentralDataStore.SortOrder.ASCENDING);
      JSONObject endLocation = buildLocationJson(tripStore, trip, CentralDataStore.SortOrder.DESCENDING);

      // The request is refused rather than sent with an empty start or end object; this exception
      // is not a JSONException, so it passes straight out of the catch below.
      if (startLocation.length() == 0 || endLocation.length() == 0) {
        throw new IllegalArgumentException("Empty location points were found");
      }

      payload.put("dvp_version", cdetectorlib.getDvpDetectorV2Id());
      payload.put("driver_id", sdkPreferences.getDriverId());
      payload.put("user_id", sdkPreferences.getGallevoConfiguration().getDriverId());
      payload.put("device_type", trip.deviceType);
      payload.put("timestamp", trip.timestamp);
      payload.put("timestamp_end", trip.timestampEnd);
      payload.put("dvp_features", dvpFeatures);
      payload.put("sdk_build_number", trip.buildNumber);
      payload.put("start_location", startLocation);
      payload.put("end_location", endLocation);

      String sdkKey = sdkPreferences.getGallevoConfiguration().getSdkKey();
      // The SDK key is passed both in the query string and to postJsonObject.
      String postUrl = "https://sdk-backend-api.example/sdk/v1/dvp_classify?sdkkey=" + sdkKey;
      RawResponse response =
          SdkHttpFunctions.postJsonObject("dvpFeatureGeneration", context, postUrl, payload, sdkKey);

      // Any status other than 200 only logs here and then falls through to the null return after
      // the try block.
      if (response.statusCode == 200) {
        String output = new String(response.body, Charset.forName("UTF-8"));
        return new JSONObject(output);
      } else {
        DebugLogger.debugTagged("DvpPredictionFetcher", "getDvpPredictionResponse",
            "HTTP Response: " + response.statusCode);
      }
    } catch (JSONException e) {
      ErrorReporter.report();
      throw new IllegalArgumentException("Error parsing or adding values to payload");
    }

    return null;
  }

  /**
   * Asks the store for one GPS point in the trip window, ordered by type, so ASCENDING yields the
   * start fix and DESCENDING the end fix.
   */
  private static JSONObject buildLocationJson(CentralDataStore tripStore, Trip trip, int type)
      throws JSONException {
    JSONObject locationJson = new JSONObject();
    List<GPS> gps = tripStore
        .getRange(GPS.class, trip.timestamp, trip.timestampEnd, 1, type);

    // With no fix in range the object stays empty, which the caller detects through length() == 0.
    if (!gps.isEmpty()) {
      locationJson.put("latitude", gps.get(0).latitude);
      locationJson.put("longitude", gps.get(0).longitude);
    }

    return locationJson;
  }
}
