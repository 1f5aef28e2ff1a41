/*
 * Holds an optional data type together with two optional retention limits, and converts them to
 * and from a Thrift protocol stream. DataTypeCleanupConfigBuilder collects the values. The shared
 * ADAPTER writes only the non-null ones and ends with a stop marker; on read it fills the builder
 * by field id until that marker. No field is required, so decoding never fails for a missing
 * field, and an empty struct yields a config whose three fields are all null.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

public final class DataTypeCleanupConfig implements Struct {

    /**
     * Adapter with no fields of its own, shared by write() and by decoders.
     */
    public static final Adapter<DataTypeCleanupConfig, DataTypeCleanupConfigBuilder> ADAPTER = new DataTypeCleanupConfigAdapter();

    /**
     * Every field may be null, meaning it was absent on the wire or never set on the builder.
     */
    @Nullable
    public final DataPointType dataType;
    @Nullable
    public final Short maxNonTripRetentionDays;
    @Nullable
    public final Short maxTripDataRetentionHours;

    private DataTypeCleanupConfig(DataTypeCleanupConfigBuilder builder) {
        this.dataType = builder.dataType;
        this.maxNonTripRetentionDays = builder.maxNonTripRetentionDays;
        this.maxTripDataRetentionHours = builder.maxTripDataRetentionHours;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof DataTypeCleanupConfig)) return false;
        DataTypeCleanupConfig that = (DataTypeCleanupConfig) other;
        // Each comparison treats two nulls as equal and a null against a value as unequal.
        return (this.dataType == that.dataType || (this.dataType != null && this.dataType.equals(that.dataType)))
                && (this.maxNonTripRetentionDays == that.maxNonTripRetentionDays || (this.maxNonTripRetentionDays != null && this.maxNonTripRetentionDays.equals(that.maxNonTripRetentionDays)))
                && (this.maxTripDataRetentionHours == that.maxTripDataRetentionHours || (this.maxTripDataRetentionHours != null && this.maxTripDataRetentionHours.equals(that.maxTripDataRetentionHours)));
    }

    @Override
    public int hashCode() {
        // For each field, XORs in its hash and then multiplies, starting from a fixed seed and
        // letting int overflow wrap. A null field contributes 0 to the XOR but still goes through
        // the multiply.
        int hashCode = 0x01000193;
        hashCode ^= (this.dataType == null) ? 0 : this.dataType.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.maxNonTripRetentionDays == null) ? 0 : this.maxNonTripRetentionDays.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.maxTripDataRetentionHours == null) ? 0 : this.maxTripDataRetentionHours.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        // Labels use the wire field names rather than the Java field names.
        return "DataTypeCleanupConfig{"
                + "data_type=" + dataType
                + ", max_non_trip_retention_days=" + maxNonTripRetentionDays
                + ", max_trip_data_retention_hours=" + maxTripDataRetentionHours
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class DataTypeCleanupConfigAdapter implements Adapter<DataTypeCleanupConfig, DataTypeCleanupConfigBuilder> {
        @Override
        public DataTypeCleanupConfig read(Protocol protocol) throws IOException {
            DataTypeCleanupConfigBuilder builder = new DataTypeCleanupConfigBuilder();
            return readFields(protocol, builder);
        }

        /**
         * The supplied builder is not reset, so values it already holds survive when the stream
         * omits those fields.
         */
        @Override
        public DataTypeCleanupConfig read(Protocol protocol, DataTypeCleanupConfigBuilder builder) throws IOException {
            return readFields(protocol, builder);
        }

        @Override
        public void write(Protocol protocol, DataTypeCleanupConfig struct) throws IOException {
            protocol.writeStructBegin("DataTypeCleanupConfig");
            // Each field is written only when non-null, in id order 1 to 3. Type 8 carries the
            // enum's value as an i32, and type 6 carries each Short as an i16.
            if (struct.dataType != null) {
                protocol.writeFieldBegin("data_type", 1, (byte) 8);
                protocol.writeI32(struct.dataType.value);
                protocol.writeFieldEnd();
            }
            if (struct.maxNonTripRetentionDays != null) {
                protocol.writeFieldBegin("max_non_trip_retention_days", 2, (byte) 6);
                protocol.writeI16(struct.maxNonTripRetentionDays);
                protocol.writeFieldEnd();
            }
            if (struct.maxTripDataRetentionHours != null) {
                protocol.writeFieldBegin("max_trip_data_retention_hours", 3, (byte) 6);
                protocol.writeI16(struct.maxTripDataRetentionHours);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        private static DataTypeCleanupConfig readFields(Protocol protocol, DataTypeCleanupConfigBuilder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                // Reading ends at the type-0 stop header that write() emits last.
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == 0) {
                    break;
                }
                switch (field.fieldId) {
                    // A known id arriving with an unexpected type is skipped and leaves the
                    // builder field as it was. A repeated id overwrites the earlier value.
                    case 1:
                        if (field.typeId == 8) {
                            DataPointType value = DataPointType.fromValue(protocol.readI32());
                            builder.dataType = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == 6) {
                            Short value = protocol.readI16();
                            builder.maxNonTripRetentionDays = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == 6) {
                            Short value = protocol.readI16();
                            builder.maxTripDataRetentionHours = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    // Unknown ids are skipped by type, so later headers are read from the right
                    // position.
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            return builder.buildConfig();
        }
    }

    /**
     * Fields are package-private and have no setters, so they are filled directly by code such as
     * the adapter.
     */
    public static final class DataTypeCleanupConfigBuilder implements StructBuilder<DataTypeCleanupConfig> {
        @Nullable
        DataPointType dataType;
        @Nullable
        Short maxNonTripRetentionDays;
        @Nullable
        Short maxTripDataRetentionHours;

        /**
         * Clears all three fields to null, the same state as a new builder.
         */
        @Override
        public void reset() {
            this.dataType = null;
            this.maxNonTripRetentionDays = null;
            this.maxTripDataRetentionHours = null;
        }

        @Override
        public DataTypeCleanupConfig build() {
            return buildConfig();
        }

        /**
         * Performs no validation; any combination of nulls builds.
         */
        public DataTypeCleanupConfig buildConfig() {
            return new DataTypeCleanupConfig(this);
        }
    }
}
