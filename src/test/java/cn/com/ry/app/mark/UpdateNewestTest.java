/*
 * Runs the update check against a second MarkServer seeded so its newest version is the app's own.
 * Class setup starts it and points mark.api.url at it, and teardown points the property back
 * first. The test expects no dialog on sign-in, then a progress dialog, a toast and nothing more
 * on the manual check.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import cn.com.ry.app.mark.ui.account.SignInActivity;
import cn.com.ry.app.mark.ui.settings.SettingsActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import markserver.MarkServer;

/** The update check against a server whose newest version is the app's own (1.0.2): only the manual check speaks. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNewestTest extends AppTestSupport {
    private static MarkServer current;

    @BeforeClass
    public static void startCurrentServer() throws Exception {
        // (?m) makes ^ and $ match at each line, so every line starting with version| is
        // rewritten, not just the first.
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/markserver/seed.txt")), StandardCharsets.UTF_8)
                .replaceAll("(?m)^version\\|.*$", "version|1.0.2|2024-05-01|当前版本|0");
        // MarkServer.start takes a file path, so the edited seed goes to a temp file that is
        // removed when the JVM exits.
        File file = File.createTempFile("seed", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.getBytes(StandardCharsets.UTF_8));
        current = MarkServer.start(0, file.getPath());
        System.setProperty("mark.api.url", current.url()); // App is made per test from this
    }

    @AfterClass
    public static void stopCurrentServer() {
        // Restored before stopping, so test classes run later get the address of the inherited
        // server field again.
        System.setProperty("mark.api.url", server.url());
        current.stop();
    }

    @Test
    public void newestVersionIsQuietOnSignInAndToldOnManualCheck() throws Exception {
        App.setUserInfo(null);
        Robolectric.buildActivity(SignInActivity.class).setup();
        Thread.sleep(500); // the check answers in a few ms; a dialog would be up by now
        // Runs the tasks posted to the main looper, so any dialog the answer posted would be
        // showing before the check.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, ShadowDialog.getLatestDialog());

        SettingsJobTest.signInLisi();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.layout_update).performClick();
        // Taken right after the click; the test treats it as the check's progress dialog.
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The toast text means the installed version is already the newest.
        await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> !spinner.isShowing());
        // It is still the same dialog, so no update dialog opened after the spinner closed.
        assertEquals(spinner, ShadowDialog.getLatestDialog());
        App.setUserInfo(null);
    }
}
