/*
 * Kind of a finished drive, stored in DriveInfo.driveType.
 */
package com.gallevo.sdk;

public enum GallevoDriveType {
    DRIVE,
    INVALID,
    NON_DRIVING
}
