/*
 * Holds two optional flags, predictionEnabled (field 1) and featuresEnabled (field 2), as an
 * immutable Thrift struct and converts it to and from a Thrifty Protocol. The mutable Builder
 * collects values and build() freezes them. The shared ADAPTER reads through a builder and writes
 * only the flags that are set. DvpConfig reads and writes this struct as its field 1, and equality
 * and hashing compare both flags by value.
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
 * Whether trip features for the driver/passenger prediction are collected and whether the
 * prediction is requested.
 */
public final class DvpFeatures implements Struct {

    /**
     * Stateless, so one instance serves every read and write, including the nested calls DvpConfig
     * makes.
     */
    public static final Adapter<DvpFeatures, Builder> ADAPTER = new DvpFeaturesAdapter();

    /**
     * Boxed so that three states exist: true, false, or null when the flag was absent or sent with
     * a non-bool type.
     */
    @Nullable
    public final Boolean predictionEnabled;

    @Nullable
    public final Boolean featuresEnabled;

    /**
     * Copies both builder values at build time; the builder may be changed or reset afterwards
     * without affecting this instance.
     */
    private DvpFeatures(Builder builder) {
        this.predictionEnabled = builder.predictionEnabled;
        this.featuresEnabled = builder.featuresEnabled;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof DvpFeatures)) return false;
        DvpFeatures that = (DvpFeatures) other;
        // Each flag is equal when both are null or when the non-null side's equals agrees, so null
        // is never equal to false.
        return (this.predictionEnabled == that.predictionEnabled || (this.predictionEnabled != null && this.predictionEnabled.equals(that.predictionEnabled)))
                && (this.featuresEnabled == that.featuresEnabled || (this.featuresEnabled != null && this.featuresEnabled.equals(that.featuresEnabled)));
    }

    @Override
    public int hashCode() {
        // Mixes the flags in declaration order: XOR in the flag's hash, then multiply, with int
        // overflow wrapping. An absent flag contributes 0, while Boolean.hashCode gives 1231 for
        // true and 1237 for false, so null and false feed different values into the mix.
        int hashCode = 0x01000193;
        hashCode ^= (this.predictionEnabled == null) ? 0 : this.predictionEnabled.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.featuresEnabled == null) ? 0 : this.featuresEnabled.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        // Prints wire names with null for an absent flag, e.g.
        // DvpFeatures{prediction_enabled=true, features_enabled=null}.
        return "DvpFeatures{"
                + "prediction_enabled=" + predictionEnabled
                + ", features_enabled=" + featuresEnabled
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class DvpFeaturesAdapter implements Adapter<DvpFeatures, Builder> {
        @Override
        public DvpFeatures read(Protocol protocol) throws IOException {
            // Fresh builder, so flags absent from the input come out null.
            return read(protocol, new Builder());
        }

        /**
         * Unknown ids and fields of another type are skipped; fields absent from the input keep
         * the builder's values.
         */
        @Override
        public DvpFeatures read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.BOOL) {
                            // A repeated field 1 overwrites the earlier value; the last one read
                            // wins.
                            builder.predictionEnabled = protocol.readBool();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.BOOL) {
                            builder.featuresEnabled = protocol.readBool();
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
        public void write(Protocol protocol, DvpFeatures struct) throws IOException {
            protocol.writeStructBegin("DvpFeatures");
            // An unset flag is omitted rather than written as false, so a reader sees it as absent
            // and keeps null.
            if (struct.predictionEnabled != null) {
                protocol.writeFieldBegin("prediction_enabled", 1, TType.BOOL);
                protocol.writeBool(struct.predictionEnabled);
                protocol.writeFieldEnd();
            }
            if (struct.featuresEnabled != null) {
                protocol.writeFieldBegin("features_enabled", 2, TType.BOOL);
                protocol.writeBool(struct.featuresEnabled);
                protocol.writeFieldEnd();
            }
            // Ends the field list; the reader's loop stops at it.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * A new builder and a reset one start with every field null.
     */
    public static final class Builder implements StructBuilder<DvpFeatures> {
        @Nullable
        public Boolean predictionEnabled;
        @Nullable
        public Boolean featuresEnabled;

        @Override
        public void reset() {
            this.predictionEnabled = null;
            this.featuresEnabled = null;
        }

        @Override
        public DvpFeatures build() {
            return new DvpFeatures(this);
        }
    }
}
