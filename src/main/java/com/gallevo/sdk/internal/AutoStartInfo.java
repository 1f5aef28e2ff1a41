/*
 * Thrifty struct holding one optional Boolean, enabled, sent as field 1 of type BOOL. Instances
 * are immutable and are made only through Builder, whose enabled starts as FALSE. ADAPTER reads a
 * struct by filling a fresh Builder field by field until STOP, and it writes enabled only when
 * that value is non-null. write(Protocol) delegates to ADAPTER, so reading and writing share one
 * wire format.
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
 * Whether drives may start automatically.
 */
public final class AutoStartInfo implements Struct {

    /**
     * Shared stateless adapter; read(Protocol) starts from a new Builder, so input without field 1
     * reads as FALSE rather than null.
     */
    public static final Adapter<AutoStartInfo, Builder> ADAPTER = new AutoStartInfoAdapter();

    @Nullable
    public final Boolean enabled;

    private AutoStartInfo(Builder builder) {
        this.enabled = builder.enabled;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof AutoStartInfo)) return false;
        AutoStartInfo that = (AutoStartInfo) other;
        // The identity check covers both-null and the same Boolean object; otherwise the values
        // are compared, so null and FALSE are not equal.
        return (this.enabled == that.enabled || (this.enabled != null && this.enabled.equals(that.enabled)));
    }

    @Override
    public int hashCode() {
        // Mixes the field's hash (0 for null) into a fixed seed by XOR and then multiplies;
        // overflow wraps as int arithmetic does.
        int hashCode = 0x01000193;
        hashCode ^= (this.enabled == null) ? 0 : this.enabled.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        return "AutoStartInfo{"
                + "enabled=" + enabled
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class AutoStartInfoAdapter implements Adapter<AutoStartInfo, Builder> {
        @Override
        public AutoStartInfo read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }

        /**
         * Unknown ids and fields of another type are skipped; fields absent from the input keep
         * the builder's values.
         */
        @Override
        public AutoStartInfo read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                // STOP marks the end of the struct and carries no field body, so the loop ends
                // before readFieldEnd is called.
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.BOOL) {
                            builder.enabled = protocol.readBool();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                // Called after each field, whether read or skipped, so the protocol's field
                // framing stays balanced.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            return builder.build();
        }

        /**
         * Only non-null fields are written.
         */
        @Override
        public void write(Protocol protocol, AutoStartInfo struct) throws IOException {
            protocol.writeStructBegin("AutoStartInfo");
            // A null enabled is left out, so reading the struct back through read(Protocol) gives
            // FALSE, not null.
            if (struct.enabled != null) {
                protocol.writeFieldBegin("enabled", 1, TType.BOOL);
                protocol.writeBool(struct.enabled);
                protocol.writeFieldEnd();
            }
            // The stop marker is written even when no field is, so a reader can find the end of
            // the struct.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * A new builder and a reset one start with the defaults set here; other fields are null.
     */
    public static final class Builder implements StructBuilder<AutoStartInfo> {
        @Nullable
        public Boolean enabled;

        public Builder() {
            // Default FALSE: a struct built without setting enabled, or read without field 1, has
            // enabled FALSE.
            this.enabled = Boolean.FALSE;
        }

        @Override
        public void reset() {
            // Must match the constructor's default so that a reused builder behaves like a new
            // one.
            this.enabled = Boolean.FALSE;
        }

        @Override
        public AutoStartInfo build() {
            return new AutoStartInfo(this);
        }
    }
}
