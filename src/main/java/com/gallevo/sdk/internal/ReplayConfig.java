/*
 * Holds two optional Thrift booleans for trip replay. Instances come only from Builder.build,
 * filled either by hand or by the adapter's read, which loads field ids 1 and 2 into a builder;
 * write goes through the same adapter and emits only the non-null fields. Because a new builder
 * starts both flags at FALSE, reading input that lacks a field yields FALSE for it, not null.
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
 * Whether the post-trip analysis replays the trip, and computes the PGR distance on replay.
 */
public final class ReplayConfig implements Struct {

    /**
     * Stateless adapter shared by write(Protocol) and by callers that read this struct.
     */
    public static final Adapter<ReplayConfig, Builder> ADAPTER = new ReplayConfigAdapter();

    @Nullable
    public final Boolean replayEnabled;

    @Nullable
    public final Boolean pgrEnabled;

    private ReplayConfig(Builder builder) {
        this.replayEnabled = builder.replayEnabled;
        this.pgrEnabled = builder.pgrEnabled;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof ReplayConfig)) return false;
        ReplayConfig that = (ReplayConfig) other;
        // Each field matches when both hold the same reference, two nulls included, or when equals
        // holds; so null never equals FALSE.
        return (this.replayEnabled == that.replayEnabled || (this.replayEnabled != null && this.replayEnabled.equals(that.replayEnabled)))
                && (this.pgrEnabled == that.pgrEnabled || (this.pgrEnabled != null && this.pgrEnabled.equals(that.pgrEnabled)));
    }

    @Override
    public int hashCode() {
        // Starts from a fixed seed and, per field in order, XORs in the field's hash (0 for null)
        // and then multiplies, with int overflow wrapping; field order therefore affects the
        // result.
        int hashCode = 0x01000193;
        hashCode ^= (this.replayEnabled == null) ? 0 : this.replayEnabled.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.pgrEnabled == null) ? 0 : this.pgrEnabled.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        return "ReplayConfig{"
                + "replay_enabled=" + replayEnabled
                + ", pgr_enabled=" + pgrEnabled
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class ReplayConfigAdapter implements Adapter<ReplayConfig, Builder> {
        @Override
        public ReplayConfig read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }

        /**
         * Unknown ids and fields of another type are skipped; fields absent from the input keep
         * the builder's values.
         */
        @Override
        public ReplayConfig read(Protocol protocol, Builder builder) throws IOException {
            // Field headers are read until the STOP marker; every field, kept or skipped, is
            // closed with readFieldEnd before the next header is read.
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        // A field 1 of any type other than BOOL is skipped and leaves the
                        // builder's value as it was.
                        if (field.typeId == TType.BOOL) {
                            builder.replayEnabled = protocol.readBool();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.BOOL) {
                            builder.pgrEnabled = protocol.readBool();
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
            // The builder passed in is the one built, so a caller-supplied builder keeps its own
            // values for fields the input lacks.
            return builder.build();
        }

        /**
         * Only non-null fields are written.
         */
        @Override
        public void write(Protocol protocol, ReplayConfig struct) throws IOException {
            protocol.writeStructBegin("ReplayConfig");
            // A null flag writes nothing, so reading the output back through a new builder gives
            // FALSE for that flag.
            if (struct.replayEnabled != null) {
                protocol.writeFieldBegin("replay_enabled", 1, TType.BOOL);
                protocol.writeBool(struct.replayEnabled);
                protocol.writeFieldEnd();
            }
            if (struct.pgrEnabled != null) {
                protocol.writeFieldBegin("pgr_enabled", 2, TType.BOOL);
                protocol.writeBool(struct.pgrEnabled);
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
    public static final class Builder implements StructBuilder<ReplayConfig> {
        @Nullable
        public Boolean replayEnabled;
        @Nullable
        public Boolean pgrEnabled;

        public Builder() {
            this.replayEnabled = Boolean.FALSE;
            this.pgrEnabled = Boolean.FALSE;
        }

        @Override
        public void reset() {
            // Reset restores the same FALSE defaults as the constructor, so a reset builder builds
            // the same struct as a new one.
            this.replayEnabled = Boolean.FALSE;
            this.pgrEnabled = Boolean.FALSE;
        }

        @Override
        public ReplayConfig build() {
            return new ReplayConfig(this);
        }
    }
}
