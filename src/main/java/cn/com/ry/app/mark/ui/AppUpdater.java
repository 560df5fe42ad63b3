/*
 * Checks a server for a newer app version, offers it in a dialog, downloads the package to
 * external storage with a progress dialog, then hands the file to FileUtils.openFile. The host
 * activity drives it through onCreate, onPause and onDestroy, or starts a check by hand with
 * checkUpdate. versionInfo holds the offer currently in play, and checkDisposable and
 * downloadDisposable mark requests in flight so that neither request is started twice. The
 * forceUpdate flag combines with the server's own force flag to decide whether declining exits the
 * activity and whether the offer survives a finished download.
 */
package cn.com.ry.app.mark.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

import cn.com.ry.app.mark.App;
import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.api.ApiClient;
import cn.com.ry.app.mark.api.ApiHelper;
import cn.com.ry.app.mark.api.VersionUpdateResponse;
import cn.com.ry.app.mark.util.DeviceUtil;
import cn.com.ry.app.mark.util.DialogUtils;
import cn.com.ry.app.mark.util.FileUtils;
import cn.com.ry.app.mark.util.RxUtils;
import cn.com.ry.app.mark.util.StreamUtils;
import cn.com.ry.app.mark.util.ToastUtils;

import com.kaopiz.kprogresshud.KProgressHUD;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

public class AppUpdater {

    private final Activity activity;
    /**
     * When false, the server's force flag is ignored: declining only cancels, a finished download
     * clears the offer, and onCreate does no automatic check.
     */
    private boolean forceUpdate;

    /**
     * Set from a successful check response and cleared when the user declines, exits or finishes a
     * non-forced download. checkVersion does nothing while it is non-null, so a pending offer is
     * not fetched again.
     */
    private VersionUpdateResponse versionInfo;
    private AlertDialog updateDialog;
    private AlertDialog downloadDialog;
    private ProgressBar progressBar;
    private KProgressHUD loadingHud;

    /**
     * A live subscription here means a check is in flight, and both check methods return early.
     * The terminal callbacks reset it to null so the next call can start.
     */
    private Disposable checkDisposable;
    private Disposable downloadDisposable;
    /**
     * Assigned before the download subscribes, written by the copying loop, and opened when the
     * stream completes.
     */
    private File apkFile;

    private AppUpdater(Activity activity, boolean forceUpdate) {
        this.activity = activity;
        this.forceUpdate = forceUpdate;
    }

    /**
     * Defaults forceUpdate to true, so the server's force flag is honoured and onCreate checks
     * automatically.
     */
    public static AppUpdater create(Activity activity) {
        return new AppUpdater(activity, true);
    }

    public static AppUpdater create(Activity activity, boolean forceUpdate) {
        return new AppUpdater(activity, forceUpdate);
    }

