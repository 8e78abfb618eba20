/*
 * Scales the straight-line distance between two positions against a 500-unit design width and adds
 * 160; returns 0 when the context or a position is missing or too short.
 */
package com.bradedex.xz_cidao.tool;

import android.content.Context;

public class DistanceUtils {
    public static int computeDpDistance(Context context, int[] position1, int[] position2) {
        if (context == null || position1 == null || position1.length < 2 || position2.length < 2) {
            return 0;
        }
        // 设计像素长度
        float designPixel = 500;
        int designDensityDpi = 375;
        // Example: if dpToPx(500) gives 1500, this ratio is 4, so deltas 300 and 400 (distance
        // 500) give 125, and 125 / 3.75 + 160 truncates to 193.
        float designPixelPerDensity = AppUtils.dpToPx(context, designPixel) / designDensityDpi;

        int deltaX = Math.abs(position2[0] - position1[0]);
        int deltaY = Math.abs(position2[1] - position1[1]);

        // 设计图的像素距离
        int designPixelDistance = (int) Math.hypot(deltaX, deltaY);

        // 设计图dpi单位距离
        float designDpiDistance = designPixelDistance / designPixelPerDensity;

        // 3.75 相当于 240 / 64 两边同时乘以 64
        return (int) ((designDpiDistance / 3.75d) + 160);
    }
}
