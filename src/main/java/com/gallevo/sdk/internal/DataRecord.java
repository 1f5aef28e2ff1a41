/*
 * Holds one immutable record with four required fields and five optional ones, and converts it to
 * and from a Thrift protocol stream. Values are collected in DataRecordBuilder, whose buildData
 * rejects a missing required field before the private constructor copies the builder's fields.
 * Writing goes through the shared ADAPTER, which emits each field with its numeric id and Thrift
 * type code, leaves out optional fields that are null, and ends with a stop marker. Reading loops
 * over incoming field headers until that stop marker, fills the builder by field id and finishes
 * with buildData, so a stream lacking any required field fails with an IllegalStateException.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

import okio.ByteString;

public final class DataRecord implements Struct {

    /**
     * Adapter shared by write() and by callers that decode records; it has no fields of its own,
     * so one instance serves every read and write.
     */
    public static final Adapter<DataRecord, DataRecordBuilder> ADAPTER = new DataRecordAdapter();

    /**
     * The first four fields are never null on a built record: buildData checks each before
     * construction, and the adapter's write emits them without null checks.
     */
    @NonNull
    public final Short versionId;
    @NonNull
    public final DataPointType dataType;
    @NonNull
    public final String driverId;
    @NonNull
    public final ByteString payload;
    /**
     * The remaining five fields are optional; null means the field was absent, and it is then left
     * out of the encoded form.
     */
    @Nullable
    public final Short dataVersionId;
    @Nullable
    public final ClientType clientType;
    @Nullable
    public final String applicationId;
    @Nullable
    public final String userId;
    @Nullable
    public final Double payloadSensedFrequency;

    private DataRecord(DataRecordBuilder builder) {
        this.versionId = builder.versionId;
        this.dataType = builder.dataType;
        this.driverId = builder.driverId;
        this.payload = builder.payload;
        this.dataVersionId = builder.dataVersionId;
        this.clientType = builder.clientType;
        this.applicationId = builder.applicationId;
        this.userId = builder.userId;
        this.payloadSensedFrequency = builder.payloadSensedFrequency;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof DataRecord)) return false;
        DataRecord that = (DataRecord) other;
        // Required fields are compared with equals directly because they cannot be null. Optional
        // ones treat two nulls as equal and a null against a non-null value as unequal. The class
        // is final, so only DataRecord instances pass the instanceof check.
        return (this.versionId == that.versionId || this.versionId.equals(that.versionId))
                && (this.dataType == that.dataType || this.dataType.equals(that.dataType))
                && (this.driverId == that.driverId || this.driverId.equals(that.driverId))
                && (this.payload == that.payload || this.payload.equals(that.payload))
                && (this.dataVersionId == that.dataVersionId || (this.dataVersionId != null && this.dataVersionId.equals(that.dataVersionId)))
                && (this.clientType == that.clientType || (this.clientType != null && this.clientType.equals(that.clientType)))
                && (this.applicationId == that.applicationId || (this.applicationId != null && this.applicationId.equals(that.applicationId)))
                && (this.userId == that.userId || (this.userId != null && this.userId.equals(that.userId)))
                && (this.payloadSensedFrequency == that.payloadSensedFrequency || (this.payloadSensedFrequency != null && this.payloadSensedFrequency.equals(that.payloadSensedFrequency)));
    }

    @Override
    public int hashCode() {
        // Starts from a fixed seed, then for each field XORs in its hash and multiplies by a fixed
        // constant, letting int overflow wrap. A null optional field XORs in 0 but still goes
        // through the multiply, so a value's position in the sequence changes the result. The
        // field set matches equals, so equal records get equal hashes.
        int hashCode = 0x01000193;
        hashCode ^= this.versionId.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= this.dataType.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= this.driverId.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= this.payload.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.dataVersionId == null) ? 0 : this.dataVersionId.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.clientType == null) ? 0 : this.clientType.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.applicationId == null) ? 0 : this.applicationId.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.userId == null) ? 0 : this.userId.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.payloadSensedFrequency == null) ? 0 : this.payloadSensedFrequency.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        return "Data{"
                + "versionId=" + versionId
                + ", dataType=" + dataType
                + ", driverId=" + driverId
                + ", payload=" + payload
                + ", dataVersionId=" + dataVersionId
                + ", clientType=" + clientType
                + ", applicationId=" + applicationId
                + ", userId=" + userId
                + ", payloadSensedFrequency=" + payloadSensedFrequency
                + "}";
    }

    /**
     * Delegates to ADAPTER so that the struct and the adapter produce identical bytes.
     */
    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class DataRecordAdapter implements Adapter<DataRecord, DataRecordBuilder> {
        @Override
        public DataRecord read(Protocol protocol) throws IOException {
            // Uses a fresh builder, so no field from an earlier decode can leak into this record.
            DataRecordBuilder builder = new DataRecordBuilder();
            return readFields(protocol, builder);
        }

        /**
         * Uses the caller's builder as is, without reset: any field it already holds and that the
         * stream omits ends up in the result. Calling reset on a reused builder first avoids that.
         */
        @Override
        public DataRecord read(Protocol protocol, DataRecordBuilder builder) throws IOException {
            return readFields(protocol, builder);
        }

        @Override
        public void write(Protocol protocol, DataRecord struct) throws IOException {
            // Fields are written in id order 1 to 9, the four required ones unconditionally. The
            // Short is unboxed and the enum's value field fills the i32 slot. Type codes follow
            // Thrift's numbering: 6 for i16, 8 for i32, 11 for string and binary, 4 for double.
            protocol.writeStructBegin("Data");
            protocol.writeFieldBegin("versionId", 1, (byte) 6);
            protocol.writeI16(struct.versionId);
            protocol.writeFieldEnd();
            protocol.writeFieldBegin("dataType", 2, (byte) 8);
            protocol.writeI32(struct.dataType.value);
            protocol.writeFieldEnd();
            protocol.writeFieldBegin("driverId", 3, (byte) 11);
            protocol.writeString(struct.driverId);
            protocol.writeFieldEnd();
            protocol.writeFieldBegin("payload", 4, (byte) 11);
            protocol.writeBinary(struct.payload);
            protocol.writeFieldEnd();
            // Optional fields appear only when non-null, so a decoder sees them as absent rather
            // than as a default value.
            if (struct.dataVersionId != null) {
                protocol.writeFieldBegin("dataVersionId", 5, (byte) 6);
                protocol.writeI16(struct.dataVersionId);
                protocol.writeFieldEnd();
            }
            if (struct.clientType != null) {
                protocol.writeFieldBegin("clientType", 6, (byte) 8);
                protocol.writeI32(struct.clientType.value);
                protocol.writeFieldEnd();
            }
            if (struct.applicationId != null) {
                protocol.writeFieldBegin("applicationId", 7, (byte) 11);
                protocol.writeString(struct.applicationId);
                protocol.writeFieldEnd();
            }
            if (struct.userId != null) {
                protocol.writeFieldBegin("userId", 8, (byte) 11);
                protocol.writeString(struct.userId);
                protocol.writeFieldEnd();
            }
            if (struct.payloadSensedFrequency != null) {
                protocol.writeFieldBegin("payloadSensedFrequency", 9, (byte) 4);
                protocol.writeDouble(struct.payloadSensedFrequency);
                protocol.writeFieldEnd();
            }
            // The stop marker is what ends the read loop in readFields; without it a reader would
            // run on into whatever follows the struct.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        /**
         * Reads field headers until one has type 0, the stop marker, and dispatches each on its
         * id. A known id whose wire type differs from the expected one is skipped like an unknown
         * id, so it leaves the builder untouched. For example, versionId sent as an i32 (type 8)
         * is skipped, versionId stays null and buildData throws. A repeated id overwrites the
         * earlier value.
         */
        private static DataRecord readFields(Protocol protocol, DataRecordBuilder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == 0) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == 6) {
                            Short value = protocol.readI16();
                            // Required values go through the null-checking setters; optional ones
                            // below are assigned to the builder's public fields directly.
                            builder.setVersionId(value);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == 8) {
                            DataPointType value = DataPointType.fromValue(protocol.readI32());
                            builder.setDataType(value);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == 11) {
                            String value = protocol.readString();
                            builder.setDriverId(value);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 4:
                        if (field.typeId == 11) {
                            ByteString value = protocol.readBinary();
                            builder.setPayload(value);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 5:
                        if (field.typeId == 6) {
                            Short value = protocol.readI16();
                            builder.dataVersionId = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 6:
                        if (field.typeId == 8) {
                            ClientType value = ClientType.fromValue(protocol.readI32());
                            builder.clientType = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 7:
                        if (field.typeId == 11) {
                            String value = protocol.readString();
                            builder.applicationId = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 8:
                        if (field.typeId == 11) {
                            String value = protocol.readString();
                            builder.userId = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 9:
                        if (field.typeId == 4) {
                            Double value = protocol.readDouble();
                            builder.payloadSensedFrequency = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    // Unknown ids are consumed by ProtocolUtil.skip according to their type, so
                    // the stream stays aligned for the next header.
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Throws IllegalStateException if any of the four required fields never arrived with
            // the expected type.
            return builder.buildData();
        }
    }

    /**
     * Mutable collector for a DataRecord. Required fields are private and set through setters that
     * reject null; optional fields are public and may be set or cleared directly.
     */
    public static final class DataRecordBuilder implements StructBuilder<DataRecord> {
        @Nullable
        private Short versionId;
        @Nullable
        private DataPointType dataType;
        @Nullable
        private String driverId;
        @Nullable
        private ByteString payload;

        @Nullable
        public Short dataVersionId;

        @Nullable
        public ClientType clientType;

        @Nullable
        public String applicationId;

        @Nullable
        public String userId;

        @Nullable
        public Double payloadSensedFrequency;

        /**
         * Returns every field to null, readying the builder for reuse with the adapter's
         * two-argument read.
         */
        @Override
        public void reset() {
            this.versionId = null;
            this.dataType = null;
            this.driverId = null;
            this.payload = null;
            this.dataVersionId = null;
            this.clientType = null;
            this.applicationId = null;
            this.userId = null;
            this.payloadSensedFrequency = null;
        }

        @Override
        public DataRecord build() {
            return buildData();
        }

        /**
         * Checks the required fields in id order and reports only the first missing one; optional
         * fields may stay null.
         */
        public DataRecord buildData() {
            if (versionId == null) {
                throw new IllegalStateException("Required field 'versionId' is missing");
            }
            if (dataType == null) {
                throw new IllegalStateException("Required field 'dataType' is missing");
            }
            if (driverId == null) {
                throw new IllegalStateException("Required field 'driverId' is missing");
            }
            if (payload == null) {
                throw new IllegalStateException("Required field 'payload' is missing");
            }
            return new DataRecord(this);
        }

        public DataRecordBuilder setVersionId(@NonNull Short versionId) {
            if (versionId == null) {
                throw new NullPointerException("Required field 'versionId' cannot be null");
            }
            this.versionId = versionId;
            return this;
        }

        public DataRecordBuilder setDataType(@NonNull DataPointType dataType) {
            if (dataType == null) {
                throw new NullPointerException("Required field 'dataType' cannot be null");
            }
            this.dataType = dataType;
            return this;
        }

        public DataRecordBuilder setDriverId(@NonNull String driverId) {
            if (driverId == null) {
                throw new NullPointerException("Required field 'driverId' cannot be null");
            }
            this.driverId = driverId;
            return this;
        }

        public DataRecordBuilder setPayload(@NonNull ByteString payload) {
            if (payload == null) {
                throw new NullPointerException("Required field 'payload' cannot be null");
            }
            this.payload = payload;
            return this;
        }
    }
}
