/*
 * Shows the loading screen and then moves on to the user guide or the main screen. The stored flag
 * defaults to true, so the first entry shows the privacy dialog and waits for onAgree or onExit.
 * onAgree stores false, so later launches skip the dialog and start a 2-second timer instead. The
 * timer handlers and onAgree all lead to goNext. timerDisposable is cleared on every path, so
 * onDestroy only disposes a timer that is still running.
 */
package cn.com.ry.app.mark.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.util.RxUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

/**
 * 加载界面
 */
public class LoadingActivity extends BaseActivity implements PrivacyDialogFragment.PrivacyActionListener {

    private Disposable timerDisposable;


    public static void start(Context context) {
        Intent intent = new Intent(context, LoadingActivity.class);
        // NEW_TASK together with CLEAR_TASK makes this the only activity in a new task, so back
        // never returns to the launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private void setShowPrivacyAgreement(boolean show) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_show_privacy_agreement", show).apply();
    }

    private boolean shouldShowPrivacyAgreement() {
        // The default of true means a fresh install with nothing stored shows the dialog.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_show_privacy_agreement", true);
    }

    private void startLoadingTimer() {
        // The success and error handlers both call goNext, so a failing timer still moves on
        // instead of leaving the user on this screen.
        timerDisposable = Observable.timer(2000L, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        timerDisposable = null;
                        goNext();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        timerDisposable = null;
                        goNext();
                    }
                });
    }

    private void goNext() {
        // The guide comes first only while its stored version is below 1; finish then drops this
        // screen from the back stack.
        if (UserGuideActivity.shouldShowGuide(this)) {
            startActivity(new Intent(this, UserGuideActivity.class));
        } else {
            MainActivity.start(this);
        }
        finish();
    }

    @Override
    public void onExit() {
        RxUtils.dispose(timerDisposable);
        timerDisposable = null;
        finish();
    }

    @Override
    public void onAgree() {
        // Disposing before goNext stops a timer still pending from calling goNext a second time.
        RxUtils.dispose(timerDisposable);
        timerDisposable = null;
        setShowPrivacyAgreement(false);
        goNext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        // 如果没有同意隐私协议，则弹出对话框
        if (shouldShowPrivacyAgreement()) {
            FragmentManager fm = getSupportFragmentManager();
            // Checking for the tag avoids adding a second dialog when the fragment manager already
            // holds one, for example after the activity is recreated.
            if (fm.findFragmentByTag("tag_privacy_agreement") == null) {
                PrivacyDialogFragment f = PrivacyDialogFragment.newInstance();
                f.show(fm, "tag_privacy_agreement");
            }
        } else {
            startLoadingTimer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxUtils.dispose(timerDisposable);
    }
}
