/*
 * Lets a caller pick the shown frame of an AnimationDrawable by time, or pause and resume any
 * Animatable drawable; other drawables are left alone.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the frame of a frame animation that plays at the given time in milliseconds.
     */
    public void setMovieTime(int time) {
        Drawable drawable = getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) drawable;
            int frame = 0;
            // Adds up frame durations until they pass the time: with frames of 100 ms each, time
            // 150 picks frame 1. A time past the total stops at the last frame, and a negative
            // time shows frame 0.
            for (int elapsed = 0; frame < animation.getNumberOfFrames() - 1; frame++) {
                elapsed += animation.getDuration(frame);
                if (elapsed > time) {
                    break;
                }
            }
            animation.selectDrawable(frame);
        }
    }

    public void setPaused(boolean paused) {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            if (paused) {
                ((Animatable) drawable).stop();
            } else {
                ((Animatable) drawable).start();
            }
        }
    }
}
