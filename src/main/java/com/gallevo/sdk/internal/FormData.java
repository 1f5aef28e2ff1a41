/*
 * Holds an optional map of event detector configurations keyed by string, and converts it to and
 * from Thrift through a nested adapter. When reading, the adapter fills a Builder field by field
 * and then builds an instance; when writing, it sends the map only if it is present. Equality,
 * hash and text form depend on that map alone.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.MapMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Event detector configurations by key.
 */
public final class FormData implements Struct {

    public static final Adapter<FormData, Builder> ADAPTER = new FormDataAdapter();

    @Nullable
    public final Map<String, EventConfig> eventConfigs;

    private FormData(Builder builder) {
        // Collections.unmodifiableMap wraps the builder's map as a read-only view rather than
        // copying it, so later changes to builder.eventConfigs show through this instance. A null
        // map stays null.
        this.eventConfigs = builder.eventConfigs == null ? null : Collections.unmodifiableMap(builder.eventConfigs);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof FormData)) return false;
        FormData that = (FormData) other;
        // The reference check covers the case where both maps are null. If only this side is null
        // the result is false; otherwise the maps are compared by their entries.
        return (this.eventConfigs == that.eventConfigs || (this.eventConfigs != null && this.eventConfigs.equals(that.eventConfigs)));
    }

    @Override
    public int hashCode() {
        int hashCode = 0x01000193;
        // A null map contributes 0, and the multiplication wraps on int overflow. Equal maps give
        // equal hashes, which keeps the equals contract.
        hashCode ^= (this.eventConfigs == null) ? 0 : this.eventConfigs.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        return "FormData{"
                + "event_configs=" + eventConfigs
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class FormDataAdapter implements Adapter<FormData, Builder> {
        @Override
        public FormData read(Protocol protocol) throws IOException {
            // Starting from a fresh builder leaves the map null when field 1 is absent from the
            // input.
            return read(protocol, new Builder());
        }

        /**
         * Unknown ids and fields of another type are skipped; fields absent from the input keep
         * the builder's values.
         */
        @Override
        public FormData read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.MAP) {
                            MapMetadata mapMetadata = protocol.readMapBegin();
                            // The declared size sets both the capacity and the entry count. Each
                            // entry reads a string key and then a nested EventConfig struct, the
                            // same order write uses. If a key repeats, the later value replaces
                            // the earlier one.
                            Map<String, EventConfig> map = new HashMap<String, EventConfig>(mapMetadata.size);
                            for (int i = 0; i < mapMetadata.size; i++) {
                                String key = protocol.readString();
                                map.put(key, EventConfig.ADAPTER.read(protocol));
                            }
                            protocol.readMapEnd();
                            // A second field 1 in the same input replaces the earlier map instead
                            // of merging with it.
                            builder.eventConfigs = map;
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
        public void write(Protocol protocol, FormData struct) throws IOException {
            protocol.writeStructBegin("FormData");
            if (struct.eventConfigs != null) {
                protocol.writeFieldBegin("event_configs", 1, TType.MAP);
                // The declared key type, value type and size must match what follows: string keys,
                // struct values and exactly size entries.
                protocol.writeMapBegin(TType.STRING, TType.STRUCT, struct.eventConfigs.size());
                for (Map.Entry<String, EventConfig> entry : struct.eventConfigs.entrySet()) {
                    protocol.writeString(entry.getKey());
                    EventConfig.ADAPTER.write(protocol, entry.getValue());
                }
                protocol.writeMapEnd();
                protocol.writeFieldEnd();
            }
            // The stop marker is what ends the field loop in read, so it is written even when no
            // field was.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * A new builder and a reset one start with every field null.
     */
    public static final class Builder implements StructBuilder<FormData> {
        @Nullable
        public Map<String, EventConfig> eventConfigs;

        @Override
        public void reset() {
            this.eventConfigs = null;
        }

        @Override
        public FormData build() {
            return new FormData(this);
        }
    }
}
