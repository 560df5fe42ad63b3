/*
 * Drives SignInActivity through its two fields and its button, starting each test signed out with
 * a fresh screen. The first test checks that empty fields give toasts without the progress dialog.
 * A wrong password shows the dialog, toasts the server's error and signs no one in. The right
 * password opens MainActivity, saves the user and fills in the name on the next sign-in screen.
 * The second test holds the request on a test io scheduler, to show that cancelling the progress
 * dialog drops the request and that a later tap still works.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import cn.com.ry.app.mark.ui.MainActivity;
import cn.com.ry.app.mark.ui.account.SignInActivity;
import cn.com.ry.app.mark.util.UserManager;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in as lisi through the real screen and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest extends AppTestSupport {
    private SignInActivity activity;

    @Before
    public void signedOut() {
        // App's user is cleared before the screen is built so that a user left by another test
        // cannot send it elsewhere.
        App.setUserInfo(null);
        activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    private void signIn(String username, String password) {
        ((EditText) activity.findViewById(R.id.et_username)).setText(username);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_sign_in).performClick();
    }

    /** The KProgressHUD stand-in: the shown plain dialog that is not the updater's AlertDialog. */
    private static Dialog hud() {
        // An AlertDialog from the update check may also be open, so only a showing dialog of
        // another type is counted.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!(d instanceof AlertDialog) && d.isShowing()) return d;
        }
        return null;
    }

    @Test
    public void signInJob() throws Exception {
        // A single space counts as an empty name, so the name is trimmed before the check.
        signIn(" ", "654321");
        assertEquals(activity.getString(R.string.message_empty_username), ShadowToast.getTextOfLatestToast());
        signIn("lisi", "");
        assertEquals(activity.getString(R.string.message_empty_password), ShadowToast.getTextOfLatestToast());
        assertNull(hud());

        signIn("lisi", "wrong");
        assertNotNull(hud());
        await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(hud());
        assertNull(App.getUserInfo());

        signIn("lisi", "654321");
        assertNotNull(hud());
        await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // 1002 is the user id the server returns for this account; it has to be held both in App
        // and in UserManager's saved user.
        assertEquals(1002, App.getUserInfo().userId);
        assertEquals(1002, UserManager.getSavedUser(activity).userId);
        assertNull(hud());

        SignInActivity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertEquals("lisi", ((EditText) again.findViewById(R.id.et_username)).getText().toString());
    }

    @Test
    public void cancellingTheSpinnerCancelsSignIn() throws Exception {
        // the request waits on a test io scheduler, so the HUD is cancelled before it can be sent
        TestScheduler io = new TestScheduler();
        // Every io scheduler lookup now returns this TestScheduler, so the request stays queued
        // until triggerActions runs it.
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        try {
            signIn("lisi", "654321");
            Dialog hud = hud();
            assertNotNull(hud);
            hud.cancel(); // back or a touch outside the HUD
            await(() -> true);
            io.triggerActions(); // runs the request now unless the sign-in was disposed
            await(() -> true);
            assertFalse(hud.isShowing());
            assertNull(Shadows.shadowOf(activity).peekNextStartedActivity());
            assertNull(App.getUserInfo());
        } finally {
            // The handler is reset in finally so that later requests, here and in other tests, use
            // the normal io scheduler again.
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        // the cancelled request no longer blocks a new tap
        signIn("lisi", "654321");
        await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        assertNotNull(App.getUserInfo());
    }
}
