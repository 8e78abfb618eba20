// Stands in for Fresco's DraweeView (com.facebook.fresco): an ImageView that shows its hierarchy's drawable, lets its
// controller load into it while attached, and keeps a width/height aspect ratio when one is set.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.interfaces.DraweeHierarchy;

public class DraweeView<DH extends DraweeHierarchy> extends ImageView {

    private DH hierarchy;
    private DraweeController controller;
    private float aspectRatio;
    private boolean attached;

    public DraweeView(Context context) {
        super(context);
        init(context);
    }

    public DraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Fresco is initialized on first use here, whereas Fresco's SimpleDraweeView fails unless
     * Fresco.initialize was called beforehand.
     */
    private void init(Context context) {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(context);
        }
    }

    public void setHierarchy(DH hierarchy) {
        this.hierarchy = hierarchy;
        if (controller != null) {
            controller.setHierarchy(hierarchy);
        }
        super.setImageDrawable(hierarchy.getTopLevelDrawable());
    }

    public DH getHierarchy() {
        return hierarchy;
    }

    public void setController(DraweeController draweeController) {
        if (controller != null && attached) {
            controller.onDetach();
        }
        controller = draweeController;
        if (controller != null) {
            controller.setHierarchy(hierarchy);
            if (attached) controller.onAttach();
        }
        super.setImageDrawable(hierarchy == null ? null : hierarchy.getTopLevelDrawable());
    }

    public DraweeController getController() {
        return controller;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // the controller goes without the hierarchy's drawable set in between: ImageView would drop the bitmap
        // that setImageBitmap passes in its own drawable
        if (controller != null && attached) controller.onDetach();
        controller = null;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        setController(null);
        super.setImageResource(resId);
    }

    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio != this.aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    /**
     * Attach follows the window only; Fresco's holder also detaches the controller while the
     * view's drawable is not visible and during a temporary detach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (controller != null) controller.onAttach();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        if (controller != null) controller.onDetach();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (controller != null && controller.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (aspectRatio > 0 && lp != null) {
            if (lp.height == 0 || lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = (int) ((width - getPaddingLeft() - getPaddingRight()) / aspectRatio
                        + getPaddingTop() + getPaddingBottom());
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else if (lp.width == 0 || lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                int width = (int) ((height - getPaddingTop() - getPaddingBottom()) * aspectRatio
                        + getPaddingLeft() + getPaddingRight());
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
