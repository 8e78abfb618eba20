// Stand-in for androidx.recyclerview.widget.RecyclerView (AndroidX RecyclerView library): creates, binds and
// lays out (through its LayoutManager) the adapter's items that fit, keeps unused holders in a pool for reuse,
// scrolls by touch or by position, and lays out again on the adapter's notify* calls.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    Adapter mAdapter;
    LayoutManager mLayout;
    final Recycler mRecycler = new Recycler();
    final State mState = new State();
    private final List<ItemDecoration> mItemDecorations = new ArrayList<>();
    private ItemAnimator mItemAnimator = new DefaultItemAnimator();
    private final AdapterDataObserver mObserver = new RecyclerViewDataObserver();
    private final int mTouchSlop;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) mAdapter.unregisterAdapterDataObserver(mObserver);
        removeAndRecycleAll();
        mRecycler.mPool.clear();
        mAdapter = adapter;
        if (adapter != null) adapter.registerAdapterDataObserver(mObserver);
        if (mLayout != null) mLayout.resetAnchor();
        requestLayout();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (mLayout != null) mLayout.mRecyclerView = null;
        removeAndRecycleAll();
        mLayout = layout;
        if (layout != null) {
            if (layout.mRecyclerView != null) throw new IllegalArgumentException("LayoutManager " + layout + " is already attached to a RecyclerView");
            layout.mRecyclerView = this;
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public ItemAnimator getItemAnimator() {
        return mItemAnimator;
    }

    public void setItemAnimator(ItemAnimator animator) {
        mItemAnimator = animator;
    }

    public void addItemDecoration(ItemDecoration decor) {
        mItemDecorations.add(decor);
        requestLayout();
        invalidate();
    }

    public void scrollToPosition(int position) {
        if (mLayout != null) mLayout.scrollToPosition(position);
    }

    public void smoothScrollToPosition(int position) {
        if (mLayout != null) mLayout.smoothScrollToPosition(this, mState, position);
    }

    public ViewHolder getChildViewHolder(View child) {
        return child == null ? null : ((LayoutParams) child.getLayoutParams()).mViewHolder;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder == null ? NO_POSITION : holder.getAdapterPosition();
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder != null && holder.getAdapterPosition() == position) return holder;
        }
        return null;
    }

    private void removeAndRecycleAll() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            removeViewInLayout(getChildAt(i));
            if (holder != null) mRecycler.recycle(holder);
        }
        mRecycler.clearScrap();
    }

    void setMeasured(int width, int height) {
        setMeasuredDimension(width, height);
    }

    void attachChild(View child) {
        addViewInLayout(child, -1, child.getLayoutParams(), true);
    }

    Rect getItemDecorInsets(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        Rect insets = lp.mDecorInsets;
        insets.set(0, 0, 0, 0);
        Rect tmp = new Rect();
        for (ItemDecoration decor : mItemDecorations) {
            tmp.set(0, 0, 0, 0);
            decor.getItemOffsets(tmp, child, this, mState);
            insets.left += tmp.left;
            insets.top += tmp.top;
            insets.right += tmp.right;
            insets.bottom += tmp.bottom;
        }
        return insets;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mLayout == null || mAdapter == null) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
            return;
        }
        mState.mItemCount = mAdapter.getItemCount();
        mLayout.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutItems();
    }

    void layoutItems() {
        if (mLayout == null || mAdapter == null) {
            removeAndRecycleAll();
            return;
        }
        mState.mItemCount = mAdapter.getItemCount();
        mLayout.onLayoutChildren(mRecycler, mState);
        invalidate();
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration decor : mItemDecorations) decor.onDraw(c, this, mState);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (ItemDecoration decor : mItemDecorations) decor.onDrawOver(canvas, this, mState);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return mLayout != null && mLayout.canScrollVertically() && mLayout.canScrollFurther(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return mLayout != null && mLayout.canScrollHorizontally() && mLayout.canScrollFurther(direction);
    }

    @Override
    public void scrollBy(int x, int y) {
        if (mLayout == null) return;
        // Only one axis moves here, with vertical taking precedence. The library instead passes x
        // and y to each axis its layout manager can scroll, so a manager that scrolls both ways
        // loses the x part in this stub.
        int delta = mLayout.canScrollVertically() ? y : mLayout.canScrollHorizontally() ? x : 0;
        if (delta == 0) return;
        mLayout.scrollBy(delta);
    }

    /** Scrolls the least that brings the child's rectangle inside the list, as a focus or accessibility request does. */
    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        if (mLayout == null) return false;
        boolean vertical = mLayout.canScrollVertically();
        if (!vertical && !mLayout.canScrollHorizontally()) return false;
        int start = vertical ? child.getTop() + rect.top : child.getLeft() + rect.left;
        int end = start + (vertical ? rect.height() : rect.width());
        int first = vertical ? getPaddingTop() : getPaddingLeft();
        int last = vertical ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight();
        int delta = start < first ? start - first : end > last ? Math.min(end - last, start - first) : 0;
        if (delta == 0) return false;
        // This stub always jumps at once and ignores immediate, while the library smooth-scrolls
        // when immediate is false. It also scrolls only one axis, where the library can scroll
        // both.
        mLayout.scrollBy(delta);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (mLayout == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = e.getX();
                mDownY = mLastY = e.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(e);
                break;
        }
        return mDragging;
    }

    private void startDragIfMoved(MotionEvent e) {
        if (mDragging) return;
        float d = mLayout.canScrollVertically() ? e.getY() - mDownY : mLayout.canScrollHorizontally() ? e.getX() - mDownX : 0;
        if (Math.abs(d) > mTouchSlop) {
            mDragging = true;
            mLastX = e.getX();
            mLastY = e.getY();
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mLayout == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = e.getX();
                mDownY = mLastY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(e);
                if (mDragging) {
                    scrollBy((int) (mLastX - e.getX()), (int) (mLastY - e.getY()));
                    mLastX = e.getX();
                    mLastY = e.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The scroll stops where the finger left it. On ACTION_UP the library would start
                // a fling from the tracked velocity.
                mDragging = false;
                break;
        }
        return true;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // as the library's: a row inflated without a parent gets its layout manager's default
        return mLayout.generateDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    private class RecyclerViewDataObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            for (ViewHolder h : mRecycler.allHolders()) h.mFlags |= ViewHolder.FLAG_INVALID;
            requestLayout();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            for (ViewHolder h : mRecycler.allHolders()) {
                if (h.mPosition >= positionStart && h.mPosition < positionStart + itemCount) h.mFlags |= ViewHolder.FLAG_UPDATE;
            }
            requestLayout();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            for (ViewHolder h : mRecycler.allHolders()) {
                if (h.mPosition >= positionStart) h.mPosition += itemCount;
            }
            if (mLayout != null) mLayout.onItemsInserted(positionStart, itemCount);
            requestLayout();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            for (ViewHolder h : mRecycler.allHolders()) {
                if (h.mPosition >= positionStart + itemCount) {
                    h.mPosition -= itemCount;
                } else if (h.mPosition >= positionStart) {
                    h.mFlags |= ViewHolder.FLAG_REMOVED;
                }
            }
            if (mLayout != null) mLayout.onItemsRemoved(positionStart, itemCount);
            requestLayout();
        }

    }

    public static class State {
        int mItemCount;

        public int getItemCount() {
            return mItemCount;
        }
    }

    public final class Recycler {
        final Map<Integer, ViewHolder> mScrap = new HashMap<>();
        final Map<Integer, List<ViewHolder>> mPool = new HashMap<>();

        List<ViewHolder> allHolders() {
            List<ViewHolder> all = new ArrayList<>(mScrap.values());
            for (int i = 0; i < getChildCount(); i++) {
                ViewHolder h = getChildViewHolder(getChildAt(i));
                if (h != null) all.add(h);
            }
            return all;
        }

        /** Detaches all children into the scrap, by position, for the next pass to take back. */
        void scrapAll() {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                ViewHolder h = getChildViewHolder(child);
                removeViewInLayout(child);
                if (h == null) continue;
                if ((h.mFlags & (ViewHolder.FLAG_INVALID | ViewHolder.FLAG_REMOVED)) != 0 || mScrap.containsKey(h.mPosition)) {
                    recycle(h);
                } else {
                    mScrap.put(h.mPosition, h);
                }
            }
        }

        void clearScrap() {
            for (ViewHolder h : mScrap.values()) recycle(h);
            mScrap.clear();
        }

        void keep(ViewHolder h) {
            mScrap.put(h.mPosition, h);
        }

        void recycle(ViewHolder h) {
            if (h.itemView.getParent() == RecyclerView.this) removeViewInLayout(h.itemView);
            mAdapter.onViewRecycled(h);
            h.mFlags |= ViewHolder.FLAG_INVALID;
            List<ViewHolder> list = mPool.get(h.mItemViewType);
            if (list == null) mPool.put(h.mItemViewType, list = new ArrayList<>());
            // This pool keeps up to ten holders per view type, where the library's pool keeps five
            // per type by default. In both, a holder that arrives when the list is full is
            // dropped.
            if (list.size() < 10) list.add(h);
        }

        ViewHolder getViewHolderForPosition(int position) {
            int type = mAdapter.getItemViewType(position);
            ViewHolder h = mScrap.remove(position);
            for (int i = 0; h == null && i < getChildCount(); i++) {
                // a measure pass takes the shown holder of the position back, as the library does, not a new one
                ViewHolder shown = getChildViewHolder(getChildAt(i));
                if (shown != null && shown.mPosition == position && shown.mItemViewType == type && (shown.mFlags & (ViewHolder.FLAG_INVALID | ViewHolder.FLAG_REMOVED)) == 0) h = shown;
            }
            if (h != null && h.mItemViewType != type) {
                recycle(h);
                h = null;
            }
            if (h == null) {
                List<ViewHolder> list = mPool.get(type);
                if (list != null && !list.isEmpty()) h = list.remove(list.size() - 1);
            }
            if (h == null) {
                h = mAdapter.onCreateViewHolder(RecyclerView.this, type);
                h.mItemViewType = type;
                h.mFlags |= ViewHolder.FLAG_INVALID;
            }
            if ((h.mFlags & (ViewHolder.FLAG_INVALID | ViewHolder.FLAG_UPDATE | ViewHolder.FLAG_REMOVED)) != 0) {
                h.mPosition = position;
                h.mItemId = mAdapter.getItemId(position);
                h.mOwner = RecyclerView.this;
                h.mFlags = 0;
                ViewGroup.LayoutParams lp = h.itemView.getLayoutParams();
                if (!(lp instanceof LayoutParams)) h.itemView.setLayoutParams(lp == null ? generateDefaultLayoutParams() : generateLayoutParams(lp));
                ((LayoutParams) h.itemView.getLayoutParams()).mViewHolder = h;
                mAdapter.onBindViewHolder(h, position);
            }
            return h;
        }

    }

    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder mViewHolder;
        final Rect mDecorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public abstract static class ViewHolder {
        static final int FLAG_INVALID = 1, FLAG_UPDATE = 2, FLAG_REMOVED = 4;

        public final View itemView;
        int mPosition = NO_POSITION;
        long mItemId = NO_ID;
        int mItemViewType = -1;
        int mFlags = FLAG_INVALID;
        RecyclerView mOwner;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            if (mOwner == null || (mFlags & (FLAG_INVALID | FLAG_REMOVED)) != 0) return NO_POSITION;
            return mPosition;
        }

        public final int getLayoutPosition() {
            return mPosition;
        }

        public final long getItemId() {
            return mItemId;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }

    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> mObservers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void onViewRecycled(VH holder) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            // Duplicates are added silently here, so the observer hears each change twice. The
            // library throws IllegalStateException when the same observer is registered again.
            mObservers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            // Removing an observer that was never registered does nothing here, while the library
            // throws IllegalStateException.
            mObservers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) o.onChanged();
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) o.onItemRangeChanged(positionStart, itemCount);
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) o.onItemRangeInserted(positionStart, itemCount);
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(mObservers)) o.onItemRangeRemoved(positionStart, itemCount);
        }

    }

    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }
    }

    /** The stand-in's RecyclerView changes its items at once, so its animators keep no timings. */
    public abstract static class ItemAnimator {
        public void setAddDuration(long addDuration) {
        }

        public void setRemoveDuration(long removeDuration) {
        }
    }

    public abstract static class SmoothScroller {
        private int mTargetPosition = NO_POSITION;

        public void setTargetPosition(int targetPosition) {
            mTargetPosition = targetPosition;
        }

        public int getTargetPosition() {
            return mTargetPosition;
        }
    }

    /**
     * Lays the children out. The stand-in's managers keep an anchor (first shown position and its offset)
     * and fill from it; see LinearLayoutManager.
     */
    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;
        boolean mAutoMeasure = true;

        public abstract RecyclerView.LayoutParams generateDefaultLayoutParams();

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        public void setAutoMeasureEnabled(boolean enabled) {
            mAutoMeasure = enabled;
        }

        public void scrollToPosition(int position) {
        }

        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
        }

        public void startSmoothScroll(SmoothScroller smoothScroller) {
            // This jumps straight to the target, unlike the library, which starts the scroller and
            // animates toward the target over frames.
            scrollToPosition(smoothScroller.getTargetPosition());
        }

        public int getChildCount() {
            return mRecyclerView == null ? 0 : mRecyclerView.getChildCount();
        }

        public View getChildAt(int index) {
            return mRecyclerView == null ? null : mRecyclerView.getChildAt(index);
        }

        public int getItemCount() {
            Adapter a = mRecyclerView == null ? null : mRecyclerView.getAdapter();
            return a == null ? 0 : a.getItemCount();
        }

        public int getPosition(View view) {
            return ((LayoutParams) view.getLayoutParams()).mViewHolder.getLayoutPosition();
        }

        public int getWidth() {
            return mRecyclerView == null ? 0 : mRecyclerView.getWidth();
        }

        public int getHeight() {
            return mRecyclerView == null ? 0 : mRecyclerView.getHeight();
        }

        void onMeasure(int widthSpec, int heightSpec) {
            // This default measures no child and ignores mAutoMeasure. It takes the whole bound
            // for AT_MOST and EXACTLY and 0 for UNSPECIFIED, whereas the library's auto-measure
            // lays children out so a wrap_content list fits them.
            mRecyclerView.setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
        }

        public void onLayoutChildren(Recycler recycler, State state) {
        }

        void scrollBy(int delta) {
        }

        boolean canScrollFurther(int direction) {
            return false;
        }

        void resetAnchor() {
        }

        void onItemsInserted(int positionStart, int itemCount) {
        }

        void onItemsRemoved(int positionStart, int itemCount) {
        }
    }
}
