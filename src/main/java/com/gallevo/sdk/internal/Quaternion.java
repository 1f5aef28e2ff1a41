/*
 * An immutable quaternion (w, x, y, z) with a Hamilton product and an inverse.
 */
package com.gallevo.sdk.internal;

import java.io.Serializable;

public final class Quaternion implements Serializable {
    static final double EPSILON = Double.longBitsToDouble(4503599627370496L);
    final double w;
    final double x;
    final double y;
    final double z;

    public Quaternion(double w, double x, double y, double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Hamilton product, where order matters: i times j gives (0,0,0,1) but j times i gives
     * (0,0,0,-1).
     */
    static Quaternion multiply(Quaternion left, Quaternion right) {
        double w = left.w;
        double x = left.x;
        double y = left.y;
        double z = left.z;
        double w1 = right.w;
        double x1 = right.x;
        double y1 = right.y;
        double z1 = right.z;
        return new Quaternion((w * w1) - (x * x1) - (y * y1) - (z * z1), (w * x1) + (x * w1) + (y * z1) - (z * y1), (w * y1) - (x * z1) + (y * w1) + (z * x1), (w * z1) + (x * y1) - (y * x1) + (z * w1));
    }

    /**
     * The conjugate divided by the squared norm, e.g. (2,0,0,0) becomes (0.5,0,0,0); below EPSILON
     * the quaternion itself is returned instead of dividing by a near-zero norm.
     */
    public final Quaternion inverse() {
        double w = this.w;
        double x = this.x;
        double y = this.y;
        double z = this.z;
        double normSquared = (w * w) + (x * x) + (y * y) + (z * z);
        if (normSquared < EPSILON) {
            return this;
        }
        return new Quaternion(w / normSquared, (-x) / normSquared, (-y) / normSquared, (-z) / normSquared);
    }
}
