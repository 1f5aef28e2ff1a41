package com.gallevo.sdk.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every record the SDK stores, broadcasts and uploads. The persistent fields are the
 * non-static, non-transient fields of the class and its superclasses up to here
 * (ReflectionUtils.getPersistentFields); they are what the store's columns, the parcel and the
 * upload map hold.
 */
public abstract class Record implements Parcelable {

    public long timestamp;

    protected Record() {}

    protected Record(Record record) {
        this.timestamp = record.timestamp;
    }

    /**
     * Estimated bytes of one record in an upload; the uploader sizes its batches with it.
     */
    public abstract int uploadSizeBytes();

    /**
     * Field name to value over the persistent fields. Enums go as their code when they have one
     * (ValueProvider), else as their name; nested records and lists are mapped the same way and
     * byte arrays go as base64 text.
     */
    public Map<String, Object> asMapForUpload() {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Field field : sortedFields(getClass())) {
            map.put(field.getName(), toUploadValue(readField(field, this)));
        }
        return map;
    }

    private static Object toUploadValue(Object value) {
        if (value instanceof ValueProvider) {
            return ((ValueProvider) value).getValue();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Record) {
            return ((Record) value).asMapForUpload();
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                list.add(toUploadValue(item));
            }
            return list;
        } else if (value instanceof byte[]) {
            return Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        }
        return value;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        return timestamp == ((Record) object).timestamp;
    }

    @Override
    public int hashCode() {
        return 31 * getClass().getName().hashCode() + (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the class name, then name and value of each persistent field, final ones included.
     * Enums travel as their name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        Field[] fields = sortedFields(getClass());
        dest.writeInt(fields.length);
        for (Field field : fields) {
            Object value = readField(field, this);
            dest.writeString(field.getName());
            dest.writeValue(value instanceof Enum ? ((Enum<?>) value).name() : value);
        }
    }

    public static final Creator<Record> CREATOR = new Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel source) {
            String className = source.readString();
            Class<? extends Record> clazz;
            try {
                clazz = Class.forName(className, true, Record.class.getClassLoader())
                        .asSubclass(Record.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Unknown record class " + className, e);
            }
            int count = source.readInt();
            Map<String, Object> values = new HashMap<String, Object>();
            for (int i = 0; i < count; i++) {
                String name = source.readString();
                values.put(name, source.readValue(Record.class.getClassLoader()));
            }
            return create(clazz, values);
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };

    /**
     * Builds a record of the class from field values by name. Classes with a static
     * getBuilderClass() are built through that builder (names the builder lacks are skipped);
     * the others through their public no-arg constructor. Enum fields take a name.
     */
    static <T extends Record> T create(Class<T> clazz, Map<String, Object> values) {
        Class<?> builderClass = getBuilderClass(clazz);
        Object target = ReflectionUtils.newInstance(builderClass != null ? builderClass : clazz);
        if (target == null) {
            throw new IllegalStateException("Cannot instantiate " + clazz.getName());
        }
        for (Field field : ReflectionUtils.getPersistentFields(target.getClass())) {
            if (values.containsKey(field.getName())) {
                writeField(field, target, values.get(field.getName()));
            }
        }
        if (builderClass != null) {
            return clazz.cast(((RecordBuilder) target).build());
        }
        return clazz.cast(target);
    }

    static Class<?> getBuilderClass(Class<?> clazz) {
        try {
            Method method = clazz.getMethod("getBuilderClass");
            return (Class<?>) method.invoke(null);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Persistent fields ordered by name, so every writer and reader sees the same order.
     */
    static Field[] sortedFields(Class<?> clazz) {
        Field[] fields = ReflectionUtils.getPersistentFields(clazz);
        Arrays.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field f1, Field f2) {
                return f1.getName().compareTo(f2.getName());
            }
        });
        return fields;
    }

    static Object readField(Field field, Object owner) {
        try {
            field.setAccessible(true);
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void writeField(Field field, Object owner, Object value) {
        Class<?> type = field.getType();
        if (value == null && type.isPrimitive()) {
            return;
        }
        if (value instanceof String && type.isEnum()) {
            value = Enum.valueOf((Class<? extends Enum>) type, (String) value);
        } else if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class) {
                value = number.intValue();
            } else if (type == long.class) {
                value = number.longValue();
            } else if (type == double.class) {
                value = number.doubleValue();
            } else if (type == boolean.class) {
                value = number.longValue() != 0;
            }
        }
        try {
            field.setAccessible(true);
            field.set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
