// Stand-in for androidx.cardview.widget.CardView (AndroidX CardView library): a FrameLayout with a rounded
// coloured background and an elevation, read from app:cardCornerRadius, app:cardElevation and
// app:cardBackgroundColor.
package androidx.cardview.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    private final GradientDrawable mBackground = new GradientDrawable();

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        float radius = 2 * density;
        float elevation = 2 * density;
        // A fixed white default, whereas the real CardView picks a light or dark default from the
        // theme.
        int color = 0xffffffff;
        // Only attributes written on the element are read, by name, so styles and themes are not
        // consulted, and contentPadding, cardMaxElevation and cardUseCompatPadding are ignored,
        // unlike the real CardView.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("cardCornerRadius".equals(name)) {
                radius = dimension(attrs, i);
            } else if ("cardElevation".equals(name)) {
                elevation = dimension(attrs, i);
            } else if ("cardBackgroundColor".equals(name)) {
                int res = attrs.getAttributeResourceValue(i, 0);
                color = res != 0 ? getResources().getColor(res, context.getTheme()) : android.graphics.Color.parseColor(attrs.getAttributeValue(i));
            }
        }
        mBackground.setCornerRadius(radius);
        mBackground.setColor(color);
        setBackground(mBackground);
        setClipToOutline(true);
        setElevation(elevation);
    }

    private float dimension(AttributeSet attrs, int index) {
        int res = attrs.getAttributeResourceValue(index, 0);
        if (res != 0) return getResources().getDimension(res);
        String value = attrs.getAttributeValue(index);
        String[][] units = {{"dip", "dp"}, {"sp"}, {"px"}};
        int[] kinds = {TypedValue.COMPLEX_UNIT_DIP, TypedValue.COMPLEX_UNIT_SP, TypedValue.COMPLEX_UNIT_PX};
        for (int k = 0; k < units.length; k++) {
            for (String unit : units[k]) {
                if (value.endsWith(unit)) {
                    float number = Float.parseFloat(value.substring(0, value.length() - unit.length()));
                    return TypedValue.applyDimension(kinds[k], number, getResources().getDisplayMetrics());
                }
            }
        }
        return Float.parseFloat(value);
    }

    public void setCardBackgroundColor(int color) {
        mBackground.setColor(color);
    }

    public float getCardElevation() {
        return getElevation();
    }

    public void setCardElevation(float elevation) {
        setElevation(elevation);
    }
}
