package com.gallevo.sdk.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MedianFilter {
    private int windowSize;

    public MedianFilter(int windowSize) {
        this.windowSize = windowSize;
    }

    /**
     * Sorts a copy, so the caller's list order is untouched. Even sizes average the two middle
     * values. Example: [4, 1, 3, 2] gives 2.5. Null or empty input gives null.
     */
    public static Double median(List<Double> list) {
        double sum;
        double divisor;

        if (list == null || list.size() == 0) {
            return null;
        }

        ArrayList arrayList = new ArrayList(list);
        Collections.sort(arrayList);

        if (arrayList.size() % 2 == 0) {
            sum = ((Double) arrayList.get(arrayList.size() / 2)).doubleValue()
                    + ((Double) arrayList.get((arrayList.size() / 2) - 1)).doubleValue();
            divisor = 2.0d;
        } else {
            sum = ((Double) arrayList.get(arrayList.size() / 2)).doubleValue();
            divisor = 1.0d;
        }

        return sum / divisor;
    }

    /**
     * Sliding-window medians. A window of 0 gives an empty list. A list shorter than the window is
     * returned itself, unfiltered. Example: size 5 and window 3 give 3 medians, for starts 0 to 2,
     * before padding.
     */
    public final List<Double> applyMedianFilter(List<Double> list) {
        ArrayList arrayList = new ArrayList();
        if (windowSize == 0) {
            return arrayList;
        }

        if (list.size() < windowSize) {
            return list;
        }

        int size = list.size();
        int window = windowSize;
        // lastStart is the last valid window start, so the loop below includes it.
        int lastStart = size - window;

        for (int i = 0; i <= lastStart; i++) {
            arrayList.add(median(list.subList(i, i + windowSize)));
        }

        double first = ((Double) arrayList.get(0)).doubleValue();
        double last = ((Double) arrayList.get(arrayList.size() - 1)).doubleValue();

        // Pad both ends so the output keeps the input's length
        for (int i = 0; i < windowSize / 2; i++) {
            arrayList.add(0, Double.valueOf(first));
            arrayList.add(arrayList.size() - 1, Double.valueOf(last));
        }

        return arrayList;
    }
}
