/*
 * Extends the platform Scroller so that each startScroll call multiplies its requested duration by
 * a settable factor, slowing down or speeding up the scrolls it drives.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {

    /**
     * A factor of 1 keeps the platform timing. A new factor applies only to scrolls started after
     * it is set.
     */
    private double scaleFactor = 1;

    public DurationScroller(Context context) {
        super(context);
    }

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @SuppressLint("NewApi")
    public DurationScroller(Context context, Interpolator interpolator, 
            boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    public void setScaleFactor(double factor) {
        scaleFactor = factor;
    }

    /**
     * The product is truncated to int: 250 ms at a factor of 1.5 becomes 375 ms.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Scale the received duration by the factor
        super.startScroll(startX, startY, dx, dy, (int)(duration * scaleFactor));
    }
}
