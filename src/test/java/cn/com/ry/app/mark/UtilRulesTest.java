/*
 * Pins the helpers that other tests build on. StringUtils rounds numbers to text and tests for
 * blanks. FileUtils formats byte counts, sums file sizes through nested folders and empties a
 * folder, and it refuses paths of the wrong kind. UserManager saves, parses and clears the stored
 * user, and signing out sends the app to SignInActivity while the remembered user name stays.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import cn.com.ry.app.mark.model.UserInfo;
import cn.com.ry.app.mark.ui.account.SignInActivity;
import cn.com.ry.app.mark.util.FileUtils;
import cn.com.ry.app.mark.util.StringUtils;
import cn.com.ry.app.mark.util.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Rules the jobs rest on: number and size texts, blank checks, cache sizes and clearing, the stored user. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest extends AppTestSupport {
    /**
     * JUnit gives each test a new folder and deletes it afterwards, so the cache files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void numberTextsAndBlankChecks() {
        assertEquals("3", StringUtils.formatDouble(3.0));
        // formatDouble rounds to two decimals and drops trailing zeros: 3.0004 gives 3.00, shown
        // as "3"; 200/3 = 66.666… gives "66.67".
        assertEquals("3", StringUtils.formatDouble(3.0004));
        assertEquals("0", StringUtils.formatDouble(0));
        assertEquals("3.25", StringUtils.formatDouble(3.25));
        assertEquals("66.67", StringUtils.formatDouble(200 / 3.0));
        assertEquals("2", StringUtils.formatFloat(2.0f));
        // formatFloat keeps one decimal, so 2.46 rounds to 2.5.
        assertEquals("2.5", StringUtils.formatFloat(2.46f));
        assertEquals("0.5", StringUtils.formatFloat(0.5f));
        assertEquals("12", StringUtils.formatFloat(12f));

        assertTrue(StringUtils.isBlank(null));
        assertTrue(StringUtils.isBlank(""));
        assertTrue(StringUtils.isBlank(" \t\n "));
        assertFalse(StringUtils.isBlank("a"));
        // Only whitespace-only or null text counts as blank; spaces around a letter never make it
        // blank.
        assertFalse(StringUtils.isBlank("  a  "));
        assertFalse(StringUtils.isBlank("   a"));
        assertFalse(StringUtils.isBlank("a    "));
        assertFalse(StringUtils.isBlank(" a "));
    }

    /**
     * Creates any missing parent folders, then writes the given number of zero bytes.
     */
    private static void write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void cacheSizesAndClearing() throws IOException {
        // Below 1024 the size is shown in whole bytes; from 1024 it is shown with two decimals in
        // 1024-based units, so 1536 gives "1.50 KB".
        assertEquals("0 B", FileUtils.formatSize(0));
        assertEquals("1023 B", FileUtils.formatSize(1023));
        assertEquals("1.00 KB", FileUtils.formatSize(1024));
        assertEquals("1.50 KB", FileUtils.formatSize(1536));
        assertEquals("1.00 MB", FileUtils.formatSize(1024 * 1024));
        // 5 × 512 MiB = 2560 MiB, and 2560 / 1024 = 2.50 GB.
        assertEquals("2.50 GB", FileUtils.formatSize(5L * 512 * 1024 * 1024));
        // With true the units are 1000-based and labelled with a lower-case k.
        assertEquals("1.00 kB", FileUtils.formatSize(1000, true));

        File dir = tmp.newFolder("cache");
        write(new File(dir, "a.bin"), 100);
        write(new File(dir, "img/b.bin"), 20);
        write(new File(dir, "img/deep/c.bin"), 3);
        new File(dir, "empty").mkdirs();
        // Sizes are summed through subfolders: 100 + 20 + 3 = 123, and the empty folder adds
        // nothing.
        assertEquals(123, FileUtils.getSize(dir));
        assertEquals(20, FileUtils.getSize(new File(dir, "img/b.bin")));

        // clearDirectory removes everything inside the folder but keeps the folder itself.
        FileUtils.clearDirectory(dir);
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);

        File missing = new File(dir, "missing");
        // Each case must throw IllegalArgumentException: the size of a missing path, clearing a
        // missing folder, and clearing a regular file. An IOException is wrapped in AssertionError
        // so it cannot pass as a refusal.
        for (Runnable bad : new Runnable[]{
                () -> FileUtils.getSize(missing),
                () -> { try { FileUtils.clearDirectory(missing); } catch (IOException e) { throw new AssertionError(e); } },
                () -> { try { write(new File(dir, "f"), 1); FileUtils.clearDirectory(new File(dir, "f")); }
                        catch (IOException e) { throw new AssertionError(e); } }}) {
            try {
                bad.run();
                // fail() throws AssertionError, which the catch below does not take, so a call
                // that returns normally fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void storedUserAndSignOut() {
        Application app = RuntimeEnvironment.getApplication();
        UserInfo user = new UserInfo();
        user.userId = 1002;
        user.token = "tok";
        user.name = "lisi";
        assertFalse(UserManager.saveUser(app, null));
        assertTrue(UserManager.saveUser(app, user));
        UserInfo saved = UserManager.getSavedUser(app);
        assertEquals(1002, saved.userId);
        assertEquals("tok", saved.token);
        assertEquals("lisi", saved.name);
        // A field of the wrong type, malformed JSON and null all give null rather than an
        // exception.
        assertNull(UserManager.parseUser("{\"userId\": \"abc\"}"));
        assertNull(UserManager.parseUser("not json {"));
        assertNull(UserManager.parseUser(null));

        assertTrue(UserManager.saveUserName(app, "lisi"));
        // Blank or null names are refused and the earlier "lisi" is kept.
        assertFalse(UserManager.saveUserName(app, "   "));
        assertFalse(UserManager.saveUserName(app, null));
        assertEquals("lisi", UserManager.getSavedUserName(app));

        App.setUserInfo(user);
        // Sign-out starts SignInActivity and clears the user in memory and in storage, but the
        // saved user name survives.
        UserManager.signOut(app);
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertNull(App.getUserInfo());
        assertNull(UserManager.getSavedUser(app));
        assertNull(UserManager.getUser(app, false));
        assertEquals("lisi", UserManager.getSavedUserName(app));
    }
}
