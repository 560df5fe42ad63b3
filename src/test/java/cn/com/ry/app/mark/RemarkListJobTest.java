/*
 * Drives RemarkListActivity, the list of sheets already marked, against the test server, opening
 * it both from DetailActivity's record button and through its own start method. pending fetches a
 * fresh level-1 task for the signed-in user, and awaitRows waits until the spinner dialog has
 * closed and the adapter holds the expected row count. Picking a row finishes the list with the
 * chosen task, which DetailActivity receives as a result and re-marks until re-marking is left.
 * The second test checks paging at eight rows per page and that a failed page load keeps the page
 * shown.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.com.ry.app.mark.api.ReviewResponse;
import cn.com.ry.app.mark.api.TaskResponse;
import cn.com.ry.app.mark.ui.detail.DetailActivity;
import cn.com.ry.app.mark.ui.detail.RemarkListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The review of own marks on its own server (16 sheets): zhangsan marks 40002, lisi marks 40001. */
@RunWith(RobolectricTestRunner.class)
public class RemarkListJobTest extends ManySheetsSupport {

    private static TaskResponse pending(long questionId) {
        // The signed-in user's id is passed as the marker id; a failed response stops the test
        // with the server's msg.
        TaskResponse task = App.getApiClient().getTask(21, 1, 1, 301, questionId, App.getUserInfo().userId, 3001, "").blockingFirst();
        assertTrue(task.msg, task.isSuccess());
        return task;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static RecyclerView awaitRows(final RemarkListActivity screen, final int rows) throws Exception {
        final RecyclerView list = screen.findViewById(R.id.rv_content);
        // Rows are laid out only as far as the screen reaches; the spinner closes when a page has loaded.
        await(() -> !ShadowDialog.getLatestDialog().isShowing() && list.getAdapter().getItemCount() == rows
                && (rows == 0) == (list.getChildCount() == 0));
        return list;
    }

    @Test
    public void pickedRecordIsRemarkedAndQuitGoesBackToNewTasks() throws Exception {
        signIn("zhangsan", "123456");
        markSheets(40002, 1, 3);
        TaskResponse fresh = pending(40002);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh task is opened after three sheets are marked, so the record list has three rows.
        DetailActivity.start(caller, fresh, 0, 1001, 3001);
        final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                Shadows.shadowOf(caller).getNextStartedActivity()).setup().get();
        assertEquals(fresh.taskInfo.secret, text(detail.getWindow().getDecorView(), R.id.tv_secret));
        // The list is opened from the sheet's last page.
        MarkingJobTest.click(detail, R.id.btn_page_next); // the last of its 2 pages

        detail.findViewById(R.id.btn_record).performClick();
        ShadowActivity.IntentForResult opened = Shadows.shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(RemarkListActivity.class.getName(), opened.intent.getComponent().getClassName());
        RemarkListActivity records = Robolectric.buildActivity(RemarkListActivity.class, opened.intent).setup().get();
        RecyclerView list = awaitRows(records, 3);
        assertEquals("第1/1页", text(records.getWindow().getDecorView(), R.id.tv_page));
        // The same list is fetched directly, page 1 of size 8, to learn which markTaskId the
        // second row holds; its position label 2. is one-based.
        ReviewResponse review = App.getApiClient().getReviews(301, 40002, 1001, 3001, 1, "", 8, 1).blockingFirst();
        String picked = review.markHisInfos.get(1).markTaskId;
        assertEquals("2.", text(list.getChildAt(1), R.id.tv_record_position));

        list.getChildAt(1).performClick();
        // Picking a row finishes the list, with RESULT_OK and the picked task under
        // extra_task_response.
        await(records::isFinishing);
        ShadowActivity shadow = Shadows.shadowOf(records);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        TaskResponse remark = shadow.getResultIntent().getParcelableExtra("extra_task_response");
        assertEquals(picked, remark.taskInfo.markTaskId);

        // The list's result is forwarded to DetailActivity, whose exception button turns into the
        // quit-remark label and which shows the picked sheet's secret.
        Shadows.shadowOf(detail).receiveResult(opened.intent, Activity.RESULT_OK, shadow.getResultIntent());
        await(() -> "退出回评".equals(text(detail.getWindow().getDecorView(), R.id.btn_exception_marked)));
        assertEquals(remark.taskInfo.secret, text(detail.getWindow().getDecorView(), R.id.tv_secret));
        MarkingJobTest.assertFirstOfPages(detail, 3);

        // re-marked from its last page: the score is stored and the next older sheet (2 pages) is shown
        for (int page = 0; page < 2; page++) {
            // Each page is waited for before moving on, so all three images load; two next clicks
            // reach page 3.
            MarkingJobTest.awaitPageLoaded(detail);
            MarkingJobTest.click(detail, R.id.btn_page_next);
        }
        await(detail::hasAllImagesLoaded);
        MarkingJobTest.click(detail, R.id.btn_full_score);
        MarkingJobTest.click(detail, R.id.btn_commit);
        await(() -> !picked.equals(MarkingJobTest.getField(detail, "taskResponse", "taskInfo", "markTaskId")));
        // The full score 6.0 is stored with status 1 for the picked sheet, and the screen stays in
        // re-marking with the next older sheet.
        assertTrue(own.markInfo(picked), own.markInfo(picked).startsWith("steps=[6.0] teacMarkStatus=1"));
        MarkingJobTest.assertFirstOfPages(detail, 2);

        // Quitting re-marking brings back the fresh task, with the same secret as before, and
        // DetailActivity stays open.
        detail.findViewById(R.id.btn_exception_marked).performClick();
        await(() -> "异常卷".equals(text(detail.getWindow().getDecorView(), R.id.btn_exception_marked)));
        assertEquals(fresh.taskInfo.secret, text(detail.getWindow().getDecorView(), R.id.tv_secret));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void pagesFollowTotalAndPageSize() throws Exception {
        signIn("lisi", "654321");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is started directly with the id of a pending task, before any marks exist for
        // this account.
        RemarkListActivity.start(caller, 102, 301, 40001, pending(40001).taskInfo.markTaskId, 21, 1002, 3001, 1);
        Intent intent = Shadows.shadowOf(caller).getNextStartedActivity();

        RemarkListActivity screen = Robolectric.buildActivity(RemarkListActivity.class, intent).setup().get();
        awaitRows(screen, 0);
        View page = screen.findViewById(R.id.tv_page);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_empty).getVisibility());
        // With no rows, the empty view shows, the page label is invisible and reads 第0/0页.
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals("第0/0页", ((TextView) page).getText().toString());

