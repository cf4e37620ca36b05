// Stand-in for ARCore's Pose: a translation, with no rotation (the stand-in makes no other poses).
package com.google.ar.core;

public class Pose {

    private final float tx;
    private final float ty;
    private final float tz;

    private Pose(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    public static Pose makeTranslation(float tx, float ty, float tz) {
        return new Pose(tx, ty, tz);
    }

    public float tx() {
        return tx;
    }

    public float ty() {
        return ty;
    }

    public float tz() {
        return tz;
    }

    /** The rotation quaternion's x: 0, as the rotation is the identity. */
    public float qx() {
        return 0f;
    }

    /** The rotation quaternion's w: 1, as the rotation is the identity. */
    public float qw() {
        return 1f;
    }
}
