/*
 * Supplies a showcase target point at a view's top-left in window coordinates, shifted by half of
 * the given offsets, so passing the view's width and height yields its centre.
 */
package com.bradedex.xz_cidao.tool;

import android.graphics.Point;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class OffsetTarget extends ViewTarget {
    private View view;
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Returns a plain ViewTarget, not an OffsetTarget, so no offset applies.
     */
    public static ViewTarget forView(View view) {
        return new ViewTarget(view);
    }

    public static ViewTarget forViewWithOffset(View view, int offsetX, int offsetY){
        return new OffsetTarget(view, offsetX, offsetY);
    }

    public OffsetTarget(View view) {
        super(view);
        this.view = view;
    }

    public OffsetTarget(View view, int offsetX, int offsetY) {
        super(view);
        this.view = view;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public Point getPoint() {
        int[] location = new int[2];
        // Halving uses integer division: a view at (100, 200) with offsets (80, 41) gives (140,
        // 220).
        view.getLocationInWindow(location);

        // The location is the top-left of the view; add half of the offset to it
        int x = location[0] + offsetX / 2;
        int y = location[1] + offsetY / 2;
        return new Point(x, y);
    }
    
}
