/*
 * Exercises MarkStepsActivity, the per-step score overview, against the class's own marking
 * server. One test opens it from a real marking screen, jumps back to a step, and commits. The
 * scores are checked on the server, and the result code makes the marking screen load the next
 * sheet. The other test opens it straight from a fetched task with chosen scores and checks each
 * case that disables or refuses the commit: an unscored step, a score over the step maximum, a
 * score off the interval, or images not yet viewed. It also checks how rejections from the server
 * are shown.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import cn.com.ry.app.mark.api.TaskResponse;
import cn.com.ry.app.mark.ui.detail.DetailActivity;
import cn.com.ry.app.mark.ui.detail.MarkStepsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The steps overview on its own server: zhangsan marks one sheet of 40002; 40003 (two steps, level 2) is only fetched. */
@RunWith(RobolectricTestRunner.class)
public class MarkStepsJobTest extends ManySheetsSupport {

    /**
     * The task is fetched straight through ApiClient for subject 301, with user id 1001 hardcoded
     * rather than read from App.
     */
    private static TaskResponse fetch(long questionId, int level) {
        signIn("zhangsan", "123456");
        TaskResponse task = App.getApiClient().getTask(21, level, 1, 301, questionId, 1001, 3001, "").blockingFirst();
        assertTrue(task.msg, task.isSuccess());
        return task;
    }

