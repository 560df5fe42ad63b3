/*
 * Stand-in for SmartRefreshLayout 1.x's RefreshLayout interface (com.scwang.smartrefresh.layout.api),
 * which no package registry serves. Written for this project; holds only the members the app calls.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    RefreshLayout setEnableLoadMore(boolean enabled);

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    boolean autoRefresh();

    boolean isRefreshing();

    RefreshLayout finishRefresh();
}
