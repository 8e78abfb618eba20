// Stands in for Fresco's ScalingUtils (com.facebook.fresco): how an image is scaled into its view's bounds.
package com.facebook.drawee.drawable;

import android.graphics.Matrix;
import android.graphics.Rect;

public class ScalingUtils {

    /**
     * Only four scale types exist here; Fresco also defines CENTER, FIT_START, FIT_END and
     * FOCUS_CROP, among others.
     */
    public interface ScaleType {

        ScaleType FIT_XY = new ScaleTypeFitXY();
        ScaleType FIT_CENTER = new ScaleTypeFitCenter();
        ScaleType CENTER_INSIDE = new ScaleTypeCenterInside();
        ScaleType CENTER_CROP = new ScaleTypeCenterCrop();

        Matrix getTransform(Matrix outTransform, Rect parentBounds, int childWidth, int childHeight,
                            float focusX, float focusY);
    }

    private abstract static class AbstractScaleType implements ScaleType {

        @Override
        public Matrix getTransform(Matrix outTransform, Rect parentBounds, int childWidth, int childHeight,
                                   float focusX, float focusY) {
            float scaleX = (float) parentBounds.width() / childWidth;
            float scaleY = (float) parentBounds.height() / childHeight;
            getTransformImpl(outTransform, parentBounds, childWidth, childHeight, scaleX, scaleY);
            return outTransform;
        }

        abstract void getTransformImpl(Matrix outTransform, Rect parentRect, int childWidth, int childHeight,
                                       float scaleX, float scaleY);

        static void scaleCentered(Matrix out, Rect parent, int childWidth, int childHeight, float scale) {
            float dx = parent.left + (parent.width() - childWidth * scale) * 0.5f;
            float dy = parent.top + (parent.height() - childHeight * scale) * 0.5f;
            out.setScale(scale, scale);
            out.postTranslate(Math.round(dx), Math.round(dy));
        }
    }

    private static class ScaleTypeFitXY extends AbstractScaleType {
        @Override
        void getTransformImpl(Matrix out, Rect parent, int childWidth, int childHeight, float scaleX, float scaleY) {
            out.setScale(scaleX, scaleY);
            out.postTranslate(parent.left, parent.top);
        }
    }

    private static class ScaleTypeFitCenter extends AbstractScaleType {
        @Override
        void getTransformImpl(Matrix out, Rect parent, int childWidth, int childHeight, float scaleX, float scaleY) {
            scaleCentered(out, parent, childWidth, childHeight, Math.min(scaleX, scaleY));
        }
    }

    private static class ScaleTypeCenterInside extends AbstractScaleType {
        @Override
        void getTransformImpl(Matrix out, Rect parent, int childWidth, int childHeight, float scaleX, float scaleY) {
            scaleCentered(out, parent, childWidth, childHeight, Math.min(1f, Math.min(scaleX, scaleY)));
        }
    }

    private static class ScaleTypeCenterCrop extends AbstractScaleType {
        @Override
        void getTransformImpl(Matrix out, Rect parent, int childWidth, int childHeight, float scaleX, float scaleY) {
            scaleCentered(out, parent, childWidth, childHeight, Math.max(scaleX, scaleY));
        }
    }
}
