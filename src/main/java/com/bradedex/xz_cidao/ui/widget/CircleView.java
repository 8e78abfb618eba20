/*
 * Draws a ring arc clockwise from the top; setSweepAngle changes its length and redraws, and an
 * optional callback runs when a view animation on it ends.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring drawn round a role avatar; ViewRotateAnimation sweeps it from 0 to its angle.
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Starts at 360, so the ring shows whole until an animation sets a smaller sweep.
     */
    private float sweepAngle = 360;
    private Runnable animationEndCallback;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff4caf50);
        paint.setStrokeWidth(4);
    }

    public void setStokeWidth(int width) {
        paint.setStrokeWidth(width);
        invalidate();
    }

    public void setSweepAngle(float angle) {
        sweepAngle = angle;
        invalidate();
    }

    public void setAnimationEndCallback(Runnable callback) {
        animationEndCallback = callback;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // Runs after any view animation set on this view finishes, such as a ViewRotateAnimation.
        if (animationEndCallback != null) {
            animationEndCallback.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = paint.getStrokeWidth() / 2;
        // Insetting by half the stroke keeps the stroke inside the view: stroke 4 in a 100 px view
        // gives a rect from 2 to 98.
        bounds.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawArc(bounds, -90, sweepAngle, false, paint);
    }
}
