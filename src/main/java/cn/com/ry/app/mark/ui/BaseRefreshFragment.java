package cn.com.ry.app.mark.ui;

import android.widget.ListView;
import android.widget.TextView;

import cn.com.ry.app.mark.R;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

/**
 * 封装了下拉刷新列表的初始化逻辑
 */
public abstract class BaseRefreshFragment extends ToolbarActivity {

    protected SmartRefreshLayout refreshLayout;
    protected ListView listView;
    protected TextView emptyText;

    /**
     * Expects the content view to contain layout_refresh, tv_empty and lv_refresh. Call it after
     * the layout is set.
     */
    protected void initViews(int emptyId) {

        refreshLayout = (SmartRefreshLayout) findViewById(R.id.layout_refresh);
        refreshLayout.a(false);
        refreshLayout.a(new com.scwang.smartrefresh.layout.e.c() {
            @Override
            public void a_(com.scwang.smartrefresh.layout.a.j jet) {
                // A refresh gesture ends in initToolbar, which subclasses implement.
                initToolbar();
            }
        });

        emptyText = (TextView) findViewById(R.id.tv_empty);
        emptyText.setText(emptyId);

        listView = (ListView) findViewById(R.id.lv_refresh);
        // The empty text shows whenever the list's adapter has no rows.
        listView.setEmptyView(emptyText);
    }

    /**
     * 刷新时调用
     */
    protected abstract void initToolbar();
}
