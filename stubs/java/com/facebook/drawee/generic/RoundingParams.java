// Stands in for Fresco's RoundingParams (com.facebook.fresco): round corners or a circle, with an optional border.
package com.facebook.drawee.generic;

/**
 * The getters are package-private here but public in Fresco, which also offers per-corner radii.
 */
public class RoundingParams {

    private boolean roundAsCircle;
    private float cornersRadius;
    private int borderColor;
    private float borderWidth;

    public RoundingParams setRoundAsCircle(boolean roundAsCircle) {
        this.roundAsCircle = roundAsCircle;
        return this;
    }

    boolean getRoundAsCircle() {
        return roundAsCircle;
    }

    public RoundingParams setCornersRadius(float radius) {
        this.cornersRadius = radius;
        return this;
    }

    public RoundingParams setBorder(int color, float width) {
        this.borderColor = color;
        this.borderWidth = width;
        return this;
    }

    int getBorderColor() {
        return borderColor;
    }

    float getBorderWidth() {
        return borderWidth;
    }

    float getCornersRadius() {
        return cornersRadius;
    }
}
