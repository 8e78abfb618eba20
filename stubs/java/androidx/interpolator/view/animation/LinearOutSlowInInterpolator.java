// Stand-in for androidx.interpolator.view.animation.LinearOutSlowInInterpolator (AndroidX Interpolator library):
// the same curve as the framework's material interpolator, cubic-bezier (0, 0, 0.2, 1).
package androidx.interpolator.view.animation;

import android.view.animation.PathInterpolator;

public class LinearOutSlowInInterpolator extends PathInterpolator {
    public LinearOutSlowInInterpolator() {
        super(0f, 0f, 0.2f, 1f);
    }
}
