/*
 * Turns the user-visible hint and the resume/pause lifecycle into onVisible/onInvisible callbacks.
 * The hint is stored even before the view exists, so the next onResume can still fire onVisible
 * for a page that became visible early.
 */
package cn.com.ry.app.mark.ui;

import android.view.View;

public abstract class LazyFragment extends BaseFragment {

    private boolean visibleToUser;

    protected abstract void onInvisible();

    protected boolean isVisibleToUser() {
        return visibleToUser;
    }

    protected abstract void onVisible();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        View view = getView();
        if (view == null) return;
        if (isVisibleToUser) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isVisibleToUser()) {
            onVisible();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isVisibleToUser()) {
            onInvisible();
        }
    }
}
