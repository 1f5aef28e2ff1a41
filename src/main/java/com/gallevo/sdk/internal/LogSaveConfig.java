/*
 * Holds three optional enum settings that travel as a Thrift struct: the Builder collects the
 * values, build() freezes them into an immutable instance, and the single ADAPTER both reads a
 * struct from a Protocol into a Builder and writes an instance back out. Each field goes on the
 * wire as its enum's integer code under ids 1 to 3, and reading maps codes back through each
 * enum's fromValue. equals and hashCode treat two configs as the same when all three fields match,
 * with null matching only null.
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
 * Which SDK log levels are saved and when saved logs are uploaded.
 */
public final class LogSaveConfig implements Struct {

    /**
     * One stateless adapter is shared by every instance, so write() and any reader can use it from
     * any thread without creating their own.
     */
    public static final Adapter<LogSaveConfig, Builder> ADAPTER = new LogSaveConfigAdapter();

    @Nullable
    public final LogLevel logLevel;

    @Nullable
    public final UploadPolicy uploadPolicy;

    @Nullable
    public final TriggerPolicy triggerPolicy;

    /**
     * Copies the builder's three references, so later changes to the builder, such as a reset() or
     * new values, do not reach this instance; build() is the only caller.
     */
    private LogSaveConfig(Builder builder) {
        this.logLevel = builder.logLevel;
        this.uploadPolicy = builder.uploadPolicy;
        this.triggerPolicy = builder.triggerPolicy;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof LogSaveConfig)) return false;
        LogSaveConfig that = (LogSaveConfig) other;
        // Each field matches when both sides are null or equal. For enums, equals is identity, so
        // a config with logLevel Debug and two null policies equals any other config with just
        // those values.
        return (this.logLevel == that.logLevel || (this.logLevel != null && this.logLevel.equals(that.logLevel)))
                && (this.uploadPolicy == that.uploadPolicy || (this.uploadPolicy != null && this.uploadPolicy.equals(that.uploadPolicy)))
                && (this.triggerPolicy == that.triggerPolicy || (this.triggerPolicy != null && this.triggerPolicy.equals(that.triggerPolicy)));
    }

    @Override
    public int hashCode() {
        // Starts from a fixed seed, then XORs in each field's hash (0 for null) and multiplies, in
        // field order; int overflow simply wraps. Equal configs hash alike because equal enum
        // fields are the same instances.
        int hashCode = 0x01000193;
        hashCode ^= (this.logLevel == null) ? 0 : this.logLevel.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.uploadPolicy == null) ? 0 : this.uploadPolicy.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.triggerPolicy == null) ? 0 : this.triggerPolicy.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        // Uses the wire names of the fields and the enum constant names; an unset field prints as
        // null.
        return "LogSaveConfig{"
                + "log_level=" + logLevel
                + ", upload_policy=" + uploadPolicy
                + ", trigger_policy=" + triggerPolicy
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class LogSaveConfigAdapter implements Adapter<LogSaveConfig, Builder> {
        @Override
        public LogSaveConfig read(Protocol protocol) throws IOException {
            // A fresh builder means any field missing from the input stays null.
            return read(protocol, new Builder());
        }

        /**
         * Unknown ids and fields of another type are skipped; fields absent from the input keep
         * the builder's values.
         */
        @Override
        public LogSaveConfig read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                // Reads field headers until the STOP marker that write() emits last ends the
                // struct.
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                // The type is checked before reading a value, and a mismatched or unknown field is
                // skipped whole, so the reader stays aligned on the next field header.
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.I32) {
                            // An unknown code reads as null.
                            builder.logLevel = LogLevel.fromValue(protocol.readI32());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.I32) {
                            // An unknown code reads as null.
                            builder.uploadPolicy = UploadPolicy.fromValue(protocol.readI32());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == TType.I32) {
                            // An unknown code reads as null.
                            builder.triggerPolicy = TriggerPolicy.fromValue(protocol.readI32());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                // Runs after every field, skipped or not, to match the readFieldBegin that opened
                // it.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // No field is required, so an empty struct still builds, with all three values null.
            return builder.build();
        }

        /**
         * Only non-null fields are written.
         */
        @Override
        public void write(Protocol protocol, LogSaveConfig struct) throws IOException {
            protocol.writeStructBegin("LogSaveConfig");
            if (struct.logLevel != null) {
                protocol.writeFieldBegin("log_level", 1, TType.I32);
                // Writes the enum's numeric code, which fromValue maps back on reading; for
                // example Debug goes out as 4.
                protocol.writeI32(struct.logLevel.value);
                protocol.writeFieldEnd();
            }
            if (struct.uploadPolicy != null) {
                protocol.writeFieldBegin("upload_policy", 2, TType.I32);
                protocol.writeI32(struct.uploadPolicy.value);
                protocol.writeFieldEnd();
            }
            if (struct.triggerPolicy != null) {
                protocol.writeFieldBegin("trigger_policy", 3, TType.I32);
                protocol.writeI32(struct.triggerPolicy.value);
                protocol.writeFieldEnd();
            }
            // The stop marker is what ends the read loop on the other side; without it a reader
            // would run on into whatever follows.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * A new builder and a reset one start with every field null.
     */
    public static final class Builder implements StructBuilder<LogSaveConfig> {
        @Nullable
        public LogLevel logLevel;
        @Nullable
        public UploadPolicy uploadPolicy;
        @Nullable
        public TriggerPolicy triggerPolicy;

        @Override
        public void reset() {
            // After reset the builder builds the same all-null config as a new one.
            this.logLevel = null;
            this.uploadPolicy = null;
            this.triggerPolicy = null;
        }

        @Override
        public LogSaveConfig build() {
            // Does no validation, so any mix of null and set fields is accepted.
            return new LogSaveConfig(this);
        }
    }
}
