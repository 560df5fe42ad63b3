/*
 * Base for the app's activities. It adds a cancellable spinning progress HUD and reports each
 * resume and pause to MobclickAgent analytics. Only one HUD is kept, because showProgress hides
 * any current one first; subclasses react to user cancellation by overriding onProgressCancelled.
 */
package cn.com.ry.app.mark.ui;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends AppCompatActivity {

    private KProgressHUD progressHud;


    /**
     * 隐藏等待动画
     */
    protected void hideProgress() {
        // The reference is cleared only after dismissal, so calling this with no HUD does nothing.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
            progressHud = null;
        }
    }

    /**
     * 当等待动画被用户取消时调用
     */
    protected void onProgressCancelled() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * 显示等待动画
     */
    protected void showProgress() {
        // Hiding first keeps repeated calls from stacking HUDs on top of each other.
        hideProgress();

        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true) // 允许取消
                .setCancellable(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onProgressCancelled();
                    }
                })
                .show();
    }
}
