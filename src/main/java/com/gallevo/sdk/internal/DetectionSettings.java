/*
 * Immutable thrift struct with sixteen optional fields: five string keys (ids 1 to 5), the verbose
 * level as an i32 (id 6), nine nested config structs (ids 7 to 15) and an experiment id string (id
 * 16). Decoding goes through ADAPTER.read, which fills a Builder field by field and then calls
 * build. Encoding goes through ADAPTER.write, which emits each non-null field under the same id
 * and type. equals and hashCode both cover all sixteen fields in declaration order, so two
 * settings are equal only when every field matches.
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
 * The SDK configuration the authentication server returns (binary thrift), stored by AuthState.
 * The five keys authorize the SDK's calls; sdkKey also carries the uploader configuration
 * (base64 of a binary UploaderConfig). The nested settings are never null after decoding: the
 * builder starts them as empty structs.
 */
public final class DetectionSettings implements Struct {

    /**
     * Stateless codec shared by every instance; write(Protocol) delegates to it.
     */
    public static final Adapter<DetectionSettings, Builder> ADAPTER = new DetectionSettingsAdapter();

    /**
     * Fields 1 to 5 are plain strings. Each is read only when tagged STRING on the wire and is
     * kept exactly as read, with no decoding here.
     */
    @Nullable
    public final String sdkKey;

    @Nullable
    public final String uploadKey;

    @Nullable
    public final String authKey;

    @Nullable
    public final String appKey;

    @Nullable
    public final String accessKey;

    /**
     * Level 2 or higher turns on verbose logging.
     */
    @Nullable
    public final Integer verboseLevel;

    /**
     * Field 7. The builder gives it no default, so it stays null when the input lacks it.
     */
    @Nullable
    public final LogSaveConfig loggingConfig;

    /**
     * Field 8. It has no builder default, so it is null when absent from the input.
     */
    @Nullable
    public final RetentionConfig retentionConfig;

    /**
     * Field 9. When the input omits it, a decoded instance holds an empty DeviceSettings rather
     * than null, because the builder seeds one.
     */
    @Nullable
    public final DeviceSettings deviceSettings;

    /**
     * Field 10. The builder seeds it the same way as deviceSettings, so absent input yields an
     * empty struct.
     */
    @Nullable
    public final HighFreqSettings highFreqSettings;

    /**
     * Field 11. It has no builder default, so it is null when absent.
     */
    @Nullable
    public final TripDetectionSdkConfig tripStartDetectionSetting;

    /**
     * Field 12. It is seeded by the builder, so a decode with a fresh builder never leaves it
     * null.
     */
    @Nullable
    public final EventConfigList eventConfigList;

    /**
     * Field 13. It has no builder default.
     */
    @Nullable
    public final DvpConfig dvpSettings;

    /**
     * Field 14. The builder seeds it with an empty struct.
     */
    @Nullable
    public final ReplayConfig replayConfig;

    /**
     * Field 15. The builder seeds it with an empty struct.
     */
    @Nullable
    public final AutoStartInfo autoStartSettings;

    /**
     * Field 16, read and written as a string.
     */
    @Nullable
    public final String experimentId;

