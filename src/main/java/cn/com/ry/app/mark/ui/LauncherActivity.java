/*
 * Sends a fresh task launch on to LoadingActivity and closes itself; a launch into an existing
 * task just finishes, leaving that task showing.
 */
package cn.com.ry.app.mark.ui;

import android.os.Bundle;

/**
 * 启动画面
 */
public class LauncherActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isTaskRoot()) {
            finish();
            return;
        }

        LoadingActivity.start(this);
        finish();
    }
}
