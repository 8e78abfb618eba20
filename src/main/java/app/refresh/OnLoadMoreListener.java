package app.refresh;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * 加载更多回调接口
 */
public interface OnLoadMoreListener {
    /**
     * 加载更多时回调
     *
     * @param refreshLayout 刷新布局
     */
    void onLoadMore(@NonNull RefreshLayout refreshLayout);
}
