/*
 * User mode reported for a finished drive in DriveInfo.userMode.
 */
package com.gallevo.sdk;

public enum GallevoUserMode {
    DRIVER,
    PASSENGER
}
