/*
 * Base activity that hides the status and navigation bars in sticky immersive mode, lays content
 * out behind them, and sets those flags again every time the window gains focus.
 */
package cn.com.ry.app.mark.ui.detail;

import android.view.View;

import cn.com.ry.app.mark.ui.BaseActivity;

/**
 * 沉浸式页面
 */
public class ImmersiveActivity extends BaseActivity {

    // Hides the system UI
    private void hideSystemUi() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);

        // Only a focus gain reapplies the flags, so each return to this window hides the bars
        // again.
        if (focus) {
            hideSystemUi();
        }
    }
}
