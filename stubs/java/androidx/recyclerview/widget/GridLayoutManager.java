// Stand-in for androidx.recyclerview.widget.GridLayoutManager (AndroidX RecyclerView library): rows of
// spanCount equal cells.
package androidx.recyclerview.widget;

import android.content.Context;

/**
 * Each item takes one span; AndroidX also supports SpanSizeLookup.
 */
public class GridLayoutManager extends LinearLayoutManager {
    private final int mSpanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        if (spanCount < 1) throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        mSpanCount = spanCount;
    }

    @Override
    int getSpanCount() {
        return mSpanCount;
    }
}
