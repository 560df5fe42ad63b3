/*
 * Drives the marking detail screen with helpers from MarkingJobTest and checks how scores are
 * entered and checked: the number keypad, the quick-score list, the manual and auto score modes,
 * and the checks made before a submit. Each test opens a sheet by question id and level with open,
 * enters scores with key and click, and reads the screen back with text and keys. Results on the
 * server are read through own.markInfo, keyed by the mark task id taken from the activity's
 * taskResponse field. The score mode is saved in ScorePrefs and outlives the screen, which the
 * third test relies on when it reopens a marking screen from the question list.
 */
package cn.com.ry.app.mark;

import static cn.com.ry.app.mark.MarkingJobTest.chooseScoreType;
import static cn.com.ry.app.mark.MarkingJobTest.click;
import static cn.com.ry.app.mark.MarkingJobTest.getField;
import static cn.com.ry.app.mark.MarkingJobTest.key;
import static cn.com.ry.app.mark.MarkingJobTest.keys;
import static cn.com.ry.app.mark.MarkingJobTest.awaitPageLoaded;
import static cn.com.ry.app.mark.MarkingJobTest.open;
import static cn.com.ry.app.mark.MarkingJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import cn.com.ry.app.mark.ui.QuestionListActivity;
import cn.com.ry.app.mark.ui.QuestionListFragment2;
import cn.com.ry.app.mark.ui.detail.DetailActivity;
import cn.com.ry.app.mark.util.ScorePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Score rules of the marking screen (keypad, quick list, auto mode, submit checks) on this class's own server. */
@RunWith(RobolectricTestRunner.class)
public class ScoreRulesTest extends ManySheetsSupport {
    /**
     * View ids of the two score entry panels that key and keys act on: the digit keypad and the
     * quick-score list.
     */
    private static final int KEYPAD = R.id.v_normal_number, QUICK = R.id.v_quick_number;

    /**
     * On step one, whose full score is 4, a key that would take the score past 4 is refused with a
     * toast and leaves the text unchanged. The point key turns 3 into 3.5, and a second point or a
     * further digit leaves 3.5 as it is. One delete then removes the whole .5.
     */
    @Test
    public void keypadKeepsScoresWithinTheStepScore() {
        DetailActivity detail = open(40001, 1); // steps 4, 4, 6
        key(detail, KEYPAD, "5");
        assertEquals("分数不能超过满分4分", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(detail, R.id.tv_score));
        key(detail, KEYPAD, "3");
        key(detail, KEYPAD, ".");
        key(detail, KEYPAD, ".");
        key(detail, KEYPAD, "1");
        assertEquals("3.5", text(detail, R.id.tv_score));
        click(detail, R.id.btn_delete);
        assertEquals("3", text(detail, R.id.tv_score));
        click(detail, R.id.btn_delete);
        assertEquals("", text(detail, R.id.tv_score));
        key(detail, KEYPAD, "1");
        // The toast is reset so that the next assertion sees the toast raised by the 2 (which
        // would make 12), not the one left over from the earlier 5.
        ShadowToast.reset();
        key(detail, KEYPAD, "2");
        assertEquals("分数不能超过满分4分", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(detail, R.id.tv_score));
        // A 0 would make 10, which is also over 4, so it is dropped; no toast is checked for it.
        key(detail, KEYPAD, "0");
        assertEquals("1", text(detail, R.id.tv_score));
        // Two step advances reach step three, whose full score is 6, so 6 is accepted there, and
        // the full-score button fills in 6.
        click(detail, R.id.btn_next_step);
        click(detail, R.id.btn_next_step);
        key(detail, KEYPAD, "6");
        assertEquals("6", text(detail, R.id.tv_score));
        click(detail, R.id.btn_delete);
        assertEquals("", text(detail, R.id.tv_score));
        click(detail, R.id.btn_full_score);
        assertEquals("6", text(detail, R.id.tv_score));
    }

    /**
     * Commit is disabled until a score exists. The first commit is refused until both answer
     * images have been viewed. With the images loaded, 3.5 is refused because the interval is 1,
     * and nothing is recorded (markInfo stays null). After delete takes the score back to 3, the
     * commit goes through and the server records steps=[3.0] with teacMarkStatus=1.
     */
    @Test
    public void singleStepSubmitNeedsAllImagesAndAMultipleOfTheInterval() throws Exception {
        DetailActivity detail = open(40002, 1); // one step of 6, interval 1
        String task = (String) getField(detail, "taskResponse", "taskInfo", "markTaskId");
        assertFalse(detail.findViewById(R.id.btn_commit).isEnabled());
        key(detail, KEYPAD, "3");
        key(detail, KEYPAD, ".");
        assertTrue(detail.findViewById(R.id.btn_commit).isEnabled());
        click(detail, R.id.btn_commit);
        assertEquals("请先查看完全部2张答卷图片再提交", ShadowToast.getTextOfLatestToast());
        // The page has to be loaded before the next-page button works, and hasAllImagesLoaded has
        // to turn true before the next commit, or the image check would refuse it again.
        awaitPageLoaded(detail);
        click(detail, R.id.btn_page_next);
        await(() -> detail.hasAllImagesLoaded());
        click(detail, R.id.btn_commit);
        assertEquals("分数必须是1的整数倍", ShadowToast.getTextOfLatestToast());
        assertNull(own.markInfo(task));
        click(detail, R.id.btn_delete);
        click(detail, R.id.btn_commit);
        // A changed markTaskId, meaning the screen has moved on to another sheet, is taken as the
        // sign that the submit was accepted.
        await(() -> !task.equals(getField(detail, "taskResponse", "taskInfo", "markTaskId")));
        assertTrue(own.markInfo(task), own.markInfo(task).startsWith("steps=[3.0] teacMarkStatus=1"));
    }

