/*
 * Kinds of GallevoEvent; also the keys of Gallevo.getEnabledEventTypes.
 */
package com.gallevo.sdk;

public enum GallevoEventType {
    AGGRESSIVE_ACCELERATION,
    COLLISION,
    HARD_BRAKE,
    HARD_TURN,
    PHONE_HANDLING,
    PHONE_SCREEN_INTERACTION,
    SPEEDING
}
