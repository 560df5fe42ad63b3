/*
 * Signs a user in from a username and password form. onCreate pre-fills the last saved username
 * and wires the button to signIn, which checks both fields and starts at most one login request at
 * a time. The request runs off the main thread and reports back on it. Success stores the returned
 * user info, saves the username and opens the main screen; a failure response becomes an exception
 * for the shared error handler. The progress dialog and the stored subscription tie the request to
 * the screen, so cancelling the dialog or stopping the activity disposes it.
 */
package cn.com.ry.app.mark.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.ry.app.mark.App;
import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.api.ApiClient;
import cn.com.ry.app.mark.api.ApiException;
import cn.com.ry.app.mark.api.ApiHelper;
import cn.com.ry.app.mark.api.UserResponse;
import cn.com.ry.app.mark.ui.AppUpdater;
import cn.com.ry.app.mark.ui.BaseActivity;
import cn.com.ry.app.mark.ui.MainActivity;
import cn.com.ry.app.mark.util.RxUtils;
import cn.com.ry.app.mark.util.StringUtils;
import cn.com.ry.app.mark.util.ToastUtils;
import cn.com.ry.app.mark.util.UserManager;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public class SignInActivity extends BaseActivity {
  private Button signInButton;
  private AppUpdater appUpdater;
  /**
   * Holds the running login subscription. It is set back to null when the request completes, fails
   * or is cancelled, and signIn will not start a second one while it is live.
   */
  private Disposable signInDisposable;
  private EditText usernameEdit;

  private EditText passwordEdit;

  public static void start(Context context) {
    Intent intent = new Intent(context, SignInActivity.class);

    // NEW_TASK with CLEAR_TASK removes the task's existing activities, so sign-in becomes its only
    // screen. It also lets callers start it from a context that is not an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    context.startActivity(intent);
  }

  private void signIn() {
    final String username = usernameEdit.getText().toString();

    String password = passwordEdit.getText().toString();

    if (StringUtils.isBlank(username)) {
      ToastUtils.showToast(this, R.string.message_empty_username);

      return;
    }

    if (StringUtils.isBlank(password)) {
      ToastUtils.showToast(this, R.string.message_empty_password);

      return;
    }

    ApiClient client = ApiHelper.getClient(this);

    if (client == null) {
      return;
    }

    // A tap while a login is still in flight is ignored instead of sending a second request.
    if (!RxUtils.isDisposed(signInDisposable)) {
      return;
    }

    signInDisposable =
        client.login(username, password)
            .compose(RxUtils.<UserResponse>ioToMainTransformer())
            .doOnSubscribe(
                new Consumer<Disposable>() {
                  @Override
                  public void accept(Disposable disposable) {
                    showProgress();
                  }
                })
            .subscribe(
                new Consumer<UserResponse>() {
                  @Override
                  public void accept(UserResponse response) throws ApiException {
                    if (response.isSuccess()) {
                      App.setUserInfo(response.userInfo);
                      UserManager.saveUserName(SignInActivity.this, username);

                      MainActivity.start(SignInActivity.this);

                      return;
                    }

                    // Throwing here hands the exception to the error consumer below.
                    // Server-reported failures and network errors then share one path that hides
                    // progress, clears the subscription and reports the error.
                    throw response.toException();
                  }
                },
                new Consumer<Throwable>() {
                  @Override
                  public void accept(Throwable throwable) {
                    hideProgress();
                    signInDisposable = null;
                    ApiHelper.handleError(SignInActivity.this, throwable);
                  }
                },
                new Action() {
                  @Override
                  public void run() {
                    hideProgress();
                    signInDisposable = null;
                  }
                });
  }

  private void cancelSignIn() {
    RxUtils.dispose(signInDisposable);
    signInDisposable = null;
    hideProgress();
  }

  @Override
  protected void onProgressCancelled() {
    super.onProgressCancelled();

    // Dismissing the progress dialog aborts the login, so its result can no longer open the main
    // screen.
    cancelSignIn();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_sign_in);

    usernameEdit = (EditText) findViewById(R.id.et_username);

    String savedUsername = UserManager.getSavedUserName(this);

    if (!StringUtils.isBlank(savedUsername)) {
      usernameEdit.setText(savedUsername);
    }

    passwordEdit = (EditText) findViewById(R.id.et_password);

    signInButton = (Button) findViewById(R.id.btn_sign_in);

    signInButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            signIn();
          }
        });

    this.appUpdater = AppUpdater.create(this);

    this.appUpdater.onCreate(savedInstanceState);
  }

  @Override
  protected void onPause() {
    if (this.appUpdater != null) {
      this.appUpdater.onPause();
    }

    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (this.appUpdater != null) {
      // The updater is destroyed on stop, not on destroy, so it is recreated only when
      // onCreate runs again.
      this.appUpdater.onDestroy();
    }

    // Stopping the screen also drops any login still in flight.
    cancelSignIn();
  }
}
