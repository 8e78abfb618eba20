// Stand-in for com.google.android.material.snackbar.Snackbar (Material Components): a bar with a message and
// an optional action button, shown at the bottom of the nearest CoordinatorLayout or content frame.
package com.google.android.material.snackbar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Shows bars without the library's shared queue, so several can be on screen at once, and without
 * its slide animation.
 */
public class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final ViewGroup mParent;
    private final LinearLayout mView;
    private final Button mAction;
    private final int mDuration;
    private final Runnable mDismiss = this::dismiss;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        mParent = parent;
        mDuration = duration;
        float density = parent.getResources().getDisplayMetrics().density;
        int pad = Math.round(12 * density);
        mView = new LinearLayout(parent.getContext());
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setPadding(pad, pad / 2, pad, pad / 2);
        mView.setBackgroundColor(0xff323232);
        TextView message = new TextView(parent.getContext());
        message.setText(text);
        message.setTextColor(Color.WHITE);
        mView.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mAction = new Button(parent.getContext());
        mAction.setBackground(null);
        mAction.setVisibility(View.GONE);
        mView.addView(mAction);
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup fallback = null;
        View v = view;
        while (v != null) {
            if (v instanceof CoordinatorLayout) return new Snackbar((ViewGroup) v, text, duration);
            if (v instanceof FrameLayout) {
                if (v.getId() == android.R.id.content) return new Snackbar((ViewGroup) v, text, duration);
                fallback = (ViewGroup) v;
            }
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        if (fallback == null) throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        return new Snackbar(fallback, text, duration);
    }

    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        mAction.setText(text);
        mAction.setVisibility(text == null || listener == null ? View.GONE : View.VISIBLE);
        mAction.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        return this;
    }

    public Snackbar setActionTextColor(int color) {
        mAction.setTextColor(color);
        return this;
    }

    public View getView() {
        return mView;
    }

    public void show() {
        if (mView.getParent() == null) {
            // Plain FrameLayout params are used even inside a CoordinatorLayout, so the bar cannot
            // be swiped away as the library's can.
            mParent.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        mView.removeCallbacks(mDismiss);
        if (mDuration != LENGTH_INDEFINITE) mView.postDelayed(mDismiss, mDuration == LENGTH_SHORT ? 1500 : mDuration == LENGTH_LONG ? 2750 : mDuration);
    }

    public void dismiss() {
        mView.removeCallbacks(mDismiss);
        if (mView.getParent() != null) mParent.removeView(mView);
    }
}
