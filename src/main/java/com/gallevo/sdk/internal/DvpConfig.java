/*
 * Wraps an optional DvpFeatures value as an immutable Thrift struct and converts it to and from a
 * Thrifty Protocol. Values are set on the mutable Builder and frozen by build(). The shared
 * ADAPTER reads them back through a builder and writes them, handing the nested features to
 * DvpFeatures.ADAPTER as field 1. Equality and hashing compare the features by value.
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
 * Driver/passenger prediction configuration.
 */
public final class DvpConfig implements Struct {

    /**
     * Holds no state, so this one instance serves every read and write, including the instance
     * write() below.
     */
    public static final Adapter<DvpConfig, Builder> ADAPTER = new DvpConfigAdapter();

    /**
     * Null when field 1 was absent from the input or arrived with a non-struct type; a null value
     * is left out when writing.
     */
    @Nullable
    public final DvpFeatures dvpFeatures;

    /**
     * Takes the builder's value at build time, so changing or resetting the builder afterwards
     * leaves this instance as it is.
     */
    private DvpConfig(Builder builder) {
        this.dvpFeatures = builder.dvpFeatures;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof DvpConfig)) return false;
        DvpConfig that = (DvpConfig) other;
        // The == test covers the same reference and the both-null case; otherwise the non-null
        // side's equals decides, and null against non-null is unequal.
        return (this.dvpFeatures == that.dvpFeatures || (this.dvpFeatures != null && this.dvpFeatures.equals(that.dvpFeatures)));
    }

    @Override
    public int hashCode() {
        int hashCode = 0x01000193;
        // Starts from a seed, XORs in the field's hash and then multiplies, with int overflow
        // wrapping. An absent field contributes 0, and configs whose features are equal by value
        // hash alike.
        hashCode ^= (this.dvpFeatures == null) ? 0 : this.dvpFeatures.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        return "DvpConfig{"
                + "dvp_features=" + dvpFeatures
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class DvpConfigAdapter implements Adapter<DvpConfig, Builder> {
        @Override
        public DvpConfig read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }

        /**
         * Unknown ids and fields of another type are skipped; fields absent from the input keep
         * the builder's values.
         */
        @Override
        public DvpConfig read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                // The stop field written by writeFieldStop ends the loop.
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.STRUCT) {
                            // Read with a fresh nested builder, so a repeated field 1 replaces the
                            // earlier value instead of merging into it.
                            builder.dvpFeatures = DvpFeatures.ADAPTER.read(protocol);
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
        public void write(Protocol protocol, DvpConfig struct) throws IOException {
            protocol.writeStructBegin("DvpConfig");
            if (struct.dvpFeatures != null) {
                protocol.writeFieldBegin("dvp_features", 1, TType.STRUCT);
                DvpFeatures.ADAPTER.write(protocol, struct.dvpFeatures);
                protocol.writeFieldEnd();
            }
            // The reader loops until it meets this stop marker.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * A new builder and a reset one start with every field null.
     */
    public static final class Builder implements StructBuilder<DvpConfig> {
        @Nullable
        public DvpFeatures dvpFeatures;

        @Override
        public void reset() {
            this.dvpFeatures = null;
        }

        @Override
        public DvpConfig build() {
            return new DvpConfig(this);
        }
    }
}
