/*
 * Combines two integer status codes into one.
 */
package com.gallevo.sdk.internal;

public final class StatusMerger {

    // 0 means no status; differing non-zero statuses merge into 2.
    public static int merge(int currentStatus, int newStatus) {
        if (currentStatus == newStatus) {
            return newStatus;
        }
        if (currentStatus == 0) {
            return newStatus;
        }
        if (newStatus == 0) {
            return currentStatus;
        }
        // For example, merge(1, 3) gives 2, while merge(0, 3) and merge(3, 3) both give 3.
        return 2;
    }
}
