/*
 * Insurance period held by ActiveDriveInfo and DriveInfo.
 */
package com.gallevo.sdk;

public enum GallevoInsurancePeriod {
    Period1,
    Period2,
    Period3
}
