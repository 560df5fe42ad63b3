/*
 * Checks the app update flow against the server. The sign-in and main screens check for an update
 * by themselves and show an AlertDialog whose message is DESC. Settings checks only when its
 * update row is tapped, and shows a progress dialog first. Accepting the update downloads the APK
 * into the external cache under a progress dialog, then starts a view intent for the package
 * installer with a content uri from the app's FileProvider; the test resolves that uri back to the
 * same file and opens the file as a zip. The last test raises the installed version name so that
 * the check answers that the app is up to date.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.ry.app.mark.ui.MainActivity;
import cn.com.ry.app.mark.ui.account.SignInActivity;
import cn.com.ry.app.mark.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

/** The update check, download and hand-over to the package installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest extends AppTestSupport {
    /**
     * The update description the server sends; awaitUpdateDialog compares the dialog message with
     * it, which tells the update dialog apart from other alerts.
     */
    static final String DESC = "修复已知问题，提升阅卷流畅度";

    /**
     * Waits until the latest dialog is a showing AlertDialog, then asserts that its message is
     * DESC before returning it for a button press.
     */
    static AlertDialog awaitUpdateDialog() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(DESC, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and closes it; on a ZipInputStream, read
     * returns -1 at the end of the current entry.
     */
    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void signInScreenOffersUpdateDownloadsApkAndOpensInstaller() throws Exception {
        UriRulesTest.forgetFileProviderRoots();
        App.setUserInfo(null);
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        awaitUpdateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> Shadows.shadowOf(signIn).peekNextStartedActivity() != null);
        Intent install = Shadows.shadowOf(signIn).getNextStartedActivity();
        // The progress dialog is still the latest dialog when the installer intent appears, and by
        // then it must be closed.
        Dialog progress = ShadowDialog.getLatestDialog(); // the download dialog, closed at the end
        assertTrue(progress.findViewById(R.id.pb_dialog) instanceof ProgressBar);
        assertFalse(progress.isShowing());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant lets the installer open the content uri, which another app could not read
        // otherwise.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("cn.com.ry.app.mark.FileProvider", uri.getAuthority());

        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getExternalCacheDir(), "mark-teacher-phone-android.apk");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // the installer reads the file through the provider: the uri leads back to it
        android.database.Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(apk.getName(), cursor.getString(cursor.getColumnIndex("_display_name")));
        assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex("_size")));
        cursor.close();
        // The download is checked as a zip whose first entry is README.txt, and that entry's text
        // must mention 1.0.3.
        ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(bytes));
        assertEquals("README.txt", zip.getNextEntry().getName());
        assertTrue(new String(read(zip), "UTF-8").contains("1.0.3"));
    }

    @Test
    public void mainScreenOffersUpdateAndCancelDropsIt() throws Exception {
        SettingsJobTest.signInLisi();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = awaitUpdateDialog();
        // Cancel must close the dialog without raising another one (the latest dialog is still
        // this one) and leave the main screen running with nothing started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        assertFalse(main.isFinishing());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        // Clears the user so that later tests start signed out.
        App.setUserInfo(null);
    }

    @Test
    public void settingsCheckShowsSpinnerThenUpdateDialog() throws Exception {
        SettingsJobTest.signInLisi();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1.0.2", SettingsJobTest.text(settings, R.id.tv_version));
        // Idling the looper first shows that opening settings does not raise a dialog by itself.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog()); // no check on its own in settings
        settings.findViewById(R.id.layout_update).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The spinner is a plain dialog rather than an AlertDialog, and it must close once the
        // update dialog appears.
        assertTrue(spinner.isShowing() && !(spinner instanceof AlertDialog));
        awaitUpdateDialog();
        assertFalse(spinner.isShowing());
        App.setUserInfo(null);
    }

    @Test
    public void checkSendsTheInstalledVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With the installed version name set to 1.0.3, the settings screen shows 1.0.3 and
        // tapping the update row must end in the already-current toast rather than an update
        // dialog.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0.3";
        SettingsJobTest.signInLisi();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1.0.3", SettingsJobTest.text(settings, R.id.tv_version));
        settings.findViewById(R.id.layout_update).performClick();
        await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        App.setUserInfo(null);
    }
}
