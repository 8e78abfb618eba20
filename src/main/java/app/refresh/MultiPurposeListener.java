/*
 * Declares the full set of refresh-layout callbacks in one type: header and footer finish, moving,
 * released and start-animator events, plus what it inherits from HeaderFooterListener and
 * OnStateChangedListener.
 */
package app.refresh;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;

public interface MultiPurposeListener extends HeaderFooterListener, OnStateChangedListener {

    void onHeaderFinish(RefreshHeader header, boolean success);

    void onFooterFinish(RefreshFooter footer, boolean success);

    void onFooterMoving(RefreshFooter footer, boolean isDragging, float percent, int offset, int footerHeight, int extendHeight);

    void onFooterReleased(RefreshFooter footer, int duration, int offset);

    void onFooterStartAnimator(RefreshFooter footer, int duration, int offset);

    /**
     * The percent, offset and height values let a listener follow the header's drag position frame
     * by frame.
     */
    void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight, int extendHeight);

    void onHeaderReleased(RefreshHeader header, int duration, int offset);

    void onHeaderStartAnimator(RefreshHeader header, int duration, int offset);

}
