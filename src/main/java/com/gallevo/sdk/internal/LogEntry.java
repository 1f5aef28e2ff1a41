package com.gallevo.sdk.internal;

import android.os.Process;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogEntry {
  //region Constructors

  /**
   * @param message       The log message
   * @param componentClass The component class that generated this log
   * @param componentMethod The method that generated the log
   */
  public LogEntry(String message, String componentClass, String componentMethod) {
    // restrict data sizes
    this.componentClass = componentClass.substring(0, Math.min(componentClass.length(), 64));
    // Class and method names are cut to 64 characters and the message to 128. A null argument
    // throws NullPointerException.
    this.componentMethod = componentMethod.substring(0, Math.min(componentMethod.length(), 64));
    // Trimming happens after the cut, so the stored message can be shorter than 128 characters.
    this.message = message.substring(0, Math.min(message.length(), 128)).trim();
    // Records the PID of the process that built the entry. Entries read back from JSON keep their
    // stored PID instead.
    processId = Process.myPid();
    timestamp = Clock.getTimestamp();
  }

  //endregion

  //region Member variables

  private final String componentClass;
  private final String componentMethod;
  private final String message;
  private final int processId;

  /** Cached logEntry JSON representation */
  public String json;

  /** epoch time in milliseconds */
  public final long timestamp;
  //endregion

  //region Json Serialization

  // The keys for the JSON fields in the serialized syslog entry
  enum LogField {
    COMPONENT_CLASS("component_class"),
    COMPONENT_METHOD("component_method"),
    TIMESTAMP("timestamp"),
    MESSAGE("message"),
    PROCESS_ID("process_id");

    final String key;

    LogField(String key) {
      this.key = key;
    }
  }


  @Nullable
  private JSONObject toJsonObject() {
    JSONObject logEntryJson  = new JSONObject();
    try {
      logEntryJson.put(LogField.TIMESTAMP.key, timestamp);
      logEntryJson.put(LogField.COMPONENT_CLASS.key, componentClass);
      logEntryJson.put(LogField.COMPONENT_METHOD.key, componentMethod);
      logEntryJson.put(LogField.PROCESS_ID.key, processId);
      logEntryJson.put(LogField.MESSAGE.key, message);

      return logEntryJson;
    } catch (JSONException e) {
      DebugLogger.debugTagged("SdkLogEntry",
          "getJson",
          "Exception occurred when trying to convert SdkLog to JSON: " + e.getMessage());
      ErrorReporter.reportError();
      return null;
    }
  }

  /**
   * Returns null for an empty string. Malformed JSON or a missing field throws JSONException.
   * Restored fields are not cut to the constructor's length limits.
   */
  @Nullable
  public static LogEntry fromJson(String logEntryJsonString) throws JSONException {
    if (logEntryJsonString.length() > 0) {
      JSONObject logEntryJson = new JSONObject(logEntryJsonString);
      return new LogEntry(logEntryJson);
    } else {
      return null;
    }
  }

  /**
   * Caches the JSON string representation in the json field.
   */
  public void cacheJson() {
    // On failure json keeps its previous value, which is null if it was never cached.
    JSONObject logEntryJson = toJsonObject();
    if (logEntryJson != null) {
      // Newlines are replaced with spaces so each cached entry stays on a single line.
      this.json = logEntryJson.toString().replace('\n', ' ');
    }
  }

  private LogEntry(JSONObject logEntryJson) throws JSONException {
    componentClass = logEntryJson.getString(LogField.COMPONENT_CLASS.key);
    componentMethod = logEntryJson.getString(LogField.COMPONENT_METHOD.key);
    message = logEntryJson.getString(LogField.MESSAGE.key);
    processId = logEntryJson.getInt(LogField.PROCESS_ID.key);
    timestamp = logEntryJson.getLong(LogField.TIMESTAMP.key);
  }

  //endregion
}