    /**
     * Copies each builder value into a final field. Later reassignments of the builder's fields do
     * not reach this instance, though nested structs are shared by reference.
     */
    private DetectionSettings(Builder builder) {
        this.sdkKey = builder.sdkKey;
        this.uploadKey = builder.uploadKey;
        this.authKey = builder.authKey;
        this.appKey = builder.appKey;
        this.accessKey = builder.accessKey;
        this.verboseLevel = builder.verboseLevel;
        this.loggingConfig = builder.loggingConfig;
        this.retentionConfig = builder.retentionConfig;
        this.deviceSettings = builder.deviceSettings;
        this.highFreqSettings = builder.highFreqSettings;
        this.tripStartDetectionSetting = builder.tripStartDetectionSetting;
        this.eventConfigList = builder.eventConfigList;
        this.dvpSettings = builder.dvpSettings;
        this.replayConfig = builder.replayConfig;
        this.autoStartSettings = builder.autoStartSettings;
        this.experimentId = builder.experimentId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof DetectionSettings)) return false;
        DetectionSettings that = (DetectionSettings) other;
        // Each clause treats two nulls as equal and calls equals only on a non-null left side, so
        // a null field never throws. verboseLevel is compared with Integer.equals when the
        // references differ, so two separately boxed values of 500 still match.
        return (this.sdkKey == that.sdkKey || (this.sdkKey != null && this.sdkKey.equals(that.sdkKey)))
                && (this.uploadKey == that.uploadKey || (this.uploadKey != null && this.uploadKey.equals(that.uploadKey)))
                && (this.authKey == that.authKey || (this.authKey != null && this.authKey.equals(that.authKey)))
                && (this.appKey == that.appKey || (this.appKey != null && this.appKey.equals(that.appKey)))
                && (this.accessKey == that.accessKey || (this.accessKey != null && this.accessKey.equals(that.accessKey)))
                && (this.verboseLevel == that.verboseLevel || (this.verboseLevel != null && this.verboseLevel.equals(that.verboseLevel)))
                && (this.loggingConfig == that.loggingConfig || (this.loggingConfig != null && this.loggingConfig.equals(that.loggingConfig)))
                && (this.retentionConfig == that.retentionConfig || (this.retentionConfig != null && this.retentionConfig.equals(that.retentionConfig)))
                && (this.deviceSettings == that.deviceSettings || (this.deviceSettings != null && this.deviceSettings.equals(that.deviceSettings)))
                && (this.highFreqSettings == that.highFreqSettings || (this.highFreqSettings != null && this.highFreqSettings.equals(that.highFreqSettings)))
                && (this.tripStartDetectionSetting == that.tripStartDetectionSetting || (this.tripStartDetectionSetting != null && this.tripStartDetectionSetting.equals(that.tripStartDetectionSetting)))
                && (this.eventConfigList == that.eventConfigList || (this.eventConfigList != null && this.eventConfigList.equals(that.eventConfigList)))
                && (this.dvpSettings == that.dvpSettings || (this.dvpSettings != null && this.dvpSettings.equals(that.dvpSettings)))
                && (this.replayConfig == that.replayConfig || (this.replayConfig != null && this.replayConfig.equals(that.replayConfig)))
                && (this.autoStartSettings == that.autoStartSettings || (this.autoStartSettings != null && this.autoStartSettings.equals(that.autoStartSettings)))
                && (this.experimentId == that.experimentId || (this.experimentId != null && this.experimentId.equals(that.experimentId)));
    }

    @Override
    public int hashCode() {
        // Seeded once, then for each of the sixteen fields in declaration order: XOR the field's
        // hash (0 when null), multiply by a fixed constant, and let int overflow wrap. The seed
        // and multiplier are both odd, so an all-null struct still hashes to an odd, nonzero
        // value. Because every step multiplies, swapping the values of two fields changes the
        // result.
        int hashCode = 0x01000193;
        hashCode ^= (this.sdkKey == null) ? 0 : this.sdkKey.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.uploadKey == null) ? 0 : this.uploadKey.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.authKey == null) ? 0 : this.authKey.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.appKey == null) ? 0 : this.appKey.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.accessKey == null) ? 0 : this.accessKey.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.verboseLevel == null) ? 0 : this.verboseLevel.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.loggingConfig == null) ? 0 : this.loggingConfig.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.retentionConfig == null) ? 0 : this.retentionConfig.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.deviceSettings == null) ? 0 : this.deviceSettings.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.highFreqSettings == null) ? 0 : this.highFreqSettings.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.tripStartDetectionSetting == null) ? 0 : this.tripStartDetectionSetting.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.eventConfigList == null) ? 0 : this.eventConfigList.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.dvpSettings == null) ? 0 : this.dvpSettings.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.replayConfig == null) ? 0 : this.replayConfig.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.autoStartSettings == null) ? 0 : this.autoStartSettings.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.experimentId == null) ? 0 : this.experimentId.hashCode();
        // The multiply after the last field weights it the same way as every earlier field.
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        // Labels use the field names passed to writeFieldBegin in write. Nested structs print
        // through their own toString, and null fields print as null.
        return "DetectionSettings{"
                + "sdk_key=" + sdkKey
                + ", upload_key=" + uploadKey
                + ", auth_key=" + authKey
                + ", app_key=" + appKey
                + ", access_key=" + accessKey
                + ", verbose_level=" + verboseLevel
                + ", logging_config=" + loggingConfig
                + ", retention_config=" + retentionConfig
                + ", device_settings=" + deviceSettings
                + ", high_freq_settings=" + highFreqSettings
                + ", trip_start_detection_setting=" + tripStartDetectionSetting
                + ", event_config_list=" + eventConfigList
                + ", dvp_settings=" + dvpSettings
                + ", replay_config=" + replayConfig
                + ", auto_start_settings=" + autoStartSettings
                + ", experiment_id=" + experimentId
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        // Encoding lives only in the adapter; this method just passes the struct along.
        ADAPTER.write(protocol, this);
    }

    /**
     * Private codec. Reading and writing share the same mapping of ids 1 to 16 to fields.
     */
    private static final class DetectionSettingsAdapter implements Adapter<DetectionSettings, Builder> {
        @Override
        public DetectionSettings read(Protocol protocol) throws IOException {
            // Starts from a new Builder, so fields 9, 10, 12, 14 and 15 default to empty structs
            // and the rest to null unless the input supplies them.
            return read(protocol, new Builder());
        }

        /**
         * Unknown ids and fields of another type are skipped; fields absent from the input keep
         * the builder's values.
         */
        @Override
        public DetectionSettings read(Protocol protocol, Builder builder) throws IOException {
            // Fields may arrive in any order. Each is dispatched by id, and a later occurrence of
            // the same id overwrites the earlier value.
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                // The loop ends only at STOP, which write always emits after the last field.
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        // Every case checks the wire type first. On a mismatch the value is
                        // skipped and the builder field is left as it was, so a field 1 sent as an
                        // i32 leaves sdkKey null on a fresh builder.
                        if (field.typeId == TType.STRING) {
                            builder.sdkKey = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.STRING) {
                            builder.uploadKey = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == TType.STRING) {
                            builder.authKey = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 4:
                        if (field.typeId == TType.STRING) {
                            builder.appKey = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 5:
                        if (field.typeId == TType.STRING) {
                            builder.accessKey = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 6:
                        if (field.typeId == TType.I32) {
                            // Auto-boxed into the Integer field; any i32 is accepted, negatives
                            // included.
                            builder.verboseLevel = protocol.readI32();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 7:
                        if (field.typeId == TType.STRUCT) {
                            // Nested structs are read with their own fresh builder, so a received
                            // struct replaces the builder's value whole rather than merging into
                            // it.
                            builder.loggingConfig = LogSaveConfig.ADAPTER.read(protocol);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 8:
                        if (field.typeId == TType.STRUCT) {
                            builder.retentionConfig = RetentionConfig.ADAPTER.read(protocol);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 9:
                        if (field.typeId == TType.STRUCT) {
                            // Replaces the empty DeviceSettings seeded by the builder constructor,
                            // but only when field 9 is present and tagged STRUCT.
                            builder.deviceSettings = DeviceSettings.ADAPTER.read(protocol);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 10:
                        if (field.typeId == TType.STRUCT) {
                            // As with field 9, the seeded empty HighFreqSettings is replaced only
                            // when field 10 is present with the right type.
                            builder.highFreqSettings = HighFreqSettings.ADAPTER.read(protocol);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 11:
                        if (field.typeId == TType.STRUCT) {
                            // This field has no default, so it is non-null only when set here.
                            builder.tripStartDetectionSetting = TripDetectionSdkConfig.ADAPTER.read(protocol);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 12:
                        if (field.typeId == TType.STRUCT) {
                            // A received EventConfigList replaces the seeded empty one whole.
                            builder.eventConfigList = EventConfigList.ADAPTER.read(protocol);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 13:
                        if (field.typeId == TType.STRUCT) {
                            builder.dvpSettings = DvpConfig.ADAPTER.read(protocol);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 14:
                        if (field.typeId == TType.STRUCT) {
                            builder.replayConfig = ReplayConfig.ADAPTER.read(protocol);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 15:
                        if (field.typeId == TType.STRUCT) {
                            builder.autoStartSettings = AutoStartInfo.ADAPTER.read(protocol);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 16:
                        if (field.typeId == TType.STRING) {
                            // Field 16 is the highest known id; any higher id falls to the default
                            // branch.
                            builder.experimentId = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    default:
                        // Unknown ids are consumed whatever their type, so input with extra fields
                        // still decodes and those fields are dropped.
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                // Runs after every field, whether read or skipped, to close its framing before the
                // next readFieldBegin.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // A builder passed in is used as it is and not reset, so a reused builder carries over
            // any field the new input lacks.
            return builder.build();
        }

        /**
         * Only non-null fields are written.
         */
        @Override
        public void write(Protocol protocol, DetectionSettings struct) throws IOException {
            // Writes fields in ascending id order, with ids and types matching the cases in read.
            // A null field is omitted: a struct with a null deviceSettings, for example, comes
            // back from read holding an empty DeviceSettings.
            protocol.writeStructBegin("DetectionSettings");
            if (struct.sdkKey != null) {
                protocol.writeFieldBegin("sdk_key", 1, TType.STRING);
                protocol.writeString(struct.sdkKey);
                protocol.writeFieldEnd();
            }
            if (struct.uploadKey != null) {
                protocol.writeFieldBegin("upload_key", 2, TType.STRING);
                protocol.writeString(struct.uploadKey);
                protocol.writeFieldEnd();
            }
            if (struct.authKey != null) {
                protocol.writeFieldBegin("auth_key", 3, TType.STRING);
                protocol.writeString(struct.authKey);
                protocol.writeFieldEnd();
            }
            if (struct.appKey != null) {
                protocol.writeFieldBegin("app_key", 4, TType.STRING);
                protocol.writeString(struct.appKey);
                protocol.writeFieldEnd();
            }
            if (struct.accessKey != null) {
                protocol.writeFieldBegin("access_key", 5, TType.STRING);
                protocol.writeString(struct.accessKey);
                protocol.writeFieldEnd();
            }
            // The null check comes first because writeI32 takes the unboxed int.
            if (struct.verboseLevel != null) {
                protocol.writeFieldBegin("verbose_level", 6, TType.I32);
                protocol.writeI32(struct.verboseLevel);
                protocol.writeFieldEnd();
            }
            if (struct.loggingConfig != null) {
                protocol.writeFieldBegin("logging_config", 7, TType.STRUCT);
                LogSaveConfig.ADAPTER.write(protocol, struct.loggingConfig);
                protocol.writeFieldEnd();
            }
            if (struct.retentionConfig != null) {
                protocol.writeFieldBegin("retention_config", 8, TType.STRUCT);
                RetentionConfig.ADAPTER.write(protocol, struct.retentionConfig);
                protocol.writeFieldEnd();
            }
            // A struct decoded with a fresh builder carries fields 9, 10, 12, 14 and 15 even when
            // its input lacked them, so those fields are written out as empty structs.
            if (struct.deviceSettings != null) {
                protocol.writeFieldBegin("device_settings", 9, TType.STRUCT);
                DeviceSettings.ADAPTER.write(protocol, struct.deviceSettings);
                protocol.writeFieldEnd();
            }
            if (struct.highFreqSettings != null) {
                protocol.writeFieldBegin("high_freq_settings", 10, TType.STRUCT);
                HighFreqSettings.ADAPTER.write(protocol, struct.highFreqSettings);
                protocol.writeFieldEnd();
            }
            if (struct.tripStartDetectionSetting != null) {
                protocol.writeFieldBegin("trip_start_detection_setting", 11, TType.STRUCT);
                TripDetectionSdkConfig.ADAPTER.write(protocol, struct.tripStartDetectionSetting);
                protocol.writeFieldEnd();
            }
            if (struct.eventConfigList != null) {
                protocol.writeFieldBegin("event_config_list", 12, TType.STRUCT);
                EventConfigList.ADAPTER.write(protocol, struct.eventConfigList);
                protocol.writeFieldEnd();
            }
            if (struct.dvpSettings != null) {
                protocol.writeFieldBegin("dvp_settings", 13, TType.STRUCT);
                DvpConfig.ADAPTER.write(protocol, struct.dvpSettings);
                protocol.writeFieldEnd();
            }
            if (struct.replayConfig != null) {
                protocol.writeFieldBegin("replay_config", 14, TType.STRUCT);
                ReplayConfig.ADAPTER.write(protocol, struct.replayConfig);
                protocol.writeFieldEnd();
            }
            if (struct.autoStartSettings != null) {
                protocol.writeFieldBegin("auto_start_settings", 15, TType.STRUCT);
                AutoStartInfo.ADAPTER.write(protocol, struct.autoStartSettings);
                protocol.writeFieldEnd();
            }
            if (struct.experimentId != null) {
                protocol.writeFieldBegin("experiment_id", 16, TType.STRING);
                protocol.writeString(struct.experimentId);
                protocol.writeFieldEnd();
            }
            // The stop marker ends the struct for read's loop and is written even when every field
            // is null.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * A new builder and a reset one start with the defaults set here; other fields are null.
     */
    public static final class Builder implements StructBuilder<DetectionSettings> {
        /**
         * Public fields are set directly, by read or by callers, before build; no field is
         * checked.
         */
        @Nullable
        public String sdkKey;
        @Nullable
        public String uploadKey;
        @Nullable
        public String authKey;
        @Nullable
        public String appKey;
        @Nullable
        public String accessKey;
        @Nullable
        public Integer verboseLevel;
        @Nullable
        public LogSaveConfig loggingConfig;
        @Nullable
        public RetentionConfig retentionConfig;
        @Nullable
        public DeviceSettings deviceSettings;
        @Nullable
        public HighFreqSettings highFreqSettings;
        @Nullable
        public TripDetectionSdkConfig tripStartDetectionSetting;
        @Nullable
        public EventConfigList eventConfigList;
        @Nullable
        public DvpConfig dvpSettings;
        @Nullable
        public ReplayConfig replayConfig;
        @Nullable
        public AutoStartInfo autoStartSettings;
        @Nullable
        public String experimentId;

        /**
         * Seeds five nested fields with empty structs built from their own default builders; the
         * other eleven fields start null.
         */
        public Builder() {
            this.deviceSettings = new DeviceSettings.Builder().build();
            this.highFreqSettings = new HighFreqSettings.Builder().build();
            this.eventConfigList = new EventConfigList.Builder().build();
            this.replayConfig = new ReplayConfig.Builder().build();
            this.autoStartSettings = new AutoStartInfo.Builder().build();
        }

        /**
         * Returns the builder to the same state as a fresh one: null everywhere except the five
         * seeded structs, which each get a new empty instance.
         */
        @Override
        public void reset() {
            this.sdkKey = null;
            this.uploadKey = null;
            this.authKey = null;
            this.appKey = null;
            this.accessKey = null;
            this.verboseLevel = null;
            this.loggingConfig = null;
            this.retentionConfig = null;
            this.deviceSettings = new DeviceSettings.Builder().build();
            this.highFreqSettings = new HighFreqSettings.Builder().build();
            this.tripStartDetectionSetting = null;
            this.eventConfigList = new EventConfigList.Builder().build();
            this.dvpSettings = null;
            this.replayConfig = new ReplayConfig.Builder().build();
            this.autoStartSettings = new AutoStartInfo.Builder().build();
            this.experimentId = null;
        }

        @Override
        public DetectionSettings build() {
            // Builds from the current values without checks, so any field can be null if it was
            // set that way.
            return new DetectionSettings(this);
        }
    }
}
