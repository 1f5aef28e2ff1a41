/*
 * Holds the device, app and account details that head a stored log file, and converts them to and
 * from JSON. The Context constructor gathers them from Build, the package manager and AuthState.
 * toJson stores them, and fromJson with the private JSON constructor reads them back. toUploadJson
 * adds upload-time fields (uploader, level, file time range and log format version) for sending.
 * The copy constructor keeps everything except the application and user ids, which it takes from
 * its arguments. headerSizeBytes is the only mutable field and is part of neither equals nor
 * either JSON form.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogHeader {
  /**
   * Maps each header field to its JSON key. The two timestamp keys, level, uploaded_by and
   * log_version appear only in the upload form.
   */
  enum HeaderKey {
    BUILD_VERSION("build_version"),
    DEVICE_VERSION("device_version"),
    DEVICE_TYPE("device_type"),
    INSTALLATION_ID("installation_id"),
    PACKAGE_NAME("package_name"),
    APPLICATION_ID("application_id"),
    UPLOADED_BY("uploaded_by"),
    DRIVER_ID("driver_id"),
    LEVEL("level"),
    FILE_START_TIMESTAMP("timestamp"),
    FILE_END_TIMESTAMP("timestamp_end"),
    APP_VERSION("app_version"),
    LOG_VERSION("log_version"),
    USER_ID("user_id");

    final String key;
    HeaderKey(String key) {
      this.key = key;
    }
  }

  private final String buildVersion;
  private final String deviceVersion;
  private final String deviceType;
  private final String installationId;
  private final String packageName;
  public final String applicationId;
  /**
   * Public and writable, unlike the other fields. It is outside equals and both JSON forms.
   */
  public long headerSizeBytes = 0L;
  private final String userId;
  private final String appVersion;
  private final String driverId;

  public LogHeader(Context context) {
    // A fixed string rather than a value read from the build, so it changes only when this line
    // changes.
    buildVersion = "android-5.9.2";
    deviceVersion = Integer.toString(android.os.Build.VERSION.SDK_INT);
    deviceType = android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL;
    installationId = PublicApiUtils.getAndroidId(context);
    packageName = context.getPackageName();
    String applicationId = null;
    String userId = null;
    AuthState prefs = AuthState.getInstance(context);
    // Application and user ids are filled only when setup was done internally. Otherwise both stay
    // null and appear as JSON null in uploads.
    if (prefs.isSdkSetupInternally()) {
      applicationId = prefs.getApplicationId();
      userId = prefs.getGallevoConfiguration().getDriverId();
    }
    this.applicationId = applicationId;
    this.userId = userId;

    String appVersion = "";
    try {
      PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
      // The version name and code are joined with an underscore: name 2.1 and code 45 give 2.1_45.
      // If the package can't be found, the version stays an empty string.
      appVersion = pinfo.versionName + "_" + String.valueOf(pinfo.versionCode);
    } catch (PackageManager.NameNotFoundException ignored) {
      // do nothing
    }
    this.appVersion = appVersion;
    // driverId is read from AuthState whatever the setup state. userId above comes from the stored
    // configuration's driver id, and only after internal setup.
    driverId = prefs.getDriverId();
  }

  @Nullable
  public static LogHeader fromJson(String jsonString) throws JSONException {
    // An empty string yields null rather than a parse error. Any other text must be a JSON object
    // holding the five required string keys, or JSONException is thrown.
    if (jsonString.length() > 0) {
      return new LogHeader(new JSONObject(jsonString));
    }
    return null;
  }

  @Nullable
  public JSONObject toUploadJson(String uploadedBy, int level,
                                 long logFileStartTimestamp, long logFileEndTimestamp) {
    final JSONObject result = new JSONObject();
    try {
      result.put(HeaderKey.BUILD_VERSION.key, buildVersion);
      result.put(HeaderKey.DEVICE_VERSION.key, deviceVersion);
      result.put(HeaderKey.DEVICE_TYPE.key, deviceType);
      result.put(HeaderKey.INSTALLATION_ID.key, installationId);
      result.put(HeaderKey.PACKAGE_NAME.key, packageName);

      // Missing values are written as JSONObject.NULL so the key is always present in uploads. A
      // put with a plain null would remove the key instead.
      if (applicationId == null) {
        result.put(HeaderKey.APPLICATION_ID.key, JSONObject.NULL);
      } else {
        result.put(HeaderKey.APPLICATION_ID.key, applicationId);
      }

      if (userId == null) {
        result.put(HeaderKey.USER_ID.key, JSONObject.NULL);
      } else {
        result.put(HeaderKey.USER_ID.key, userId);
      }

      if(appVersion == null) {
        result.put(HeaderKey.APP_VERSION.key, JSONObject.NULL);
      } else {
        result.put(HeaderKey.APP_VERSION.key, appVersion);
      }

      if (driverId == null) {
        result.put(HeaderKey.DRIVER_ID.key, JSONObject.NULL);
      } else {
        result.put(HeaderKey.DRIVER_ID.key, driverId);
      }

      result.put(HeaderKey.FILE_START_TIMESTAMP.key, logFileStartTimestamp);
      result.put(HeaderKey.FILE_END_TIMESTAMP.key, logFileEndTimestamp);
      result.put(HeaderKey.LEVEL.key, level);
      result.put(HeaderKey.UPLOADED_BY.key, uploadedBy);
      result.put(HeaderKey.LOG_VERSION.key, 1);

      return result;
    } catch (JSONException e) {
      DebugLogger.warn("LogHeader", "getUploadJson",
                       "Exception occurred when trying to convert localStorageHeader to " +
                       "UploadHeader: " + e.getMessage());
      // On failure the error is logged and reported, and the caller receives null.
      ErrorReporter.report();
    }

    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    LogHeader sdkLog = (LogHeader) o;

    // The five device and package strings are compared directly, while the four optional values
    // use null-aware comparison. headerSizeBytes is ignored.
    if (!buildVersion.equals(sdkLog.buildVersion)) {
      return false;
    }
    if (!deviceVersion.equals(sdkLog.deviceVersion)) {
      return false;
    }
    if (!deviceType.equals(sdkLog.deviceType)) {
      return false;
    }
    if (!this.installationId.equals(sdkLog.installationId)) {
      return false;
    }
    if (!packageName.equals(sdkLog.packageName)) {
      return false;
    }
    if (applicationId != null ? !applicationId.equals(sdkLog.applicationId)
        : sdkLog.applicationId != null) {
      return false;
    }

    if (userId != null ? !userId.equals(sdkLog.userId) : sdkLog.userId != null) {
      return false;
    }

    if(appVersion != null ? !appVersion.equals(sdkLog.appVersion) : sdkLog.appVersion != null) {
      return false;
    }

    if (driverId != null ? !driverId.equals(sdkLog.driverId) : sdkLog.driverId != null) {
      return false;
    }

    return true;
  }

  @Nullable
  public JSONObject toJson() {
    final JSONObject result = new JSONObject();
    try {
      result.put(HeaderKey.BUILD_VERSION.key, buildVersion);
      result.put(HeaderKey.DEVICE_VERSION.key, deviceVersion);
      result.put(HeaderKey.DEVICE_TYPE.key, deviceType);
      result.put(HeaderKey.INSTALLATION_ID.key, installationId);
      result.put(HeaderKey.PACKAGE_NAME.key, packageName);
      // Here null ids go straight to put, which leaves their keys out. The JSON constructor reads
      // absent keys back as null through optString and emptyToNull.
      result.put(HeaderKey.APPLICATION_ID.key, applicationId);
      result.put(HeaderKey.USER_ID.key, userId);
      result.put(HeaderKey.DRIVER_ID.key, driverId);
      result.put(HeaderKey.APP_VERSION.key, appVersion);
      return result;
    } catch (JSONException e) {
      DebugLogger.debugTagged("LogHeader", "getJson",
                              "Exception occurred when trying to convert SdkLog to JSON: " +
                              e.getMessage());
      ErrorReporter.report();
    }

    return null;
  }

  private LogHeader(JSONObject json) throws JSONException {
    buildVersion = json.getString(HeaderKey.BUILD_VERSION.key);
    deviceVersion = json.getString(HeaderKey.DEVICE_VERSION.key);
    deviceType = json.getString(HeaderKey.DEVICE_TYPE.key);
    installationId = json.getString(HeaderKey.INSTALLATION_ID.key);
    packageName = json.getString(HeaderKey.PACKAGE_NAME.key);
    // appVersion is kept as read, so a missing key becomes an empty string rather than null,
    // unlike the three ids below.
    appVersion = json.optString(HeaderKey.APP_VERSION.key);

    applicationId = emptyToNull(json.optString(HeaderKey.APPLICATION_ID.key));
    userId = emptyToNull(json.optString(HeaderKey.USER_ID.key));
    driverId = emptyToNull(json.optString(HeaderKey.DRIVER_ID.key));
  }

  /**
   * driverId is copied from the source header, while the application and user ids come from the
   * arguments and may be null.
   */
  public LogHeader(LogHeader logHeader, String applicationId, String userId) {
    this.buildVersion = logHeader.buildVersion;
    this.deviceVersion = logHeader.deviceVersion;
    this.deviceType = logHeader.deviceType;
    this.installationId = logHeader.installationId;
    this.packageName = logHeader.packageName;
    this.appVersion = logHeader.appVersion;

    this.applicationId = applicationId;
    this.userId = userId;
    this.driverId = logHeader.driverId;
  }

  private static String emptyToNull(String string) {
    // Turns the empty string that optString returns for a missing key back into null.
    return string.isEmpty() ? null : string;
  }
}
