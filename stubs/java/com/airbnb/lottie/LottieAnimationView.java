// Stands in for Lottie's LottieAnimationView (com.airbnb.android:lottie), a renderer: it reads the animation's frame
// range and rate from the raw JSON and runs its timeline (frames, speed, repeat, loop), but draws no vector frames.
package com.airbnb.lottie;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class LottieAnimationView extends ImageView {

    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float startFrame;
    private float endFrame;
    private float frameRate = 30f;
    private float minProgress;
    private float maxProgress = 1f;
    private float speed = 1f;

    public LottieAnimationView(Context context) {
        super(context);
    }

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LottieAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAnimation(int rawRes) {
        try (InputStream in = getResources().openRawResource(rawRes);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The raw file is read and parsed on the calling thread, while Lottie loads raw
            // resources asynchronously.
            JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            startFrame = (float) json.optDouble("ip", 0);
            endFrame = (float) json.optDouble("op", 0);
            frameRate = (float) json.optDouble("fr", 30);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to parse composition", e);
        }
        minProgress = 0f;
        maxProgress = 1f;
        updateRange();
    }

    public void setMinAndMaxFrame(int minFrame, int maxFrame) {
        float frames = endFrame - startFrame;
        setMinAndMaxProgress(frames <= 0 ? 0f : (minFrame - startFrame) / frames,
                frames <= 0 ? 0f : (maxFrame - startFrame) / frames);
    }

    public void setMinAndMaxProgress(float minProgress, float maxProgress) {
        this.minProgress = minProgress;
        this.maxProgress = maxProgress;
        updateRange();
    }

    private void updateRange() {
        animator.setFloatValues(minProgress, maxProgress);
        float seconds = Math.abs(maxProgress - minProgress) * (endFrame - startFrame) / frameRate;
        // Only the magnitude of the speed is used, so a negative speed still runs from min to max
        // here, where Lottie plays in reverse.
        animator.setDuration((long) (seconds * 1000 / Math.abs(speed)));
    }

    public void setRepeatMode(int mode) {
        animator.setRepeatMode(mode);
    }

    public void loop(boolean loop) {
        animator.setRepeatCount(loop ? ValueAnimator.INFINITE : 0);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        updateRange();
    }

    public void playAnimation() {
        animator.start();
    }

    public boolean isAnimating() {
        return animator.isRunning();
    }

    public void cancelAnimation() {
        animator.cancel();
    }
}
