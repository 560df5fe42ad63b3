/*
 * Drives LoadingActivity under Robolectric and checks three things: whether the privacy dialog
 * appears, which screen follows it, and what the two links in the dialog open. A stored boolean
 * preference decides whether the dialog is shown; a guide version preference decides between the
 * guide and the main screen. The tests observe navigation through the started intents that
 * Robolectric records, and they observe the delays by running the main looper.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import cn.com.ry.app.mark.common.ui.WebViewActivity;
import cn.com.ry.app.mark.ui.LoadingActivity;
import cn.com.ry.app.mark.ui.MainActivity;
import cn.com.ry.app.mark.ui.UserGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Start (later launch, agree, exit) and the privacy links. */
@RunWith(RobolectricTestRunner.class)
public class LoadingJobTest extends AppTestSupport {
    /**
     * The activity adds the dialog under this tag; when no dialog is shown, the lookup returns
     * null.
     */
    private static final String DIALOG_TAG = "tag_privacy_agreement";

    private static DialogFragment privacyDialog(LoadingActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call sees only activities
     * started after that.
     */
    private static String nextActivity(LoadingActivity activity) {
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Storing the flag as false skips the dialog, as though the user had already agreed. commit is
     * synchronous, so the value is in place before the activity's onCreate runs.
     */
    private static LoadingActivity launchAgreed() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_show_privacy_agreement", false).commit();
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    @Test
    public void laterLaunchWaitsThenGoesToGuideOnceThenMain() throws Exception {
        final LoadingActivity first = launchAgreed();
        assertNull(privacyDialog(first));
        long start = System.currentTimeMillis();
        // Nothing has started yet, so the navigation is delayed.
        assertNull(nextActivity(first));
        await(() -> first.isFinishing());
        // The wall-clock time measured around await shows the activity waited at least 1.5 s
        // before it finished.
        assertTrue(System.currentTimeMillis() - start >= 1500);
        assertEquals(UserGuideActivity.class.getName(), nextActivity(first));

        // Once guide version 1 is stored, the guide counts as seen and the next launch goes
        // straight to the main screen.
        PreferenceManager.getDefaultSharedPreferences(first).edit()
                .putInt("pref_user_guide_version", 1).commit();
        final LoadingActivity later = launchAgreed();
        await(() -> later.isFinishing());
        assertEquals(MainActivity.class.getName(), nextActivity(later));
    }

    @Test
    public void agreeGoesOnAndExitCloses() {
        // No flag is stored, so the default applies and the dialog is shown.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        privacyDialog(loading).getDialog().findViewById(R.id.btn_agree).performClick();
        // Work the click posts to the main looper only runs when the looper is idled.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(UserGuideActivity.class.getName(), nextActivity(loading));
        assertTrue(loading.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(loading)
                .getBoolean("pref_show_privacy_agreement", true));

        // Clearing the preferences makes the dialog show again on the second launch.
        PreferenceManager.getDefaultSharedPreferences(loading).edit().clear().commit();
        LoadingActivity again = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        privacyDialog(again).getDialog().findViewById(R.id.btn_exit_app).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        // Exiting starts nothing and stores no flag, so the default true still applies.
        assertNull(nextActivity(again));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(again)
                .getBoolean("pref_show_privacy_agreement", true));
    }

    @Test
    public void privacyLinksOpenWebPages() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        TextView content = privacyDialog(loading).getDialog().findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // The dialog text has exactly two clickable spans, returned in text order.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        // Each row gives the span's own text, the expected title extra and the end of the expected
        // URL.
        String[][] expected = {
                {loading.getString(R.string.privacy_content_2), loading.getString(R.string.terms_of_service),
                        "service_terms.html"},
                {loading.getString(R.string.privacy_content_3), loading.getString(R.string.privacy_policy),
                        "privacy_agreement.html"}};
        ShadowActivity shadow = Shadows.shadowOf(loading);
        for (int i = 0; i < 2; i++) {
            ClickableSpan span = spans[i];
            assertEquals(expected[i][0], text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
            // Clicking a span starts WebViewActivity without closing the dialog or the activity.
            span.onClick(content);
            Intent web = shadow.getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(expected[i][1], web.getStringExtra("extra_title"));
            assertTrue(web.getStringExtra("extra_url").endsWith(expected[i][2]));
        }
        assertFalse(loading.isFinishing());
        assertTrue(privacyDialog(loading).getDialog().isShowing());
    }
}
