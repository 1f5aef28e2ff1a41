/*
 * Enumerates trip event kinds, each tied to a fixed integer code, and maps codes back to
 * constants. Codes form two blocks, 0 to 18 and 100 to 113, and values between or beyond them have
 * no constant.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

public enum EventType implements ValueProvider {
    UserReported(0),
    AggressiveAcceleration(1),
    HardBrake(2),
    HardLeftTurn(3),
    HardRightTurn(4),
    HardUTurn(5),
    AggressiveLaneChange(6),
    PhoneUse(7),
    MeteredTrip(8),
    OverSpeeding(9),
    DataCollectionState(10),
    Tailgating(11),
    Accident(12),
    NearAccident(13),
    Debug(14),
    MissingTripSection(15),
    DeviceInMount(16),
    PhoneTap(17),
    HardTurn(18),
    /**
     * The second block starts at 100; a new code must also be added to the matching block of the
     * switch in fromValue.
     */
    LaneChange(100),
    RumbleStrip(101),
    ForcedBrake(102),
    StopSign(103),
    EntryRamp(104),
    ExitRamp(105),
    Distraction(106),
    MildAcceleration(107),
    MildBrake(108),
    PhoneUseByDriver(109),
    MildLeftTurn(110),
    MildRightTurn(111),
    PhoneDrop(112),
    Crash(113);
    
    /**
     * The integer EventTypeStruct writes as field 1 and decodes again through fromValue.
     */
    public final int value;

    private EventType(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return this.value;
    }

    /**
     * Inverse of value: fromValue(105) returns ExitRamp, and fromValue(x.value) gives back x for
     * every constant.
     */
    @Nullable
    public static EventType fromValue(int value) {
        // The outer switch covers 0 to 18; its default hands every other code to the inner switch
        // for the 100 block.
        switch (value) {
            case 0:
                return UserReported;
            case 1:
                return AggressiveAcceleration;
            case 2:
                return HardBrake;
            case 3:
                return HardLeftTurn;
            case 4:
                return HardRightTurn;
            case 5:
                return HardUTurn;
            case 6:
                return AggressiveLaneChange;
            case 7:
                return PhoneUse;
            case 8:
                return MeteredTrip;
            case 9:
                return OverSpeeding;
            case 10:
                return DataCollectionState;
            case 11:
                return Tailgating;
            case 12:
                return Accident;
            case 13:
                return NearAccident;
            case 14:
                return Debug;
            case 15:
                return MissingTripSection;
            case 16:
                return DeviceInMount;
            case 17:
                return PhoneTap;
            case 18:
                return HardTurn;
            default:
                switch (value) {
                    case 100:
                        return LaneChange;
                    case 101:
                        return RumbleStrip;
                    case 102:
                        return ForcedBrake;
                    case 103:
                        return StopSign;
                    case 104:
                        return EntryRamp;
                    case 105:
                        return ExitRamp;
                    case 106:
                        return Distraction;
                    case 107:
                        return MildAcceleration;
                    case 108:
                        return MildBrake;
                    case 109:
                        return PhoneUseByDriver;
                    case 110:
                        return MildLeftTurn;
                    case 111:
                        return MildRightTurn;
                    case 112:
                        return PhoneDrop;
                    case 113:
                        return Crash;
                    default:
                        // Unknown codes such as 19 or 99 give null rather than an exception, and
                        // EventTypeStruct's decoder stores that null as is.
                        return null;
                }
        }
    }
}
