/*
 * Drives QuestionListActivity under Robolectric against the test server: open starts it from a
 * throwaway activity, and the tests mark sheets on the server beforehand with markSheets. Rows of
 * the two tabs are read through the adapter's getView: QuestionListFragment2 in the first tab,
 * QuestionListFragment after the second tab is selected. Tapping a row shows a spinner while the
 * task is fetched, and tapAndAwaitDetail waits for the DetailActivity intent and returns it so its
 * extras can be checked.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ry.app.mark.api.TaskResponse;
import cn.com.ry.app.mark.ui.QuestionListActivity;
import cn.com.ry.app.mark.ui.QuestionListFragment;
import cn.com.ry.app.mark.ui.QuestionListFragment2;
import cn.com.ry.app.mark.ui.detail.DetailActivity;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The question lists on its own server (16 sheets): zhangsan marks questions 40002 and 40003; lisi marks nothing. */
@RunWith(RobolectricTestRunner.class)
public class QuestionListJobTest extends ManySheetsSupport {

    static ActivityController<QuestionListActivity> open() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        QuestionListActivity.start(caller, "数学", 21, 301);
        // start only records the intent on the caller's shadow; building from it gives the list
        // screen the same extras.
        Intent intent = org.robolectric.Shadows.shadowOf(caller).getNextStartedActivity();
        // setup creates, starts and resumes the activity, which starts loading the visible tab.
        return Robolectric.buildActivity(QuestionListActivity.class, intent).setup();
    }

    private static View tab(QuestionListActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getClass() == type && f.getView() != null) return f.getView();
        throw new AssertionError("no " + type.getSimpleName());
    }

    static ListView list(QuestionListActivity activity, Class<? extends Fragment> type) {
        return tab(activity, type).findViewById(R.id.lv_refresh);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static Intent tapAndAwaitDetail(QuestionListActivity activity, ListView list, int position) throws Exception {
        // A null convertView makes the adapter build a fresh row; performItemClick passes it to
        // the list's click listener with the position as id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        final ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        // the spinner closes on completion, which may reach the main thread after the task
        await(() -> shadow.peekNextStartedActivity() != null && !spinner.isShowing());
        // getNextStartedActivity removes the intent, so the next tap's intent is the one seen
        // later.
        Intent detail = shadow.getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        return detail;
    }

    @Test
    public void bothTabsShowCountsAndOpenTasks() throws Exception {
        signIn("zhangsan", "123456");
        // Sheets are marked on the server before opening, so the counts below are not zero.
        markSheets(40002, 1, 3);
        markSheets(40003, 2, 1);
        ActivityController<QuestionListActivity> controller = open();
        QuestionListActivity activity = controller.get();
        final ListView marks = list(activity, QuestionListFragment2.class);
        // Waiting for the three rows means the first tab's request has completed.
        await(() -> marks.getAdapter().getCount() == 3);

        View row = marks.getAdapter().getView(1, null, marks);
        assertEquals("第18题", text(row, R.id.tv_question_number));
        assertEquals("任务量：16", text(row, R.id.tv_amount));
        assertEquals("已阅量：3", text(row, R.id.tv_mark_amount));
        // 3 of 16 sheets gives 18.75 percent; on the next row 1 of 16 gives 6.25 percent.
        assertEquals("阅卷进度：18.75%", text(row, R.id.tv_mark_progress));
        assertEquals("我的阅卷量：3", text(row, R.id.tv_your_amount));
        // markType 2 counts the final level: 1 of 16 sheets.
        row = marks.getAdapter().getView(2, null, marks);
        assertEquals("已阅量：1", text(row, R.id.tv_mark_amount));
        assertEquals("阅卷进度：6.25%", text(row, R.id.tv_mark_progress));
        assertEquals("我的阅卷量：1", text(row, R.id.tv_your_amount));

        // Coming back to the screen reloads the visible tab.
        markSheets(40002, 1, 1);
        // pause then resume triggers the reload; the wait polls row 1 until it shows 4, the
        // earlier 3 plus 1.
        controller.pause().resume();
        await(() -> "已阅量：4".equals(text(marks.getAdapter().getView(1, null, marks), R.id.tv_mark_amount)));

        // leaving the screen before the task arrives closes the spinner along with the request
        marks.performItemClick(marks.getAdapter().getView(1, null, marks), 1, 1);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        controller.pause().stop();
        // Stopping the activity closes the spinner; start and resume then bring the screen back so
        // the tap below works.
        assertFalse(spinner.isShowing());
        controller.start().resume();

        Intent detail = tapAndAwaitDetail(activity, marks, 1);
        TaskResponse task = detail.getParcelableExtra("extra_task_response");
        assertEquals(40002, task.taskInfo.testQuestionId);
        // -1 on the first step shows that the task is a sheet not yet scored.
        assertEquals(-1f, task.taskInfo.subQuestionInfos.get(0).markScoreStep, 0f); // a new sheet
        assertEquals(0, detail.getIntExtra("extra_from_type", -1));
        assertEquals(1001L, detail.getLongExtra("extra_mark_teacher_id", -1));
        assertEquals(3001, detail.getIntExtra("extra_school_id", -1));

        // The remark tab loads when it becomes visible and lists only questions zhangsan marked.
        TabLayout tabs = activity.findViewById(R.id.layout_tab);
        // Selecting the second tab creates its fragment, and its list loads only then.
        tabs.getTabAt(1).select();
        final ListView remarks = list(activity, QuestionListFragment.class);
        await(() -> remarks.getAdapter().getCount() == 2);
        assertEquals("第19题", text(remarks.getAdapter().getView(1, null, remarks), R.id.tv_question_number));
        detail = tapAndAwaitDetail(activity, remarks, 1);
        task = detail.getParcelableExtra("extra_task_response");
        assertEquals(40003, task.taskInfo.testQuestionId);
        assertEquals(2, task.taskInfo.markLevel);
        assertEquals(0f, task.taskInfo.subQuestionInfos.get(0).markScoreStep, 0f); // the marked sheet
        // The remark tab starts DetailActivity with from-type 1, while the first tab used 0.
        assertEquals(1, detail.getIntExtra("extra_from_type", -1));
    }

    @Test
    public void remarkTabWithoutMarksShowsEmptyView() throws Exception {
        // This account has no marks, so the second tab ends up empty while the first still lists
        // three questions.
        signIn("lisi", "654321");
        QuestionListActivity activity = open().get();
        final ListView marks = list(activity, QuestionListFragment2.class);
        await(() -> marks.getAdapter().getCount() == 3);
        assertEquals(View.GONE, tab(activity, QuestionListFragment2.class).findViewById(R.id.tv_empty).getVisibility());

        ((TabLayout) activity.findViewById(R.id.layout_tab)).getTabAt(1).select();
        View remarkTab = tab(activity, QuestionListFragment.class);
        View empty = remarkTab.findViewById(R.id.tv_empty);
        ListView remarks = remarkTab.findViewById(R.id.lv_refresh);
        final SmartRefreshLayout refresh = remarkTab.findViewById(R.id.layout_refresh);
        // The remark tab is refreshing right after selection; waiting for the refresh to end
        // ensures the empty state is final.
        assertTrue(refresh.isRefreshing());
        await(() -> !refresh.isRefreshing());
        assertEquals(0, remarks.getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("暂无复评题目", ((TextView) empty).getText().toString());
    }
}
