// Stand-in for androidx.core.view.ViewCompat (AndroidX Core library).
package androidx.core.view;

import android.view.View;

public class ViewCompat {
    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }

    public static void setAlpha(View view, float value) {
        view.setAlpha(value);
    }

    public static void setTranslationY(View view, float value) {
        view.setTranslationY(value);
    }

    public static void postOnAnimationDelayed(View view, Runnable action, long delayMillis) {
        view.postOnAnimationDelayed(action, delayMillis);
    }

    /**
     * A new wrapper each call; AndroidX reuses one per view.
     */
    public static ViewPropertyAnimatorCompat animate(View view) {
        return new ViewPropertyAnimatorCompat(view);
    }
}
