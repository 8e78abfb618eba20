// Stand-in for androidx.viewpager.widget.ViewPager (AndroidX ViewPager library): lays its adapter's pages side
// by side, keeps the pages near the current one, pages by swipe, fake drag or setCurrentItem, and tells its
// listeners.
package androidx.viewpager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the adapter's pages within the offscreen limit of the current one and lays them one stride
 * apart. It also turns swipes and fake drags into scroll positions and scroll states for its
 * listeners. Every page change lands at once, because nothing here animates a scroll, while the
 * library glides to the target page.
 */
public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private static final class ItemInfo {
        Object object;
        int position;
    }

    private final List<ItemInfo> mItems = new ArrayList<>();
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private int mPageMargin;
    private int mScrollState = SCROLL_STATE_IDLE;
    private boolean mFirstLayout = true;
    private boolean mFakeDragging;
    private boolean mDragging;
    private float mLastX, mDownX, mDownY;
    private VelocityTracker mVelocity;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration conf = ViewConfiguration.get(context);
        mTouchSlop = conf.getScaledPagingTouchSlop();
        mMinFlingVelocity = conf.getScaledMinimumFlingVelocity() * 4;
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) mAdapter.destroyItem(this, ii.position, ii.object);
            mAdapter.finishUpdate(this);
            mItems.clear();
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        mCurItem = 0;
        if (adapter != null) adapter.registerDataSetObserver(mObserver);
        if (!mFirstLayout) populate();
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.remove(listener);
    }

    public void clearOnPageChangeListeners() {
        mListeners.clear();
    }

    public void setOffscreenPageLimit(int limit) {
        mOffscreenPageLimit = Math.max(1, limit);
        if (!mFirstLayout) populate();
    }

    public void setPageMargin(int marginPixels) {
        mPageMargin = marginPixels;
        requestLayout();
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /**
     * smoothScroll is ignored, so the view jumps straight to the page and reports idle, where the
     * library animates when it is true. Unlike the library, asking for the current item again
     * still sends onPageScrolled.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() == 0) return;
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        if (!mFirstLayout) populate();
        scrollTo(pageStride() * item, 0);
        if (changed) {
            for (OnPageChangeListener l : new ArrayList<>(mListeners)) l.onPageSelected(item);
        }
        for (OnPageChangeListener l : new ArrayList<>(mListeners)) l.onPageScrolled(item, 0, 0);
        setScrollState(SCROLL_STATE_IDLE);
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int pageStride() {
        return pageWidth() + mPageMargin;
    }

    private void setScrollState(int state) {
        if (mScrollState == state) return;
        mScrollState = state;
        for (OnPageChangeListener l : new ArrayList<>(mListeners)) l.onPageScrollStateChanged(state);
    }

    private void dataSetChanged() {
        boolean needPopulate = mItems.size() < mOffscreenPageLimit * 2 + 1 && mItems.size() < mAdapter.getCount();
        mAdapter.startUpdate(this);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_UNCHANGED) continue;
            if (newPos == PagerAdapter.POSITION_NONE) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            } else {
                ii.position = newPos;
            }
            needPopulate = true;
        }
        mAdapter.finishUpdate(this);
        // The current item is only clamped to the new count, whereas the library moves the current
        // item to wherever getItemPosition reports its page.
        mCurItem = Math.max(0, Math.min(mCurItem, mAdapter.getCount() - 1));
        if (needPopulate && !mFirstLayout) populate();
        requestLayout();
    }

    private void populate() {
        if (mAdapter == null) return;
        int count = mAdapter.getCount();
        int start = Math.max(0, mCurItem - mOffscreenPageLimit);
        int end = Math.min(count - 1, mCurItem + mOffscreenPageLimit);
        mAdapter.startUpdate(this);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            if (ii.position < start || ii.position > end) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = start; pos <= end; pos++) {
            ItemInfo found = infoForPosition(pos);
            if (found == null) {
                found = new ItemInfo();
                found.position = pos;
                found.object = mAdapter.instantiateItem(this, pos);
                mItems.add(found);
            }
        }
        mAdapter.finishUpdate(this);
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) return ii;
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) return ii;
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        populate();
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int stride = pageStride();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = mAdapter == null ? null : infoForChild(child);
            int left = getPaddingLeft() + (ii == null ? 0 : ii.position * stride);
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        if (!mDragging && !mFakeDragging) scrollTo(stride * mCurItem, 0);
        mFirstLayout = false;
    }

    private void dragBy(float dx) {
        if (mAdapter == null) return;
        int max = Math.max(0, pageStride() * (mAdapter.getCount() - 1));
        int x = (int) Math.max(0, Math.min(max, getScrollX() - dx));
        scrollTo(x, 0);
        int stride = pageStride();
        if (stride <= 0) return;
        int position = x / stride;
        int offsetPixels = x - position * stride;
        for (OnPageChangeListener l : new ArrayList<>(mListeners)) l.onPageScrolled(position, offsetPixels / (float) stride, offsetPixels);
    }

    /**
     * SETTLING is reported and then ended at once, because setCurrentItem jumps and sets IDLE in
     * the same call.
     */
    private void settle(float velocity) {
        int stride = pageStride();
        int target = mCurItem;
        if (stride > 0) {
            float page = getScrollX() / (float) stride;
            if (Math.abs(velocity) > mMinFlingVelocity) {
                target = velocity < 0 ? (int) Math.ceil(page) : (int) Math.floor(page);
            } else {
                target = Math.round(page);
            }
        }
        setScrollState(SCROLL_STATE_SETTLING);
        setCurrentItem(target, true);
    }

    public boolean beginFakeDrag() {
        if (mDragging) return false;
        mFakeDragging = true;
        setScrollState(SCROLL_STATE_DRAGGING);
        return true;
    }

    public void fakeDragBy(float xOffset) {
        if (!mFakeDragging) throw new IllegalStateException("No fake drag in progress. Call beginFakeDrag first.");
        dragBy(xOffset);
    }

    /**
     * This settles with zero velocity, so a fake drag never flings and always snaps to the nearest
     * page, whereas the library measures the velocity of the fake drag.
     */
    public void endFakeDrag() {
        if (!mFakeDragging) throw new IllegalStateException("No fake drag in progress. Call beginFakeDrag first.");
        mFakeDragging = false;
        settle(0);
    }

    public boolean isFakeDragging() {
        return mFakeDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                    mLastX = ev.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) return false;
        if (mVelocity == null) mVelocity = VelocityTracker.obtain();
        mVelocity.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                if (mDragging) dragBy(ev.getX() - mLastX);
                mLastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocity.computeCurrentVelocity(1000);
                float velocity = mVelocity.getXVelocity();
                mVelocity.recycle();
                mVelocity = null;
                if (mDragging) {
                    mDragging = false;
                    settle(velocity);
                }
                break;
        }
        return true;
    }
}
