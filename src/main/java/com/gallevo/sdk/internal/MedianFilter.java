/*
 * Smooths a series with a sliding median: each run of windowSize consecutive values is reduced to
 * its median, and the first and last medians are then repeated to pad both ends.
 */
package com.gallevo.sdk.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MedianFilter {
    private int windowSize;

    public MedianFilter(int windowSize) {
        this.windowSize = windowSize;
    }

    public static Double median(List<Double> list) {
        double sum;
        double divisor;

        if (list == null || list.size() == 0) {
            return null;
        }

        List<Double> sorted = new ArrayList<Double>(list);
        Collections.sort(sorted);

        // An even count averages the two middle values, so [7,1,5,3] sorts to [1,3,5,7] and gives
        // (5+3)/2 = 4; [9,1,4] gives 4 directly.
        if (sorted.size() % 2 == 0) {
            sum = sorted.get(sorted.size() / 2)
                    + sorted.get((sorted.size() / 2) - 1);
            divisor = 2.0d;
        } else {
            sum = sorted.get(sorted.size() / 2);
            divisor = 1.0d;
        }

        return sum / divisor;
    }

    public final List<Double> applyMedianFilter(List<Double> list) {
        List<Double> medians = new ArrayList<Double>();
        if (windowSize == 0) {
            return medians;
        }

        // Too-short input comes back as the same list, unfiltered.
        if (list.size() < windowSize) {
            return list;
        }

        int size = list.size();
        int lastStart = size - windowSize;

        // There are lastStart + 1 windows, e.g. five values with window 3 give three medians.
        for (int i = 0; i <= lastStart; i++) {
            medians.add(median(list.subList(i, i + windowSize)));
        }

        double first = medians.get(0);
        double last = medians.get(medians.size() - 1);

        // Pad both ends so the output keeps the input's length
        for (int i = 0; i < windowSize / 2; i++) {
            medians.add(0, Double.valueOf(first));
            medians.add(medians.size() - 1, Double.valueOf(last));
        }

        return medians;
    }
}
