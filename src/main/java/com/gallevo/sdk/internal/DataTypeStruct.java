/*
 * Holds one optional data point type and converts it to and from a Thrift protocol stream. Writing
 * is handed to the shared ADAPTER. Reading walks the stream's fields into a DataTypeStructBuilder
 * and then builds an immutable struct from it. A null dataType is allowed and leaves no field in
 * the written stream.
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

public final class DataTypeStruct implements Struct {
    /**
     * One stateless adapter shared by every struct; its constructor is private, so this field is
     * the way to reach it.
     */
    public static final Adapter<DataTypeStruct, DataTypeStructBuilder> ADAPTER = new DataTypeAdapter();
    @Nullable public final DataPointType dataType;
    /**
     * Takes the builder's current value into a final field, so later changes to the builder don't
     * alter this struct.
     */
    private DataTypeStruct(DataTypeStructBuilder builder) {
        this.dataType = builder.dataType;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof DataTypeStruct)) {
            return false;
        }
        DataTypeStruct that = (DataTypeStruct) other;
        DataPointType x = this.dataType;
        DataPointType y = that.dataType;
        // Null-safe: x == y covers the both-null case before x.equals is tried, so two structs
        // without a type are equal.
        if (x == y || (x != null && x.equals(y))) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // A null type hashes as 0, so every struct without a type gets the same value, (0 ^
        // 16777619) * -2128831035 with int overflow; equal types give equal hashes.
        return ((this.dataType == null ? 0 : this.dataType.hashCode()) ^ 16777619) * -2128831035;
    }

    @Override
    public final String toString() {
        return "ZDRDataTypeStruct{dataType=" + this.dataType + "}";
    }

    @Override
    public final void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    static final class DataTypeAdapter implements Adapter<DataTypeStruct, DataTypeStructBuilder> {
        private DataTypeAdapter() {
        }

        private static DataTypeStruct readDataTypeStruct(Protocol protocol, DataTypeStructBuilder builder) throws IOException {
            // Reads fields until the stop marker (type id 0), then closes the struct and builds;
            // each handled field is closed with readFieldEnd before the next is read.
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == 0) {
                    protocol.readStructEnd();
                    return builder.buildDataTypeStruct();
                }
                switch (field.fieldId) {
                    case 1:
                        // Field 1 is used only when its type id is 8, the code EventTypeStruct
                        // names as TType.I32; any other type is skipped, leaving the builder's
                        // value unchanged.
                        if (field.typeId != 8) {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                        builder.dataType = DataPointType.fromValue(protocol.readI32());
                        break;
                    default:
                        // Unknown field ids are skipped, so extra fields in the stream don't stop
                        // decoding.
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                protocol.readFieldEnd();
            }
        }

        @Override
        public final DataTypeStruct read(Protocol protocol) throws IOException {
            return readDataTypeStruct(protocol, new DataTypeStructBuilder());
        }

        @Override
        public final DataTypeStruct read(Protocol protocol, DataTypeStructBuilder builder) throws IOException {
            // Fills the caller's builder without resetting it, so a value left from an earlier
            // read survives when the stream has no field 1.
            return readDataTypeStruct(protocol, builder);
        }

        @Override
        public final void write(Protocol protocol, DataTypeStruct struct) throws IOException {
            protocol.writeStructBegin("ZDRDataTypeStruct");
            // A null type writes no field at all, and a fresh reader then leaves dataType null.
            if (struct.dataType != null) {
                protocol.writeFieldBegin("dataType", 1, (byte) 8);
                protocol.writeI32(struct.dataType.value);
                protocol.writeFieldEnd();
            }
            // The stop marker must follow the fields because the read loop ends only on it.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    public static final class DataTypeStructBuilder implements StructBuilder<DataTypeStruct> {
        @Nullable
        DataPointType dataType;

        @Override
        public final void reset() {
            // Clears the field so the builder can be reused for another read.
            this.dataType = null;
        }

        @Override
        public final DataTypeStruct build() {
            return buildDataTypeStruct();
        }

        public final DataTypeStruct buildDataTypeStruct() {
            return new DataTypeStruct(this);
        }
    }
}
