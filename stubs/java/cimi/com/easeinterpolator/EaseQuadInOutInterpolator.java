// Stands in for cimi's easeinterpolator EaseQuadInOutInterpolator: the EaseQuadInOut easing curve.
package cimi.com.easeinterpolator;

import android.view.animation.Interpolator;

public class EaseQuadInOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return input < 0.5f ? 2 * input * input : 1 - (-2 * input + 2) * (-2 * input + 2) / 2;
    }
}
