/*
 * Translates between the public event enum that apps see and the internal event enum, in both
 * directions, pairing each of seven public values with one internal value. The reverse lookup
 * returns null for an internal value with no public partner. The forward lookup throws for a
 * public value it has no case for.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.Nullable;

import com.gallevo.sdk.GallevoEventType;

/**
 * Maps public event types to internal ones and back.
 */
public final class EventTypeMapper {
    private EventTypeMapper() {
    }

    /**
     * A null argument throws NullPointerException at the switch before any case is tried. A public
     * value with no case here reaches the default and throws IllegalArgumentException.
     */
    public static EventType toInternal(GallevoEventType eventType) {
        switch (eventType) {
            case AGGRESSIVE_ACCELERATION:
                return EventType.AggressiveAcceleration;
            case COLLISION:
                return EventType.Accident;
            case HARD_BRAKE:
                return EventType.HardBrake;
            case HARD_TURN:
                return EventType.HardTurn;
            case PHONE_HANDLING:
                return EventType.PhoneUse;
            case PHONE_SCREEN_INTERACTION:
                return EventType.PhoneTap;
            case SPEEDING:
                return EventType.OverSpeeding;
            default:
                throw new IllegalArgumentException("Unknown event type " + eventType);
        }
    }

    /**
     * Null for internal types that are not reported to the app.
     */
    @Nullable
    public static GallevoEventType toPublicEventType(EventType eventType) {
        // This is the inverse of toInternal for the seven paired values, so
        // toPublicEventType(toInternal(x)) returns x for each of them. A null argument throws
        // NullPointerException rather than reaching the null default.
        switch (eventType) {
            case AggressiveAcceleration:
                return GallevoEventType.AGGRESSIVE_ACCELERATION;
            case Accident:
                return GallevoEventType.COLLISION;
            case HardBrake:
                return GallevoEventType.HARD_BRAKE;
            case HardTurn:
                return GallevoEventType.HARD_TURN;
            case PhoneUse:
                return GallevoEventType.PHONE_HANDLING;
            case PhoneTap:
                return GallevoEventType.PHONE_SCREEN_INTERACTION;
            case OverSpeeding:
                return GallevoEventType.SPEEDING;
            default:
                return null;
        }
    }
}
