/*
 * Reports the errors and warnings held in a settings object. It writes them either to the debug
 * log by type name or into a JSON object with "errors" and "warnings" arrays of SettingIssue
 * values.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.GallevoSettingError;
import com.gallevo.sdk.GallevoSettingWarning;
import com.gallevo.sdk.GallevoSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsUtil {

  public static void logSettings(GallevoSettings settings) {
    // Logs every error before every warning.
    for (GallevoSettingError err : settings.errors) {
      DebugLogger.debugTagged("GallevoSettingsUtil", "logGallevoSettings",
                              "settings error: " + err.type.name());
    }
    for (GallevoSettingWarning warning : settings.warnings) {
      DebugLogger.debugTagged("GallevoSettingsUtil", "logGallevoSettings",
                              "settings warning: " + warning.type.name());
    }
  }

  public static JSONObject settingsToJson(GallevoSettings settings) {
    JSONObject settingsJson = new JSONObject();
    JSONArray errorsJsonArray = new JSONArray();
    JSONArray warningsJsonArray = new JSONArray();
    // LOCATION_SETTINGS_ERROR and the other settings-error type both map to LocationSettings, so
    // the array may hold that value twice. Any unlisted error type is left out.
    for (GallevoSettingError error : settings.errors) {
      switch (error.type) {
        case LOCATION_SETTINGS_ERROR:
          errorsJsonArray.put(SettingIssue.LocationSettings.value);
          break;
        case LOCATION_PERMISSION_DENIED:
          errorsJsonArray.put(SettingIssue.LocationPermission.value);
          break;
        case POWER_SAVER_MODE_ENABLED:
          errorsJsonArray.put(SettingIssue.PowerSaverMode.value);
          break;
        case BACKGROUND_RESTRICTION_ENABLED:
          errorsJsonArray.put(SettingIssue.BackgroundRestriction.value);
          break;
        case WIFI_SCANNING_DISABLED:
          errorsJsonArray.put(SettingIssue.WifiScanning.value);
          break;
        case GOOGLE_PLAY_CONNECTION_ERROR:
          errorsJsonArray.put(SettingIssue.PlayServicesConnectionError.value);
          break;
        case GOOGLE_PLAY_SETTINGS_ERROR:
          errorsJsonArray.put(SettingIssue.LocationSettings.value);
          break;
        default:
          break;

      }
    }
    for (GallevoSettingWarning warning : settings.warnings) {
      switch (warning.type) {
        // Only the power saver warning is exported, and other warning types are dropped.
        case POWER_SAVER_MODE_ENABLED:
          warningsJsonArray.put(SettingIssue.PowerSaverMode.value);
          break;
        default:
          break;
      }
    }

    // JSONObject.put fails only on a null name or a non-finite number. Neither can occur with
    // these fixed keys and arrays, so the exception is ignored.
    try {
      settingsJson.put("errors", errorsJsonArray);
      settingsJson.put("warnings", warningsJsonArray);
    } catch (JSONException ignored) {
      // do nothing
    }
    return settingsJson;
  }
}
