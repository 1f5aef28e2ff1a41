/*
 * Holds trip detection settings and converts them to and from the Thrift wire format with Thrifty.
 * The settings are three Boolean flags, an iOS timeout in seconds, a start mode for each platform
 * and a nested DvpConfig. The static ADAPTER reads fields by id into a
 * TripDetectionSdkConfigBuilder, which then builds the immutable struct; write on the struct
 * delegates back to ADAPTER. The builder's defaults decide what an absent field becomes: false for
 * the flags, Default for both modes, and null for the timeout and DvpConfig. Both enum fields
 * travel as their getValue integers and come back through fromValue.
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
 * Configuration for trip detection in the SDKs
 */
public final class TripDetectionSdkConfig implements Struct {
    /**
     * Shared adapter with no fields of its own, used by write and by any caller that reads a
     * stream into this struct.
     */
    public static final Adapter<TripDetectionSdkConfig, TripDetectionSdkConfigBuilder> ADAPTER = new TripDetectionSdkConfigAdapter();

    /**
     * Whether the transit classifier is enabled
     */
    @Nullable
    public final Boolean transitClassifierEnabled;

    /**
     * Whether the cycling classifier is enabled
     */
    @Nullable
    public final Boolean cyclingClassifierEnabled;

    /**
     * Whether driver passenger detection is enabled
     */
    @Nullable
    public final Boolean driverPassengerDetectionEnabled;

    /**
     * Field id 3, an I32 on the wire; null unless set, since the builder gives it no default.
     */
    @Nullable
    public final Integer inDetectionTimeoutSecsIos;

    /**
     * Field id 4, stored on the wire as the constant's integer value.
     */
    @Nullable
    public final TripStartDetectionMode tripStartDetectionModeAndroid;

    /**
     * Field id 6, handled like the Android mode but mapped through IosTripStartDetectionMode.
     */
    @Nullable
    public final IosTripStartDetectionMode tripStartDetectionModeIos;

    /**
     * Field id 7, a nested struct written and read through DvpConfig.ADAPTER.
     */
    @Nullable
    public final DvpConfig dvpConfig;

