/*
 * Describes one event detector as an immutable Thrift struct with an optional name (field 1,
 * string), eventType (field 2, i32 code) and prod flag (field 3, bool), and converts it to and
 * from a Thrifty Protocol. Values are collected on the mutable EventConfigBuilder, frozen by
 * build(), and read or written through the shared ADAPTER. The event type goes on the wire as its
 * numeric value and is turned back into an EventType with EventType.fromValue. Equality and
 * hashing compare all three fields by value.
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
 * One event detector: its name (detector id), the event type it detects and whether its events
 * are production events.
 */
public final class EventConfig implements Struct {

    /**
     * Stateless; one instance serves every read and write, and write() below delegates to it.
     */
    public static final Adapter<EventConfig, EventConfigBuilder> ADAPTER = new EventConfigAdapter();

    @Nullable
    public final String name;

    /**
     * Null when field 2 was absent or sent with a non-i32 type; a null type is not written.
     */
    @Nullable
    public final EventType eventType;

    /**
     * Boxed, so absent (null) is kept apart from false.
     */
    @Nullable
    public final Boolean prod;

    /**
     * Copies the three builder values at build time, so a builder reused after build() does not
     * change this instance.
     */
    private EventConfig(EventConfigBuilder builder) {
        this.name = builder.name;
        this.eventType = builder.eventType;
        this.prod = builder.prod;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof EventConfig)) return false;
        EventConfig that = (EventConfig) other;
        // Each field must match: both null, or the non-null side's equals agrees; a null name is
        // never equal to an empty one.
        return (this.name == that.name || (this.name != null && this.name.equals(that.name)))
                && (this.eventType == that.eventType || (this.eventType != null && this.eventType.equals(that.eventType)))
                && (this.prod == that.prod || (this.prod != null && this.prod.equals(that.prod)));
    }

    @Override
    public int hashCode() {
        // Mixes the fields in declaration order, XOR then multiply, with int overflow wrapping.
        // Absent fields contribute 0, and the String, enum and Boolean hashes make value-equal
        // configs hash alike.
        int hashCode = 0x01000193;
        hashCode ^= (this.name == null) ? 0 : this.name.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.eventType == null) ? 0 : this.eventType.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.prod == null) ? 0 : this.prod.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        // Prints wire names and null for absent fields, e.g. EventConfig{name=null,
        // event_type=null, prod=true}.
        return "EventConfig{"
                + "name=" + name
                + ", event_type=" + eventType
                + ", prod=" + prod
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class EventConfigAdapter implements Adapter<EventConfig, EventConfigBuilder> {
        @Override
        public EventConfig read(Protocol protocol) throws IOException {
            // Fresh builder, so any field absent from the input comes out null.
            return read(protocol, new EventConfigBuilder());
        }

        /**
         * Unknown ids and fields of another type are skipped; fields absent from the input keep
         * the builder's values.
         */
        @Override
        public EventConfig read(Protocol protocol, EventConfigBuilder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.STRING) {
                            // A repeated field id overwrites the earlier value; the last one read
                            // wins.
                            builder.name = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.I32) {
                            // An unknown code reads as null.
                            builder.eventType = EventType.fromValue(protocol.readI32());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == TType.BOOL) {
                            builder.prod = protocol.readBool();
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
        public void write(Protocol protocol, EventConfig struct) throws IOException {
            protocol.writeStructBegin("EventConfig");
            if (struct.name != null) {
                protocol.writeFieldBegin("name", 1, TType.STRING);
                protocol.writeString(struct.name);
                protocol.writeFieldEnd();
            }
            if (struct.eventType != null) {
                protocol.writeFieldBegin("event_type", 2, TType.I32);
                // Written as the enum's value code, the number read() passes to
                // EventType.fromValue.
                protocol.writeI32(struct.eventType.value);
                protocol.writeFieldEnd();
            }
            if (struct.prod != null) {
                protocol.writeFieldBegin("prod", 3, TType.BOOL);
                protocol.writeBool(struct.prod);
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
    public static final class EventConfigBuilder implements StructBuilder<EventConfig> {
        @Nullable
        public String name;
        @Nullable
        public EventType eventType;
        @Nullable
        public Boolean prod;

        @Override
        public void reset() {
            this.name = null;
            this.eventType = null;
            this.prod = null;
        }

        @Override
        public EventConfig build() {
            return new EventConfig(this);
        }
    }
}
