/*
 * Direction of a turn, stored in GallevoEvent.turnDirection.
 */
package com.gallevo.sdk;

public enum GallevoTurnDirection {
    LEFT,
    RIGHT
}