        markSheets(40001, 1, 8);
        // Rebuilding the screen from the same intent reloads the list from the server.
        screen = Robolectric.buildActivity(RemarkListActivity.class, intent).setup().get();
        awaitRows(screen, 8);
        assertEquals("第1/1页", text(screen.getWindow().getDecorView(), R.id.tv_page));
        // Eight marks fill exactly one page of eight, so next stays disabled.
        assertFalse(screen.findViewById(R.id.btn_page_next).isEnabled());

        markSheets(40001, 1, 1);
        screen = Robolectric.buildActivity(RemarkListActivity.class, intent).setup().get();
        RecyclerView list = awaitRows(screen, 8);
        View decor = screen.getWindow().getDecorView();
        // A ninth mark gives 9 rows at 8 per page, which rounds up to 2 pages.
        assertEquals("第1/2页", text(decor, R.id.tv_page));
        assertFalse(screen.findViewById(R.id.btn_page_pre).isEnabled());
        assertTrue(screen.findViewById(R.id.btn_page_next).isEnabled());

        // a second tap while the page loads is dropped
        screen.findViewById(R.id.btn_page_next).performClick();
        screen.findViewById(R.id.btn_page_next).performClick();
        // Only one page change happened: page 2 holds the single row numbered 9, after the 8 on
        // page 1.
        awaitRows(screen, 1);
        assertEquals("第2/2页", text(decor, R.id.tv_page));
        assertEquals("9.", text(list.getChildAt(0), R.id.tv_record_position));
        assertFalse(screen.findViewById(R.id.btn_page_next).isEnabled());
        assertTrue(screen.findViewById(R.id.btn_page_pre).isEnabled());

        // a failed page load (here an expired session) keeps the page shown and its place
        App.getUserInfo().token = "expired";
        screen.findViewById(R.id.btn_page_pre).performClick();
        await(() -> App.getUserInfo() == null);
        signIn("lisi", "654321");
        // After signing in again, the label still shows page 2 of 2, so the failed load kept its
        // place.
        assertEquals("第2/2页", text(decor, R.id.tv_page));
        screen.findViewById(R.id.btn_page_pre).performClick();
        awaitRows(screen, 8);
        assertEquals("第1/2页", text(decor, R.id.tv_page));
        // The retried previous-page load succeeds: page 1 again, starting at row 1.
        assertEquals("1.", text(list.getChildAt(0), R.id.tv_record_position));
    }
}
