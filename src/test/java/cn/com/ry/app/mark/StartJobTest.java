/*
 * Checks the first launch: LauncherActivity starts LoadingActivity and finishes, and
 * LoadingActivity, built from that intent, shows its privacy agreement dialog fragment under the
 * tag tag_privacy_agreement.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import cn.com.ry.app.mark.ui.LauncherActivity;
import cn.com.ry.app.mark.ui.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest extends AppTestSupport {
    @Test
    public void firstLaunchShowsPrivacyDialog() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // Built from the intent the launcher sent, so it receives the same extras the real
        // hand-over would pass.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, next).setup().get();
        DialogFragment dialog = (DialogFragment) loading.getSupportFragmentManager()
                .findFragmentByTag("tag_privacy_agreement");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
    }
}
