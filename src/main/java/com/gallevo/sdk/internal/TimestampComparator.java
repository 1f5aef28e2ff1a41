/*
 * Orders LocationPointWithTimestamp objects by ascending timestampMillis; any other argument type
 * fails with ClassCastException.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.LocationPointWithTimestamp;

import java.util.Comparator;

final class TimestampComparator implements Comparator {
    @Override
    public final int compare(Object lhs, Object rhs) {
        long timestamp1 = ((LocationPointWithTimestamp) lhs).timestampMillis;
        long timestamp2 = ((LocationPointWithTimestamp) rhs).timestampMillis;
        // Explicit comparisons avoid the overflow that subtracting two longs and narrowing to int
        // could cause.
        if (timestamp1 < timestamp2) {
            return -1;
        } else if (timestamp1 == timestamp2) {
            return 0;
        } else {
            return 1;
        }
    }
}
