// Stands in for materialish-progress's ProgressWheel (com.pnikosis:materialish-progress): a circular progress bar that
// draws a rim and an arc for its progress, or a turning arc while it spins.
package com.pnikosis.materialishprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();
    private float spinSpeed = 230f;
    private float progress;
    private float targetProgress;
    private boolean spinning;
    private long lastTime;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // XML attributes are not read here, unlike the library, which takes its colours and other
        // settings from its matProg_ attributes.
        init();
    }

    private void init() {
        float width = 4 * getResources().getDisplayMetrics().density;
        barPaint.setColor(0xAA000000);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        rimPaint.setColor(0x00FFFFFF);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
    }

    public void setBarColor(int barColor) {
        barPaint.setColor(barColor);
        invalidate();
    }

    public void setRimColor(int rimColor) {
        rimPaint.setColor(rimColor);
        invalidate();
    }

    /** Speed in full turns per second, as the library takes it. */
    public void setSpinSpeed(float spinSpeed) {
        this.spinSpeed = spinSpeed * 360f;
    }

    public void spin() {
        lastTime = SystemClock.uptimeMillis();
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        progress = 0f;
        targetProgress = 0f;
        invalidate();
    }

    public void setProgress(float progress) {
        spinning = false;
        targetProgress = Math.min(progress, 1f) * 360f;
        lastTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void setInstantProgress(float progress) {
        spinning = false;
        this.progress = this.targetProgress = Math.min(progress, 1f) * 360f;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = barPaint.getStrokeWidth();
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        circleBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(circleBounds, 360, 360, false, rimPaint);
        long now = SystemClock.uptimeMillis();
        float delta = (now - lastTime) * spinSpeed / 1000f;
        lastTime = now;
        if (spinning) {
            progress = (progress + delta) % 360f;
            // The spinning arc keeps a fixed 40 degrees here, while the library's arc grows and
            // shrinks as it turns.
            canvas.drawArc(circleBounds, progress - 90, 40, false, barPaint);
            postInvalidateOnAnimation();
        } else {
            if (progress != targetProgress) {
                // Progress moves toward its target in a straight line at the spin speed, while the
                // library eases it by default.
                progress = progress < targetProgress ? Math.min(progress + delta, targetProgress)
                        : Math.max(progress - delta, targetProgress);
                postInvalidateOnAnimation();
            }
            canvas.drawArc(circleBounds, -90, progress, false, barPaint);
        }
    }
}
