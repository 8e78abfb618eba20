/*
 * Holds the four points of a cubic Bezier segment and evaluates it, per coordinate at a parameter
 * t or as an estimated arc length.
 */
package com.bradedex.xz_cidao.module.handwriting;

public class BezierCurve {
    public Point2 startPoint;
    public Point2 controlPoint1;
    public Point2 controlPoint2;
    public Point2 endPoint;

    public BezierCurve(Point2 startPoint, Point2 controlPoint1, Point2 controlPoint2, Point2 endPoint) {
        this.startPoint = startPoint;
        this.controlPoint1 = controlPoint1;
        this.controlPoint2 = controlPoint2;
        this.endPoint = endPoint;
    }

    /**
     * Samples t = 0, 0.1, …, 1 and sums the ten chord lengths between neighbours; the sum is
     * truncated to a whole number, so any curve shorter than 1 returns 0.
     */
    public float approximateLength() {
        final int pointCount = 10;
        double approximateLength = 0;
        double px = 0;
        double py = 0;
        for (int i = 0; i <= pointCount; i++) {
            float t = (float) i / pointCount;
            double x = bezierCoordinate(t, startPoint.x, controlPoint1.x, controlPoint2.x, endPoint.x);
            double y = bezierCoordinate(t, startPoint.y, controlPoint1.y, controlPoint2.y, endPoint.y);

            if (i > 0) {
                double xDiff = x - px;
                double yDiff = y - py;

                approximateLength += Math.sqrt(xDiff * xDiff + yDiff * yDiff);
            }

            px = x;
            py = y;
        }
        return (int) approximateLength;
    }

    /**
     * Cubic Bernstein form with u = 1 - t: t = 0 yields start, t = 1 yields end.
     */
    public double bezierCoordinate(float t, float start, float control1, float control2, float end) {
        double td = t;
        double u = 1.0 - td;
        return start * u * u * u + control1 * 3.0 * u * u * td + control2 * 3.0 * u * td * td + end * t * t * t;
    }
}
