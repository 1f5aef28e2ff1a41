/*
 * Rating for each category in DriveInfo.EventRatings, or NOT_AVAILABLE.
 */
package com.gallevo.sdk;

public enum GallevoStarRating {
    ONE,
    TWO,
    THREE,
    FOUR,
    FIVE,
    NOT_AVAILABLE
}
