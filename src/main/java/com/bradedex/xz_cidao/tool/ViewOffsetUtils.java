package com.bradedex.xz_cidao.tool;

import android.view.View;

/**
 * Offsets for OffsetTarget that put a showcase on a view's centre.
 */
public class ViewOffsetUtils {

    public static int getOffsetX(View view) {
        return view.getWidth();
    }

    public static int getOffsetY(View view) {
        return view.getHeight();
    }
}
