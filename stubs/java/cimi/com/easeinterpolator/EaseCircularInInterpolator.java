// Stands in for cimi's easeinterpolator EaseCircularInInterpolator: the EaseCircularIn easing curve.
package cimi.com.easeinterpolator;

import android.view.animation.Interpolator;

public class EaseCircularInInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return 1f - (float) Math.sqrt(1f - input * input);
    }
}
