// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (AndroidX RecyclerView library): lays items in
// a vertical or horizontal line (rows of spanCount items for GridLayoutManager), filling from an anchor item
// until the RecyclerView is full.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike AndroidX, items here are always laid out from the top or left, because the reverseLayout
 * argument is ignored.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    int mOrientation;
    private int mAnchorPos, mAnchorOffset;
    private int mPendingPos = RecyclerView.NO_POSITION;
    private int mCrossSpec, mMainSpec;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        setOrientation(orientation);
    }

    public LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Only android:orientation is read from XML here; AndroidX also reads reverseLayout and
        // stackFromEnd from the RecyclerView attributes.
        this(context, attrs == null ? VERTICAL : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", VERTICAL), false);
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) throw new IllegalArgumentException("invalid orientation:" + orientation);
        mOrientation = orientation;
        if (mRecyclerView != null) mRecyclerView.requestLayout();
    }

    int getSpanCount() {
        return 1;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    private boolean vertical() {
        return mOrientation == VERTICAL;
    }

    private int startPad() {
        return vertical() ? mRecyclerView.getPaddingTop() : mRecyclerView.getPaddingLeft();
    }

    private int mainSpace() {
        View rv = mRecyclerView;
        return vertical() ? rv.getHeight() - rv.getPaddingTop() - rv.getPaddingBottom() : rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight();
    }

    private int crossPad() {
        return vertical() ? mRecyclerView.getPaddingLeft() + mRecyclerView.getPaddingRight() : mRecyclerView.getPaddingTop() + mRecyclerView.getPaddingBottom();
    }

    private int rowStart(int position) {
        return position - position % getSpanCount();
    }

    private static int mainChildSpec(int parentSpec, int used, int childDimension) {
        if (childDimension >= 0) return View.MeasureSpec.makeMeasureSpec(childDimension, View.MeasureSpec.EXACTLY);
        int mode = View.MeasureSpec.getMode(parentSpec);
        if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT && mode != View.MeasureSpec.UNSPECIFIED) {
            return View.MeasureSpec.makeMeasureSpec(Math.max(0, View.MeasureSpec.getSize(parentSpec) - used), mode);
        }
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    private int[] measure(View child) {
        Rect in = mRecyclerView.getItemDecorInsets(child);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        int spans = getSpanCount();
        int crossSpec = mCrossSpec;
        if (spans > 1) {
            crossSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(mCrossSpec) / spans, View.MeasureSpec.EXACTLY);
        }
        int h = in.left + in.right + lp.leftMargin + lp.rightMargin;
        int v = in.top + in.bottom + lp.topMargin + lp.bottomMargin;
        if (vertical()) {
            child.measure(ViewGroup.getChildMeasureSpec(crossSpec, h, lp.width), mainChildSpec(mMainSpec, v, lp.height));
            return new int[]{child.getMeasuredHeight() + v, child.getMeasuredWidth() + h};
        }
        child.measure(mainChildSpec(mMainSpec, h, lp.width), ViewGroup.getChildMeasureSpec(crossSpec, v, lp.height));
        return new int[]{child.getMeasuredWidth() + h, child.getMeasuredHeight() + v};
    }

    /** Binds and measures the row at rowStart, keeping its holders in the scrap; returns {main size, cross size}. */
    private int[] measureRow(RecyclerView.Recycler recycler, int rowStart, List<RecyclerView.ViewHolder> out) {
        int end = Math.min(rowStart + getSpanCount(), getItemCount());
        int main = 0, cross = 0;
        for (int pos = rowStart; pos < end; pos++) {
            RecyclerView.ViewHolder h = recycler.getViewHolderForPosition(pos);
            int[] size = measure(h.itemView);
            main = Math.max(main, size[0]);
            cross += size[1];
            if (out != null) out.add(h); else if (h.itemView.getParent() != mRecyclerView) recycler.keep(h);
        }
        return new int[]{main, cross};
    }

    private void normalizeAnchor(RecyclerView.Recycler recycler, int count) {
        int span = getSpanCount();
        mAnchorPos = rowStart(Math.max(0, Math.min(mAnchorPos, count - 1)));
        while (mAnchorOffset > 0 && mAnchorPos > 0) {
            mAnchorPos -= span;
            mAnchorOffset -= measureRow(recycler, mAnchorPos, null)[0];
        }
        if (mAnchorPos == 0 && mAnchorOffset > 0) mAnchorOffset = 0;
        while (mAnchorPos + span < count) {
            int size = measureRow(recycler, mAnchorPos, null)[0];
            if (mAnchorOffset + size > 0) break;
            mAnchorOffset += size;
            mAnchorPos += span;
        }
    }

    @Override
    void onMeasure(int widthSpec, int heightSpec) {
        RecyclerView rv = mRecyclerView;
        int mainParentSpec = vertical() ? heightSpec : widthSpec;
        int crossParentSpec = vertical() ? widthSpec : heightSpec;
        int mainMode = View.MeasureSpec.getMode(mainParentSpec);
        int crossMode = View.MeasureSpec.getMode(crossParentSpec);
        if (!mAutoMeasure || (mainMode == View.MeasureSpec.EXACTLY && crossMode == View.MeasureSpec.EXACTLY)) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        int mainPad = vertical() ? rv.getPaddingTop() + rv.getPaddingBottom() : rv.getPaddingLeft() + rv.getPaddingRight();
        mCrossSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, View.MeasureSpec.getSize(crossParentSpec) - crossPad()), crossMode);
        mMainSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, View.MeasureSpec.getSize(mainParentSpec) - mainPad), mainMode);
        int limit = mainMode == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : View.MeasureSpec.getSize(mainParentSpec) - mainPad;
        int main = 0, cross = 0;
        RecyclerView.Recycler recycler = rv.mRecycler;
        for (int pos = 0; pos < getItemCount() && main < limit; pos += getSpanCount()) {
            int[] size = measureRow(recycler, pos, null);
            main += size[0];
            cross = Math.max(cross, size[1]);
        }
        int mainSize = mainMode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.getSize(mainParentSpec) : Math.min(main, limit) + mainPad;
        int crossSize = crossMode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.getSize(crossParentSpec)
                : crossMode == View.MeasureSpec.AT_MOST ? Math.min(cross + crossPad(), View.MeasureSpec.getSize(crossParentSpec)) : cross + crossPad();
        if (vertical()) rv.setMeasured(crossSize, mainSize); else rv.setMeasured(mainSize, crossSize);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        RecyclerView rv = mRecyclerView;
        int count = state.getItemCount();
        mCrossSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, (vertical() ? rv.getWidth() : rv.getHeight()) - crossPad()), View.MeasureSpec.EXACTLY);
        mMainSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, mainSpace()), View.MeasureSpec.EXACTLY);
        if (mPendingPos != RecyclerView.NO_POSITION && count > 0) {
            int pos = Math.min(mPendingPos, count - 1);
            int first = findFirstCompletelyVisibleItemPosition();
            int last = findLastCompletelyVisibleItemPosition();
            recycler.scrapAll();
            if (first == RecyclerView.NO_POSITION || pos < first) {
                mAnchorPos = pos;
                mAnchorOffset = 0;
            } else if (pos > last) {
                mAnchorPos = rowStart(pos);
                mAnchorOffset = mainSpace() - measureRow(recycler, mAnchorPos, null)[0];
            }
        }
        mPendingPos = RecyclerView.NO_POSITION;
        recycler.scrapAll();
        if (count == 0) {
            mAnchorPos = mAnchorOffset = 0;
        } else {
            normalizeAnchor(recycler, count);
            int end = fill(recycler, count);
            if (end >= 0 && end < startPad() + mainSpace() && (mAnchorPos > 0 || mAnchorOffset < 0)) {
                int gap = startPad() + mainSpace() - end;
                mAnchorOffset += gap;
                recycler.scrapAll();
                normalizeAnchor(recycler, count);
                fill(recycler, count);
            }
        }
        recycler.clearScrap();
    }

    /** Lays rows out from the anchor; returns the end of the last item when it was reached, else -1. */
    private int fill(RecyclerView.Recycler recycler, int count) {
        RecyclerView rv = mRecyclerView;
        int coord = startPad() + mAnchorOffset;
        int limit = startPad() + mainSpace();
        int crossStart = vertical() ? rv.getPaddingLeft() : rv.getPaddingTop();
        int spanSize = View.MeasureSpec.getSize(mCrossSpec) / getSpanCount();
        int pos = mAnchorPos;
        List<RecyclerView.ViewHolder> row = new ArrayList<>();
        while (pos < count && coord < limit) {
            row.clear();
            int rowSize = measureRow(recycler, pos, row)[0];
            for (int k = 0; k < row.size(); k++) {
                View child = row.get(k).itemView;
                rv.attachChild(child);
                Rect in = ((RecyclerView.LayoutParams) child.getLayoutParams()).mDecorInsets;
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                int c = crossStart + k * spanSize;
                if (vertical()) {
                    int left = c + in.left + lp.leftMargin, top = coord + in.top + lp.topMargin;
                    child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                } else {
                    int left = coord + in.left + lp.leftMargin, top = c + in.top + lp.topMargin;
                    child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                }
            }
            coord += rowSize;
            pos += getSpanCount();
        }
        return pos >= count ? coord : -1;
    }

    @Override
    void scrollBy(int delta) {
        if (getChildCount() == 0) return;
        mAnchorOffset -= delta;
        mRecyclerView.layoutItems();
    }

    @Override
    boolean canScrollFurther(int direction) {
        int n = getChildCount();
        if (n == 0) return false;
        if (direction < 0) return mAnchorPos > 0 || mAnchorOffset < 0;
        View last = getChildAt(n - 1);
        return getPosition(last) < getItemCount() - 1 || decoratedEnd(last) > startPad() + mainSpace();
    }

    @Override
    void resetAnchor() {
        mAnchorPos = mAnchorOffset = 0;
    }

    @Override
    void onItemsInserted(int positionStart, int itemCount) {
        if (positionStart <= mAnchorPos && !(mAnchorPos == 0 && positionStart == 0 && getChildCount() == 0)) mAnchorPos += itemCount;
    }

    @Override
    void onItemsRemoved(int positionStart, int itemCount) {
        if (mAnchorPos >= positionStart + itemCount) {
            mAnchorPos -= itemCount;
        } else if (mAnchorPos >= positionStart) {
            mAnchorPos = positionStart;
            mAnchorOffset = 0;
        }
    }

    private int decoratedStart(View child) {
        Rect in = ((RecyclerView.LayoutParams) child.getLayoutParams()).mDecorInsets;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        return vertical() ? child.getTop() - in.top - lp.topMargin : child.getLeft() - in.left - lp.leftMargin;
    }

    private int decoratedEnd(View child) {
        Rect in = ((RecyclerView.LayoutParams) child.getLayoutParams()).mDecorInsets;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        return vertical() ? child.getBottom() + in.bottom + lp.bottomMargin : child.getRight() + in.right + lp.rightMargin;
    }

    private int findVisible(boolean fromStart, boolean completely) {
        int n = getChildCount();
        int start = startPad(), end = startPad() + mainSpace();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(fromStart ? i : n - 1 - i);
            int s = decoratedStart(child), e = decoratedEnd(child);
            boolean visible = completely ? s >= start && e <= end : e > start && s < end;
            if (visible) return getPosition(child);
        }
        return RecyclerView.NO_POSITION;
    }

    public int findFirstVisibleItemPosition() {
        return findVisible(true, false);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return findVisible(true, true);
    }

    public int findLastVisibleItemPosition() {
        return findVisible(false, false);
    }

    public int findLastCompletelyVisibleItemPosition() {
        return findVisible(false, true);
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingPos = position;
        if (mRecyclerView != null) mRecyclerView.requestLayout();
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        mPendingPos = RecyclerView.NO_POSITION;
        mAnchorPos = position;
        mAnchorOffset = offset;
        if (mRecyclerView != null) mRecyclerView.requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) return null;
        int direction = targetPosition < getPosition(getChildAt(0)) ? -1 : 1;
        return vertical() ? new PointF(0, direction) : new PointF(direction, 0);
    }
}
