/*
 * Drives the marking screen (DetailActivity) under Robolectric against the test server it inherits
 * from ManySheetsSupport. Each test signs in, fetches a task through the API client, starts
 * DetailActivity from a throwaway host activity, and then presses views, keypad keys and dialog
 * buttons, idling the main looper after each press so that posted work runs. The results are
 * checked on screen and on the server through own.markInfo. The current task is read by reflection
 * from DetailActivity's private taskResponse field, so a switch to a new task shows up as a change
 * of its markTaskId. RemarkListJobTest reuses the static helpers open, click, awaitPageLoaded,
 * assertFirstOfPages and getField.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.com.ry.app.mark.api.TaskResponse;
import cn.com.ry.app.mark.model.SubQuestion;
import cn.com.ry.app.mark.ui.detail.DetailActivity;
import cn.com.ry.app.mark.ui.detail.DetailFragment;
import cn.com.ry.app.mark.ui.detail.DetailToolbarFragment;
import cn.com.ry.app.mark.ui.detail.MarkStepsActivity;
import cn.com.ry.app.mark.ui.detail.RemarkListActivity;
import cn.com.ry.app.mark.ui.detail.ScoreInputFragment;
import cn.com.ry.app.mark.ui.detail.ScoreTypeActivity;
import cn.com.ry.app.mark.util.ScorePrefs;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Marking and the score type, on this class's own server (ManySheetsSupport) as zhangsan. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkingJobTest extends ManySheetsSupport {
    /**
     * The activity under test; each test reassigns it, and the exception-mark test reassigns it a
     * second time to open another question.
     */
    private DetailActivity detail;

    /** Fetches a task as QuestionListFragment2 does and opens it through DetailActivity.start. */
    static DetailActivity open(long questionId, int level) {
        // A null bad image leaves every image url as the server sent it.
        return open(questionId, level, null);
    }

    /** badFirstImage: replaces the first image url with one the server does not serve. */
    static DetailActivity open(long questionId, int level, String badFirstImage) {
        signIn("zhangsan", "123456");
        // blockingFirst waits for the request, so the task is complete before the screen opens;
        // the ids passed here match those given to DetailActivity.start below.
        TaskResponse task = App.getApiClient().getTask(21, level, 1, 301, questionId, 1001, 3001, "").blockingFirst();
        // Only the first image is replaced, so the other pages still load; the failing-image test
        // depends on the error appearing on page 1 alone.
        if (badFirstImage != null) task.imgInfos.get(0).src = badFirstImage;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // start only records an intent on the host's shadow; the next line takes that intent and
        // builds the real DetailActivity from it, so the extras reach the screen through the same
        // intent that start built.
        DetailActivity.start(host, task, 0, 1001, 3001);
        return Robolectric.buildActivity(DetailActivity.class, Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs the work the click posted, so the caller's assertions see its effect.
        ShadowLooper.idleMainLooper();
    }

    /** Labels of the keys of the keypad (R.id.v_normal_number) or quick list (R.id.v_quick_number). */
    static List<String> keys(Activity a, int keypadId) {
        // Idling first lets the RecyclerView lay out its children after a mode change; only
        // laid-out children are read, and labels come back in child order, which key() uses as the
        // index to click.
        ShadowLooper.idleMainLooper();
        RecyclerView list = a.findViewById(keypadId).findViewById(R.id.rv_content);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) labels.add(((Button) list.getChildAt(i)).getText().toString());
        return labels;
    }

    static void key(Activity a, int keypadId, String label) {
        RecyclerView list = a.findViewById(keypadId).findViewById(R.id.rv_content);
        // The label's index matches getChildAt because keys() reads the children in that same
        // order; when the label is missing, the failure message lists the labels that are present.
        int i = keys(a, keypadId).indexOf(label);
        assertTrue("no key " + label + " in " + keys(a, keypadId), i >= 0);
        list.getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();
    }

    static View visiblePage(DetailActivity a) {
        // The pager keeps neighbouring DetailFragments alive, so the user-visible hint picks the
        // one on screen; the result is null when no page is visible yet.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof DetailFragment && f.getUserVisibleHint()) return f.getView();
        return null;
    }

    static void awaitPageLoaded(DetailActivity a) throws Exception {
        // A page counts as loaded once its progress bar has gone, whether the image succeeded or
        // failed; the null check keeps the wait polling until a page exists.
        await(() -> visiblePage(a) != null && visiblePage(a).findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    /** The screen shows the first of the sheet's pages: toolbar text, page buttons and the pager. */
    static void assertFirstOfPages(DetailActivity a, int pages) {
        // For example, pages=3 expects the text 第1/3张, an enabled next button, pager item 0 and 3
        // adapter pages; pages=1 expects next disabled.
        assertEquals("第1/" + pages + "张", text(a, R.id.tv_page));
        assertEquals(pages > 1, a.findViewById(R.id.btn_page_next).isEnabled());
        ViewPager pager = a.findViewById(R.id.vp_image);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(pages, pager.getAdapter().getCount());
    }

    /** Waits for the visible page's answer image to be decoded and shown (server images are 400x300). */
    static void awaitImageShown(DetailActivity a) throws Exception {
        awaitPageLoaded(a);
        SubsamplingScaleImageView image = visiblePage(a).findViewById(R.id.iv_scale);
        View error = visiblePage(a).findViewById(R.id.layout_error);
        // The bitmap is only a draw target of the view's size; Bitmap.createBitmap rejects zero
        // width or height, so the image view must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
        // the view decodes its tiles when drawn
        await(() -> {
            image.draw(canvas);
            // Stopping on either readiness or the error layout keeps a failed load from hanging
            // until the timeout; the asserts below then tell which of the two happened.
            return image.isReady() || error.getVisibility() == View.VISIBLE;
        });
        assertEquals(View.GONE, error.getVisibility());
        // getSWidth is the width of the decoded source image, not the width of the view.
        assertEquals(400, image.getSWidth());
    }

    /** Opens the score type screen from the toolbar, picks radioId and hands the result back. */
    static void chooseScoreType(DetailActivity a, int currentRadioId, int radioId) {
        click(a, R.id.btn_setting);
        // The settings click recorded a started-for-result intent; popping it here both checks its
        // target and gives the intent to build ScoreTypeActivity by hand.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ScoreTypeActivity.class.getName(), started.intent.getComponent().getClassName());
        ScoreTypeActivity type = Robolectric.buildActivity(ScoreTypeActivity.class, started.intent).setup().get();
        assertTrue(((RadioButton) type.findViewById(currentRadioId)).isChecked());
        click(type, radioId);
        click(type, R.id.btn_confirm);
        // receiveResult delivers the type screen's result code and intent to DetailActivity's
        // onActivityResult, which applies the chosen mode.
        Shadows.shadowOf(a).receiveResult(started.intent, Shadows.shadowOf(type).getResultCode(), Shadows.shadowOf(type).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void marksStepsByKeypadThenSubmitsInAutoModeAndGetsNextTask() throws Exception {
        detail = open(40001, 1);
        // The first task's id is kept so that the switch to the next task can be detected after
        // submitting.
        String firstTask = (String) getField(detail, "taskResponse", "taskInfo", "markTaskId");
        int marked = Integer.parseInt(text(detail, R.id.tv_marked_num));
        assertEquals("第1/3步", text(detail, R.id.tv_step));
        assertEquals("第1/2张", text(detail, R.id.tv_page));
        awaitImageShown(detail);
        // Only page 1 of the 2 has been seen, so not all images count as loaded.
        assertFalse(detail.hasAllImagesLoaded());

        // toolbar and keypad show / hide
        visiblePage(detail).findViewById(R.id.layout_image).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(detail.getSupportFragmentManager().findFragmentByTag(DetailToolbarFragment.TAG).isVisible());
        visiblePage(detail).findViewById(R.id.layout_image).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(detail.getSupportFragmentManager().findFragmentByTag(DetailToolbarFragment.TAG).isVisible());
        click(detail, R.id.iv_draw);
        assertEquals(View.GONE, detail.findViewById(R.id.container_keyboard).getVisibility());
        click(detail, R.id.iv_draw);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.container_keyboard).getVisibility());

        // keypad: 3 then the 0.5 key, full score on step 2, 5 on step 3
        key(detail, R.id.v_normal_number, "3");
        key(detail, R.id.v_normal_number, ".");
        assertEquals("3.5", text(detail, R.id.tv_score));
        click(detail, R.id.btn_next_step);
        assertEquals("第2/3步", text(detail, R.id.tv_step));
        click(detail, R.id.btn_full_score);
        assertEquals("4", text(detail, R.id.tv_score));
        // Going back to step 1 shows its 3.5 again, so each step keeps its own score; the two
        // next-step clicks below then move from step 1 to step 3.
        click(detail, R.id.btn_pre_step);
        assertEquals("3.5", text(detail, R.id.tv_score));
        click(detail, R.id.btn_next_step);
        click(detail, R.id.btn_next_step);
        key(detail, R.id.v_normal_number, "5");
        assertEquals("第3/3步", text(detail, R.id.tv_step));

        // auto mode chosen on the score type screen, saved and applied
        chooseScoreType(detail, R.id.rb_keyboard_score, R.id.rb_auto_score);
        // The saved score type becomes 2 after auto is chosen, replacing the keypad mode that was
        // checked before.
        assertEquals(2, ScorePrefs.getScoreType(detail));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.v_quick_number).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.v_normal_number).getVisibility());
        assertFalse(detail.findViewById(R.id.btn_catalog).isEnabled());
        // The quick list starts with 0 and then runs from 6 down to 1.
        assertEquals("[0, 6, 5, 4, 3, 2, 1]", keys(detail, R.id.v_quick_number).toString());

        // the last auto step submits, but not before every image has been seen
        click(detail, R.id.cb_excellent_marked);
        // Pressing a quick key on the last step submits in auto mode, but here the screen refuses
        // and shows the toast because page 2 is unseen.
        key(detail, R.id.v_quick_number, "5");
        assertEquals("请先查看完全部2张答卷图片再提交", ShadowToast.getTextOfLatestToast());
        click(detail, R.id.btn_page_next);
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.vp_image)).getCurrentItem());
        assertEquals("第2/2张", text(detail, R.id.tv_page));
        await(() -> detail.hasAllImagesLoaded());
        key(detail, R.id.v_quick_number, "5");
        // Advancing the clock by 100 ms runs delayed work that the submit posted before the wait
        // begins.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        await(() -> !firstTask.equals(getField(detail, "taskResponse", "taskInfo", "markTaskId")));
        // The server record holds the three step scores, status 1, and excellent flag 1 from the
        // checked box; the full record is the failure message.
        assertTrue(own.markInfo(firstTask), own.markInfo(firstTask).startsWith("steps=[3.5, 4.0, 5.0] teacMarkStatus=1 exceFlg=1"));
        assertEquals("第1/3步", text(detail, R.id.tv_step));
        assertFirstOfPages(detail, 3); // the next sheet has 3 pages
        // The marked counter read before submitting has risen by exactly one.
        assertEquals(String.valueOf(marked + 1), text(detail, R.id.tv_marked_num));
        // The image-loaded state is reset for the new sheet, so its images must be seen again.
        assertFalse(detail.hasAllImagesLoaded());
        awaitImageShown(detail);
    }

    @Test
    public void toolbarReachesActionsExceptionMarkAfterConfirmAndLevelTwoShowsEarlierScores() throws Exception {
        detail = open(40001, 1);
        String task = (String) getField(detail, "taskResponse", "taskInfo", "markTaskId");
        assertEquals(View.GONE, detail.findViewById(R.id.tv_teacher_score).getVisibility());
        click(detail, R.id.btn_catalog);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(MarkStepsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The steps catalog is started for result with request code 101.
        assertEquals(101, started.requestCode);
        click(detail, R.id.btn_record);
        started = Shadows.shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(RemarkListActivity.class.getName(), started.intent.getComponent().getClassName());
        // The remark list receives the current task's markTaskId under extra_task_id.
        assertEquals(task, started.intent.getStringExtra("extra_task_id"));

        // exception mark: cancel sends nothing, OK sends status 0 with unscored steps
        click(detail, R.id.btn_exception_marked);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定将此试卷标记为异常卷吗？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After cancel the server has no record for the task.
        assertNull(own.markInfo(task));
        click(detail, R.id.btn_exception_marked);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !task.equals(getField(detail, "taskResponse", "taskInfo", "markTaskId")));
        // Confirming stores -1.0 for each of the three unscored steps, status 0 and flag 0, and
        // the screen moves on to another task.
        assertTrue(own.markInfo(task), own.markInfo(task).startsWith("steps=[-1.0, -1.0, -1.0] teacMarkStatus=0 exceFlg=0"));
        click(detail, R.id.btn_close);
        assertTrue(detail.isFinishing());

        // mark level 2: the earlier markers' scores of the current step (seed history of the first sheet)
        detail = open(40003, 2);
        assertEquals("2024010101", getField(detail, "taskResponse", "taskInfo", "seNo"));
        // The earlier scores line is hidden at level 1 and shown at level 2.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_teacher_score).getVisibility());
        assertEquals("一评：4分　二评：2分　三评：3.5分　", text(detail, R.id.tv_teacher_score));
        click(detail, R.id.btn_next_step);
        // The line follows the current step: after next-step it lists step 2's earlier scores.
        assertEquals("一评：3.5分　二评：5分　三评：4.5分　", text(detail, R.id.tv_teacher_score));
    }

    @Test
    public void failedImageIsNotCountedAndReloadFetchesTheImagesAgain() throws Exception {
        // The bad url points to a path on the test server itself, so the request reaches the
        // server and fails there.
        detail = open(40001, 1, own.url() + "img/40001/none/1.png");
        awaitPageLoaded(detail);
        assertEquals(View.VISIBLE, visiblePage(detail).findViewById(R.id.layout_error).getVisibility());
        click(detail, R.id.btn_page_next);
        awaitPageLoaded(detail);
        // Page 2 loaded, but page 1 failed, so the failed image is not counted as loaded.
        assertFalse(detail.hasAllImagesLoaded());
        click(detail, R.id.btn_page_pre);
        awaitPageLoaded(detail);
        visiblePage(detail).findViewById(R.id.btn_reload).performClick();
        // Reloading page 1 fetches it again; once it succeeds every image counts as loaded.
        await(() -> detail.hasAllImagesLoaded());
        assertEquals(View.GONE, visiblePage(detail).findViewById(R.id.layout_error).getVisibility());
    }

    @Test
    public void toolbarAndKeypadTakeTaskDataOfAnotherShape() throws Exception {
        detail = open(40002, 1); // one step
        TaskResponse task = (TaskResponse) getField(detail, "taskResponse");
        ArrayList<SubQuestion> threeSteps = new ArrayList<>(task.taskInfo.subQuestionInfos);
        // Repeating the first step twice turns the one-step task into three steps to feed
        // setSteps.
        threeSteps.add(threeSteps.get(0));
        threeSteps.add(threeSteps.get(0));
        ((ScoreInputFragment) detail.getSupportFragmentManager().findFragmentByTag(ScoreInputFragment.TAG)).setSteps(threeSteps, true, true);
        ShadowLooper.idleMainLooper();
        // With three steps set, the step row becomes visible.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_step).getVisibility());

        ((DetailToolbarFragment) detail.getSupportFragmentManager().findFragmentByTag(DetailToolbarFragment.TAG))
                .setTaskData(new TaskResponse(), true, 0, 0); // no task info, no images
        // A bare TaskResponse with no task info and no images gives zero pages and hides the
        // earlier scores line.
        assertEquals("第0/0张", text(detail, R.id.tv_page));
        assertEquals(View.GONE, detail.findViewById(R.id.tv_teacher_score).getVisibility());
    }

    static Object getField(Object o, String... names) throws Exception {
        for (String name : names) {
            // getDeclaredField looks only at the runtime class, not its superclasses, so a field
            // inherited from a parent class throws NoSuchFieldException; a null partway along the
            // chain fails at getClass.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            // setAccessible is needed because the fields read this way are private.
            f.setAccessible(true);
            o = f.get(o);
        }
        return o;
    }
}
