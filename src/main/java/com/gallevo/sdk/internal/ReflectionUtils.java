/*
 * Collects the fields that persistence should cover by walking a class hierarchy upward, and
 * creates instances through the no-argument constructor.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class for Reflection.
 */
public final class ReflectionUtils {
    @NonNull
    public static Field[] getPersistentFields(Class<?> clazz) {
        Set<Field> fields = new HashSet<>();
        Class<?> current = clazz;
        try {
            // The walk stops before RecordBuilder, leaving out its fields, and right after Record,
            // keeping its fields. A class under neither climbs to the top of the hierarchy.
            while (current != RecordBuilder.class && current != null) {
                Field[] declaredFields = current.getDeclaredFields();
                int length = declaredFields.length;
                for (int index = 0; index < length; index++) {
                    Field field = declaredFields[index];
                    boolean isTransient = Modifier.isTransient(field.getModifiers());
                    // Private fields count too, since getDeclaredFields lists every access level.
                    if (!Modifier.isStatic(field.getModifiers()) && !isTransient &&
                            !"serialVersionUID".equals(field.getName())) {
                        fields.add(field);
                    }
                }
                if (current == Record.class) {
                    break;
                }
                current = current.getSuperclass();
            }
            // The fields come from a HashSet, so the array order is unspecified.
            return fields.toArray(new Field[fields.size()]);
        } catch (SecurityException ex) {
            DebugLogger.debugTagged("ReflectionUtility", "getDataPointFields",
                    "Security Exception in " + clazz.getName());
            throw ex;
        }
    }

    public static <T> T newInstance(Class<? extends T> clazz) {
        try {
            return clazz.newInstance();
        } catch (InstantiationException |IllegalAccessException e) {
            // A missing or inaccessible no-argument constructor yields null instead of an
            // exception.
            return null;
        }
    }
}
