/*
 * Wraps one optional EventType for Thrift serialization. The shared ADAPTER writes field 1 as an
 * I32 holding the type's code. Reading walks the stream's fields into an EventTypeStructBuilder
 * and then builds an immutable struct. Decoding maps the I32 back through EventType.fromValue, so
 * an unknown code yields a struct whose eventType is null.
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

public final class EventTypeStruct implements Struct {
    public static final Adapter<EventTypeStruct, EventTypeStructBuilder> ADAPTER = new EventTypeAdapter();
    @Nullable public final EventType eventType;
    private EventTypeStruct(EventTypeStructBuilder builder) {
        this.eventType = builder.eventType;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof EventTypeStruct)) {
            return false;
        }
        EventTypeStruct that = (EventTypeStruct) other;
        EventType x = this.eventType;
        EventType y = that.eventType;
        if (x == y || (x != null && x.equals(y))) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Same mixing as DataTypeStruct: any two HardBrake structs hash alike, and all structs
        // with a null type share one value.
        return ((this.eventType == null ? 0 : this.eventType.hashCode()) ^ 16777619) * -2128831035;
    }

    @Override
    public final String toString() {
        return "ZDREventTypeStruct{eventType=" + this.eventType + "}";
    }

    @Override
    public final void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    static final class EventTypeAdapter implements Adapter<EventTypeStruct, EventTypeStructBuilder> {
        private EventTypeAdapter() {
        }

        private static EventTypeStruct readEventTypeStruct(Protocol protocol, EventTypeStructBuilder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                // TType.STOP ends the struct, and the builder is built from whatever fields were
                // seen, so an empty struct gives a null eventType.
                if (field.typeId == TType.STOP) {
                    protocol.readStructEnd();
                    return builder.buildEventTypeStruct();
                }
                switch (field.fieldId) {
                    case 1:
                        // A field 1 of any type other than I32 is skipped, not rejected, and
                        // eventType keeps the builder's earlier value.
                        if (field.typeId != TType.I32) {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                        // An I32 code with no EventType, such as 50, stores null here.
                        builder.eventType = EventType.fromValue(protocol.readI32());
                        break;
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                protocol.readFieldEnd();
            }
        }

        @Override
        public final EventTypeStruct read(Protocol protocol) throws IOException {
            return readEventTypeStruct(protocol, new EventTypeStructBuilder());
        }

        @Override
        public final EventTypeStruct read(Protocol protocol, EventTypeStructBuilder builder) throws IOException {
            // Reuses the caller's builder without resetting it, so a value left from an earlier
            // read survives when the stream lacks field 1.
            return readEventTypeStruct(protocol, builder);
        }

        @Override
        public final void write(Protocol protocol, EventTypeStruct struct) throws IOException {
            protocol.writeStructBegin("ZDREventTypeStruct");
            // For HardBrake this writes field 1 with I32 value 2; a null eventType writes only the
            // stop marker.
            if (struct.eventType != null) {
                protocol.writeFieldBegin("eventType", 1, TType.I32);
                protocol.writeI32(struct.eventType.value);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    public static final class EventTypeStructBuilder implements StructBuilder<EventTypeStruct> {
        /**
         * Package-private, so only code in this package, the decoder included, sets it before
         * building.
         */
        @Nullable
        EventType eventType;

        @Override
        public final void reset() {
            this.eventType = null;
        }

        @Override
        public final EventTypeStruct build() {
            return buildEventTypeStruct();
        }

        public final EventTypeStruct buildEventTypeStruct() {
            return new EventTypeStruct(this);
        }
    }
}
