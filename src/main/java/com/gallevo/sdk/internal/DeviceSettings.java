/*
 * Holds one device's upload settings as an immutable Thrift struct, plus the adapter that moves it
 * to and from a Thrifty Protocol. Reading fills a Builder field by field until the stop marker and
 * then calls build(). Writing goes through the same shared ADAPTER and emits fields 1 to 5 in id
 * order. Because a fresh Builder starts with uploadEnabled TRUE and the other two flags FALSE, a
 * field missing from the input takes that default. A null field is therefore not preserved by a
 * round trip: an uploadEnabled of null is left out on write and comes back as TRUE on read.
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
 * What this device uploads and when: which data types (with their conditions), which debug
 * records, and whether only trip summaries go up.
 */
public final class DeviceSettings implements Struct {

    /**
     * Stateless, so one instance serves every read and write of this type.
     */
    public static final Adapter<DeviceSettings, Builder> ADAPTER = new DeviceSettingsAdapter();

    /**
     * Null only when a builder field was set to null; write then omits the field.
     */
    @Nullable
    public final Boolean uploadEnabled;

    @Nullable
    public final Boolean summaryOnly;

    @Nullable
    public final Boolean rulesBasedOnFeedback;

    @Nullable
    public final List<DataTypeUploadConfig> dataTypeUploadConfigs;

    @Nullable
    public final List<DebugRecord> debugRecords;

