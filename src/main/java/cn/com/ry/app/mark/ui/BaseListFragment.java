/*
 * Finds the pull-to-refresh layout, its list and the empty-state text inside a fragment's inflated
 * view, and sends each pull gesture to the subclass's onRefresh. Subclasses must call initViews
 * with a view that holds the layout_refresh, lv_refresh and tv_empty ids before using the three
 * fields, which stay null until then.
 */
package cn.com.ry.app.mark.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ry.app.mark.R;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * 封装了下拉刷新列表的初始化逻辑
 */
public abstract class BaseListFragment extends LazyFragment {

    protected SmartRefreshLayout refreshLayout;
    protected ListView listView;
    protected TextView emptyText;

    protected void initViews(View fatherView, int emptyId) {

        refreshLayout = (SmartRefreshLayout) fatherView.findViewById(R.id.layout_refresh);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                BaseListFragment.this.onRefresh();
            }
        });

        emptyText = (TextView) fatherView.findViewById(R.id.tv_empty);
        emptyText.setText(emptyId);

        listView = (ListView) fatherView.findViewById(R.id.lv_refresh);
        // The list shows the empty text, set from the emptyId string resource, whenever its
        // adapter reports zero items.
        listView.setEmptyView(emptyText);
    }

    /**
     * 刷新
     */
    protected abstract void onRefresh();
}
