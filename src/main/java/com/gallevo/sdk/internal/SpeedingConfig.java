/*
 * Holds one optional flag for speeding detection and converts it to and from the Thrift wire
 * format with the Thrifty library. Reading goes through the static ADAPTER, which fills a
 * SpeedingConfigBuilder field by field and then builds the immutable struct; write on the struct
 * also delegates to ADAPTER. Because the builder starts the flag at false, a struct read from a
 * stream that omits field 1 holds false, not null.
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
 * A configuration for speeding detection
 */
public final class SpeedingConfig implements Struct {
    public static final Adapter<SpeedingConfig, SpeedingConfigBuilder> ADAPTER = new SpeedingConfigAdapter();

    /**
     * Whether to use the posted speed limit to detect speeding
     */
    @Nullable
    public final Boolean usePostedSpeedLimit;

    private SpeedingConfig(SpeedingConfigBuilder builder) {
        this.usePostedSpeedLimit = builder.usePostedSpeedLimit;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof SpeedingConfig)) return false;
        SpeedingConfig that = (SpeedingConfig) other;
        // Null-safe comparison: equal when both are null or both hold equal Boolean values.
        return (this.usePostedSpeedLimit == that.usePostedSpeedLimit || (this.usePostedSpeedLimit != null && this.usePostedSpeedLimit.equals(that.usePostedSpeedLimit)));
    }

    @Override
    public int hashCode() {
        // Mixes the field in by XOR and then an int multiply, with null counted as 0; the multiply
        // wraps on overflow, so the result is fixed for a given value but not meaningful as a
        // number.
        int hash = 16777619;
        hash ^= (usePostedSpeedLimit == null) ? 0 : this.usePostedSpeedLimit.hashCode();
        hash *= 0x811c9dc5;
        return hash;
    }

    @Override
    public String toString() {
        return "SpeedingConfig{"
            + "use_posted_speed_limit=" + usePostedSpeedLimit
            + "}";
    }

    @Override
    public void write(Protocol _oprot) throws IOException {
        ADAPTER.write(_oprot, this);
    }

    static final class SpeedingConfigAdapter implements Adapter<SpeedingConfig, SpeedingConfigBuilder> {
        @Override
        public SpeedingConfig read(Protocol _iprot) throws IOException {
            return readSpeedingConfig(_iprot, new SpeedingConfigBuilder());
        }

        @Override
        public SpeedingConfig read(Protocol _iprot, SpeedingConfigBuilder builder) throws IOException {
            return readSpeedingConfig(_iprot, builder);
        }

        /**
         * Loops over fields until the STOP marker. Field 1 is stored only when tagged BOOL, and
         * any other id or type is skipped, so unknown or mistyped data doesn't stop the read.
         * Fields absent from the stream keep whatever value the passed builder already held.
         */
        private static SpeedingConfig readSpeedingConfig(Protocol _iprot,
                                                     SpeedingConfigBuilder builder) throws IOException {
            _iprot.readStructBegin();
            while (true) {
                FieldMetadata _field = _iprot.readFieldBegin();
                if (_field.typeId == TType.STOP) {
                    break;
                }
                switch (_field.fieldId) {
                    case 1: {
                        if (_field.typeId == TType.BOOL) {
                            builder.usePostedSpeedLimit = _iprot.readBool();
                        } else {
                            ProtocolUtil.skip(_iprot, _field.typeId);
                        }
                        break;
                    }
                    default: {
                        ProtocolUtil.skip(_iprot, _field.typeId);
                    }
                }
                // Each field, whether read or skipped, is closed before the next readFieldBegin,
                // keeping the begin/end calls paired.
                _iprot.readFieldEnd();
            }
            _iprot.readStructEnd();

            return builder.buildSpeedingConfig();
        }

        @Override
        public void write(Protocol _oprot, SpeedingConfig struct) throws IOException {
            _oprot.writeStructBegin("SpeedingConfig");

            // A null flag is left off the wire entirely, and reading that stream back yields false
            // rather than null.
            if (struct.usePostedSpeedLimit != null) {
                _oprot.writeFieldBegin("use_posted_speed_limit", 1, TType.BOOL);
                _oprot.writeBool(struct.usePostedSpeedLimit);
                _oprot.writeFieldEnd();
            }
            _oprot.writeFieldStop();
            _oprot.writeStructEnd();
        }
    }

    public static final class SpeedingConfigBuilder implements StructBuilder<SpeedingConfig> {

        @Nullable
        Boolean usePostedSpeedLimit;

        public SpeedingConfigBuilder() {
            // Defaults the flag to false; reset restores the same state, so a fresh and a reset
            // builder behave alike.
            this.usePostedSpeedLimit = false;
        }

        @Override
        public void reset() {
            this.usePostedSpeedLimit = false;
        }

        public SpeedingConfig buildSpeedingConfig() {
            return new SpeedingConfig(this);
        }

        @Override
        public SpeedingConfig build() {
            return buildSpeedingConfig();
        }
    }
}
