/*
 * Immutable thrift struct with one optional string field, id 1, labelled data_type. Instances come
 * only from Builder.build, either directly or through ADAPTER.read, which fills a builder field by
 * field. ADAPTER.write emits the same id and type that read accepts, so a written record reads
 * back equal.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/**
 * One kind of debug data the server asks the device to upload.
 */
public final class DebugRecord implements Struct {

    /**
     * Stateless codec shared by every instance; write(Protocol) delegates to it.
     */
    public static final Adapter<DebugRecord, Builder> ADAPTER = new DebugRecordAdapter();

    @Nullable
    public final String dataType;

    private DebugRecord(Builder builder) {
        this.dataType = builder.dataType;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof DebugRecord)) return false;
        DebugRecord that = (DebugRecord) other;
        // Null-safe comparison: two null dataTypes are equal, and a null never equals a non-null
        // value.
        return (this.dataType == that.dataType || (this.dataType != null && this.dataType.equals(that.dataType)));
    }

    @Override
    public int hashCode() {
        // Starts from a fixed seed, XORs in the field's hash (0 for null), then multiplies by a
        // fixed constant and lets int overflow wrap. As a result, every record with a null
        // dataType shares one hash.
        int hashCode = 0x01000193;
        hashCode ^= (this.dataType == null) ? 0 : this.dataType.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        return "DebugRecord{"
                + "data_type=" + dataType
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class DebugRecordAdapter implements Adapter<DebugRecord, Builder> {
        @Override
        public DebugRecord read(Protocol protocol) throws IOException {
            // A fresh builder starts with dataType null, so a missing field 1 decodes to null.
            return read(protocol, new Builder());
        }

        /**
         * Unknown ids and fields of another type are skipped; fields absent from the input keep
         * the builder's values.
         */
        @Override
        public DebugRecord read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                // STOP, which write always emits last, is the loop's only normal exit; the other
                // way out is an exception from the protocol.
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.STRING) {
                            builder.dataType = protocol.readString();
                        } else {
                            // A field 1 of the wrong type is consumed and dropped, so dataType
                            // keeps its earlier value.
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                // Called after every field, whether read or skipped, to close that field's framing
                // before the next readFieldBegin.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            return builder.build();
        }

        /**
         * Only non-null fields are written.
         */
        @Override
        public void write(Protocol protocol, DebugRecord struct) throws IOException {
            protocol.writeStructBegin("DebugRecord");
            if (struct.dataType != null) {
                protocol.writeFieldBegin("data_type", 1, TType.STRING);
                protocol.writeString(struct.dataType);
                protocol.writeFieldEnd();
            }
            // The stop marker is written even for a record with no fields, so readers can always
            // find the end.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * A new builder and a reset one start with every field null.
     */
    public static final class Builder implements StructBuilder<DebugRecord> {
        @Nullable
        public String dataType;

        @Override
        public void reset() {
            this.dataType = null;
        }

        @Override
        public DebugRecord build() {
            // The record copies dataType into a final field, so resetting or reusing the builder
            // later leaves built records unchanged.
            return new DebugRecord(this);
        }
    }
}
