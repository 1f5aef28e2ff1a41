/*
 * Holds an optional data type and three optional upload conditions, and converts them to and from
 * a Thrift protocol stream through the shared ADAPTER. Writing emits only non-null fields:
 * dataType (id 4) first, then the three booleans (ids 1 to 3), then a stop marker. Reading fills a
 * DataTypeUploadConfigBuilder by field id until that marker. The builder starts with all three
 * booleans false rather than null, so a config decoded or built from a fresh builder carries
 * explicit false values for flags the stream or caller never set.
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

public final class DataTypeUploadConfig implements Struct {

    /**
     * Adapter with no fields of its own, shared by write() and by decoders.
     */
    public static final Adapter<DataTypeUploadConfig, DataTypeUploadConfigBuilder> ADAPTER = new DataTypeUploadConfigAdapter();

    /**
     * Nullable in type, but a builder left at its reset state supplies false for the three flags;
     * only dataType stays null by default.
     */
    @Nullable
    public final DataPointType dataType;
    @Nullable
    public final Boolean onlyOnWifi;
    @Nullable
    public final Boolean onlyWhenCharging;
    @Nullable
    public final Boolean onlyOnDebugUpload;

    private DataTypeUploadConfig(DataTypeUploadConfigBuilder builder) {
        this.dataType = builder.dataType;
        this.onlyOnWifi = builder.onlyOnWifi;
        this.onlyWhenCharging = builder.onlyWhenCharging;
        this.onlyOnDebugUpload = builder.onlyOnDebugUpload;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof DataTypeUploadConfig)) return false;
        DataTypeUploadConfig that = (DataTypeUploadConfig) other;
        // Two nulls compare equal; a null against a value, including null against false, compares
        // unequal.
        return (this.dataType == that.dataType || (this.dataType != null && this.dataType.equals(that.dataType)))
                && (this.onlyOnWifi == that.onlyOnWifi || (this.onlyOnWifi != null && this.onlyOnWifi.equals(that.onlyOnWifi)))
                && (this.onlyWhenCharging == that.onlyWhenCharging || (this.onlyWhenCharging != null && this.onlyWhenCharging.equals(that.onlyWhenCharging)))
                && (this.onlyOnDebugUpload == that.onlyOnDebugUpload || (this.onlyOnDebugUpload != null && this.onlyOnDebugUpload.equals(that.onlyOnDebugUpload)));
    }

    @Override
    public int hashCode() {
        // Starts from a fixed seed, then for each field XORs in its hash and multiplies, with int
        // overflow wrapping. Boolean.hashCode gives different values for true and false, while a
        // null XORs in 0.
        int hashCode = 0x01000193;
        hashCode ^= (this.dataType == null) ? 0 : this.dataType.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.onlyOnWifi == null) ? 0 : this.onlyOnWifi.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.onlyWhenCharging == null) ? 0 : this.onlyWhenCharging.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.onlyOnDebugUpload == null) ? 0 : this.onlyOnDebugUpload.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        return "DataTypeUploadConfig{"
                + "dataType=" + dataType
                + ", only_on_wifi=" + onlyOnWifi
                + ", only_when_charging=" + onlyWhenCharging
                + ", only_on_debug_upload=" + onlyOnDebugUpload
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class DataTypeUploadConfigAdapter implements Adapter<DataTypeUploadConfig, DataTypeUploadConfigBuilder> {
        @Override
        public DataTypeUploadConfig read(Protocol protocol) throws IOException {
            DataTypeUploadConfigBuilder builder = new DataTypeUploadConfigBuilder();
            return readFields(protocol, builder);
        }

        @Override
        public DataTypeUploadConfig read(Protocol protocol, DataTypeUploadConfigBuilder builder) throws IOException {
            return readFields(protocol, builder);
        }

        @Override
        public void write(Protocol protocol, DataTypeUploadConfig struct) throws IOException {
            protocol.writeStructBegin("DataTypeUploadConfig");
            // Written before the boolean fields even though its id is 4. The reader dispatches on
            // ids, so the order on the wire does not matter to readFields.
            if (struct.dataType != null) {
                protocol.writeFieldBegin("dataType", 4, (byte) 8);
                protocol.writeI32(struct.dataType.value);
                protocol.writeFieldEnd();
            }
            // A fresh builder gives false rather than null, so these flags are normally non-null
            // and get written even when false. A decoded config whose input lacked them therefore
            // re-encodes with explicit false values.
            if (struct.onlyOnWifi != null) {
                protocol.writeFieldBegin("only_on_wifi", 1, (byte) 2);
                protocol.writeBool(struct.onlyOnWifi);
                protocol.writeFieldEnd();
            }
            if (struct.onlyWhenCharging != null) {
                protocol.writeFieldBegin("only_when_charging", 2, (byte) 2);
                protocol.writeBool(struct.onlyWhenCharging);
                protocol.writeFieldEnd();
            }
            if (struct.onlyOnDebugUpload != null) {
                protocol.writeFieldBegin("only_on_debug_upload", 3, (byte) 2);
                protocol.writeBool(struct.onlyOnDebugUpload);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        private static DataTypeUploadConfig readFields(Protocol protocol, DataTypeUploadConfigBuilder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                // Stops at the type-0 header emitted by writeFieldStop.
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == 0) {
                    break;
                }
                switch (field.fieldId) {
                    // Type 2 is the Thrift bool code used by writeBool. A flag arriving with
                    // another type is skipped and keeps its builder value, which is false for a
                    // fresh builder.
                    case 1:
                        if (field.typeId == 2) {
                            Boolean value = protocol.readBool();
                            builder.onlyOnWifi = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == 2) {
                            Boolean value = protocol.readBool();
                            builder.onlyWhenCharging = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == 2) {
                            Boolean value = protocol.readBool();
                            builder.onlyOnDebugUpload = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    // dataType is matched as id 4, the same id write() uses.
                    case 4:
                        if (field.typeId == 8) {
                            DataPointType value = DataPointType.fromValue(protocol.readI32());
                            builder.dataType = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    // Unknown ids are skipped by type, keeping the stream aligned for the next
                    // header.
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
     * Package-private fields without setters; the adapter in this class assigns them directly.
     */
    public static final class DataTypeUploadConfigBuilder implements StructBuilder<DataTypeUploadConfig> {
        @Nullable
        DataPointType dataType;
        @Nullable
        Boolean onlyOnWifi;
        @Nullable
        Boolean onlyWhenCharging;
        @Nullable
        Boolean onlyOnDebugUpload;

        /**
         * Calls reset so a new builder starts from the same defaults a reset one has: a null
         * dataType and false flags.
         */
        public DataTypeUploadConfigBuilder() {
            reset();
        }

        /**
         * Sets the flags to false, not null, so build() after reset yields false for each flag
         * rather than leaving it absent.
         */
        @Override
        public void reset() {
            this.dataType = null;
            this.onlyOnWifi = false;
            this.onlyWhenCharging = false;
            this.onlyOnDebugUpload = false;
        }

        @Override
        public DataTypeUploadConfig build() {
            return buildConfig();
        }

        /**
         * No validation; every field may be left unset.
         */
        public DataTypeUploadConfig buildConfig() {
            return new DataTypeUploadConfig(this);
        }
    }
}
