/*
 * Scales the whole view from a two-finger gesture while zooming is on. The second finger's arrival
 * records the finger distance and the current scale, and each later move scales by the ratio of
 * the new distance to that starting one. Touches with any other finger count, or with zooming off,
 * go to the base view.
 */
package com.bradedex.xz_cidao.ui.widget.zoomable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeView;

/**
 * A drawee view that scales its image with a pinch while zooming is on.
 */
public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {
    private boolean zoomable = true;
    private float startSpan;
    private float startScale = 1f;

    public ZoomableDraweeView(Context context) {
        super(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomable && event.getPointerCount() == 2) {
            // The distance between the two fingers, which is the only input to the new scale.
            float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                startSpan = span;
                startScale = getScaleX();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && startSpan > 0) {
                // Example: a start span of 100 px at scale 1.5 and a span now of 50 px give 0.75,
                // which is clamped up to 1, so the view never shrinks below its normal size.
                float scale = Math.max(1f, startScale * span / startSpan);
                setScaleX(scale);
                setScaleY(scale);
            }
            // Every two-finger event is consumed here, including ones that are neither a
            // pointer-down nor a move, so the base view never sees them.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