    /**
     * Writes the given scores into the shared task object before each launch, so the task keeps
     * scores from earlier calls unless they are overwritten. A score of -1 leaves a step unscored.
     * loaded tells the screen whether every image has been viewed. Starting from a plain caller
     * captures the intent; request code 101 matches the one openSteps expects.
     */
    private static MarkStepsActivity open(TaskResponse task, boolean loaded, float... scores) {
        for (int i = 0; i < scores.length; i++) task.taskInfo.subQuestionInfos.get(i).markScoreStep = scores[i];
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MarkStepsActivity.start(caller, 101, task, false, System.currentTimeMillis() - 3000, 1001, 3001, loaded, 2);
        Intent intent = Shadows.shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(MarkStepsActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Button stepButton(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.rv_content);
        // findViewHolderForAdapterPosition only finds rows that have been laid out, which setup()
        // has already done.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_step_score);
    }

    /** Opens the overview from the marking screen's toolbar, its reading time started 3 s ago. */
    private static MarkStepsActivity openSteps(DetailActivity detail) {
        MarkingJobTest.click(detail, R.id.btn_catalog);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        // Backdating the timestamp by 3 s makes the reported reading time at least 3000 ms every
        // time.
        started.intent.putExtra("extra_task_timestamp", System.currentTimeMillis() - 3000);
        return Robolectric.buildActivity(MarkStepsActivity.class, started.intent).setup().get();
    }

    @Test
    public void showsScoresJumpsToStepAndCommits() throws Exception {
        DetailActivity detail = MarkingJobTest.open(40002, 1); // the first sheet: 2 pages
        String taskId = (String) MarkingJobTest.getField(detail, "taskResponse", "taskInfo", "markTaskId");
        // Entering 5 scores the question's only step.
        MarkingJobTest.key(detail, R.id.v_normal_number, "5");
        MarkingJobTest.awaitPageLoaded(detail);
        // Viewing the last page and waiting until every image has loaded is what allows the
        // commit.
        MarkingJobTest.click(detail, R.id.btn_page_next);
        await(detail::hasAllImagesLoaded);

        MarkStepsActivity steps = openSteps(detail);
        assertEquals("5", stepButton(steps, 0).getText().toString());
        assertEquals("1", text(steps, R.id.tv_marked_num));
        assertEquals("0", text(steps, R.id.tv_unmarked_num));
        assertEquals("共1步", text(steps, R.id.tv_step));
        assertEquals("得分：5/6", text(steps, R.id.tv_score));

        // Selecting a step closes the overview with result 101 and the chosen step index, 0 here,
        // so the marking screen can jump to that step.
        stepButton(steps, 0).performClick();
        ShadowActivity shadow = Shadows.shadowOf(steps);
        assertTrue(steps.isFinishing());
        assertEquals(101, shadow.getResultCode());
        assertEquals(0, shadow.getResultIntent().getIntExtra(MarkStepsActivity.EXTRA_SELECTED_STEP, -1));

        // committed from the last page: the scores are stored and the next sheet (3 pages) is shown
        final MarkStepsActivity committing = openSteps(detail);
        assertTrue(committing.findViewById(R.id.btn_commit).isEnabled());
        committing.findViewById(R.id.btn_commit).performClick();
        await(committing::isFinishing);
        // The server keeps the step scores, the flags and markDurt, the reading time in
        // milliseconds.
        String saved = own.markInfo(taskId);
        assertTrue(saved, saved.startsWith("steps=[5.0] teacMarkStatus=1 exceFlg=0 markDurt="));
        long readingTime = Long.parseLong(saved.substring(saved.indexOf("markDurt=") + 9));
        assertTrue(saved, readingTime >= 3000 && readingTime < 60000);
        shadow = Shadows.shadowOf(committing);
        assertEquals(100, shadow.getResultCode());
        // Result 100 passed back to the marking screen makes it fetch and show the next task,
        // which here has 3 pages.
        Shadows.shadowOf(detail).receiveResult(committing.getIntent(), 100, shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
        assertNotEquals(taskId, MarkingJobTest.getField(detail, "taskResponse", "taskInfo", "markTaskId"));
        MarkingJobTest.assertFirstOfPages(detail, 3);
    }

    @Test
    public void commitChecksScoresSheetsAndServerAnswer() throws Exception {
        TaskResponse task = fetch(40003, 2); // steps of 5 and 5, intervals 0.5

        // -1 leaves step 2 unscored: it counts as unmarked, its button is empty, only 2 of the 10
        // points are given, and the commit stays disabled.
        MarkStepsActivity steps = open(task, true, 2f, -1f);
        assertEquals("1", text(steps, R.id.tv_marked_num));
        assertEquals("1", text(steps, R.id.tv_unmarked_num));
        assertEquals("得分：2/10", text(steps, R.id.tv_score));
        assertEquals("", stepButton(steps, 1).getText().toString());
        assertFalse(steps.findViewById(R.id.btn_commit).isEnabled());
        // 5.5 is more than step 1's maximum of 5, so the commit is disabled as well.
        assertFalse(open(task, true, 5.5f, 1f).findViewById(R.id.btn_commit).isEnabled());

        steps = open(task, true, 2f, 1.2f);
        steps.findViewById(R.id.btn_commit).performClick();
        // The toast names the step by its 1-based number and the interval, and the screen stays
        // open.
        assertEquals("第2步的分数必须是0.5的整数倍", ShadowToast.getTextOfLatestToast());
        assertFalse(steps.isFinishing());
        // The interval is read from the task each time the screen opens. With 0.1, 0.3 passes and
        // 0.35 fails, and the interval is set back to 0.5 for the cases that follow.
        task.taskInfo.subQuestionInfos.get(1).progreValue = 0.1f;
        assertTrue(open(task, true, 2f, 0.3f).validateScores());
        assertFalse(open(task, true, 2f, 0.35f).validateScores());
        task.taskInfo.subQuestionInfos.get(1).progreValue = 0.5f;

        steps = open(task, false, 2f, 1.5f);
        steps.findViewById(R.id.btn_commit).performClick();
        // When not every image has been viewed, the commit is refused with a toast that gives the
        // image count, and the screen stays open.
        assertEquals("请先查看完全部2张答卷图片再提交", ShadowToast.getTextOfLatestToast());
        assertFalse(steps.isFinishing());

        // A rejected mark keeps the screen open; a task error closes it, both with the server's message.
        task.taskInfo.subQuestionInfos.remove(1);
        // With one step removed, the server rejects the step count; its message is shown and the
        // screen stays open.
        final MarkStepsActivity rejected = open(task, true, 2f);
        rejected.findViewById(R.id.btn_commit).performClick();
        await(() -> "评分步数不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rejected.isFinishing());
        // An unknown task id makes the server fail the task. The screen closes with result 100,
        // the same code as a successful commit, and the server's message is shown.
        task.taskInfo.markTaskId = "no-such-task";
        final MarkStepsActivity stale = open(task, true, 2f);
        stale.findViewById(R.id.btn_commit).performClick();
        await(stale::isFinishing);
        assertEquals(100, Shadows.shadowOf(stale).getResultCode());
        assertEquals("任务不存在", ShadowToast.getTextOfLatestToast());
    }
}
