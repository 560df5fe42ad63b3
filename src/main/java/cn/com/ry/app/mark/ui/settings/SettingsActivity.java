/*
 * Drives the settings screen: user name, About and manual links, cache size and clearing, update
 * check and sign-out. Each background job is an RxJava stream that runs on io and delivers on the
 * main thread. Its Disposable is kept in a field and reset to null in the terminal callbacks.
 * Starting a cache job cancels the other cache job, and onPause cancels every job. onResume
 * reloads the cache size, and AppUpdater receives the onCreate, onPause and onDestroy calls.
 */
package cn.com.ry.app.mark.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.api.ApiClient;
import cn.com.ry.app.mark.api.ApiHelper;
import cn.com.ry.app.mark.api.BaseResponse;
import cn.com.ry.app.mark.common.ui.WebViewActivity;
import cn.com.ry.app.mark.model.UserInfo;
import cn.com.ry.app.mark.ui.AppUpdater;
import cn.com.ry.app.mark.ui.ToolbarActivity;
import cn.com.ry.app.mark.ui.widget.SelectionItemLayout;
import cn.com.ry.app.mark.util.CacheManager;
import cn.com.ry.app.mark.util.DeviceUtil;
import cn.com.ry.app.mark.util.DialogUtils;
import cn.com.ry.app.mark.util.FileUtils;
import cn.com.ry.app.mark.util.RxUtils;
import cn.com.ry.app.mark.util.ToastUtils;
import cn.com.ry.app.mark.util.UserManager;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

/**
 * 设置界面
 */
public class SettingsActivity extends ToolbarActivity {
    private TextView userNameView;
    private SelectionItemLayout aboutLayout;
    private SelectionItemLayout manualLayout;
    private LinearLayout clearCacheLayout;
    private TextView cacheSizeView;
    private LinearLayout updateLayout;
    private TextView versionView;
    private FrameLayout signOutLayout;

    /**
     * Each of these is non-null while its job runs; the terminal callbacks set it back to null.
     */
    private Disposable cacheSizeSubscription;
    private Disposable clearCacheSubscription;
    private Disposable signOutSubscription;

    /**
     * Created in onCreate; the null checks guard the click and lifecycle calls.
     */
    private AppUpdater updateChecker;

    public static void start(Context context) {
        Intent starter = new Intent(context, SettingsActivity.class);
        context.startActivity(starter);
    }

