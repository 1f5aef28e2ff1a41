package com.gallevo.sdk.internal;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BSON readers matching WriterKind: DOCUMENT reads a document into a Map (arrays into Lists),
 * FIELD one element into a Map.Entry and KEY a C string.
 */
public enum ReaderKind implements Reader {
    DOCUMENT {
        @Override
        public Object read(ByteBuffer buffer) {
            int start = buffer.position();
            int length = buffer.getInt();
            Map<String, Object> document = new LinkedHashMap<String, Object>();
            while (buffer.position() < start + length - 1) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) FIELD.read(buffer);
                document.put((String) entry.getKey(), entry.getValue());
            }
            // The closing 0.
            buffer.get();
            return document;
        }
    },
    FIELD {
        @Override
        public Object read(ByteBuffer buffer) {
            byte type = buffer.get();
            String key = (String) KEY.read(buffer);
            return new AbstractMap.SimpleEntry<String, Object>(key, readValue(buffer, type));
        }
    },
    KEY {
        @Override
        public Object read(ByteBuffer buffer) {
            int start = buffer.position();
            while (buffer.get() != 0) {
                // Scans to the terminating 0.
            }
            byte[] bytes = new byte[buffer.position() - start - 1];
            buffer.position(start);
            buffer.get(bytes);
            buffer.get();
            return new String(bytes, WriterKind.UTF_8);
        }
    };

    private static Object readValue(ByteBuffer buffer, byte type) {
        switch (type) {
            case WriterKind.TYPE_NULL:
                return null;
            case WriterKind.TYPE_DOCUMENT:
                return DOCUMENT.read(buffer);
            case WriterKind.TYPE_ARRAY: {
                Map<?, ?> document = (Map<?, ?>) DOCUMENT.read(buffer);
                List<Object> list = new ArrayList<Object>(document.values());
                return list;
            }
            case WriterKind.TYPE_STRING: {
                int length = buffer.getInt();
                byte[] bytes = new byte[length - 1];
                buffer.get(bytes);
                buffer.get();
                return new String(bytes, WriterKind.UTF_8);
            }
            case WriterKind.TYPE_INT32:
                return buffer.getInt();
            case WriterKind.TYPE_INT64:
                return buffer.getLong();
            case WriterKind.TYPE_DOUBLE:
                return buffer.getDouble();
            case WriterKind.TYPE_BOOLEAN:
                return buffer.get() != 0;
            case WriterKind.TYPE_BINARY: {
                int length = buffer.getInt();
                buffer.get();
                byte[] bytes = new byte[length];
                buffer.get(bytes);
                return bytes;
            }
            default:
                throw new IllegalArgumentException("Unsupported BSON type " + type);
        }
    }
}
