/*
 * Holds the driver's group and service level. toJson writes them, and the package-private JSON
 * constructor reads them back for GallevoConfiguration. getJsonForUpload is the string form of
 * toJson.
 */
package com.gallevo.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attributes of the driver that travel with the configuration: the driver's group and the
 * service level the SDK key is authenticated for.
 */
public final class GallevoDriverAttributes {
    private static final String GROUP_KEY = "group";
    private static final String SERVICE_LEVEL_KEY = "serviceLevel";

    /**
     * Service level sent with authentication.
     */
    public enum ServiceLevel {
        DEFAULT
    }

    private String group;
    /**
     * DEFAULT is the only constant. Neither constructor leaves this field null, because valueOf
     * throws rather than returning null.
     */
    private ServiceLevel serviceLevel = ServiceLevel.DEFAULT;

    public GallevoDriverAttributes() {
    }

    GallevoDriverAttributes(JSONObject json) throws JSONException {
        // An absent group reads as null. toJson leaves the key out when group is null, because put
        // with null removes it.
        group = json.has(GROUP_KEY) ? json.getString(GROUP_KEY) : null;
        // Unlike the group, this key is required: getString throws JSONException when it is
        // missing.
        serviceLevel = ServiceLevel.valueOf(json.getString(SERVICE_LEVEL_KEY));
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    public ServiceLevel getServiceLevel() {
        return serviceLevel;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(GROUP_KEY, group);
        json.put(SERVICE_LEVEL_KEY, serviceLevel.name());
        return json;
    }

    /**
     * The attributes as uploaded with the driver record.
     */
    public String getJsonForUpload() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            // Null when the attributes cannot be written as JSON.
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GallevoDriverAttributes)) {
            return false;
        }
        GallevoDriverAttributes that = (GallevoDriverAttributes) other;
        return (group == null ? that.group == null : group.equals(that.group))
                && serviceLevel == that.serviceLevel;
    }

    @Override
    public int hashCode() {
        // A null group contributes 0, so with group null the hash is just serviceLevel.hashCode().
        return 31 * (group == null ? 0 : group.hashCode()) + serviceLevel.hashCode();
    }
}
