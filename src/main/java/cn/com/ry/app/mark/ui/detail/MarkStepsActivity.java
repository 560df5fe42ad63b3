/*
 * Shows the per-step scores of one marking task and lets the marker either jump back to a step or
 * submit every step score. start() packs the task response, the remark flag, a timestamp, teacher
 * and school ids, the loaded flag and a page count into the intent, and onCreate reads them back,
 * closing at once if the response or its taskInfo is missing. updateSummary fills the counters and
 * enables commit only when every step has an in-range score. submit checks the loaded rule and
 * each score's interval, then sends the comma-joined scores and returns the server's response as
 * the activity result.
 */
package cn.com.ry.app.mark.ui.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.ry.app.mark.App;
import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.api.ApiClient;
import cn.com.ry.app.mark.api.ApiException;
import cn.com.ry.app.mark.api.ApiHelper;
import cn.com.ry.app.mark.api.TaskResponse;
import cn.com.ry.app.mark.model.SubQuestion;
import cn.com.ry.app.mark.util.DateUtils;
import cn.com.ry.app.mark.util.DeviceUtil;
import cn.com.ry.app.mark.util.RxUtils;
import cn.com.ry.app.mark.util.StringUtils;
import cn.com.ry.app.mark.util.ToastUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.Date;

public class MarkStepsActivity extends ImmersiveActivity {

    private static final String EXTRA_TASK_REMARK = "extra_task_remark";
    private static final String EXTRA_TASK_TIMESTAMP = "extra_task_timestamp";
    private static final String EXTRA_TASK_RESPONSE = "extra_task_response";

    /**
     * These keys are public because callers read them: EXTRA_SELECTED_STEP is written only into
     * the result of a step tap, and the others are read back from the launching intent in
     * onCreate.
     */
    public static final String EXTRA_MARK_TEACHER_ID = "extra_mark_teacher_id";
    public static final String EXTRA_SCHOOL_ID = "extra_school_id";
    public static final String EXTRA_IS_LOADED = "extra_is_loaded";
    public static final String EXTRA_PAGE_NUM = "extra_page_num";
    public static final String EXTRA_SELECTED_STEP = "extra_selected_step";

    /**
     * When true, submit sends operateMode 2 instead of 1.
     */
    private boolean remark;
    /**
     * Start time in millis; submit subtracts it from the current time to get the reading time.
     */
    private long timestamp;
    private TaskResponse response;

    private long markTeacherId;
    private int schoolId;
    /**
     * When false, submit refuses to send anything and shows a toast built from pageNum.
     */
    private boolean loaded;
    private int pageNum;

    private ImageButton cancelButton;
    private Button commitButton;
    private TextView markedCountView;
    private TextView unmarkedCountView;
    private TextView stepTotalView;
    private TextView scoreView;
    private RecyclerView stepList;
    private StepAdapter adapter;

    private Disposable subscription;

    /**
     * 启动评分大题页
     */
    public static void start(Activity caller, int requestCode, TaskResponse response, boolean remark, long timestamp,
                             long currentTeacherId, int schoolId, boolean loaded, int pageNum) {
        Intent intent = new Intent(caller, MarkStepsActivity.class);
        intent.putExtra(MarkStepsActivity.EXTRA_TASK_RESPONSE, response);
        intent.putExtra(MarkStepsActivity.EXTRA_TASK_REMARK, remark);
        intent.putExtra(MarkStepsActivity.EXTRA_TASK_TIMESTAMP, timestamp);
        intent.putExtra(EXTRA_MARK_TEACHER_ID, currentTeacherId);
        intent.putExtra(EXTRA_SCHOOL_ID, schoolId);
        intent.putExtra(EXTRA_IS_LOADED, loaded);
        intent.putExtra(EXTRA_PAGE_NUM, pageNum);

        // The activity result code is 100 after a submit reply and 101 after a step tap, so the
        // caller must tell them apart by code.
        caller.startActivityForResult(intent, requestCode);
    }

    /**
     * Nothing is updated when subQuestionInfos is null, so the counts, score and commit state keep
     * their layout defaults.
     */
    private void updateSummary() {
        if (response.taskInfo.subQuestionInfos == null)
            return;

        // Example: stepScores 3, 2, 5 with markScoreSteps 2, -1, 4 show 2 marked, 1 unmarked and a
        // score of 6 out of 10.
        float score = 0f;
        int unmarkedCount = 0;
        float fullScore = 0f;
        for (SubQuestion subQuestion : response.taskInfo.subQuestionInfos) {
            // A markScoreStep of exactly -1 means the step has no score yet.
            if (subQuestion.markScoreStep == -1f) {
                unmarkedCount++;
            } else {
                score += subQuestion.markScoreStep;
            }
            fullScore += subQuestion.stepScore;
        }

        markedCountView.setText(Integer.toString(response.taskInfo.subQuestionInfos.size() - unmarkedCount));
        unmarkedCountView.setText(Integer.toString(unmarkedCount));
        stepTotalView.setText(getString(R.string.total_step_format, response.taskInfo.subQuestionInfos.size()));
        scoreView.setText(getString(R.string.scored_format, StringUtils.formatFloat(score), StringUtils.formatFloat(fullScore)));

        // With the example above, the -1 step is below 0, so commit stays disabled until that step
        // gets a score.
        commitButton.setEnabled(isAllScoresInRange());
    }

