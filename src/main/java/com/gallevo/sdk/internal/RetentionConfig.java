/*
 * Thrift struct with a list of per-type cleanup configs and two i16 retention limits. Instances
 * come from Builder.build, filled either by hand or by the adapter's read, which decodes field ids
 * 1 to 3 into the builder; write emits the same ids for the non-null fields only. A new builder
 * sets 30 days and 168 hours and leaves the list null, so reading input without those fields gives
 * those two defaults and a null list.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How long local data is kept, per data type, with defaults for types not listed.
 */
public final class RetentionConfig implements Struct {

    /**
     * Stateless adapter shared by write(Protocol) and by callers that read this struct.
     */
    public static final Adapter<RetentionConfig, Builder> ADAPTER = new RetentionConfigAdapter();

    @Nullable
    public final List<DataTypeCleanupConfig> dataTypeCleanupConfigs;

    /**
     * Days data outside trips is kept.
     */
    @Nullable
    public final Short maxNonTripRetentionDays;

    /**
     * Hours after a trip ended that its data is kept.
     */
    @Nullable
    public final Short maxTripDataRetentionHours;

    private RetentionConfig(Builder builder) {
        // Collections.unmodifiableList wraps the builder's list as a view without copying it, so
        // later changes made to that list through the builder still show here; a null list stays
        // null.
        this.dataTypeCleanupConfigs = builder.dataTypeCleanupConfigs == null ? null : Collections.unmodifiableList(builder.dataTypeCleanupConfigs);
        this.maxNonTripRetentionDays = builder.maxNonTripRetentionDays;
        this.maxTripDataRetentionHours = builder.maxTripDataRetentionHours;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof RetentionConfig)) return false;
        RetentionConfig that = (RetentionConfig) other;
        // Each field matches on the same reference, two nulls included, or on equals; the list
        // compares element by element through List.equals and the Short fields compare by value.
        return (this.dataTypeCleanupConfigs == that.dataTypeCleanupConfigs || (this.dataTypeCleanupConfigs != null && this.dataTypeCleanupConfigs.equals(that.dataTypeCleanupConfigs)))
                && (this.maxNonTripRetentionDays == that.maxNonTripRetentionDays || (this.maxNonTripRetentionDays != null && this.maxNonTripRetentionDays.equals(that.maxNonTripRetentionDays)))
                && (this.maxTripDataRetentionHours == that.maxTripDataRetentionHours || (this.maxTripDataRetentionHours != null && this.maxTripDataRetentionHours.equals(that.maxTripDataRetentionHours)));
    }

    @Override
    public int hashCode() {
        // Per field in declaration order, XORs in the field's hash (0 for null) and multiplies by
        // a fixed constant, wrapping on int overflow, so the same values in a different field give
        // a different hash.
        int hashCode = 0x01000193;
        hashCode ^= (this.dataTypeCleanupConfigs == null) ? 0 : this.dataTypeCleanupConfigs.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.maxNonTripRetentionDays == null) ? 0 : this.maxNonTripRetentionDays.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.maxTripDataRetentionHours == null) ? 0 : this.maxTripDataRetentionHours.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        return "RetentionConfig{"
                + "data_type_cleanup_configs=" + dataTypeCleanupConfigs
                + ", max_non_trip_retention_days=" + maxNonTripRetentionDays
                + ", max_trip_data_retention_hours=" + maxTripDataRetentionHours
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class RetentionConfigAdapter implements Adapter<RetentionConfig, Builder> {
        @Override
        public RetentionConfig read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }

        /**
         * Unknown ids and fields of another type are skipped; fields absent from the input keep
         * the builder's values.
         */
        @Override
        public RetentionConfig read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.LIST) {
                            // The list header gives the element count; the ArrayList is sized to
                            // it and exactly that many DataTypeCleanupConfig structs are read
                            // through their own adapter. A count of 0 yields an empty list, not
                            // null.
                            ListMetadata listMetadata = protocol.readListBegin();
                            List<DataTypeCleanupConfig> list = new ArrayList<DataTypeCleanupConfig>(listMetadata.size);
                            for (int i = 0; i < listMetadata.size; i++) {
                                list.add(DataTypeCleanupConfig.ADAPTER.read(protocol));
                            }
                            protocol.readListEnd();
                            // A new list is built on each read and replaces any list the builder
                            // already held.
                            builder.dataTypeCleanupConfigs = list;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        // Both limits must arrive as I16; a field of any other type, such as an
                        // I32, is skipped and the builder's value stays.
                        if (field.typeId == TType.I16) {
                            builder.maxNonTripRetentionDays = protocol.readI16();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == TType.I16) {
                            builder.maxTripDataRetentionHours = protocol.readI16();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Fields missing from the input keep the builder's values, so with a new builder an
            // empty struct reads as 30 days, 168 hours and no list.
            return builder.build();
        }

        /**
         * Only non-null fields are written.
         */
        @Override
        public void write(Protocol protocol, RetentionConfig struct) throws IOException {
            protocol.writeStructBegin("RetentionConfig");
            if (struct.dataTypeCleanupConfigs != null) {
                protocol.writeFieldBegin("data_type_cleanup_configs", 1, TType.LIST);
                // The list header names STRUCT as the element type with the current size, then
                // each element is written by its own adapter in list order.
                protocol.writeListBegin(TType.STRUCT, struct.dataTypeCleanupConfigs.size());
                for (DataTypeCleanupConfig item : struct.dataTypeCleanupConfigs) {
                    DataTypeCleanupConfig.ADAPTER.write(protocol, item);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            if (struct.maxNonTripRetentionDays != null) {
                protocol.writeFieldBegin("max_non_trip_retention_days", 2, TType.I16);
                // The Short is unboxed here, which the null check above makes possible.
                protocol.writeI16(struct.maxNonTripRetentionDays);
                protocol.writeFieldEnd();
            }
            if (struct.maxTripDataRetentionHours != null) {
                protocol.writeFieldBegin("max_trip_data_retention_hours", 3, TType.I16);
                protocol.writeI16(struct.maxTripDataRetentionHours);
                protocol.writeFieldEnd();
            }
            // The stop marker ends the field list that the read loop waits for.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * A new builder and a reset one start with the defaults set here; other fields are null.
     */
    public static final class Builder implements StructBuilder<RetentionConfig> {
        @Nullable
        public List<DataTypeCleanupConfig> dataTypeCleanupConfigs;
        @Nullable
        public Short maxNonTripRetentionDays;
        @Nullable
        public Short maxTripDataRetentionHours;

        public Builder() {
            // 168 hours is seven days; the list is left null, so no per-type configs exist until
            // one is set or read.
            this.maxNonTripRetentionDays = (short) 30;
            this.maxTripDataRetentionHours = (short) 168;
        }

        @Override
        public void reset() {
            // Reset also clears the list, so a reset builder builds the same struct as a new one,
            // whatever it held before.
            this.dataTypeCleanupConfigs = null;
            this.maxNonTripRetentionDays = (short) 30;
            this.maxTripDataRetentionHours = (short) 168;
        }

        @Override
        public RetentionConfig build() {
            return new RetentionConfig(this);
        }
    }
}
