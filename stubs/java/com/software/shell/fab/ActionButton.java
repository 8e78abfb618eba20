// Stands in for shell-software's floating ActionButton (com.software.shell.fab): a round button of its colour (its
// pressed colour while pressed) with an image in the middle, shown and hidden with its animations.
package com.software.shell.fab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class ActionButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private State state = State.NORMAL;
    private int buttonColor = 0xFFFF9800;
    private int buttonColorPressed = 0xFFF57C00;
    private Drawable image;
    private float imageSize;
    private Animation showAnimation;
    private Animation hideAnimation;

    public ActionButton(Context context) {
        super(context);
        init();
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // XML attributes are not read here, unlike the library, which takes colours, size, image
        // and animations from its own attributes.
        init();
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        imageSize = 24 * getResources().getDisplayMetrics().density;
        setClickable(true);
    }

    public void show() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            if (showAnimation != null) startAnimation(showAnimation);
        }
    }

    public void hide() {
        if (getVisibility() == VISIBLE) {
            if (hideAnimation != null) startAnimation(hideAnimation);
            setVisibility(INVISIBLE);
        }
    }

    public void setState(State state) {
        this.state = state;
        invalidate();
    }

    public void setButtonColor(int buttonColor) {
        this.buttonColor = buttonColor;
        invalidate();
    }

    public void setButtonColorPressed(int buttonColorPressed) {
        this.buttonColorPressed = buttonColorPressed;
        invalidate();
    }

    public void setImageDrawable(Drawable image) {
        this.image = image;
        invalidate();
    }

    public void setImageResource(int resId) {
        setImageDrawable(getContext().getDrawable(resId));
    }

    public void setImageBitmap(Bitmap bitmap) {
        setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    /** Image size in density-independent pixels. */
    public void setImageSize(float size) {
        this.imageSize = size * getResources().getDisplayMetrics().density;
        invalidate();
    }

    public void setShowAnimation(Animation animation) {
        this.showAnimation = animation;
    }

    public void setShowAnimation(Animations animation) {
        this.showAnimation = animation.load(getContext());
    }

    public void setHideAnimation(Animations animation) {
        this.hideAnimation = animation.load(getContext());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setState(State.PRESSED);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setState(State.NORMAL);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        // A fixed 56 dp square here; the library also has a smaller mini type and leaves room for
        // its shadow.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setColor(state == State.PRESSED ? buttonColorPressed : buttonColor);
        // Only a flat circle is drawn, while the library can also draw a shadow, a stroke and a
        // ripple.
        canvas.drawCircle(cx, cy, Math.min(cx, cy), paint);
        if (image != null) {
            int half = (int) (imageSize / 2);
            image.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            image.draw(canvas);
        }
    }

    public enum State {
        NORMAL,
        PRESSED
    }

    public enum Animations {
        NONE,
        /**
         * Only these three scale animations exist, built in code, while the library also offers
         * fades and others from animation resources.
         */
        SCALE_UP,
        SCALE_DOWN;

        Animation load(Context context) {
            if (this == NONE) return null;
            float from = this == SCALE_UP ? 0f : 1f;
            Animation scale = new ScaleAnimation(from, 1f - from, from, 1f - from,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(200);
            return scale;
        }
    }
}