    private DeviceSettings(Builder builder) {
        this.uploadEnabled = builder.uploadEnabled;
        this.summaryOnly = builder.summaryOnly;
        this.rulesBasedOnFeedback = builder.rulesBasedOnFeedback;
        // unmodifiableList is a view, not a copy, so the builder's list stays shared with this
        // struct. Later changes made through the builder's list reference show up here.
        this.dataTypeUploadConfigs = builder.dataTypeUploadConfigs == null ? null : Collections.unmodifiableList(builder.dataTypeUploadConfigs);
        this.debugRecords = builder.debugRecords == null ? null : Collections.unmodifiableList(builder.debugRecords);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof DeviceSettings)) return false;
        DeviceSettings that = (DeviceSettings) other;
        // Each clause treats two nulls as equal via ==; otherwise it compares with equals. Lists
        // match only with the same elements in the same order.
        return (this.uploadEnabled == that.uploadEnabled || (this.uploadEnabled != null && this.uploadEnabled.equals(that.uploadEnabled)))
                && (this.summaryOnly == that.summaryOnly || (this.summaryOnly != null && this.summaryOnly.equals(that.summaryOnly)))
                && (this.rulesBasedOnFeedback == that.rulesBasedOnFeedback || (this.rulesBasedOnFeedback != null && this.rulesBasedOnFeedback.equals(that.rulesBasedOnFeedback)))
                && (this.dataTypeUploadConfigs == that.dataTypeUploadConfigs || (this.dataTypeUploadConfigs != null && this.dataTypeUploadConfigs.equals(that.dataTypeUploadConfigs)))
                && (this.debugRecords == that.debugRecords || (this.debugRecords != null && this.debugRecords.equals(that.debugRecords)));
    }

    @Override
    public int hashCode() {
        // Each field's hash is XORed in and then multiplied, so field order affects the result and
        // a null field contributes 0. The hash uses the same five fields as equals, so equal
        // structs always hash equally.
        int hashCode = 0x01000193;
        hashCode ^= (this.uploadEnabled == null) ? 0 : this.uploadEnabled.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.summaryOnly == null) ? 0 : this.summaryOnly.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.rulesBasedOnFeedback == null) ? 0 : this.rulesBasedOnFeedback.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.dataTypeUploadConfigs == null) ? 0 : this.dataTypeUploadConfigs.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.debugRecords == null) ? 0 : this.debugRecords.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        // Uses the wire field names; lists print through their own toString.
        return "DeviceSettings{"
                + "upload_enabled=" + uploadEnabled
                + ", summary_only=" + summaryOnly
                + ", rules_based_on_feedback=" + rulesBasedOnFeedback
                + ", data_type_upload_configs=" + dataTypeUploadConfigs
                + ", debug_records=" + debugRecords
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class DeviceSettingsAdapter implements Adapter<DeviceSettings, Builder> {
        @Override
        public DeviceSettings read(Protocol protocol) throws IOException {
            // The fresh builder supplies the defaults for any field the input lacks.
            return read(protocol, new Builder());
        }

        /**
         * Unknown ids and fields of another type are skipped; fields absent from the input keep
         * the builder's values.
         */
        @Override
        public DeviceSettings read(Protocol protocol, Builder builder) throws IOException {
            // Reads fields until a STOP header; the fields may arrive in any order.
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                // A known id with the wrong wire type is skipped rather than read, so the builder
                // keeps its prior value.
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.BOOL) {
                            builder.uploadEnabled = protocol.readBool();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.BOOL) {
                            builder.summaryOnly = protocol.readBool();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == TType.BOOL) {
                            builder.rulesBasedOnFeedback = protocol.readBool();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 4:
                        if (field.typeId == TType.LIST) {
                            ListMetadata listMetadata = protocol.readListBegin();
                            // The element count comes from the input. A negative count makes the
                            // ArrayList constructor throw IllegalArgumentException before any
                            // element is read.
                            List<DataTypeUploadConfig> list = new ArrayList<DataTypeUploadConfig>(listMetadata.size);
                            for (int i = 0; i < listMetadata.size; i++) {
                                list.add(DataTypeUploadConfig.ADAPTER.read(protocol));
                            }
                            protocol.readListEnd();
                            // Replaces rather than appends, so if id 4 appears twice, only the
                            // last list survives; the boolean cases behave the same way.
                            builder.dataTypeUploadConfigs = list;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 5:
                        if (field.typeId == TType.LIST) {
                            ListMetadata listMetadata = protocol.readListBegin();
                            List<DebugRecord> list = new ArrayList<DebugRecord>(listMetadata.size);
                            for (int i = 0; i < listMetadata.size; i++) {
                                list.add(DebugRecord.ADAPTER.read(protocol));
                            }
                            protocol.readListEnd();
                            builder.debugRecords = list;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                // Runs after skipped fields too, keeping the protocol's field framing balanced.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Returns a new struct even if the input had no fields; it then carries the builder's
            // defaults.
            return builder.build();
        }

        /**
         * Only non-null fields are written.
         */
        @Override
        public void write(Protocol protocol, DeviceSettings struct) throws IOException {
            // Fields are written in id order 1 to 5, each only when non-null.
            protocol.writeStructBegin("DeviceSettings");
            if (struct.uploadEnabled != null) {
                protocol.writeFieldBegin("upload_enabled", 1, TType.BOOL);
                protocol.writeBool(struct.uploadEnabled);
                protocol.writeFieldEnd();
            }
            if (struct.summaryOnly != null) {
                protocol.writeFieldBegin("summary_only", 2, TType.BOOL);
                protocol.writeBool(struct.summaryOnly);
                protocol.writeFieldEnd();
            }
            if (struct.rulesBasedOnFeedback != null) {
                protocol.writeFieldBegin("rules_based_on_feedback", 3, TType.BOOL);
                protocol.writeBool(struct.rulesBasedOnFeedback);
                protocol.writeFieldEnd();
            }
            if (struct.dataTypeUploadConfigs != null) {
                protocol.writeFieldBegin("data_type_upload_configs", 4, TType.LIST);
                // The list header declares STRUCT elements and the count, which the reader uses to
                // size and loop. For example, three configs write a size of 3 and then three
                // nested structs.
                protocol.writeListBegin(TType.STRUCT, struct.dataTypeUploadConfigs.size());
                for (DataTypeUploadConfig item : struct.dataTypeUploadConfigs) {
                    DataTypeUploadConfig.ADAPTER.write(protocol, item);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            if (struct.debugRecords != null) {
                protocol.writeFieldBegin("debug_records", 5, TType.LIST);
                protocol.writeListBegin(TType.STRUCT, struct.debugRecords.size());
                for (DebugRecord item : struct.debugRecords) {
                    DebugRecord.ADAPTER.write(protocol, item);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            // The stop marker ends the reader's loop; without it the reader would run into
            // whatever bytes follow.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * A new builder and a reset one start with the defaults set here; other fields are null.
     */
    public static final class Builder implements StructBuilder<DeviceSettings> {
        @Nullable
        public Boolean uploadEnabled;
        @Nullable
        public Boolean summaryOnly;
        @Nullable
        public Boolean rulesBasedOnFeedback;
        @Nullable
        public List<DataTypeUploadConfig> dataTypeUploadConfigs;
        @Nullable
        public List<DebugRecord> debugRecords;

        /**
         * These three defaults are also what a reader falls back to for missing boolean fields.
         */
        public Builder() {
            this.uploadEnabled = Boolean.TRUE;
            this.summaryOnly = Boolean.FALSE;
            this.rulesBasedOnFeedback = Boolean.FALSE;
        }

        @Override
        public void reset() {
            this.uploadEnabled = Boolean.TRUE;
            this.summaryOnly = Boolean.FALSE;
            this.rulesBasedOnFeedback = Boolean.FALSE;
            // Nulls the references instead of clearing the lists, so a struct already built from
            // them is left intact.
            this.dataTypeUploadConfigs = null;
            this.debugRecords = null;
        }

        @Override
        public DeviceSettings build() {
            // Does not reset the builder, so a second build() from the same builder shares the
            // same list objects.
            return new DeviceSettings(this);
        }
    }
}
