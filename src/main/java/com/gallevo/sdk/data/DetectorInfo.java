/*
 * Holds a Record naming a detector, with an optional model id and model environment, a timestamp
 * and a production flag. Its fields are public and mutable, and equals and hashCode cover all four
 * of its fields on top of Record's own comparison.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.ModelEnvironment;
import com.gallevo.sdk.internal.Record;

public class DetectorInfo extends Record {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "DetectorInfo";

    public boolean isProd;
    public ModelEnvironment modelEnvironment;
    public String detectorId, modelId;

    public DetectorInfo() {}

    /**
     * modelEnvironment and modelId stay null here; timestamp is the field inherited from Record.
     */
    public DetectorInfo(String detectorId, long timestamp, boolean isProd) {
        this.detectorId = detectorId;
        this.timestamp = timestamp;
        this.isProd = isProd;
    }

    @Override
    public int uploadSizeBytes() {
        // Reports zero upload bytes for this record type.
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof DetectorInfo)) {
            return false;
        } else if (!super.equals(object)) {
            return false;
        } else {
            DetectorInfo other = (DetectorInfo) object;
            if (this.isProd != other.isProd) {
                return false;
            }
            // Null-safe comparison: two null detectorIds count as equal, while null against
            // non-null does not.
            if (this.detectorId != null ? !detectorId.equals(other.detectorId) : other.detectorId != null) {
                return false;
            }
            // Compared by reference with !=, so the two match only when they hold the same
            // instance or are both null.
            if (this.modelEnvironment != other.modelEnvironment) {
                return false;
            }
            return this.modelId != null ? modelId.equals(other.modelId) : other.modelId == null;
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (detectorId != null ? detectorId.hashCode() : 0);
        result = 31 * result + (modelEnvironment != null ? modelEnvironment.hashCode() : 0);
        result = 31 * result + (modelId != null ? modelId.hashCode() : 0);
        result = 31 * result + (isProd ? 1 : 0);
        return result;
    }
}
