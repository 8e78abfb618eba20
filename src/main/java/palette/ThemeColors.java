package palette;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/** Theme colour lookups. */
public class ThemeColors {

    /** The colour the theme gives the attribute, or defaultColor when it has none. */
    public static int resolveColor(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /** The overlay laid over base with the given share (0 keeps base, 1 gives overlay). */
    public static int blend(int base, int overlay, float amount) {
        float keep = 1 - amount;
        return Color.argb(
                Math.round(Color.alpha(base) * keep + Color.alpha(overlay) * amount),
                Math.round(Color.red(base) * keep + Color.red(overlay) * amount),
                Math.round(Color.green(base) * keep + Color.green(overlay) * amount),
                Math.round(Color.blue(base) * keep + Color.blue(overlay) * amount));
    }
}
