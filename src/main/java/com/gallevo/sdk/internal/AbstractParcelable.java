/*
 * Serializes any subclass to an Android Parcel by reflection. writeToParcel writes the runtime
 * class name first, then each public, non-static, non-final field in name order. The shared
 * CREATOR reads the class name back, builds that class with its no-argument constructor and calls
 * hydrate to read the fields in the same order. Both sides sort fields with one comparator and
 * handle the same types (String, int, long, boolean, double, float, enum), so reads and writes
 * stay aligned field by field. Fields of any other type are neither written nor read.
 */
package com.gallevo.sdk.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

public abstract class AbstractParcelable implements Parcelable {
  private static final String LOG_TAG = "GallevoParcelable";

  public static final Creator<AbstractParcelable> CREATOR = new Creator<AbstractParcelable>() {
    // Reads the class name that writeToParcel put first, so the parcel must come from that method.
    // The subclass needs an accessible no-argument constructor. If the class can't be found or
    // built, the error is logged and null is returned instead of an exception being thrown.
    private AbstractParcelable fromParcel(Parcel source) {
      try {
        String className = source.readString();
        Class<? extends AbstractParcelable> clazz =
            (Class<? extends AbstractParcelable>) Class.forName(className);

        AbstractParcelable parcelable = clazz.newInstance();
        hydrate(parcelable, source);
        return parcelable;
      } catch (ClassNotFoundException e) {
        DebugLogger.debugTagged(LOG_TAG, "createFromParcel", e.toString());
      } catch (InstantiationException e) {
        DebugLogger.debugTagged(LOG_TAG, "createFromParcel", e.toString());
      } catch (IllegalAccessException e) {
        DebugLogger.debugTagged(LOG_TAG, "createFromParcel", e.toString());
      }

      return null;
    }

    @Override
    public AbstractParcelable createFromParcel(Parcel source) {
      return fromParcel(source);
    }

    @Override
    public AbstractParcelable[] newArray(int size) {
      return new AbstractParcelable[size];
    }
  };

  /**
   * Orders fields by name so the reflective field list has one fixed order for both writing and
   * reading. Class.getFields makes no promise about the order it returns.
   */
  static final class FieldNameComparator implements Comparator {
    @Override
    public int compare(Object obj1, Object obj2) {
      Field f1 = (Field) obj1;
      Field f2 = (Field) obj2;
      return f1.getName().compareTo(f2.getName());
    }
  };

  private static Comparator<Field> compareMemberByName = new FieldNameComparator();

  /**
   * Uses the same sorted order and the same chain of type checks as writeToParcel. The two chains
   * must be changed together, or every later field is read from the wrong place in the parcel.
   */
  protected static void hydrate(AbstractParcelable parcelable, Parcel source) {
    try {
      Field[] fields = parcelable.getClass().getFields();
      Arrays.sort(fields, compareMemberByName);
      for (Field field : fields) {
        int modifiers = field.getModifiers();
        // Static and final fields are skipped on both sides, so they never take up space in the
        // parcel.
        if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
          continue;
        }
        Object value;
        Class type = field.getType();
        if (String.class.isAssignableFrom(type)) {
          value = source.readString();
        } else if (type == int.class) {
          value = Integer.valueOf(source.readInt());
        } else if (type == long.class) {
          value = Long.valueOf(source.readLong());
        } else if (type == boolean.class) {
          // A boolean travels as one byte: 1 means true and any other value means false.
          value = source.readByte() == 1;
        } else if (type == double.class) {
          value = source.readDouble();
        } else if (type == float.class) {
          value = source.readFloat();
        } else if (type.isEnum()) {
          // The type is an enum.
          String constantName = source.readString();
          // An enum travels by its constant name. A null name restores a null field.
          value = constantName == null ? null : Enum.valueOf(type, constantName);
        } else {
          // Unknown type, ignore.
          continue;
        }
        // Boxed primitives are unboxed by Field.set when they are assigned to primitive fields.
        field.set(parcelable, value);
      }
    } catch (IllegalAccessException e) {
      DebugLogger.debugTagged(LOG_TAG, "hydrate", e.toString());
    }
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    // The class name goes first so that CREATOR can pick the concrete subclass to instantiate.
    dest.writeString(getClass().getName());
    Field[] fields = getClass().getFields();
    Arrays.sort(fields, compareMemberByName);
    try {
      for (Field field : fields) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
          continue;
        }
        // Strings and enum names share the writeString call at the end of the loop. The numeric
        // and boolean branches write directly and then continue past it.
        String stringRep;
        Class type = field.getType();
        if (String.class.isAssignableFrom(type)) {
          stringRep = (String) field.get(this);
        } else if (type == int.class) {
          dest.writeInt(field.getInt(this));
          continue;
        } else if (type == long.class) {
          dest.writeLong(field.getLong(this));
          continue;
        } else if (type == boolean.class) {
          dest.writeByte(field.getBoolean(this) ? (byte) 1 : 0);
          continue;
        } else if (type == double.class) {
          dest.writeDouble(field.getDouble(this));
          continue;
        } else if (type == float.class) {
          dest.writeFloat(field.getFloat(this));
          continue;
        } else if (type.isEnum()) {
          // The type is an enum.
          Enum value = (Enum) field.get(this);
          stringRep = value == null ? null : value.name();
        } else {
          // Unknown type, ignore.
          continue;
        }
        dest.writeString(stringRep);
      }
    } catch (IllegalAccessException e) {
      DebugLogger.debugTagged(LOG_TAG, "writeToParcel", e.toString());
    }
  }
}
