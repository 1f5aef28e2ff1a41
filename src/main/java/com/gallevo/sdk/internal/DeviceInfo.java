/*
 * Records which motion, position and location sensors the device has, as a map from sensor name to
 * a property map that always holds an "available" flag. collect queries SensorManager and
 * PackageManager and fills the map through putSensor. isAvailable reads the flag back, and toJson
 * nests the maps under a "sensors" key.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {
  /**
   * Keys are the fixed sensor names that collect writes. Each value holds "available" as a
   * Boolean, plus any extra properties stored as strings.
   */
  private Map<String, Map<String, Object>> sensors = new HashMap<>();

  public static DeviceInfo collect(Context context) {
    DeviceInfo deviceInfo = new DeviceInfo();
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (accelerometer != null) {
      double maxRange = accelerometer.getMaximumRange();
      Map<String, String> accelerometerProperties = new HashMap<>();
      // Locale.US symbols keep a dot as the decimal separator whatever the device locale. The
      // pattern keeps at most four fraction digits and drops trailing zeros, so 39.22661 becomes
      // 39.2266 and 8.0 becomes 8.
      DecimalFormat decimalFormat = new DecimalFormat("#.####",
                                                      new DecimalFormatSymbols(Locale.US));
      accelerometerProperties.put("maxRange", decimalFormat.format(maxRange));
      deviceInfo.putSensor("accelerometer", true, accelerometerProperties);
    } else {
      deviceInfo.putSensor("accelerometer", false, null);
    }

    boolean magnetometerAvailable =
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
    deviceInfo.putSensor("magnetometer", magnetometerAvailable, null);

    boolean gravityAvailable = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null;
    deviceInfo.putSensor("gravity", gravityAvailable, null);

    boolean gyroscopeAvailable = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    deviceInfo.putSensor("gyroscope", gyroscopeAvailable, null);

    boolean proximityAvailable = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
    deviceInfo.putSensor("proximity", proximityAvailable, null);

    // GPS is checked as a system feature rather than as a sensor.
    boolean gpsAvailable =
        context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    deviceInfo.putSensor("gps", gpsAvailable, null);

    return deviceInfo;
  }

  /**
   * Replaces any earlier entry under the same name. The properties are copied in after the flag,
   * so a property named "available" would override it.
   */
  private void putSensor(String sensor, boolean available, Map<String, String> properties) {
    Map<String, Object> sensorInfo = new HashMap<>();
    sensorInfo.put("available", available);
    if (properties != null) {
      sensorInfo.putAll(properties);
    }
    sensors.put(sensor, sensorInfo);
  }

  public boolean isAvailable(String sensor) {
    // Reads the Boolean flag stored by putSensor. The name must be one that collect stored.
    return (boolean) sensors.get(sensor).get("available");
  }

  @Override
  public int hashCode() {
    // The hash is taken from the sensor map alone, so two objects built from the same readings
    // share a hash.
    return sensors.hashCode();
  }

  public String toJson() {
    JSONObject result = new JSONObject();
    try {
      JSONObject sensorsJson = new JSONObject();
      for (String sensor : sensors.keySet()) {
        JSONObject sensorJson = new JSONObject();
        for (String key : sensors.get(sensor).keySet()) {
          Object value = sensors.get(sensor).get(key);
          sensorJson.put(key, value);
        }
        sensorsJson.put(sensor, sensorJson);
      }
      result.put("sensors", sensorsJson);
      return result.toString();
    } catch (JSONException e) {
      DebugLogger.debugTagged("DeviceInfo", "toJson",
                              "Building device info failed with exception: " + e.getMessage());
      // On a JSON failure the caller gets an empty object string rather than an exception.
      return "{}";
    }
  }
}