    private void submit() {
        // 阅卷老师规则: 必须看过本阅卷批次所有卷子，才可以提交
        if (!loaded) {
            ToastUtils.showToast(this, getString(R.string.not_look_over_all_format, pageNum));
            return;
        }

        // The loaded rule is checked before the interval check, so an unloaded batch never shows a
        // score-format toast.
        if (!validateScores())
            return;

        ApiClient apiClient = ApiHelper.getClient(this);
        if (apiClient == null)
            return;

        // Only one request may be in flight: subscription stays non-null from here until the error
        // or completion callback clears it.
        if (!RxUtils.isDisposed(subscription))
            return;

        if (response.taskInfo == null)
            return;

        int markStatus = response.taskInfo.teacMarkStatus;
        int operateMode = remark? 2 : 1;
        // Elapsed millis since timestamp. If the launching intent had no timestamp, onCreate used
        // the creation time instead.
        String readingTime = Long.toString(DateUtils.toMillis(new Date()) - timestamp);

        // Scores are joined in list order with Float.toString, so steps scored 2, 1.5 and 3 are
        // sent as "2.0,1.5,3.0".
        StringBuilder stepInfoBuilder = new StringBuilder();
        int size = response.taskInfo.subQuestionInfos == null ? 0 : response.taskInfo.subQuestionInfos.size();
        for (int i = 0; i < size; i++) {
            stepInfoBuilder.append(response.taskInfo.subQuestionInfos.get(i).markScoreStep);
            if (i != size - 1)
                stepInfoBuilder.append(",");
        }

        // The call result is delivered on the main thread through RxUtils.ioToMainTransformer, so
        // the callbacks can touch views. The progress indicator is shown as soon as the call is
        // subscribed.
        subscription = apiClient.submitMark(response.taskInfo.markTaskId, markStatus, response.taskInfo.markTaskType, operateMode,
                response.taskInfo.seNo, stepInfoBuilder.toString(), response.taskInfo.exceFlg, readingTime,
                response.taskInfo.jetId, response.taskInfo.testQuestionId, response.taskInfo.phaseSubjectId, response.taskInfo.secret,
                markTeacherId, schoolId, response.taskInfo.markLevel)
                .compose(RxUtils.ioToMainTransformer())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        showProgress();
                    }
                })
                .subscribe(new Consumer<TaskResponse>() {
                    @Override
                    public void accept(TaskResponse response) throws ApiException {
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_TASK_RESPONSE, response);
                        // The result is set before any finish, so the caller gets the returned
                        // response even when it reports a failure.
                        setResult(100, intent);

                        // A task error closes the screen and still throws below, so the caller
                        // gets code 100 and the error is also reported.
                        if (response.isSuccess() || response.isTaskError()) {
                            finish();
                        }

                        if (!response.isSuccess()) {
                            // RxJava routes an exception thrown from this consumer to the error
                            // consumer, which hides progress, clears subscription and reports the
                            // failure.
                            throw response.toException();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        hideProgress();
                        subscription = null;

                        ApiHelper.handleError(App.getAppContext(), throwable);
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        hideProgress();
                        subscription = null;
                    }
                });
    }

    /**
     * An unmarked step (-1) counts as out of range, so this holds only when every step has a score
     * from 0 up to its stepScore inclusive. Callers must first check that subQuestionInfos is not
     * null.
     */
    private boolean isAllScoresInRange() {
        for (SubQuestion subQuestion : response.taskInfo.subQuestionInfos) {
            if (subQuestion.markScoreStep < 0f || subQuestion.markScoreStep > subQuestion.stepScore) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true for a null or empty step list. Otherwise it stops at the first step whose score
     * is not a whole multiple of its progreValue.
     */
    public boolean validateScores() {

        if (response.taskInfo.subQuestionInfos == null)
            return true;

        int size = response.taskInfo.subQuestionInfos.size();
        if (size == 0)
            return true;

        SubQuestion subQuestion;
        for (int i = 0; i < size; i++) {
            subQuestion = response.taskInfo.subQuestionInfos.get(i);
            // Compared with a small tolerance, as a float remainder of e.g. 0.3 by 0.1 is not exactly
            // 0; a zero interval still fails.
            float multiple = subQuestion.markScoreStep / subQuestion.progreValue;
            if (!(Math.abs(multiple - Math.round(multiple)) < 0.001f)) {
                // Example: a score of 1.2 with progreValue 0.5 gives a multiple of 2.4, so the
                // step fails. With several steps the toast names step i+1; with a single step it
                // uses the shorter message.
                if (size > 1) {
                    ToastUtils.showToast(this, getString(R.string.score_wrong_format_2, i + 1, StringUtils.formatFloat(subQuestion.progreValue)));
                } else {
                    ToastUtils.showToast(this, getString(R.string.score_wrong_format_3, StringUtils.formatFloat(subQuestion.progreValue)));
                }

                return false;
            }
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        remark = intent.getBooleanExtra(EXTRA_TASK_REMARK, false);
        // Teacher and school ids default to -1 and pageNum to 0. They are passed to the server or
        // shown in the toast unchanged.
        timestamp = intent.getLongExtra(EXTRA_TASK_TIMESTAMP, DateUtils.toMillis(new Date()));
        response = intent.getParcelableExtra(EXTRA_TASK_RESPONSE);
        markTeacherId = intent.getLongExtra(EXTRA_MARK_TEACHER_ID, -1L);
        schoolId = intent.getIntExtra(EXTRA_SCHOOL_ID, -1);
        loaded = intent.getBooleanExtra(EXTRA_IS_LOADED, false);
        pageNum = intent.getIntExtra(EXTRA_PAGE_NUM, 0);

        // Every later method reads response.taskInfo without a null check, so this guard must come
        // before any view setup.
        if (response == null || response.taskInfo == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_mark_steps);

        markedCountView = (TextView)findViewById(R.id.tv_marked_num);
        unmarkedCountView = (TextView)findViewById(R.id.tv_unmarked_num);
        stepTotalView = (TextView)findViewById(R.id.tv_step);
        scoreView = (TextView)findViewById(R.id.tv_score);
        stepList = (RecyclerView)findViewById(R.id.rv_content);

        // 布局管理器
        int spanCount = DeviceUtil.isTablet(this)? 5 : 4;
        // The grid has 5 columns on a tablet and 4 otherwise, and steps fill it row by row.
        GridLayoutManager manager = new GridLayoutManager(this, spanCount);
        stepList.setLayoutManager(manager);
        adapter = new StepAdapter();
        stepList.setAdapter(adapter);

        cancelButton = (ImageButton)findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        commitButton = (Button)findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Runs once here, because scores are not edited on this screen and a submit either closes
        // it or leaves the scores unchanged.
        updateSummary();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a pending submit from calling setResult, finish or the progress methods
        // after the activity is gone.
        RxUtils.dispose(subscription);

        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // 列表
    //////////////////////////////////////////////////////////////////////////////////////////////
    public class StepAdapter extends RecyclerView.Adapter<StepViewHolder> {
        @Override
        public int getItemCount() {
            return response.taskInfo.subQuestionInfos == null ? 0 : response.taskInfo.subQuestionInfos.size();
        }

        @Override
        public StepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(MarkStepsActivity.this).inflate(R.layout.gird_item_step, parent, false);
            return new StepViewHolder(v);
        }

        @Override
        public void onBindViewHolder(StepViewHolder holder, final int position) {
            SubQuestion subQuestion = response.taskInfo.subQuestionInfos.get(position);
            // Unmarked steps show a blank gray button and marked steps show their formatted score
            // on a green button.
            if (subQuestion.markScoreStep == -1f) {
                holder.scoreButton.setText("");
                holder.scoreButton.setBackgroundResource(R.drawable.btn_gray_small);
            } else {
                holder.scoreButton.setText(StringUtils.formatFloat(subQuestion.markScoreStep));
                holder.scoreButton.setBackgroundResource(R.drawable.btn_green_small);
            }

            // Labels are 1-based, while the index returned on tap below is the 0-based position.
            holder.stepNumView.setText(Integer.toString(position + 1));

            holder.scoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The tap returns the step's index with result code 101 and closes, so the
                    // caller can open that step for scoring.
                    intent.putExtra(EXTRA_SELECTED_STEP, position);
                    setResult(101, intent);
                    finish();
                }
            });
        }
    }

    private static class StepViewHolder extends RecyclerView.ViewHolder {
        public Button scoreButton;
        public TextView stepNumView;

        public StepViewHolder(View itemView) {
            super(itemView);
            scoreButton = (Button)itemView.findViewById(R.id.btn_step_score);
            stepNumView = (TextView) itemView.findViewById(R.id.tv_step_num);
        }
    }
}
