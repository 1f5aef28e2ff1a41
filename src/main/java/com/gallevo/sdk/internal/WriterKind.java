package com.gallevo.sdk.internal;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * BSON writers. DOCUMENT writes a Map<String, ?> as a document, FIELD one Map.Entry as an element
 * (type, key, value) and KEY a key as a C string. Values: Map (document), List (array), String,
 * Integer/Short/Byte (int32), Long (int64), Double/Float (double), Boolean, null, byte[] (binary)
 * and enums (their name, as a string).
 */
public enum WriterKind implements Writer2 {
    DOCUMENT {
        @Override
        public void write(ByteBuffer buffer, Object value) {
            Map<?, ?> document = (Map<?, ?>) value;
            int start = buffer.position();
            buffer.putInt(0);
            for (Map.Entry<?, ?> entry : document.entrySet()) {
                FIELD.write(buffer, entry);
            }
            buffer.put((byte) 0);
            buffer.putInt(start, buffer.position() - start);
        }
    },
    FIELD {
        @Override
        public void write(ByteBuffer buffer, Object value) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) value;
            Object element = entry.getValue();
            if (element instanceof Enum) {
                element = ((Enum<?>) element).name();
            }
            buffer.put(typeOf(element));
            KEY.write(buffer, String.valueOf(entry.getKey()));
            writeValue(buffer, element);
        }
    },
    KEY {
        @Override
        public void write(ByteBuffer buffer, Object value) {
            buffer.put(((String) value).getBytes(UTF_8));
            buffer.put((byte) 0);
        }
    };

    static final Charset UTF_8 = Charset.forName("UTF-8");

    static final byte TYPE_DOUBLE = 0x01;
    static final byte TYPE_STRING = 0x02;
    static final byte TYPE_DOCUMENT = 0x03;
    static final byte TYPE_ARRAY = 0x04;
    static final byte TYPE_BINARY = 0x05;
    static final byte TYPE_BOOLEAN = 0x08;
    static final byte TYPE_NULL = 0x0A;
    static final byte TYPE_INT32 = 0x10;
    static final byte TYPE_INT64 = 0x12;

    private static byte typeOf(Object value) {
        if (value == null) {
            return TYPE_NULL;
        } else if (value instanceof Map) {
            return TYPE_DOCUMENT;
        } else if (value instanceof List) {
            return TYPE_ARRAY;
        } else if (value instanceof String) {
            return TYPE_STRING;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return TYPE_INT32;
        } else if (value instanceof Long) {
            return TYPE_INT64;
        } else if (value instanceof Double || value instanceof Float) {
            return TYPE_DOUBLE;
        } else if (value instanceof Boolean) {
            return TYPE_BOOLEAN;
        } else if (value instanceof byte[]) {
            return TYPE_BINARY;
        }
        throw new IllegalArgumentException("No BSON type for " + value.getClass().getName());
    }

    private static void writeValue(ByteBuffer buffer, Object value) {
        switch (typeOf(value)) {
            case TYPE_NULL:
                break;
            case TYPE_DOCUMENT:
                DOCUMENT.write(buffer, value);
                break;
            case TYPE_ARRAY: {
                // An array is a document keyed "0", "1", ...
                List<?> list = (List<?>) value;
                int start = buffer.position();
                buffer.putInt(0);
                for (int i = 0; i < list.size(); i++) {
                    Object item = list.get(i);
                    if (item instanceof Enum) {
                        item = ((Enum<?>) item).name();
                    }
                    buffer.put(typeOf(item));
                    KEY.write(buffer, Integer.toString(i));
                    writeValue(buffer, item);
                }
                buffer.put((byte) 0);
                buffer.putInt(start, buffer.position() - start);
                break;
            }
            case TYPE_STRING: {
                byte[] bytes = ((String) value).getBytes(UTF_8);
                buffer.putInt(bytes.length + 1);
                buffer.put(bytes);
                buffer.put((byte) 0);
                break;
            }
            case TYPE_INT32:
                buffer.putInt(((Number) value).intValue());
                break;
            case TYPE_INT64:
                buffer.putLong((Long) value);
                break;
            case TYPE_DOUBLE:
                buffer.putDouble(((Number) value).doubleValue());
                break;
            case TYPE_BOOLEAN:
                buffer.put((byte) (((Boolean) value) ? 1 : 0));
                break;
            case TYPE_BINARY: {
                byte[] bytes = (byte[]) value;
                buffer.putInt(bytes.length);
                // Generic binary subtype.
                buffer.put((byte) 0);
                buffer.put(bytes);
                break;
            }
            default:
                throw new IllegalArgumentException("No BSON type for " + value.getClass().getName());
        }
    }
}
