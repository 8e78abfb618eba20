// Stand-in for com.google.android.material.internal.ViewUtils (Material Components).
package com.google.android.material.internal;

import android.view.View;
import android.view.ViewParent;

public class ViewUtils {
    public static float getParentAbsoluteElevation(View view) {
        float elevation = 0;
        for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            elevation += ((View) p).getElevation();
        }
        return elevation;
    }
}
