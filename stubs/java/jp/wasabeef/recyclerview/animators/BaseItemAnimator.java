// Stands in for recyclerview-animators' BaseItemAnimator (jp.wasabeef:recyclerview-animators): an item animator with an
// interpolator; the RecyclerView stand-in changes its items without running item animations.
package jp.wasabeef.recyclerview.animators;

import android.animation.TimeInterpolator;

import androidx.recyclerview.widget.SimpleItemAnimator;

public abstract class BaseItemAnimator extends SimpleItemAnimator {

    protected TimeInterpolator mInterpolator;

    public void setInterpolator(TimeInterpolator interpolator) {
        mInterpolator = interpolator;
    }
}
