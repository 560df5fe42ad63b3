/*
 * Does the same wiring as the fragment variant, but looks up layout_refresh, tv_empty and
 * lv_refresh in the activity's own content, so initViews has to run after the content view is set.
 * Load-more is switched off, pull gestures end in loadSubjects, and the list falls back to the
 * empty text whenever its adapter has no items.
 */
package cn.com.ry.app.mark.ui;

import android.widget.ListView;
import android.widget.TextView;

import cn.com.ry.app.mark.R;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * 封装了下拉刷新列表的初始化逻辑
 */
public abstract class BaseRefreshFragment extends ToolbarActivity {

    protected SmartRefreshLayout refreshLayout;
    protected ListView listView;
    protected TextView emptyText;

    protected void initViews(int emptyId) {

        refreshLayout = (SmartRefreshLayout) findViewById(R.id.layout_refresh);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                // A refresh gesture ends in loadSubjects, which subclasses implement.
                loadSubjects();
            }
        });

        emptyText = (TextView) findViewById(R.id.tv_empty);
        emptyText.setText(emptyId);

        listView = (ListView) findViewById(R.id.lv_refresh);
        listView.setEmptyView(emptyText);
    }

    /**
     * 刷新时调用
     */
    protected abstract void loadSubjects();
}
