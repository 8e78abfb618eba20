/*
 * Reads the overlay theme settings and the display density once, then tints colors by elevation.
 * calculateOverlayAmount turns a pixel elevation into a 0-to-1 fraction on a log curve.
 * compositeOverlay blends overlayColor into a color by that fraction, keeping the color's alpha.
 * overlayIfEnabled applies this only when the theme enables it and the color matches the surface
 * color. The ForView variants add the host view's parent elevation before delegating.
 */
package overlay;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.internal.ViewUtils;
import com.google.android.material.resources.MaterialAttributes;

import palette.ThemeColors;

/**
 * 一个管理表面高程叠加的类。
 */
public class ElevationOverlay {
    /** 表面上透明度叠加的日志调整比例。 */
    private static final float LOG_SCALE = 4.5F;

    /** 表面上透明度叠加的日志调整偏移。 */
    private static final float LOG_OFFSET = 2F;

    /**
     * Falls back to false when the theme lacks elevationOverlayEnabled, which makes every
     * overlayIfEnabled call return its input unchanged.
     */
    private final boolean enabled;

    @ColorInt private final int overlayColor;
    @ColorInt private final int surfaceColor;
    private final float displayDensity;

    /**
     * All fields are final, so a theme change needs a new instance.
     */
    public ElevationOverlay(@NonNull Context context) {
        enabled = MaterialAttributes.resolveBoolean(context, com.google.android.material.R.attr.elevationOverlayEnabled, false);
        overlayColor = ThemeColors.resolveColor(context, com.google.android.material.R.attr.elevationOverlayColor, 0);
        surfaceColor = ThemeColors.resolveColor(context, com.google.android.material.R.attr.colorSurface, 0);
        displayDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Alpha is forced to 255 before comparing, so a translucent version of the surface color still
     * counts as surface.
     */
    private boolean isSurfaceColor(@ColorInt int color) {
        return ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
    }

    /**
     * 计算表面透明度叠加的alpha通道值（0-255）。
     *
     * @param elevation 当前高程，以像素为单位
     * @see #calculateOverlayAmount(float)
     */
    public int calculateOverlayAlpha(float elevation) {
        return Math.round(calculateOverlayAmount(elevation) * 255);
    }

    /**
     * 根据高程计算叠加在表面上的透明度。
     *
     * <p>透明度随高程按对数方式增加，最大为1。
     *
     * @param elevation 当前高程，以像素为单位
     * @see #calculateOverlayAlpha(float)
     */
    public float calculateOverlayAmount(float elevation) {
        // Zero or negative density returns 0, so the division below never divides by zero. Flat or
        // negative elevations also return 0.
        if (displayDensity <= 0 || elevation <= 0) {
            return 0F;
        }

        float dp = elevation / displayDensity;
        // Example: 8 px at density 2 is 4 dp, and log1p(4) is about 1.609, so amount is 2 + 4.5 ×
        // 1.609 ≈ 9.24.
        float amount = LOG_OFFSET + (LOG_SCALE * (float) Math.log1p(dp));
        // Dividing by 100 turns the percentage into a fraction: 9.24 becomes 0.0924, an alpha of
        // 24. The cap of 1 needs 4.5 × log1p(dp) to reach 98, which happens only near 2.9 billion
        // dp.
        return Math.min(amount / 100, 1f);
    }

    /**
     * 按高程将叠加颜色合成到给定颜色上。原颜色的alpha值保持不变。
     *
     * @see #calculateOverlayAlpha(float)
     * @see #compositeOverlayForView(int, float, View)
     */
    @ColorInt
    public int compositeOverlay(@ColorInt int color, float elevation) {
        float amount = calculateOverlayAmount(elevation);

        int alpha = Color.alpha(color);
        // The color is made opaque for blending, and its original alpha is put back afterwards, so
        // only the RGB channels change.
        color = ColorUtils.setAlphaComponent(color, 255);
        int compositeColor = ThemeColors.blend(color, overlayColor, amount);
        return ColorUtils.setAlphaComponent(compositeColor, alpha);
    }

    /**
     * 按高程加上主机视图的父级高程，将叠加颜色合成到给定颜色上。原颜色的alpha值保持不变。
     *
     * @see #calculateOverlayAlpha(float)
     * @see #compositeOverlay(int, float)
     */
    @ColorInt
    public int compositeOverlayForView(@ColorInt int color, float elevation, @NonNull View hostView) {
        return compositeOverlay(color, elevation + getElevation(hostView));
    }

    /**
     * 仅在启用叠加且颜色为表面颜色时合成叠加，否则原样返回颜色。
     *
     * @see #calculateOverlayAlpha(float)
     * @see #overlayIfEnabledForView(int, float, View)
     */
    @ColorInt
    public int overlayIfEnabled(@ColorInt int color, float elevation) {
        if (enabled && isSurfaceColor(color)) {
            color = compositeOverlay(color, elevation);
        }

        return color;
    }

    /**
     * 与 {@link #overlayIfEnabled(int, float)} 相同，但高程加上主机视图的父级高程。
     *
     * @see #calculateOverlayAlpha(float)
     * @see #overlayIfEnabled(int, float)
     */
    @ColorInt
    public int overlayIfEnabledForView(@ColorInt int color, float elevation, @NonNull View hostView) {
        return overlayIfEnabled(color, elevation + getElevation(hostView));
    }

    /**
     * 使用当前高程获取表面颜色。
     *
     * @see #surfaceColorForView(float, View)
     */
    @ColorInt
    public int surfaceColorWithElevation(float elevation) {
        // surfaceColor still goes through overlayIfEnabled, so it comes back untinted when
        // overlays are off.
        return overlayIfEnabled(surfaceColor, elevation);
    }

    /**
     * 使用当前高程和主机视图的父级高程获取表面颜色。
     *
     * @see #surfaceColorWithElevation(float)
     */
    @ColorInt
    public int surfaceColorForView(float elevation, @NonNull View hostView) {
        return surfaceColorWithElevation(elevation + getElevation(hostView));
    }

    /**
     * Returns the elevation of the view's parents from the Material ViewUtils helper. The ForView
     * methods add it to their own pixel elevation.
     */
    public float getElevation(@NonNull View view) {
        return ViewUtils.getParentAbsoluteElevation(view);
    }

    /**
     * 返回当前的叠加层颜色，取自 elevationOverlayColor 主题属性。
     *
     * @return 叠加层颜色
     */
    @ColorInt
    public int getOverlayColor() {
        return overlayColor;
    }

    /**
     * 返回 colorSurface 主题属性的颜色值。
     *
     * @return 表面颜色
     */
    @ColorInt
    public int getSurfaceColor() {
        return surfaceColor;
    }

    /**
     * 返回当前主题是否指定表面叠加。
     *
     * @return true表示已启用表面叠加
     */
    public boolean isEnabled() {
        return enabled;
    }
}
