/*
 * Checks MainActivity's subject list for a test account signed in through the API client. The list
 * is filled by a request after the screen starts, so the test waits for two rows. It then reads
 * the first row's name, grade, status and date range, and checks the second row's status. The
 * range is compared with dates formatted from the server's own timestamps. Only the in-progress
 * row opens QuestionListActivity, with its ids. A restart refreshes the list, and without a user
 * the screen goes to sign-in and finishes.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ry.app.mark.api.UserResponse;
import cn.com.ry.app.mark.model.SubjectInfo;
import cn.com.ry.app.mark.ui.MainActivity;
import cn.com.ry.app.mark.ui.QuestionListActivity;
import cn.com.ry.app.mark.ui.account.SignInActivity;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The subject list of lisi (subject 21 in progress, 22 not started). */
@RunWith(RobolectricTestRunner.class)
public class SubjectsJobTest extends AppTestSupport {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void subjectsJob() throws Exception {
        UserResponse login = App.getApiClient().login("lisi", "654321").blockingFirst();
        App.setUserInfo(login.userInfo);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        final ListView list = (ListView) activity.findViewById(R.id.lv_refresh);
        SmartRefreshLayout refresh = (SmartRefreshLayout) activity.findViewById(R.id.layout_refresh);
        await(() -> list.getAdapter().getCount() == 2);
        assertFalse(refresh.isRefreshing());

        // getView with no recycled view inflates a new row, so its texts can be read without a
        // layout pass.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2024学年第二学期期中考试 - 数学", text(row, R.id.tv_name));
        assertEquals("高一", text(row, R.id.tv_grade));
        assertEquals("阅卷中", text(row, R.id.tv_status));
        // The expected range is built from the same subject fetched again: startTime and endTime
        // are millisecond strings, each formatted as yyyy/MM/dd and joined with " 至 ".
        SubjectInfo sent = App.getApiClient().getSubjects().blockingFirst().subjectInfos.get(0);
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        assertEquals(day.format(new Date(Long.parseLong(sent.startTime))) + " 至 "
                + day.format(new Date(Long.parseLong(sent.endTime))), text(row, R.id.tv_time));
        assertEquals("未开始", text(list.getAdapter().getView(1, null, list), R.id.tv_status));

        list.performItemClick(null, 1, 1); // not started: nothing
        assertNull(Shadows.shadowOf(activity).peekNextStartedActivity());
        // The first row's intent must carry the full name, je id 21 and jet id 301; the -1
        // defaults make a missing extra fail the check.
        list.performItemClick(null, 0, 0);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(QuestionListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2024学年第二学期期中考试 - 数学", next.getStringExtra("extra_full_name"));
        assertEquals(21, next.getIntExtra("extra_je_id", -1));
        assertEquals(301, next.getIntExtra("extra_jet_id", -1));

        // coming back reloads
        controller.pause().stop().restart().start().resume();
        assertTrue(refresh.isRefreshing());
        await(() -> !refresh.isRefreshing());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void withoutUserGoesToSignIn() {
        // With no user in App, MainActivity starts SignInActivity and finishes during setup, so
        // the intent can be read without waiting.
        App.setUserInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
