// Stand-in for androidx.recyclerview.widget.LinearSmoothScroller (AndroidX RecyclerView library): the scroll
// goes to its target position at once (the target is brought into view the way scrollToPosition does).
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

public class LinearSmoothScroller extends RecyclerView.SmoothScroller {
    public LinearSmoothScroller(Context context) {
    }

    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return 25f / displayMetrics.densityDpi;
    }

    public PointF computeScrollVectorForPosition(int targetPosition) {
        return null;
    }
}