    /**
     * Copies each builder value into final fields, so later builder changes don't reach this
     * struct, though a DvpConfig instance is the same object in both.
     */
    private TripDetectionSdkConfig(TripDetectionSdkConfigBuilder builder) {
        this.transitClassifierEnabled = builder.transitClassifierEnabled;
        this.cyclingClassifierEnabled = builder.cyclingClassifierEnabled;
        this.driverPassengerDetectionEnabled = builder.driverPassengerDetectionEnabled;
        this.inDetectionTimeoutSecsIos = builder.inDetectionTimeoutSecsIos;
        this.tripStartDetectionModeAndroid = builder.tripStartDetectionModeAndroid;
        this.tripStartDetectionModeIos = builder.tripStartDetectionModeIos;
        this.dvpConfig = builder.dvpConfig;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof TripDetectionSdkConfig)) return false;
        TripDetectionSdkConfig that = (TripDetectionSdkConfig) other;
        // Each field compares null-safely: equal when both are null or equals holds. The leading
        // == already settles enum fields, and dvpConfig relies on DvpConfig's own equals.
        return (this.transitClassifierEnabled == that.transitClassifierEnabled || (this.transitClassifierEnabled != null && this.transitClassifierEnabled.equals(that.transitClassifierEnabled)))
            && (this.cyclingClassifierEnabled == that.cyclingClassifierEnabled || (this.cyclingClassifierEnabled != null && this.cyclingClassifierEnabled.equals(that.cyclingClassifierEnabled)))
            && (this.driverPassengerDetectionEnabled == that.driverPassengerDetectionEnabled || (this.driverPassengerDetectionEnabled != null && this.driverPassengerDetectionEnabled.equals(that.driverPassengerDetectionEnabled)))
            && (this.inDetectionTimeoutSecsIos == that.inDetectionTimeoutSecsIos || (this.inDetectionTimeoutSecsIos != null && this.inDetectionTimeoutSecsIos.equals(that.inDetectionTimeoutSecsIos)))
            && (this.tripStartDetectionModeAndroid == that.tripStartDetectionModeAndroid || (this.tripStartDetectionModeAndroid != null && this.tripStartDetectionModeAndroid.equals(that.tripStartDetectionModeAndroid)))
            && (this.tripStartDetectionModeIos == that.tripStartDetectionModeIos || (this.tripStartDetectionModeIos != null && this.tripStartDetectionModeIos.equals(that.tripStartDetectionModeIos)))
            && (this.dvpConfig == that.dvpConfig || (this.dvpConfig != null && this.dvpConfig.equals(that.dvpConfig)));
    }

    @Override
    public int hashCode() {
        // Folds each field in declaration order by XOR and an int multiply that wraps, with null
        // counted as 0; reordering these lines changes every hash. Enum hashCode is Object's
        // identity hash, so a hash that includes a mode can differ from one process to the next.
        int hash = 16777619;
        hash ^= (transitClassifierEnabled == null) ? 0 : this.transitClassifierEnabled.hashCode();
        hash *= 0x811c9dc5;
        hash ^= (cyclingClassifierEnabled == null) ? 0 : this.cyclingClassifierEnabled.hashCode();
        hash *= 0x811c9dc5;
        hash ^= (driverPassengerDetectionEnabled == null) ? 0 : this.driverPassengerDetectionEnabled.hashCode();
        hash *= 0x811c9dc5;
        hash ^= (inDetectionTimeoutSecsIos == null) ? 0 : this.inDetectionTimeoutSecsIos.hashCode();
        hash *= 0x811c9dc5;
        hash ^= (tripStartDetectionModeAndroid == null) ? 0 : this.tripStartDetectionModeAndroid.hashCode();
        hash *= 0x811c9dc5;
        hash ^= (tripStartDetectionModeIos == null) ? 0 : this.tripStartDetectionModeIos.hashCode();
        hash *= 0x811c9dc5;
        hash ^= (dvpConfig == null) ? 0 : this.dvpConfig.hashCode();
        hash *= 0x811c9dc5;
        return hash;
    }

    @Override
    public String toString() {
        // Prints the wire field names rather than the Java names; enums print by constant name,
        // for example trip_start_detection_mode_android=Default.
        return "TripDetectionSdkConfig{"
            + "transit_classifier_enabled=" + transitClassifierEnabled
            + ", cycling_classifier_enabled=" + cyclingClassifierEnabled
            + ", driver_passenger_detection_enabled=" + driverPassengerDetectionEnabled
            + ", in_detection_timeout_secs_ios=" + inDetectionTimeoutSecsIos
            + ", trip_start_detection_mode_android=" + tripStartDetectionModeAndroid
            + ", trip_start_detection_mode_ios=" + tripStartDetectionModeIos
            + ", dvp_config=" + dvpConfig
            + "}";
    }

    @Override
    public void write(Protocol _oprot) throws IOException {
        ADAPTER.write(_oprot, this);
    }

    static final class TripDetectionSdkConfigAdapter implements Adapter<TripDetectionSdkConfig, TripDetectionSdkConfigBuilder> {
        @Override
        public TripDetectionSdkConfig read(Protocol _iprot) throws IOException {
            return readTripDetectionSdkConfig(_iprot, new TripDetectionSdkConfigBuilder());
        }

        @Override
        public TripDetectionSdkConfig read(Protocol _iprot, TripDetectionSdkConfigBuilder builder) throws IOException {
            return readTripDetectionSdkConfig(_iprot, builder);
        }

        /**
         * Reads fields until STOP and matches each by id, so wire order doesn't matter even though
         * the cases run 1, 2, 5, 3, 4, 6, 7. A known id with the wrong type, or an unknown id, is
         * skipped and leaves the builder's value untouched. Fields absent from the stream keep
         * whatever the passed builder held, and a repeated id overwrites the earlier value.
         */
        private static TripDetectionSdkConfig readTripDetectionSdkConfig(Protocol _iprot,
                                                                         TripDetectionSdkConfigBuilder builder) throws IOException {
            _iprot.readStructBegin();
            while (true) {
                FieldMetadata _field = _iprot.readFieldBegin();
                if (_field.typeId == TType.STOP) {
                    break;
                }
                switch (_field.fieldId) {
                    case 1: {
                        if (_field.typeId == TType.BOOL) {
                            builder.transitClassifierEnabled = _iprot.readBool();
                        } else {
                            ProtocolUtil.skip(_iprot, _field.typeId);
                        }
                        break;
                    }
                    case 2: {
                        if (_field.typeId == TType.BOOL) {
                            builder.cyclingClassifierEnabled = _iprot.readBool();
                        } else {
                            ProtocolUtil.skip(_iprot, _field.typeId);
                        }
                        break;
                    }
                    case 5: {
                        if (_field.typeId == TType.BOOL) {
                            builder.driverPassengerDetectionEnabled = _iprot.readBool();
                        } else {
                            ProtocolUtil.skip(_iprot, _field.typeId);
                        }
                        break;
                    }
                    case 3: {
                        if (_field.typeId == TType.I32) {
                            builder.inDetectionTimeoutSecsIos = _iprot.readI32();
                        } else {
                            ProtocolUtil.skip(_iprot, _field.typeId);
                        }
                        break;
                    }
                    case 4: {
                        if (_field.typeId == TType.I32) {
                            // An I32 outside 1 to 3 makes fromValue return null, so the field
                            // becomes null instead of keeping the builder's Default; for example,
                            // 7 stores null.
                            builder.tripStartDetectionModeAndroid = TripStartDetectionMode.fromValue(_iprot.readI32());
                        } else {
                            ProtocolUtil.skip(_iprot, _field.typeId);
                        }
                        break;
                    }
                    case 6: {
                        if (_field.typeId == TType.I32) {
                            // Only 1 or 2 map to an iOS constant; any other integer stores null
                            // over the builder's Default.
                            builder.tripStartDetectionModeIos = IosTripStartDetectionMode.fromValue(_iprot.readI32());
                        } else {
                            ProtocolUtil.skip(_iprot, _field.typeId);
                        }
                        break;
                    }
                    case 7: {
                        if (_field.typeId == TType.STRUCT) {
                            // Delegates the nested struct to DvpConfig.ADAPTER, and the result
                            // replaces any DvpConfig already in the builder.
                            builder.dvpConfig = DvpConfig.ADAPTER.read(_iprot);
                        } else {
                            ProtocolUtil.skip(_iprot, _field.typeId);
                        }
                        break;
                    }
                    default: {
                        ProtocolUtil.skip(_iprot, _field.typeId);
                    }
                }
                // Closes each field, whether read or skipped, before the next readFieldBegin.
                _iprot.readFieldEnd();
            }
            _iprot.readStructEnd();

            return builder.buildTripDetectionSdkConfig();
        }

        @Override
        public void write(Protocol _oprot, TripDetectionSdkConfig struct) throws IOException {
            // Writes only non-null fields, in declaration order rather than id order (5 comes
            // before 3). The reader matches by id, so this order has no effect on reading.
            _oprot.writeStructBegin("TripDetectionSdkConfig");

            if (struct.transitClassifierEnabled != null) {
                _oprot.writeFieldBegin("transit_classifier_enabled", 1, TType.BOOL);
                _oprot.writeBool(struct.transitClassifierEnabled);
                _oprot.writeFieldEnd();
            }
            if (struct.cyclingClassifierEnabled != null) {
                _oprot.writeFieldBegin("cycling_classifier_enabled", 2, TType.BOOL);
                _oprot.writeBool(struct.cyclingClassifierEnabled);
                _oprot.writeFieldEnd();
            }
            if (struct.driverPassengerDetectionEnabled != null) {
                _oprot.writeFieldBegin("driver_passenger_detection_enabled", 5, TType.BOOL);
                _oprot.writeBool(struct.driverPassengerDetectionEnabled);
                _oprot.writeFieldEnd();
            }
            if (struct.inDetectionTimeoutSecsIos != null) {
                _oprot.writeFieldBegin("in_detection_timeout_secs_ios", 3, TType.I32);
                _oprot.writeI32(struct.inDetectionTimeoutSecsIos);
                _oprot.writeFieldEnd();
            }
            if (struct.tripStartDetectionModeAndroid != null) {
                _oprot.writeFieldBegin("trip_start_detection_mode_android", 4, TType.I32);
                // Each enum goes out as its integer; for example, NoGoogleActivityRecognitionMode
                // is written as 2.
                _oprot.writeI32(struct.tripStartDetectionModeAndroid.getValue());
                _oprot.writeFieldEnd();
            }
            if (struct.tripStartDetectionModeIos != null) {
                _oprot.writeFieldBegin("trip_start_detection_mode_ios", 6, TType.I32);
                _oprot.writeI32(struct.tripStartDetectionModeIos.getValue());
                _oprot.writeFieldEnd();
            }
            if (struct.dvpConfig != null) {
                _oprot.writeFieldBegin("dvp_config", 7, TType.STRUCT);
                DvpConfig.ADAPTER.write(_oprot, struct.dvpConfig);
                _oprot.writeFieldEnd();
            }
            // The STOP marker ends the struct, and the read loop exits only when it meets this
            // marker.
            _oprot.writeFieldStop();
            _oprot.writeStructEnd();
        }
    }

    /**
     * Package-visible mutable fields let the adapter set values directly; build can be called
     * again and again, and each call makes a new struct from the current values.
     */
    public static final class TripDetectionSdkConfigBuilder implements StructBuilder<TripDetectionSdkConfig> {

        @Nullable
        Boolean transitClassifierEnabled;

        @Nullable
        Boolean cyclingClassifierEnabled;

        @Nullable
        Boolean driverPassengerDetectionEnabled;

        @Nullable
        Integer inDetectionTimeoutSecsIos;

        @Nullable
        TripStartDetectionMode tripStartDetectionModeAndroid;

        @Nullable
        IosTripStartDetectionMode tripStartDetectionModeIos;

        @Nullable
        DvpConfig dvpConfig;

        /**
         * The timeout and DvpConfig stay null here through Java field defaults, while reset nulls
         * them explicitly, so a new and a reset builder start out the same.
         */
        public TripDetectionSdkConfigBuilder() {
            this.transitClassifierEnabled = false;
            this.cyclingClassifierEnabled = false;
            this.driverPassengerDetectionEnabled = false;
            this.tripStartDetectionModeAndroid = TripStartDetectionMode.Default;
            this.tripStartDetectionModeIos = IosTripStartDetectionMode.Default;
        }

        @Override
        public void reset() {
            this.transitClassifierEnabled = false;
            this.cyclingClassifierEnabled = false;
            this.driverPassengerDetectionEnabled = false;
            this.inDetectionTimeoutSecsIos = null;
            this.tripStartDetectionModeAndroid = TripStartDetectionMode.Default;
            this.tripStartDetectionModeIos = IosTripStartDetectionMode.Default;
            this.dvpConfig = null;
        }

        /**
         * Makes no checks, so whatever the builder holds, including null, passes straight into the
         * struct.
         */
        public TripDetectionSdkConfig buildTripDetectionSdkConfig() {
            return new TripDetectionSdkConfig(this);
        }

        @Override
        public TripDetectionSdkConfig build() {
            return buildTripDetectionSdkConfig();
        }
    }
}