    /**
     * In manual mode the step bar and the catalog button stay available. The quick list holds 0,
     * then the full score, then lower values in the step's interval: on step one (full 4) that is
     * 4 down to 0.5 in halves, and on step three (full 6) it is 6 down to 1 in whole points.
     */
    @Test
    public void quickListManualAndAutoModes() throws Exception {
        DetailActivity detail = open(40001, 1);
        // Moves the choice from the keyboard radio to the manual radio; ScorePrefs then holds
        // score type 1.
        chooseScoreType(detail, R.id.rb_keyboard_score, R.id.rb_manual_score);
        assertEquals(1, ScorePrefs.getScoreType(detail));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_step).getVisibility());
        assertTrue(detail.findViewById(R.id.btn_catalog).isEnabled());
        assertEquals("[0, 4, 3.5, 3, 2.5, 2, 1.5, 1, 0.5]", keys(detail, QUICK).toString());
        key(detail, QUICK, "2.5");
        assertEquals("2.5", text(detail, R.id.tv_score));
        assertEquals("第1/3步", text(detail, R.id.tv_step));
        click(detail, R.id.btn_delete);
        assertEquals("", text(detail, R.id.tv_score));
        // Step two gets 3 from the quick list, and step one is left empty after the delete, which
        // sets up the jump checked below.
        click(detail, R.id.btn_next_step);
        key(detail, QUICK, "3");
        click(detail, R.id.btn_next_step);
        assertEquals("[0, 6, 5, 4, 3, 2, 1]", keys(detail, QUICK).toString());

        // switching to auto on step 3 jumps back to the first unscored step
        chooseScoreType(detail, R.id.rb_manual_score, R.id.rb_auto_score);
        // The toast names step 1 because the delete above emptied it, while step two still holds
        // its 3.
        assertEquals("第1步尚未正确评分，已跳转到该步", ShadowToast.getTextOfLatestToast());
        assertEquals("第1/3步", text(detail, R.id.tv_step));
        assertEquals(View.GONE, detail.findViewById(R.id.layout_step).getVisibility());
        // In auto mode a quick-list tap scores the step and moves on by itself, so the main looper
        // is run 100 ms forward before the step text is read; step two then shows the 3 it was
        // given earlier.
        key(detail, QUICK, "0");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("第2/3步", text(detail, R.id.tv_step));
        assertEquals("3", text(detail, R.id.tv_score));

        // the saved type is applied when the next marking screen opens from the question list
        detail.finish();
        // The screen is reopened through the question list, so the new DetailActivity has to read
        // the saved score type itself; its intent comes from tapping the first of the three rows.
        QuestionListActivity questions = QuestionListJobTest.open().get();
        ListView marks = QuestionListJobTest.list(questions, QuestionListFragment2.class);
        await(() -> marks.getAdapter().getCount() == 3);
        Intent opened = QuestionListJobTest.tapAndAwaitDetail(questions, marks, 0);
        DetailActivity next = Robolectric.buildActivity(DetailActivity.class, opened).setup().get();
        // The saved auto mode shows the quick list, hides the step bar and disables the catalog
        // button.
        assertEquals(View.VISIBLE, next.findViewById(QUICK).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.layout_step).getVisibility());
        assertFalse(next.findViewById(R.id.btn_catalog).isEnabled());
    }

    /**
     * markSheets marks 15 sheets of question 40003 level 2 for the signed-in account, so opening
     * that question gives the last remaining sheet. Marking it as an exception and confirming
     * leaves the server with no more tasks. The screen then finishes, shows the server's message
     * as a toast, and the sheet is recorded with teacMarkStatus=0.
     */
    @Test
    public void markingTheLastSheetClosesTheScreenWithTheServersMessage() throws Exception {
        signIn("zhangsan", "123456");
        markSheets(40003, 2, 15); // 16 sheets on this server; only 40003 level 2 is used here
        DetailActivity detail = open(40003, 2);
        String task = (String) getField(detail, "taskResponse", "taskInfo", "markTaskId");
        click(detail, R.id.btn_exception_marked);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> detail.isFinishing());
        assertTrue(own.markInfo(task), own.markInfo(task).contains("teacMarkStatus=0"));
        assertEquals("没有可评阅的任务", ShadowToast.getTextOfLatestToast());
    }
}
