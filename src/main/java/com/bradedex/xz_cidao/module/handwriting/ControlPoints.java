package com.bradedex.xz_cidao.module.handwriting;

/**
 * The two Bezier control points computed around one stroke point.
 */
public class ControlPoints {
    public final Point2 first;
    public final Point2 second;

    public ControlPoints(Point2 first, Point2 second) {
        this.first = first;
        this.second = second;
    }
}
