// Stands in for SmartRefreshLayout's RefreshFooter type (com.scwang.smartrefresh:SmartRefreshLayout 1, package ...layout.api),
// which the project's own listener interfaces in app/refresh name.
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter {
}
