// Stands in for Fresco's GenericDraweeHierarchy (com.facebook.fresco): one drawable that shows the placeholder, the
// loaded image, or the failure/retry image, each in its scale type, clipped by the rounding params.
package com.facebook.drawee.generic;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeHierarchy;

public class GenericDraweeHierarchy implements DraweeHierarchy {

    private final GenericDraweeHierarchyBuilder builder;
    private final RootDrawable root = new RootDrawable();
    private Drawable current;
    private ScalingUtils.ScaleType currentScaleType;

    GenericDraweeHierarchy(GenericDraweeHierarchyBuilder builder) {
        this.builder = builder;
        reset();
    }

    @Override
    public Drawable getTopLevelDrawable() {
        return root;
    }

    public void reset() {
        show(builder.placeholderImage, builder.placeholderImageScaleType);
    }

    /**
     * Progress and immediate are ignored: the drawable replaces the shown one at once, without
     * Fresco's fade-in or progress bar update.
     */
    public void setImage(Drawable drawable, float progress, boolean immediate) {
        show(drawable, builder.actualImageScaleType);
    }

    /**
     * With no failure image set this shows nothing, whereas Fresco falls back to the placeholder;
     * setRetry likewise shows nothing without a retry image.
     */
    public void setFailure(Throwable throwable) {
        show(builder.failureImage, builder.failureImageScaleType);
    }

    public void setRetry(Throwable throwable) {
        show(builder.retryImage, builder.retryImageScaleType);
    }

    private void show(Drawable drawable, ScalingUtils.ScaleType scaleType) {
        current = drawable;
        currentScaleType = scaleType;
        root.invalidateSelf();
    }

    private class RootDrawable extends Drawable {

        private final Matrix matrix = new Matrix();
        private final Path clip = new Path();
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (current == null || bounds.isEmpty()) return;
            RoundingParams rounding = builder.roundingParams;
            int save = canvas.save();
            RectF rect = new RectF(bounds);
            if (rounding != null) {
                clip.reset();
                if (rounding.getRoundAsCircle()) {
                    clip.addCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) / 2, Path.Direction.CW);
                } else {
                    clip.addRoundRect(rect, rounding.getCornersRadius(), rounding.getCornersRadius(), Path.Direction.CW);
                }
                canvas.clipPath(clip);
            }
            int w = current.getIntrinsicWidth();
            int h = current.getIntrinsicHeight();
            if (w <= 0 || h <= 0) {
                current.setBounds(bounds);
            } else {
                current.setBounds(0, 0, w, h);
                currentScaleType.getTransform(matrix, bounds, w, h, 0.5f, 0.5f);
                canvas.concat(matrix);
            }
            current.draw(canvas);
            canvas.restoreToCount(save);
            if (rounding != null && rounding.getBorderWidth() > 0) {
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setColor(rounding.getBorderColor());
                borderPaint.setStrokeWidth(rounding.getBorderWidth());
                float inset = rounding.getBorderWidth() / 2;
                rect.inset(inset, inset);
                if (rounding.getRoundAsCircle()) {
                    canvas.drawCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) / 2, borderPaint);
                } else {
                    canvas.drawRoundRect(rect, rounding.getCornersRadius(), rounding.getCornersRadius(), borderPaint);
                }
            }
        }

        /**
         * Alpha and color filter are dropped, unlike Fresco, whose top-level drawable passes them
         * on to its layers.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
