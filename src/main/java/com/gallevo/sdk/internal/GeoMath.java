/*
 * Computes the great-circle distance in meters between two latitude/longitude points, using the
 * haversine formula on a sphere of radius 6371000 m.
 */
package com.gallevo.sdk.internal;

public final class GeoMath {

    public static double haversineDistance(double previousLatitude, double previousLongitude, double latitude, double longitude) {

        double distLat = Math.toRadians(latitude - previousLatitude);
        double distLong = Math.toRadians(longitude - previousLongitude);

        double sqLatSinVal = (Math.sin(distLat / 2) * Math.sin(distLat / 2));
        double squareLongSinVal = Math.sin(distLong / 2) * Math.sin(distLong / 2);
        double haversine = sqLatSinVal + squareLongSinVal
                * Math.cos(Math.toRadians(previousLatitude)) * Math.cos(Math.toRadians(latitude));
        double sqrtHaversine = Math.sqrt(haversine);
        double sqrtOneMinusHaversine = Math.sqrt(1 - haversine);
        double halfCentralAngle = Math.atan2(sqrtHaversine, sqrtOneMinusHaversine);

        // Example: a 1 degree latitude change at equal longitude gives a half angle of 0.0087266
        // rad, which is about 111195 m.
        double distanceMeters = (halfCentralAngle * 2 * 6371000);

        return distanceMeters;
    }

}
