/*
 * Paints its own white rounded bubble and arrow behind its children, plus a translucent green fill
 * that grows from left to right over time. showWithAnimation or animateTo start the fill, hide
 * stops and clears it, and setArrowOffset moves the arrow and picks its edge.
 */
package com.bradedex.xz_cidao.ui.widget.bubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.animation.ValueAnimator;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A bubble around its children with an arrow at a given x offset. Direction 2 puts the arrow on
 * the top edge (bubble below the word), 3 on the bottom edge (bubble above the word).
 */
public class BubbleLayout extends FrameLayout {
    private static final int ARROW_SIZE = 24;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float arrowOffset;
    private int arrowDirection = 2;
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    private ValueAnimator progressAnimator;

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; without this the bubble would never be painted.
        setWillNotDraw(false);
        paint.setColor(Color.WHITE);
        progressPaint.setColor(0x3300a000);
    }

    /** Fills the bubble from elapsed/total to full over the remaining milliseconds. */
    public void animateTo(int elapsed, int total, int remain) {
        // Cancelling first means only one fill animator runs at a time.
        hide();
        // Elapsed 3000 of total 10000 with remain 7000 starts the fill at 0.3 and reaches full
        // after 7000 ms; a total of 0 starts from empty.
        progressAnimator = ValueAnimator.ofFloat(total > 0 ? (float) elapsed / total : 0f, 1f);
        // A negative remain is held at 0, giving an animation of no length.
        progressAnimator.setDuration(Math.max(0, remain));
        progressAnimator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        progressAnimator.start();
    }

    public void showWithAnimation(int elapsed, int total, int remain) {
        setVisibility(VISIBLE);
        animateTo(elapsed, total, remain);
    }

    /** Stops the progress fill and clears it. */
    public void hide() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        progress = 0;
        invalidate();
    }

    public void setArrowOffset(float offset, int direction, int unused) {
        arrowOffset = offset;
        arrowDirection = direction;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The arrow's edge is taken out of the rect, so the arrow sits in the ARROW_SIZE strip
        // outside it.
        float top = arrowDirection == 2 ? ARROW_SIZE : 0;
        float bottom = getHeight() - (arrowDirection == 3 ? ARROW_SIZE : 0);
        canvas.drawRoundRect(0, top, getWidth(), bottom, 16, 16, paint);
        // Keeps the arrow's base inside the width: width 200 with offset 190 puts the tip at 176.
        float x = Math.max(ARROW_SIZE, Math.min(arrowOffset, getWidth() - ARROW_SIZE));
        path.reset();
        // Any direction other than 2 draws the arrow on the bottom edge.
        if (arrowDirection == 2) {
            path.moveTo(x - ARROW_SIZE, top);
            path.lineTo(x, 0);
            path.lineTo(x + ARROW_SIZE, top);
        } else {
            path.moveTo(x - ARROW_SIZE, bottom);
            path.lineTo(x, getHeight());
            path.lineTo(x + ARROW_SIZE, bottom);
        }
        path.close();
        canvas.drawPath(path, paint);
        if (progress > 0) {
            canvas.drawRect(0, top, getWidth() * progress, bottom, progressPaint);
        }
    }
}
