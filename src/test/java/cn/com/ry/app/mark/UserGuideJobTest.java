/*
 * Drives UserGuideActivity under Robolectric, where the pager cannot animate by itself. swipeTo
 * steps the looper clock and calls computeScroll so each smooth scroll finishes. The test checks
 * that creating the guide clears the show-guide flag, that the first two swipes stay on the guide,
 * and that a fake drag past the last page starts MainActivity exactly once and finishes the guide.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import cn.com.ry.app.mark.ui.MainActivity;
import cn.com.ry.app.mark.ui.UserGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The user guide: three swipeable guide pages, the main screen on dragging past the third, shown once. */
@RunWith(RobolectricTestRunner.class)
public class UserGuideJobTest extends AppTestSupport {

    private static void swipeTo(ViewPager pager, int page) {
        pager.setCurrentItem(page, true);
        // 30 steps of 16 ms advance the clock 480 ms, which lets the smooth scroll settle before
        // the caller reads the page.
        for (int i = 0; i < 30; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll(); // what each drawn frame does; Robolectric draws no frames here
        }
    }

    @Test
    public void guidePagesLeadToMainOnceAtTheThirdPage() {
        // True on a fresh app and false once the activity is set up, so showing the guide records
        // that it was seen.
        assertTrue(UserGuideActivity.shouldShowGuide(RuntimeEnvironment.getApplication()));
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        assertFalse(UserGuideActivity.shouldShowGuide(guide));
        ViewPager pager = guide.findViewById(R.id.vp_guide);
        assertEquals(3, pager.getAdapter().getCount());
        ShadowActivity shadow = Shadows.shadowOf(guide);

        swipeTo(pager, 1);
        assertEquals(1, pager.getCurrentItem());
        assertNull(shadow.getNextStartedActivity());
        assertFalse(guide.isFinishing());

        swipeTo(pager, 2);
        assertEquals(2, pager.getCurrentItem());
        assertNull(shadow.getNextStartedActivity());
        assertFalse(guide.isFinishing());

        // dragging on past the last page leaves the guide
        pager.beginFakeDrag();
        // A negative offset drags toward the next page; with no fourth page, this drag is what
        // leaves the guide.
        pager.fakeDragBy(-100);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // Only one activity was started by the drag.
        assertNull(shadow.getNextStartedActivity());
    }
}
