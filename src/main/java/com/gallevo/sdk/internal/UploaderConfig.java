/*
 * Holds the four uploader strings of a Thrift struct. ADAPTER reads field ids 1 to 4 into a
 * Builder, and the Builder's build copies them into an immutable UploaderConfig. write sends them
 * back out under the same ids, so a written config reads back equal. Equality and hashing both
 * cover all four fields, any of which may be null.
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
 * Credentials and queue of the data uploader, carried base64-encoded in the SDK key. queueUrl
 * is the queue path (<account>/<queue>) the uploader appends to its host.
 */
public final class UploaderConfig implements Struct {

    /**
     * The adapter has no fields, so this one instance is shared by every read and write.
     */
    public static final Adapter<UploaderConfig, Builder> ADAPTER = new UploaderConfigAdapter();

    @Nullable
    public final String accessKey;

    @Nullable
    public final String secretKey;

    @Nullable
    public final String queueUrl;

    @Nullable
    public final String applicationId;

    /**
     * Only build calls this; the fields copy the builder's references, so later changes to the
     * builder or a reset of it leave this instance as it was.
     */
    private UploaderConfig(Builder builder) {
        this.accessKey = builder.accessKey;
        this.secretKey = builder.secretKey;
        this.queueUrl = builder.queueUrl;
        this.applicationId = builder.applicationId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof UploaderConfig)) return false;
        UploaderConfig that = (UploaderConfig) other;
        // A field matches when both sides are null or both hold equal strings, so a null key never
        // equals an empty one.
        return (this.accessKey == that.accessKey || (this.accessKey != null && this.accessKey.equals(that.accessKey)))
                && (this.secretKey == that.secretKey || (this.secretKey != null && this.secretKey.equals(that.secretKey)))
                && (this.queueUrl == that.queueUrl || (this.queueUrl != null && this.queueUrl.equals(that.queueUrl)))
                && (this.applicationId == that.applicationId || (this.applicationId != null && this.applicationId.equals(that.applicationId)));
    }

    @Override
    public int hashCode() {
        // Each field is xored in and then multiplied, in a fixed order, so the same string in a
        // different field gives a different hash. A null field adds 0 but still takes its
        // multiplication, and overflow simply wraps. Equal configs hash alike because both use the
        // same four fields.
        int hashCode = 0x01000193;
        hashCode ^= (this.accessKey == null) ? 0 : this.accessKey.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.secretKey == null) ? 0 : this.secretKey.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.queueUrl == null) ? 0 : this.queueUrl.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.applicationId == null) ? 0 : this.applicationId.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        return "UploaderConfig{"
                + "access_key=" + accessKey
                + ", secret_key=" + secretKey
                + ", queue_url=" + queueUrl
                + ", application_id=" + applicationId
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class UploaderConfigAdapter implements Adapter<UploaderConfig, Builder> {
        @Override
        public UploaderConfig read(Protocol protocol) throws IOException {
            // A fresh builder starts all null, so any field missing from the input stays null in
            // the result.
            return read(protocol, new Builder());
        }

        /**
         * Unknown ids and fields of another type are skipped; fields absent from the input keep
         * the builder's values.
         */
        @Override
        public UploaderConfig read(Protocol protocol, Builder builder) throws IOException {
            // Fields may arrive in any order and are read one by one until the STOP marker that
            // write emits last.
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        // A known id with a non-string type is skipped rather than read, so that
                        // builder value stays unchanged instead of the read failing.
                        if (field.typeId == TType.STRING) {
                            builder.accessKey = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.STRING) {
                            builder.secretKey = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == TType.STRING) {
                            builder.queueUrl = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 4:
                        if (field.typeId == TType.STRING) {
                            builder.applicationId = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                // Every field, skipped ones included, is closed before the next readFieldBegin.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            return builder.build();
        }

        /**
         * Only non-null fields are written.
         */
        @Override
        public void write(Protocol protocol, UploaderConfig struct) throws IOException {
            // The ids and names here must stay in step with the case labels in read; if one
            // changes without the other, a written config reads back with fields missing.
            protocol.writeStructBegin("UploaderConfig");
            if (struct.accessKey != null) {
                protocol.writeFieldBegin("access_key", 1, TType.STRING);
                protocol.writeString(struct.accessKey);
                protocol.writeFieldEnd();
            }
            if (struct.secretKey != null) {
                protocol.writeFieldBegin("secret_key", 2, TType.STRING);
                protocol.writeString(struct.secretKey);
                protocol.writeFieldEnd();
            }
            if (struct.queueUrl != null) {
                protocol.writeFieldBegin("queue_url", 3, TType.STRING);
                protocol.writeString(struct.queueUrl);
                protocol.writeFieldEnd();
            }
            if (struct.applicationId != null) {
                protocol.writeFieldBegin("application_id", 4, TType.STRING);
                protocol.writeString(struct.applicationId);
                protocol.writeFieldEnd();
            }
            // The stop marker is what ends the reader's loop.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * A new builder and a reset one start with every field null.
     */
    public static final class Builder implements StructBuilder<UploaderConfig> {
        @Nullable
        public String accessKey;
        @Nullable
        public String secretKey;
        @Nullable
        public String queueUrl;
        @Nullable
        public String applicationId;

        @Override
        public void reset() {
            this.accessKey = null;
            this.secretKey = null;
            this.queueUrl = null;
            this.applicationId = null;
        }

        @Override
        public UploaderConfig build() {
            // No field is required, so build never fails; a config with every field null comes out
            // as valid, and callers check for the values they need.
            return new UploaderConfig(this);
        }
    }
}
