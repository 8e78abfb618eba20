/*
 * Keeps page changes inside an optional window from rangeStart to rangeEnd, with -1 meaning no
 * window, and blocks touch swiping when scrolling is off or the window is a single page.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager whose swiping can be turned off, and whose pages can be held to a range or to one page.
 */
public class HorizontalLockViewPager extends ViewPager {
    private boolean scrollable = true;
    private int rangeStart = -1;
    private int rangeEnd = -1;

    public HorizontalLockViewPager(Context context) {
        super(context);
    }

    public HorizontalLockViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setScrollRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
        // Moves to start when the current page falls outside the new window, without a scroll
        // animation.
        if (getCurrentItem() < start || getCurrentItem() > end) {
            super.setCurrentItem(start, false);
        }
    }

    public void clearScrollRange() {
        rangeStart = -1;
        rangeEnd = -1;
    }

    /**
     * A window of one page also turns off swiping, through canSwipe.
     */
    public void lockToPage(int page) {
        setScrollRange(page, page);
        super.setCurrentItem(page, false);
    }

    private int clamp(int item) {
        if (rangeStart < 0) {
            return item;
        }
        // A range of 2 to 4 turns 7 into 4 and 0 into 2.
        return Math.max(rangeStart, Math.min(rangeEnd, item));
    }

    @Override
    public void setCurrentItem(int item) {
        // Both setCurrentItem overloads clamp, so code can't jump outside the window.
        super.setCurrentItem(clamp(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(clamp(item), smoothScroll);
    }

    private boolean canSwipe() {
        return scrollable && (rangeStart < 0 || rangeStart != rangeEnd);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false when swiping is off leaves touches to the child views instead of
        // dragging the pager.
        return canSwipe() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canSwipe() && super.onTouchEvent(ev);
    }
}
