/*
 * Phone position reported for a finished drive in DriveInfo.phonePosition.
 */
package com.gallevo.sdk;

public enum PhonePosition {
    MOUNT,
    UNKNOWN
}
