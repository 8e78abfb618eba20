// Stands in for cimi's easeinterpolator EaseExponentialInOutInterpolator: the EaseExponentialInOut easing curve.
package cimi.com.easeinterpolator;

import android.view.animation.Interpolator;

public class EaseExponentialInOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        if (input == 0f || input == 1f) return input;
        if (input < 0.5f) return (float) Math.pow(2, 20 * input - 10) / 2;
        return (2 - (float) Math.pow(2, -20 * input + 10)) / 2;
    }
}
