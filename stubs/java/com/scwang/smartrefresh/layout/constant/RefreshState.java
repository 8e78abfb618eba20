// Stands in for SmartRefreshLayout's RefreshState (com.scwang.smartrefresh:SmartRefreshLayout 1): the state type that
// the project's own listener interfaces in app/refresh name; no state value is used.
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
}
