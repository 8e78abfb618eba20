/*
 * Defines the callback that a refresh layout fires whenever it moves from one RefreshState to
 * another.
 */
package app.refresh;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.scwang.smartrefresh.layout.constant.RefreshState;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * The old and new states are both non-null, so implementers need no null checks.
 */
public interface OnStateChangedListener {
    /**
     * 状态改变事件
     *
     * @param refreshLayout 刷新布局
     * @param oldState      旧状态
     * @param newState      新状态
     */
    @RestrictTo({RestrictTo.Scope.LIBRARY, RestrictTo.Scope.LIBRARY_GROUP, RestrictTo.Scope.SUBCLASSES})
    void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState);
}