    /**
     * Calls logout and clears the local user only when the server reports success.
     */
    private void signOut() {
        // Without an API client no request is made and no feedback is shown.
        ApiClient apiClient = ApiHelper.getClient(this);
        if (apiClient == null) {
            return;
        }
        // Stops a second logout request while the first is still tracked in signOutSubscription.
        if (!RxUtils.isDisposed(signOutSubscription)) {
            return;
        }

        // The field is assigned after subscribe returns. If the stream ends synchronously, the
        // callbacks' reset to null is overwritten by this assignment.
        signOutSubscription = apiClient.logout()
                .compose(RxUtils.ioToMainTransformer())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        showProgress();
                    }
                })
                .subscribe(new Consumer<BaseResponse>() {
                    @Override
                    public void accept(BaseResponse response) throws Exception {
                        // A non-success response is thrown as an exception; RxJava then routes it
                        // to the error consumer below, which hides progress and calls handleError.
                        if (response.isSuccess()) {
                            UserManager.signOut(SettingsActivity.this);
                        } else {
                            throw response.toException();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideProgress();
                        signOutSubscription = null;
                        ApiHelper.handleError(SettingsActivity.this, throwable);
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        hideProgress();
                        signOutSubscription = null;
                    }
                });
    }

    /**
     * Disposing first means a running clear or size query is cancelled, so only one cache job
     * writes to the views.
     */
    private void loadCacheSize() {
        disposeCacheTasks();
        cacheSizeSubscription = CacheManager.getCacheSize(this)
                .compose(RxUtils.ioToMainTransformer())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        // The clear row stays disabled while the size is computed, so a clear
                        // cannot start during the query.
                        clearCacheLayout.setEnabled(false);
                    }
                })
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long size) throws Exception {
                        // FileUtils formats the byte count for display.
                        cacheSizeView.setText(FileUtils.formatSize(size));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On error the row is enabled again but the old size text stays.
                        clearCacheLayout.setEnabled(true);
                        cacheSizeSubscription = null;
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        clearCacheLayout.setEnabled(true);
                        cacheSizeSubscription = null;
                    }
                });
    }

    private void clearCache() {
        // A running size query is cancelled here. The row's enabled state is then left as that
        // query left it, because its callbacks no longer run.
        disposeCacheTasks();
        clearCacheSubscription = CacheManager.clearCache(this)
                .compose(RxUtils.ioToMainTransformer())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        showProgress();
                    }
                })
                .subscribe(new Consumer<Void>() {
                    // Items are ignored; only completion or error matters.
                    @Override
                    public void accept(Void aVoid) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideProgress();
                        // After a failure the size is reloaded so the screen shows what is still
                        // cached.
                        ToastUtils.showToast(SettingsActivity.this, R.string.error_clear_cache_failed);
                        // loadCacheSize calls disposeCacheTasks, which disposes this finishing
                        // stream; the field is then set to null afterwards.
                        loadCacheSize();
                        clearCacheSubscription = null;
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        hideProgress();
                        // Reloads the size to show the result of the clear.
                        loadCacheSize();
                        clearCacheSubscription = null;
                    }
                });
    }

    /**
     * Also hides the progress indicator, since a cancelled job never reaches the callbacks that
     * would hide it.
     */
    private void disposeCacheTasks() {
        hideProgress();
        RxUtils.dispose(cacheSizeSubscription);
        RxUtils.dispose(clearCacheSubscription);
    }

    /**
     * Hides progress for the same reason as disposeCacheTasks.
     */
    private void disposeSignOutTask() {
        hideProgress();
        RxUtils.dispose(signOutSubscription);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings);
        showBackIcon();

        userNameView = (TextView) findViewById(R.id.tv_user_name);
        // The user's name is read once, at creation.
        UserInfo userInfo = UserManager.requireUser(this);
        userNameView.setText(userInfo.name);

        aboutLayout = (SelectionItemLayout) findViewById(R.id.layout_about);
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutActivity.start(SettingsActivity.this);
            }
        });

        manualLayout = (SelectionItemLayout) findViewById(R.id.layout_operation_manual);
        manualLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the operation manual page in the in-app WebViewActivity, titled with the
                // operation_manual string.
                WebViewActivity.start(SettingsActivity.this, "https://static.docs.example/tms/app/launchImage.html",
                        getString(R.string.operation_manual));
            }
        });

        clearCacheLayout = (LinearLayout) findViewById(R.id.layout_clear_cache);
        cacheSizeView = (TextView) findViewById(R.id.tv_cache_size);
        clearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCache();
            }
        });

        updateLayout = (LinearLayout) findViewById(R.id.layout_update);
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updateChecker != null) {
                    updateChecker.checkUpdate();
                }
            }
        });
        versionView = (TextView) findViewById(R.id.tv_version);
        versionView.setText(DeviceUtil.getVersionName(this));

        signOutLayout = (FrameLayout) findViewById(R.id.layout_sign_out);
        signOutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // signOut runs only from the dialog's click listener, not directly from the tap.
                DialogUtils.showConfirmDialog(SettingsActivity.this,
                        R.string.message_confirm_sign_out,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                signOut();
                            }
                        });
            }
        });

        // The updater must be created and get onCreate before any tap on updateLayout can call
        // checkUpdate.
        updateChecker = AppUpdater.create(this, false);
        updateChecker.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Forwards onDestroy to the updater before the activity's own teardown.
        if (updateChecker != null) {
            updateChecker.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling here keeps the callbacks from updating views while the screen is not in the
        // foreground. A sign-out cut short this way must be started again by hand.
        disposeCacheTasks();
        disposeSignOutTask();

        if (updateChecker != null) {
            updateChecker.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each return to the screen, so the size is fresh after leaving it, including on
        // the first show after onCreate.
        loadCacheSize();
    }
}
