/*
 * Base activity that installs a layout's toolbar as the support action bar whenever setContentView
 * runs, hides the bar's built-in title, and writes titles into a TextView inside the toolbar
 * instead. Pressing home finishes the activity.
 */
package cn.com.ry.app.mark.ui;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import cn.com.ry.app.mark.R;

public abstract class ToolbarActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleView;

    private void initToolbar() {
        // The lookup runs until a toolbar is found. A layout without one leaves the field null, so
        // a later setContentView tries again.
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                hideActionBarTitle();
                titleView = toolbar.findViewById(R.id.tv_title);
            }
        }
    }

    public void setToolbarTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setHomeIcon(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(resId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showBackIcon() {
        setHomeIcon(R.drawable.ic_back_green);
    }

    public void hideActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        initToolbar();
    }

    @Override
    public void setTitle(int titleId) {
        // Does not call super, so the title reaches only the toolbar's own TextView, and nothing
        // happens before a toolbar is found.
        if (titleView != null) {
            titleView.setText(titleId);
        }
    }
}
