/*
 * Checks the settings and about screens, with the user signed in through signInLisi, which stores
 * the returned user in App. The settings test puts files in the internal and external caches, then
 * checks the size shown and that clearing deletes the files but keeps both cache folders. It also
 * follows the about and manual rows, checks a SelectionItemLayout built with selectable false, and
 * takes the sign-out dialog both ways. The about test checks the version line and the two colour
 * spans of the hotline text. The helpers are static, and UpdateJobTest reuses signInLisi and text.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import cn.com.ry.app.mark.api.UserResponse;
import cn.com.ry.app.mark.common.ui.WebViewActivity;
import cn.com.ry.app.mark.model.UserInfo;
import cn.com.ry.app.mark.ui.account.SignInActivity;
import cn.com.ry.app.mark.ui.settings.AboutActivity;
import cn.com.ry.app.mark.ui.settings.SettingsActivity;
import cn.com.ry.app.mark.ui.widget.SelectionItemLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Settings and about, as teacher lisi (each sign-out ends that token). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends AppTestSupport {

    /**
     * Logs in through the API client directly, with the server's message as the failure text, and
     * makes the user current in App so that screens open signed in.
     */
    static UserInfo signInLisi() {
        UserResponse response = App.getApiClient().login("lisi", "654321").blockingFirst();
        assertTrue(response.msg, response.isSuccess());
        App.setUserInfo(response.userInfo);
        return response.userInfo;
    }

    /**
     * Writes the given number of zero bytes after creating any missing parent folders, so the
     * cache size to expect is known exactly.
     */
    static File write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the class name of the next activity started from the given one, or null. Each call
     * removes that entry from Robolectric's queue, so a second call sees the entry after it.
     */
    static String nextStarted(android.app.Activity activity) {
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void settingsShowsUserAndCacheClearsCacheOpensPagesAndSignsOut() throws Exception {
        UserInfo user = signInLisi();
        Context context = RuntimeEnvironment.getApplication();
        // 1024 bytes nested in the internal cache and 512 in the external one: 1.50 KB in all
        File inner = write(new File(context.getCacheDir(), "glide/img.bin"), 1024);
        File outer = write(new File(context.getExternalCacheDir(), "old.apk"), 512);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("李四", text(settings, R.id.tv_user_name));
        // The size text fills in later than setup, so the test polls it: 1024 + 512 = 1536 bytes
        // shows as 1.50 KB.
        await(() -> "1.50 KB".equals(text(settings, R.id.tv_cache_size)));

        settings.findViewById(R.id.layout_about).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted(settings));
        settings.findViewById(R.id.layout_operation_manual).performClick();
        Intent web = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("extra_url").startsWith("http"));
        assertEquals("操作手册", web.getStringExtra("extra_title"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_about).findViewById(R.id.iv_arrow).getVisibility());
        // Built directly from an attribute set to check the non-selectable form of the row: it is
        // not clickable and has no arrow, unlike the about row above.
        SelectionItemLayout plain = new SelectionItemLayout(settings,
                Robolectric.buildAttributeSet().addAttribute(R.attr.selectable, "false").build());
        assertFalse(plain.isClickable());
        assertEquals(View.GONE, plain.findViewById(R.id.iv_arrow).getVisibility());

        settings.findViewById(R.id.layout_clear_cache).performClick();
        await(() -> "0 B".equals(text(settings, R.id.tv_cache_size)));
        // Clearing must remove the nested glide folder as well as its file, while both cache roots
        // stay in place as folders.
        assertFalse(inner.exists() || inner.getParentFile().exists() || outer.exists());
        assertTrue(context.getCacheDir().isDirectory() && context.getExternalCacheDir().isDirectory());

        // sign out asks first: cancel keeps the user, OK ends the session on the server
        settings.findViewById(R.id.layout_sign_out).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要退出登录吗？",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The main looper is run so that the work left by the click is done before the dialog
        // state is read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertEquals(user.token, App.getUserInfo().token);
        assertNull(nextStarted(settings));

        settings.findViewById(R.id.layout_sign_out).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> App.getUserInfo() == null);
        assertEquals(SignInActivity.class.getName(), nextStarted(settings));
        // With the old token put back, getSubjects is expected to answer 10001, which checks that
        // sign-out reached the server and was not only cleared in App. The user is then cleared
        // again so that later tests start signed out.
        App.setUserInfo(user);
        assertEquals("10001", App.getApiClient().getSubjects().blockingFirst().code);
        App.setUserInfo(null);
    }

    @Test
    public void aboutShowsVersionAndColouredHotline() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("当前版本：V1.0.2", text(about, R.id.tv_version));
        CharSequence hotline = ((TextView) about.findViewById(R.id.tv_hotline)).getText();
        assertEquals("服务热线：400-000-0000", hotline.toString());
        Spanned spanned = (Spanned) hotline;
        ForegroundColorSpan[] spans = spanned.getSpans(0, hotline.length(), ForegroundColorSpan.class);
        // Two spans are expected. One covers the first 4 characters, the label, in dark_3. The
        // other runs from index 5 to the end, the number, in green. The character at index 4 has
        // no span.
        assertEquals(2, spans.length);
        for (ForegroundColorSpan span : spans) {
            boolean label = spanned.getSpanStart(span) == 0;
            assertEquals(label ? 4 : hotline.length(), spanned.getSpanEnd(span));
            if (!label) assertEquals(5, spanned.getSpanStart(span));
            assertEquals(ContextCompat.getColor(about, label ? R.color.dark_3 : R.color.green),
                    span.getForegroundColor());
        }
    }
}
