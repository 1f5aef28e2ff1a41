/*
 * Holds the settings that Gallevo.setup takes. The SDK key and driver id are fixed at
 * construction, while the attributes and detection mode can be changed. toJson and the JSON
 * constructor round-trip all four fields under the key constants below. equals and hashCode cover
 * the same four fields.
 */
package com.gallevo.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What Gallevo.setup needs: the SDK key, the app's id for the driver, the driver's attributes and
 * the drive detection mode.
 */
public final class GallevoConfiguration {
    /**
     * These key names are shared by toJson and the JSON constructor. Renaming one stops JSON
     * written earlier from being read back.
     */
    private static final String SDK_KEY = "sdkKey";
    private static final String DRIVER_ID_KEY = "driverId";
    private static final String DRIVER_ATTRIBUTES_KEY = "driverAttributes";
    private static final String DRIVE_DETECTION_MODE_KEY = "driveDetectionMode";

    private final String sdkKey;
    private final String driverId;
    /**
     * This field is never null: both the constructor and the setter replace null with empty
     * attributes, and equals and hashCode call it directly.
     */
    private GallevoDriverAttributes driverAttributes;
    private GallevoDriveDetectionMode driveDetectionMode;

    /**
     * Null attributes are replaced by empty ones.
     */
    public GallevoConfiguration(String sdkKey, String driverId,
                                GallevoDriverAttributes driverAttributes,
                                GallevoDriveDetectionMode driveDetectionMode) {
        this.sdkKey = sdkKey;
        this.driverId = driverId;
        this.driverAttributes =
                driverAttributes == null ? new GallevoDriverAttributes() : driverAttributes;
        this.driveDetectionMode = driveDetectionMode;
    }

    /**
     * Reads a configuration written by toJson.
     */
    public GallevoConfiguration(JSONObject json) throws JSONException {
        // An absent key gives null. toJson produces such absences itself, because JSONObject.put
        // with a null value removes the key. For example, a null driverId is written as no
        // "driverId" entry and reads back as null.
        this.sdkKey = json.has(SDK_KEY) ? json.getString(SDK_KEY) : null;
        this.driverId = json.has(DRIVER_ID_KEY) ? json.getString(DRIVER_ID_KEY) : null;
        // A missing attributes object becomes default attributes, as in the other constructor.
        this.driverAttributes = json.has(DRIVER_ATTRIBUTES_KEY)
                ? new GallevoDriverAttributes(json.getJSONObject(DRIVER_ATTRIBUTES_KEY))
                : new GallevoDriverAttributes();
        // valueOf throws IllegalArgumentException for a name that is not a
        // GallevoDriveDetectionMode constant. A mode written as null is absent from the JSON and
        // reads back as null.
        this.driveDetectionMode = json.has(DRIVE_DETECTION_MODE_KEY)
                ? GallevoDriveDetectionMode.valueOf(json.getString(DRIVE_DETECTION_MODE_KEY))
                : null;
    }

    /**
     * Returns null when the configuration cannot be written as JSON.
     */
    public JSONObject toJson() {
        // Any JSONException, from the puts or from driverAttributes.toJson, turns into a null
        // result, so callers must check for null.
        try {
            JSONObject json = new JSONObject();
            json.put(SDK_KEY, sdkKey);
            json.put(DRIVER_ID_KEY, driverId);
            json.put(DRIVER_ATTRIBUTES_KEY, driverAttributes.toJson());
            json.put(DRIVE_DETECTION_MODE_KEY,
                    driveDetectionMode == null ? null : driveDetectionMode.name());
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public String getDriverId() {
        return driverId;
    }

    public GallevoDriverAttributes getDriverAttributes() {
        return driverAttributes;
    }

    public GallevoDriveDetectionMode getGallevoDriveDetectionMode() {
        return driveDetectionMode;
    }

    public void setDriverAttributes(GallevoDriverAttributes driverAttributes) {
        this.driverAttributes =
                driverAttributes == null ? new GallevoDriverAttributes() : driverAttributes;
    }

    public void setDriveDetectionMode(GallevoDriveDetectionMode driveDetectionMode) {
        this.driveDetectionMode = driveDetectionMode;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GallevoConfiguration)) {
            return false;
        }
        GallevoConfiguration that = (GallevoConfiguration) other;
        // Strings are compared null-safely through equal, the attributes directly because they are
        // never null, and the enum by identity.
        return equal(sdkKey, that.sdkKey)
                && equal(driverId, that.driverId)
                && driverAttributes.equals(that.driverAttributes)
                && driveDetectionMode == that.driveDetectionMode;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the multiplier 31, where a null field contributes 0. This
        // matches equals, so equal configurations get equal hashes.
        int result = sdkKey == null ? 0 : sdkKey.hashCode();
        result = 31 * result + (driverId == null ? 0 : driverId.hashCode());
        result = 31 * result + driverAttributes.hashCode();
        result = 31 * result + (driveDetectionMode == null ? 0 : driveDetectionMode.hashCode());
        return result;
    }

    /**
     * True when both strings are null or both hold the same text.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
