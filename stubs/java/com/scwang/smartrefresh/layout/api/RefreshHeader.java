// Stands in for SmartRefreshLayout's RefreshHeader type (com.scwang.smartrefresh:SmartRefreshLayout 1, package ...layout.api),
// which the project's own listener interfaces in app/refresh name.
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader {
}
