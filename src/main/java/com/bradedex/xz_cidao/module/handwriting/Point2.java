package com.bradedex.xz_cidao.module.handwriting;

/**
 * A stroke point on the handwriting canvas.
 */
public class Point2 {
    public final float x;
    public final float y;

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float distanceTo(Point2 other) {
        return (float) Math.hypot(other.x - x, other.y - y);
    }
}
