/*
 * Implements every MultiPurposeListener callback as an empty method, so a subclass overrides only
 * the events it needs and inherits no-ops for the rest.
 */
package app.refresh;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.constant.RefreshState;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * Each method body is empty, so no call here changes layout state or needs a particular order.
 */
public class SimpleMultiPurposeListener implements MultiPurposeListener {

    /**
     * Overridden with an empty body like the rest, so a subclass that skips it simply ignores
     * refresh events.
     */
    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {

    }

    /**
     * Java matches parameters by position, so the first int here receives the value the interface
     * names duration, and the second receives offset.
     */
    @Override
    public void onHeaderStartAnimator(RefreshHeader header, int offset, int duration) {

    }

    @Override
    public void onHeaderReleased(RefreshHeader header, int offset, int duration) {

    }

    @Override
    public void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight, int extendHeight) {

    }

    @Override
    public void onFooterFinish(RefreshFooter footer, boolean success) {

    }

    @Override
    public void onHeaderFinish(RefreshHeader header, boolean success) {

    }

    /**
     * The same positional rule holds: the first int holds the interface's duration.
     */
    @Override
    public void onFooterStartAnimator(RefreshFooter footer, int offset, int duration) {

    }

    @Override
    public void onFooterReleased(RefreshFooter footer, int offset, int duration) {

    }

    @Override
    public void onFooterMoving(RefreshFooter footer, boolean isDragging, float percent, int offset, int footerHeight, int extendHeight) {

    }

}
