/*
 * Computes the arithmetic mean of a list of Doubles; a null or empty list yields null rather than
 * NaN.
 */
package com.gallevo.sdk.internal;

import java.util.List;

public final class Averages {
    public static Double average(List<Double> list) {
        if (list == null || list.size() == 0) {
            return null;
        }

        double sum = 0.0d;
        for (Double value : list) {
            sum += value.doubleValue();
        }
        double size = list.size();

        return sum / size;
    }
}
