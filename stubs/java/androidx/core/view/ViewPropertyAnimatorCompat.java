// Stand-in for androidx.core.view.ViewPropertyAnimatorCompat (AndroidX Core library), over ViewPropertyAnimator.
package androidx.core.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

public final class ViewPropertyAnimatorCompat {
    /**
     * Held strongly, whereas the real class keeps only a weak reference to the view.
     */
    private final View mView;
    private final ViewPropertyAnimator mAnimator;

    ViewPropertyAnimatorCompat(View view) {
        mView = view;
        mAnimator = view.animate();
    }

    public ViewPropertyAnimatorCompat translationY(float value) {
        mAnimator.translationY(value);
        return this;
    }

    public ViewPropertyAnimatorCompat alpha(float value) {
        mAnimator.alpha(value);
        return this;
    }

    public ViewPropertyAnimatorCompat setDuration(long value) {
        mAnimator.setDuration(value);
        return this;
    }

    public ViewPropertyAnimatorCompat setListener(final ViewPropertyAnimatorListener listener) {
        mAnimator.setListener(listener == null ? null : new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart(mView);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(mView);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel(mView);
            }
        });
        return this;
    }

    public void start() {
        mAnimator.start();
    }
}
