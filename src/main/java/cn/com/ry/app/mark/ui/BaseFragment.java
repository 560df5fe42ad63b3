/*
 * Fragment counterpart of BaseActivity with the same single cancellable progress HUD, built on a
 * context the caller supplies. Page start and end are reported to MobclickAgent under the concrete
 * fragment's class name.
 */
package cn.com.ry.app.mark.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {

    private KProgressHUD progressHud;


    /**
     * 隐藏等待动画
     */
    protected void hideProgress() {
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

    /**
     * 显示等待动画
     *
     * @param context 父Activity
     */
    protected void showProgress(Context context) {
        // Hiding first keeps repeated calls from stacking HUDs on top of each other.
        hideProgress();

        progressHud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setCancellable(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onProgressCancelled();
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getClass().getName() gives the subclass name, so each fragment reports as its own page;
        // onPause sends the same name, so the start and end calls pair up.
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
}
