/*
 * Wraps one optional FormData value as an immutable Thrift struct and converts it to and from a
 * Thrifty Protocol. The mutable Builder collects the value and build() freezes it. The shared
 * ADAPTER reads and writes it, handing field 1 to FormData.ADAPTER. Equality and hashing compare
 * the FormData by value.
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
 * The event detectors the server configures.
 */
public final class EventConfigList implements Struct {

    /**
     * Stateless, so this one instance serves every read and write, including write() below.
     */
    public static final Adapter<EventConfigList, Builder> ADAPTER = new EventConfigListAdapter();

    /**
     * Null when field 1 was absent or arrived with a non-struct type; then nothing is written for
     * it.
     */
    @Nullable
    public final FormData formData;

    /**
     * Takes the builder's value at build time; later changes to the builder do not reach this
     * instance.
     */
    private EventConfigList(Builder builder) {
        this.formData = builder.formData;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof EventConfigList)) return false;
        EventConfigList that = (EventConfigList) other;
        // Equal when both values are null or the non-null side's equals agrees; null against
        // non-null is unequal.
        return (this.formData == that.formData || (this.formData != null && this.formData.equals(that.formData)));
    }

    @Override
    public int hashCode() {
        int hashCode = 0x01000193;
        // Seed, XOR of the FormData hash, then a multiply with int overflow wrapping; a null value
        // contributes 0.
        hashCode ^= (this.formData == null) ? 0 : this.formData.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        return "EventConfigList{"
                + "form_data=" + formData
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class EventConfigListAdapter implements Adapter<EventConfigList, Builder> {
        @Override
        public EventConfigList read(Protocol protocol) throws IOException {
            // Fresh builder, so an absent field 1 leaves formData null.
            return read(protocol, new Builder());
        }

        /**
         * Unknown ids and fields of another type are skipped; fields absent from the input keep
         * the builder's values.
         */
        @Override
        public EventConfigList read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.STRUCT) {
                            // The nested struct is read with its own fresh builder; a repeated
                            // field 1 replaces the earlier value rather than merging with it.
                            builder.formData = FormData.ADAPTER.read(protocol);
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
            return builder.build();
        }

        /**
         * Only non-null fields are written.
         */
        @Override
        public void write(Protocol protocol, EventConfigList struct) throws IOException {
            protocol.writeStructBegin("EventConfigList");
            if (struct.formData != null) {
                protocol.writeFieldBegin("form_data", 1, TType.STRUCT);
                FormData.ADAPTER.write(protocol, struct.formData);
                protocol.writeFieldEnd();
            }
            // Marks the end of the fields; the reader's loop stops at it.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * A new builder and a reset one start with every field null.
     */
    public static final class Builder implements StructBuilder<EventConfigList> {
        @Nullable
        public FormData formData;

        @Override
        public void reset() {
            this.formData = null;
        }

        @Override
        public EventConfigList build() {
            return new EventConfigList(this);
        }
    }
}
