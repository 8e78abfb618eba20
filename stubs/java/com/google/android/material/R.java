// Stand-in for com.google.android.material.R (Material Components): in a non-namespaced build a library's R
// holds the app's ids, so its attrs are the app's.
package com.google.android.material;

public final class R {
    public static final class attr {
        public static final int colorSurface = com.bradedex.xz_cidao.R.attr.colorSurface;
        public static final int elevationOverlayColor = com.bradedex.xz_cidao.R.attr.elevationOverlayColor;
        public static final int elevationOverlayEnabled = com.bradedex.xz_cidao.R.attr.elevationOverlayEnabled;
    }
}
