/*
 * Immutable Thrift struct with two optional boolean flags, created through its builder and
 * serialized by the shared ADAPTER. Writing emits only the non-null flags, as boolean fields 1 and
 * 2, then a stop marker. Reading walks fields until that marker, stores matching booleans in a
 * builder and skips anything else. Because the builder starts both flags at TRUE, a flag missing
 * from the input reads back as TRUE, including one that was null when written.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/**
 * Thrift struct holding the accident configuration.
 */
public final class AccidentConfig implements Struct {

  /**
   * Field 1; null means the field is left out of the serialized form.
   */
  @Nullable
  public final Boolean saveNearAccident;
  /**
   * Field 2; its wire and toString name is upload_raw_data_on_high_impulse_near_accident, not the
   * Java name.
   */
  @Nullable
  public final Boolean uploadRawDataOnHighImpulse;

  /**
   * Private constructor, used via the
   * builder.
   */
  private AccidentConfig(AccidentConfigBuilder b) {
    this.saveNearAccident = b.saveNearAccident;
    this.uploadRawDataOnHighImpulse = b.uploadRawDataOnHighImpulse;
  }

  @SuppressWarnings("UnnecessaryThis")
  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (!(other instanceof AccidentConfig)) {
      return false;
    }
    AccidentConfig that = (AccidentConfig) other;
    // Each flag matches when both references are the same (including both null) or equals holds;
    // null against a value never matches.
    return (this.saveNearAccident == that.saveNearAccident
        || (this.saveNearAccident != null
          && this.saveNearAccident.equals(that.saveNearAccident)))
        && (this.uploadRawDataOnHighImpulse == that.uploadRawDataOnHighImpulse
          || (this.uploadRawDataOnHighImpulse != null
            && this.uploadRawDataOnHighImpulse.equals(that.uploadRawDataOnHighImpulse)));
  }

  @Override
  public final int hashCode() {
    // Mixes the fields in order: start from the first constant, XOR in the first flag's hash and
    // multiply by the second constant, then repeat for the second flag. A null flag contributes 0
    // and int overflow simply wraps, so equal structs always hash alike.
    return ((((((16777619 ^ (this.saveNearAccident == null ? 0
      : this.saveNearAccident.hashCode())) * -2128831035) ^ (this.uploadRawDataOnHighImpulse
      == null ? 0 : this.uploadRawDataOnHighImpulse.hashCode())) * -2128831035)));
  }

  @Override
  public final String toString() {
    return "AccidentConfig{save_near_accident=" + saveNearAccident
        + ", upload_raw_data_on_high_impulse_near_accident=" + uploadRawDataOnHighImpulse + "}";
  }

  /**
   * Writes this struct to the provided protocol.
   *
   * @param protocol The
   * protocol instance to write to.
   * @throws IOException Signals that an I/O exception of some sort has occurred.
   */
  @Override
  public final void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  static final class AccidentConfigAdapter implements Adapter<AccidentConfig, AccidentConfigBuilder> {

    @Override
    public final void write(Protocol protocol, AccidentConfig struct) throws IOException {
      protocol.writeStructBegin("AccidentConfig");
      // A null flag writes nothing; only a non-null value produces a field header, value and field
      // end.
      if (struct.saveNearAccident != null) {
        protocol.writeFieldBegin("save_near_accident", 1, (byte) 2);
        protocol.writeBool(struct.saveNearAccident);
        protocol.writeFieldEnd();
      }
      if (struct.uploadRawDataOnHighImpulse != null) {
        protocol.writeFieldBegin("upload_raw_data_on_high_impulse_near_accident", 2, (byte) 2);
        protocol.writeBool(struct.uploadRawDataOnHighImpulse);
        protocol.writeFieldEnd();
      }
      // Required terminator: read keeps consuming fields until it sees this stop.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public final AccidentConfig read(Protocol protocol) throws IOException {
      // A fresh builder supplies the TRUE defaults for any field the input lacks.
      AccidentConfigBuilder builder = new AccidentConfigBuilder();
      return read(protocol, builder);
    }

    @Override
    public final AccidentConfig read(Protocol protocol, AccidentConfigBuilder builder)
        throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // Type 0 marks the end of the struct, type 2 is a boolean.
        if (field.typeId == 0) {
          break;
        }
        switch (field.fieldId) {
          case 1: {
            // A field with the right id but a non-boolean type is skipped, leaving the builder's
            // current value.
            if (field.typeId == 2) {
              boolean saveNearAccident = protocol.readBool();
              builder.saveNearAccident = saveNearAccident;
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 2: {
            if (field.typeId == 2) {
              boolean uploadRawDataOnHighImpulse = protocol.readBool();
              builder.uploadRawDataOnHighImpulse = uploadRawDataOnHighImpulse;
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          // Unknown field ids are skipped so that input carrying extra fields still parses.
          default: {
            ProtocolUtil.skip(protocol, field.typeId);
            break;
          }
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.buildConfig();
    }

  }

  public static final Adapter<AccidentConfig, AccidentConfigBuilder> ADAPTER = new AccidentConfigAdapter();

  /**
   * Static builder class used as a struct
   * instance builder.
   */
  public static final class AccidentConfigBuilder implements StructBuilder<AccidentConfig> {

    @Nullable
    Boolean saveNearAccident;

    @Nullable
    Boolean uploadRawDataOnHighImpulse;

    public AccidentConfigBuilder() {
      // Set Any Default Values for the Parameters
      this.saveNearAccident = Boolean.TRUE;
      this.uploadRawDataOnHighImpulse = Boolean.TRUE;
    }

    /**
     * Builds and returns the instance of the struct.
     *
     * @return The constructed struct instance.
     */
    public final AccidentConfig buildConfig() {
      return new AccidentConfig(this);
    }

    @Override
    public final AccidentConfig build() {
      // Same as buildConfig; each call creates a new struct from the builder's current values.
      return buildConfig();
    }

    @Override
    public final void reset() {
      // Restores the same TRUE defaults as the constructor, so a reset builder passed to read
      // behaves like a new one.
      this.saveNearAccident = Boolean.TRUE;
      this.uploadRawDataOnHighImpulse = Boolean.TRUE;
    }
  }
}
