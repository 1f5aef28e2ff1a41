/*
 * Serializes upload maps to BSON bytes. DOCUMENT walks a map's entries through FIELD, which writes
 * the type byte, the key through KEY and the value through writeValue. writeValue recurses into
 * DOCUMENT for nested maps and lists. Everything goes into one caller-supplied buffer whose byte
 * order the caller sets, and a buffer too small for the result fails with ByteBuffer's
 * BufferOverflowException.
 */
package com.gallevo.sdk.internal;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BSON writers. DOCUMENT writes a Map<String, ?> as a document, FIELD one Map.Entry as an element
 * (type, key, value) and KEY a key as a C string. Values are those of Record.asMapForUpload: Map
 * (document), List (array), String, Integer (int32), Long (int64), Double, Boolean and null.
 */
public enum WriterKind implements Writer {
    DOCUMENT {
        @Override
        public void write(ByteBuffer buffer, Object value) {
            Map<?, ?> document = (Map<?, ?>) value;
            // The length is unknown until the elements are written, so a 0 placeholder is reserved
            // and overwritten at the end. The absolute putInt leaves the position after the
            // terminator. An empty map gives 5 bytes: 4 of length and the 0 byte.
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
            // typeOf runs before anything of this element is written, so a rejected value throws
            // with no partial element in the buffer.
            buffer.put(typeOf(element));
            KEY.write(buffer, String.valueOf(entry.getKey()));
            writeValue(buffer, element);
        }
    },
    KEY {
        @Override
        public void write(ByteBuffer buffer, Object value) {
            // A key gets no length prefix, only the 0 terminator.
            buffer.put(((String) value).getBytes(UTF_8));
            buffer.put((byte) 0);
        }
    };

    static final Charset UTF_8 = Charset.forName("UTF-8");

    static final byte TYPE_DOUBLE = 0x01;
    static final byte TYPE_STRING = 0x02;
    static final byte TYPE_DOCUMENT = 0x03;
    static final byte TYPE_ARRAY = 0x04;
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
        } else if (value instanceof Integer) {
            return TYPE_INT32;
        } else if (value instanceof Long) {
            return TYPE_INT64;
        } else if (value instanceof Double) {
            return TYPE_DOUBLE;
        } else if (value instanceof Boolean) {
            return TYPE_BOOLEAN;
        }
        // Any other class, such as Float or a Set, throws here; null is handled above and never
        // reaches this line.
        throw new IllegalArgumentException("No BSON type for " + value.getClass().getName());
    }

    private static void writeValue(ByteBuffer buffer, Object value) {
        switch (typeOf(value)) {
            // Null carries only its type byte and key, no value bytes.
            case TYPE_NULL:
                break;
            case TYPE_DOCUMENT:
                DOCUMENT.write(buffer, value);
                break;
            case TYPE_ARRAY: {
                // An array is a document keyed "0", "1", ...
                List<?> list = (List<?>) value;
                // LinkedHashMap keeps index order, so elements are written 0, 1, 2 and so on.
                Map<String, Object> document = new LinkedHashMap<String, Object>();
                for (int i = 0; i < list.size(); i++) {
                    document.put(Integer.toString(i), list.get(i));
                }
                DOCUMENT.write(buffer, document);
                break;
            }
            case TYPE_STRING: {
                byte[] bytes = ((String) value).getBytes(UTF_8);
                // For "ab" this writes length 3, then 'a', 'b' and a 0, 7 bytes in all; the length
                // counts UTF-8 bytes, not chars.
                buffer.putInt(bytes.length + 1);
                buffer.put(bytes);
                buffer.put((byte) 0);
                break;
            }
            case TYPE_INT32:
                buffer.putInt((Integer) value);
                break;
            case TYPE_INT64:
                buffer.putLong((Long) value);
                break;
            case TYPE_DOUBLE:
                buffer.putDouble((Double) value);
                break;
            case TYPE_BOOLEAN:
                // One byte, 1 for true and 0 for false.
                buffer.put((byte) (((Boolean) value) ? 1 : 0));
                break;
        }
    }
}
