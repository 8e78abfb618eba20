// Stands in for ShowcaseView (com.github.amlcurran.showcaseview): a dimmed overlay on the activity's window that leaves
// a circle around the target clear (touches there reach the views below) and shows a title, a text and a button that
// hides it.
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

/**
 * Appears and disappears at once, where the library fades the overlay in and out.
 */
public class ShowcaseView extends FrameLayout {

    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView titleView;
    private final TextView textView;
    private final LinearLayout textBlock;
    private Button endButton;
    private Target target;

    private ShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        textBlock.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textBlock.addView(titleView);
        textBlock.addView(textView);
        addView(textBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setEndButton(new Button(context));
        endButton.setText(android.R.string.ok);
        setVisibility(GONE);
    }

    private void setEndButton(Button button) {
        if (endButton != null) removeView(endButton);
        endButton = button;
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        lp.setMargins(margin, margin, margin, margin);
        addView(endButton, lp);
        endButton.setOnClickListener(v -> hide());
    }

    public void setButtonText(CharSequence text) {
        endButton.setText(text);
    }

    public void hideButton() {
        endButton.setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Point point = target == null ? null : target.getPoint();
        if (point == null) return true;
        int[] self = new int[2];
        getLocationInWindow(self);
        float dx = event.getX() + self[0] - point.x;
        float dy = event.getY() + self[1] - point.y;
        return dx * dx + dy * dy > radius() * radius();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Point point = target == null ? null : target.getPoint();
        if (point != null) {
            int h = textBlock.getMeasuredHeight();
            int y = point.y < (bottom - top) / 2 ? point.y + radius() : point.y - radius() - h;
            textBlock.layout(0, Math.max(0, y), right - left, Math.max(0, y) + h);
        }
    }

    private int radius() {
        return (int) (64 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xCC000000);
        Point point = target == null ? null : target.getPoint();
        if (point != null) {
            int[] self = new int[2];
            getLocationInWindow(self);
            canvas.drawCircle(point.x - self[0], point.y - self[1], radius(), clearPaint);
        }
    }

    public static class Builder {

        private final Activity activity;
        private final ShowcaseView showcaseView;

        public Builder(Activity activity) {
            this.activity = activity;
            this.showcaseView = new ShowcaseView(activity);
        }

        /**
         * Does nothing here, so every showcase draws the same cleared circle, while the library
         * switches to its newer drawer.
         */
        public Builder withNewStyleShowcase() {
            return this;
        }

        public Builder setTarget(Target target) {
            showcaseView.target = target;
            return this;
        }

        /**
         * The theme is ignored here, while the library applies the overlay, text and button
         * attributes from it.
         */
        public Builder setStyle(int theme) {
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            showcaseView.titleView.setText(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.textView.setText(text);
            return this;
        }

        public Builder replaceEndButton(int buttonResourceId) {
            View view = LayoutInflater.from(activity).inflate(buttonResourceId, showcaseView, false);
            // A layout that is not a Button is dropped silently here, while the library throws
            // IllegalArgumentException for it.
            if (view instanceof Button) {
                showcaseView.setEndButton((Button) view);
            }
            return this;
        }

        public ShowcaseView build() {
            ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
            parent.addView(showcaseView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            showcaseView.show();
            return showcaseView;
        }
    }
}