    /**
     * Silent check used by onCreate: it shows no loading indicator, ignores unsuccessful responses
     * and swallows errors, and only reacts when there is an update to show.
     */
    private void checkVersion() {
        if (versionInfo != null) return;
        if (!RxUtils.isDisposed(checkDisposable)) return;
        ApiClient apiClient = ApiHelper.getClient(activity);
        if (apiClient == null) return;
        checkDisposable = apiClient.checkUpdate(DeviceUtil.getVersionName(activity), 0)
                .compose(RxUtils.<VersionUpdateResponse>ioToMainTransformer())
                .subscribe(new Consumer<VersionUpdateResponse>() {
                    @Override
                    public void accept(VersionUpdateResponse response) {
                        if (response.isSuccess()) {
                            versionInfo = response;
                            showUpdateDialog();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        checkDisposable = null;
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        checkDisposable = null;
                    }
                });
    }

    /**
     * Any previous update dialog is dismissed first, because this is called again after a failed
     * download, a forced cancel or a forced completion. Without that, dialogs would stack. The
     * dialog cannot be cancelled, so the user has to press a button.
     */
    private void showUpdateDialog() {
        DialogUtils.dismissDialog(updateDialog);
        if (versionInfo == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.version_update)
                .setMessage(versionInfo.updateDesc)
                .setCancelable(false)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadApk();
                    }
                });
        // Exit is offered only when the server marks the update as forced and this updater was
        // created with forceUpdate true. Otherwise the negative button just drops the offer.
        if (versionInfo.isForceUpdate() && forceUpdate) {
            builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    versionInfo = null;
                    activity.finish();
                }
            });
        } else {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Clearing the offer lets a later checkVersion fetch it again.
                    versionInfo = null;
                }
            });
        }
        updateDialog = builder.create();
        updateDialog.show();
    }

    private void downloadApk() {
        if (!RxUtils.isDisposed(downloadDisposable)) return;
        if (versionInfo == null) return;
        // Falls back from the app's external cache directory to the public Downloads directory. If
        // both are null, the user goes back to the update dialog with a toast.
        File cacheDir = activity.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        if (cacheDir == null) {
            DialogUtils.dismissDialog(downloadDialog);
            showUpdateDialog();
            ToastUtils.showToast(activity, R.string.download_failed_no_sdcard);
            return;
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // A fixed file name, so each download overwrites the previous package.
        apkFile = new File(cacheDir, "mark-teacher-phone-android.apk");
        downloadDisposable = App.getApiClient().downloadFile(versionInfo.updateUrl)
                .flatMap(new Function<ResponseBody, ObservableSource<Integer>>() {
                    @Override
                    public ObservableSource<Integer> apply(final ResponseBody responseBody) {
                        // Copies the response body into apkFile on the subscribing thread and
                        // emits whole-number percentages as the bytes arrive.
                        return Observable.create(new ObservableOnSubscribe<Integer>() {
                            @Override
                            public void subscribe(ObservableEmitter<Integer> emitter) {
                                InputStream input = null;
                                OutputStream output = null;
                                try {
                                    byte[] buff = new byte[16384];
                                    long filesize = responseBody.contentLength();
                                    long total = 0;
                                    int lastProgress = 0;
                                    int bytesRead;
                                    int progress;
                                    input = responseBody.byteStream();
                                    output = new FileOutputStream(apkFile);
                                    // The loop re-checks disposal before each read, so pressing
                                    // cancel in the download dialog stops the copy at the next 16
                                    // KB chunk without signalling completion.
                                    while (!emitter.isDisposed()) {
                                        bytesRead = input.read(buff);
                                        if (bytesRead == -1) {
                                            emitter.onComplete();
                                            break;
                                        }
                                        output.write(buff, 0, bytesRead);
                                        total += bytesRead;
                                        // Integer percentage of the declared content length. For
                                        // example, 1,000,000 bytes of a 2,000,000-byte body gives
                                        // 100,000,000 / 2,000,000 = 50. A value is emitted only
                                        // when it rises above the previous one.
                                        progress = (int) (total * 100 / filesize);
                                        if (progress > lastProgress) {
                                            emitter.onNext(progress);
                                        }
                                        lastProgress = progress;
                                    }
                                    output.flush();
                                } catch (IOException e) {
                                    // A download that was cancelled does not signal an error to
                                    // the disposed emitter.
                                    if (!emitter.isDisposed()) {
                                        emitter.onError(e);
                                    }
                                } finally {
                                    StreamUtils.closeQuietly(input);
                                    StreamUtils.closeQuietly(output);
                                }
                            }
                        });
                    }
                })
                .sample(1L, TimeUnit.SECONDS)
                .compose(RxUtils.<Integer>ioToMainTransformer())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        showDownloadDialog();
                    }
                })
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer progress) {
                        if (progressBar != null) {
                            progressBar.setProgress(progress);
                        }
                    }
                }, new Consumer<Throwable>() {
                    // On failure the progress dialog closes and the update dialog returns, so the
                    // user can retry.
                    @Override
                    public void accept(Throwable throwable) {
                        downloadDisposable = null;
                        DialogUtils.dismissDialog(downloadDialog);
                        showUpdateDialog();
                        ToastUtils.showToast(activity, R.string.download_failed);
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        downloadDisposable = null;
                        // A null offer here means the user declined while the download was
                        // finishing, so the file is not opened.
                        if (versionInfo == null) return;
                        DialogUtils.dismissDialog(downloadDialog);
                        // In forced mode the update dialog is shown again behind the opened file,
                        // so the app cannot be used without updating. Otherwise the offer is
                        // dropped.
                        if (versionInfo.isForceUpdate() && forceUpdate) {
                            showUpdateDialog();
                        } else {
                            versionInfo = null;
                        }
                        FileUtils.openFile(activity, apkFile);
                    }
                });
    }

    @SuppressLint("InflateParams")
    private void showDownloadDialog() {
        DialogUtils.dismissDialog(downloadDialog);
        // Inflated with no parent because the dialog supplies the container, which is what the
        // suppressed lint warning is about.
        View progressLayout = activity.getLayoutInflater().inflate(R.layout.dialog_progress, null);
        progressBar = progressLayout.findViewById(R.id.pb_dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.download_update)
                .setView(progressLayout)
                .setCancelable(false);
        if (versionInfo.isForceUpdate() && forceUpdate) {
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    RxUtils.dispose(downloadDisposable);
                    showUpdateDialog();
                }
            });
        } else {
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    versionInfo = null;
                    RxUtils.dispose(downloadDisposable);
                }
            });
        }
        downloadDialog = builder.create();
        downloadDialog.show();
    }

    /**
     * Only the version check is cancelled on pause. A running download continues.
     */
    public void onPause() {
        cancelCheck();
    }

    public void onCreate(Bundle savedInstanceState) {
        // Checks automatically only on a fresh creation (no saved state) with forceUpdate on, so
        // recreating the activity after a configuration change does not check again.
        if (savedInstanceState == null && forceUpdate) {
            checkVersion();
        }
    }

    public void onDestroy() {
        RxUtils.dispose(checkDisposable);
        RxUtils.dispose(downloadDisposable);
        hideLoading();
    }

    public void cancelCheck() {
        RxUtils.dispose(checkDisposable);
        hideLoading();
    }

    /**
     * The loading indicator can be cancelled, and cancelling it disposes the check through
     * cancelCheck.
     */
    protected void showLoading() {
        hideLoading();
        loadingHud = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setCancellable(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cancelCheck();
                    }
                })
                .show();
    }

    protected void hideLoading() {
        if (loadingHud != null) {
            if (loadingHud.isShowing()) {
                loadingHud.dismiss();
                loadingHud = null;
            }
        }
    }

    /**
     * User-started check: shows a loading indicator, toasts the server's message when the response
     * is unsuccessful, and passes errors to ApiHelper.handleError. Unlike checkVersion, it does
     * not skip when an offer is already held.
     */
    public void checkUpdate() {
        ApiClient apiClient = ApiHelper.getClient(activity);
        if (apiClient == null) return;
        if (!RxUtils.isDisposed(checkDisposable)) return;
        checkDisposable = apiClient.checkUpdate(DeviceUtil.getVersionName(activity), 0)
                .compose(RxUtils.<VersionUpdateResponse>ioToMainTransformer())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        showLoading();
                    }
                })
                .subscribe(new Consumer<VersionUpdateResponse>() {
                    @Override
                    public void accept(VersionUpdateResponse response) {
                        if (response.isSuccess()) {
                            versionInfo = response;
                            showUpdateDialog();
                        } else {
                            versionInfo = null;
                            ToastUtils.showToast(activity, response.msg);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        hideLoading();
                        ApiHelper.handleError(activity, throwable);
                        checkDisposable = null;
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        hideLoading();
                        checkDisposable = null;
                    }
                });
    }
}
