/*
 * Drives a CircleView's sweep from an Animation, so the ring grows in step with the animation's
 * interpolated time.
 */
package com.bradedex.xz_cidao.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.bradedex.xz_cidao.ui.widget.CircleView;

/**
 * Sweeps a CircleView's ring from 0 to the given angle.
 */
public class ViewRotateAnimation extends Animation {
    private final CircleView view;
    private final int angle;

    public ViewRotateAnimation(View view, int angle) {
        // Any view other than a CircleView throws ClassCastException here.
        this.view = (CircleView) view;
        this.angle = angle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime runs from 0 to 1, so angle 270 at 0.5 sweeps 135 degrees.
        view.setSweepAngle(angle * interpolatedTime);
    }
}
