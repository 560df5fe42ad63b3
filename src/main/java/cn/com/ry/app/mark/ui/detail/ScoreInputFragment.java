/*
 * Provides the score keypad for the steps of one question, in three modes: KEYBOARD_SCORE builds a
 * number key by key on NormalNumberView, MANUAL_SCORE picks from QuickNumberView's list, and
 * AUTO_SCORE picks from that list and then moves to the next step by itself. Pad inputs and the
 * full-score and delete buttons reach applyScore, which clears the step's remark flag, stores
 * currentScore (-1 meaning none) and reports to ScoreCallback according to the mode. The step
 * buttons move currentStep and clear the score. Steps, mode, step, score and remark flags come
 * from the arguments; saved state replaces them when present, and they are saved again.
 */
package cn.com.ry.app.mark.ui.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.model.SubQuestion;
import cn.com.ry.app.mark.ui.BaseFragment;
import cn.com.ry.app.mark.util.DeviceUtil;
import cn.com.ry.app.mark.util.StringUtils;
import cn.com.ry.app.mark.util.ToastUtils;

import java.util.ArrayList;

public class ScoreInputFragment extends BaseFragment {
    public static final String TAG = "ScoreInputFragment";
    private static final String KEY_QUESTION_LIST = "key_question_list";
    private static final String KEY_CURRENT_STEP = "key_current_step";
    private static final String KEY_VALUE = "key_value";
    private static final String KEY_IS_REMARK = "key_is_remark";
    private static final String KEY_SCORE_TYPE = "key_score_type";
    private static final String ARG_TASK_STEPS = "arg_task_steps";
    private static final String ARG_SCORE_TYPE = "arg_score_type";
    private static final String ARG_IS_REMARK = "arg_is_remark";

    private ArrayList<SubQuestion> taskSteps;
    private int currentStep;
    /**
     * -1 means no score for the current step; it keeps the single-step commit button disabled and
     * makes applyScore report onStepCleared.
     */
    private float currentScore;
    /**
     * One flag per step. While a step's flag is set, a keyboard key replaces the score instead of
     * extending it, and delete clears the score outright; applyScore drops the flag once the step
     * gets a score.
     */
    private boolean[] remarkFlags;
    /**
     * Chooses which pad refreshView shows and how applyScore reports the score.
     */
    private DetailActivity.ScoreType scoreType;

    private NormalNumberView normalNumberView;
    private QuickNumberView quickNumberView;
    private LinearLayout stepLayout;
    private Button fullScoreButton;
    private ImageButton deleteButton;
    private Button preStepButton;
    private Button nextStepButton;
    private Button commitButton;
    private Button autoCommitButton;

    /**
     * May be null; applyScore still stores the score without a listener, but reports nothing.
     */
    private ScoreCallback scoreListener;

    public interface ScoreCallback {
        void onCommit();

        void onStepBackward(int position);

        void onStepForward(int position);

        void onStepCleared(int position);

        void onScoreSubmitted(float score, int position);

        /**
         * onScoreAutoAdvance gets the score of the step just finished together with the index of
         * the step it moved to; onScoreAutoFinal gets the last step's score and index.
         */
        void onScoreAutoAdvance(float score, int position);

        void onScoreAutoFinal(float score, int position);
    }


    /**
     * The arguments are required, because onCreate reads them without a null check.
     */
    public static ScoreInputFragment newInstance(ArrayList<SubQuestion> taskData,
                                                 DetailActivity.ScoreType scoreType, boolean isRemark) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_TASK_STEPS, taskData);
        args.putSerializable(ARG_SCORE_TYPE, scoreType);
        args.putBoolean(ARG_IS_REMARK, isRemark);
        ScoreInputFragment fragment = new ScoreInputFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                         Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_keyboard, container, false);

        stepLayout = (LinearLayout) root.findViewById(R.id.layout_step);
        fullScoreButton = (Button) root.findViewById(R.id.btn_full_score);
        fullScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFullScoreClicked();
            }
        });
        deleteButton = (ImageButton) root.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClicked();
            }
        });
        preStepButton = (Button) root.findViewById(R.id.btn_pre_step);
        preStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPreStepClicked();
            }
        });
        nextStepButton = (Button) root.findViewById(R.id.btn_next_step);
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextStepClicked();
            }
        });
        commitButton = (Button) root.findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCommitClicked();
            }
        });

        autoCommitButton = (Button) root.findViewById(R.id.btn_auto_commit);

        normalNumberView = (NormalNumberView) root.findViewById(R.id.v_normal_number);
        // Both pads get the same row height from computeItemHeight.
        normalNumberView.setItemHeight(computeItemHeight(getContext()));
        normalNumberView.setListener(new NormalNumberView.NormalNumberListener() {
            @Override
            public void onNumberSelected(float value) {
                onNormalNumberInput(value);
            }
        });

        quickNumberView = (QuickNumberView) root.findViewById(R.id.v_quick_number);
        quickNumberView.setItemHeight(computeItemHeight(getContext()));
        // The list is built for the step that is current when the view is created; setSteps and
        // refreshView rebuild it later.
        quickNumberView.setNumberList(buildNumberList());
        quickNumberView.setListener(new QuickNumberView.QuickNumberListener() {
            @Override
            public void onNumberSelected(float value) {
                onQuickNumberInput(value);
            }
        });

        refreshView();
        // A score restored from saved state, or set before the view existed, is reported again
        // once the view is ready, through onScoreSubmitted whatever the mode.
        if (scoreListener != null && currentScore != -1) {
            scoreListener.onScoreSubmitted(currentScore, currentStep);
        }

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        taskSteps = arguments.getParcelableArrayList(ARG_TASK_STEPS);
        scoreType = (DetailActivity.ScoreType) arguments.getSerializable(ARG_SCORE_TYPE);
        boolean isRemark = arguments.getBoolean(ARG_IS_REMARK);
        // Flags from the arguments are built first; saved state below may replace the whole array.
        fillRemarkFlags(taskSteps, isRemark);
        currentStep = 0;
        // Starts with no score even when the first step already has one; only setSteps with
        // clearScore preloads markScoreStep.
        currentScore = -1;

        // Saved values override the arguments, including the remark array, which may have been
        // saved as null.
        if (savedInstanceState != null) {
            taskSteps = savedInstanceState.getParcelableArrayList(KEY_QUESTION_LIST);
            scoreType = (DetailActivity.ScoreType) savedInstanceState.getSerializable(KEY_SCORE_TYPE);
            currentStep = savedInstanceState.getInt(KEY_CURRENT_STEP);
            currentScore = savedInstanceState.getFloat(KEY_VALUE);
            remarkFlags = savedInstanceState.getBooleanArray(KEY_IS_REMARK);
        }
    }

    public void setScoreType(DetailActivity.ScoreType scoreType) {
        this.scoreType = scoreType;
        if (getView() != null) {
            refreshView();
        }
    }

    public void setScoreListener(ScoreCallback listener) {
        scoreListener = listener;
    }

    /**
     * With clearScore the step goes to 0, the score becomes the first step's markScoreStep (or -1
     * for an empty list) and every remark flag is reset; without it, the step, score and flags
     * stay as they were.
     */
    public void setSteps(ArrayList<SubQuestion> steps, boolean clearScore, boolean isRemark) {
        taskSteps = steps;
        if (clearScore) {
            currentStep = 0;
            currentScore = -1;
            if (taskSteps != null && taskSteps.size() > 0) {
                currentScore = taskSteps.get(0).markScoreStep; // 取第一步已有的分值
            }
            fillRemarkFlags(steps, isRemark);
        }

        if (getView() != null) {
            // Rebuilt here as well because refreshView returns before rebuilding the list in
            // KEYBOARD_SCORE mode.
            quickNumberView.setNumberList(buildNumberList());
            refreshView();
        }
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int step) {
        currentStep = step;
        if (getView() != null) {
            refreshView();
        }
    }

    public void setCurrentScore(float score) {
        currentScore = score;
        if (getView() != null) {
            refreshView();
        }
    }

    /**
     * In landscape, the screen height less twice the top height is split into 4 rows; in portrait,
     * the screen width less twice the keyboard button width is split into 6. The divider height is
     * then subtracted. E.g. height 1200, top 100 and divider 2 give (1200 - 200) / 4 - 2 = 248,
     * using integer division.
     */
    private int computeItemHeight(Context context) {
        int itemHeight;
        if (DeviceUtil.isLandscape(getContext())) {
            itemHeight = (DeviceUtil.getScreenSize(context).y
                    - DeviceUtil.getDimensionPixelSize(context, R.dimen.height_detail_top) * 2) / 4;
        } else {
            itemHeight = (DeviceUtil.getScreenSize(context).x
                    - DeviceUtil.getDimensionPixelSize(context, R.dimen.width_keyboard_btn) * 2) / 6;
        }
        return itemHeight - DeviceUtil.getDimensionPixelSize(context, R.dimen.height_divider);
    }

    /**
     * Gives every step the same remark state. An array that already exists is reused when it holds
     * every step. Nothing happens for a null or empty list.
     */
    private void fillRemarkFlags(ArrayList<SubQuestion> taskSteps, boolean isRemark) {
        if (taskSteps == null || taskSteps.size() == 0) {
            return;
        }

        // A longer array is kept as it is, so entries past the list size keep their old values.
        if (remarkFlags == null || remarkFlags.length < taskSteps.size()) {
            remarkFlags = new boolean[taskSteps.size()];
        }

        for (int i = 0; i < taskSteps.size(); ++i) {
            remarkFlags[i] = isRemark;
        }
    }

    /**
     * Lists 0 first, then steps down from stepScore by progreValue while the value stays above 0;
     * e.g. stepScore 5 and progreValue 2 give [0, 5, 3, 1]. The list comes back empty when the
     * current step is missing or progreValue is not positive.
     */
    private ArrayList<Float> buildNumberList() {
        ArrayList<Float> result = new ArrayList<>();
        if (taskSteps == null || taskSteps.size() <= currentStep) {
            return result;
        }

        SubQuestion info = taskSteps.get(currentStep);
        if (info.progreValue <= 0) {
            return result; // 不满足规则, 无法生成可用数据
        }

        float maxScore = info.stepScore;
        result.add(0f);
        float value = maxScore;
        while (value > 0) {
            result.add(value);
            value -= info.progreValue;
        }
        return result;
    }


    /**
     * MANUAL_SCORE and KEYBOARD_SCORE show the commit button for one step or fewer, and the step
     * buttons otherwise; AUTO_SCORE shows only the auto-commit button. Only the modes that break
     * out of the switch rebuild the quick list.
     */
    private void refreshView() {
        int totalSteps = 0;
        if (taskSteps != null) {
            totalSteps = taskSteps.size();
        }

        switch (scoreType) {
            case MANUAL_SCORE:
                normalNumberView.setVisibility(View.GONE);
                quickNumberView.setVisibility(View.VISIBLE);

                if (totalSteps <= 1) {
                    stepLayout.setVisibility(View.GONE);
                    commitButton.setVisibility(View.VISIBLE);
                    updateCommitButton();
                } else {
                    stepLayout.setVisibility(View.VISIBLE);
                    commitButton.setVisibility(View.GONE);

                    // Next stays enabled because on the last step it commits instead of advancing.
                    preStepButton.setEnabled(currentStep > 0);
                }
                autoCommitButton.setVisibility(View.GONE);
                break;
            case AUTO_SCORE:
                normalNumberView.setVisibility(View.GONE);
                quickNumberView.setVisibility(View.VISIBLE);

                stepLayout.setVisibility(View.GONE);
                commitButton.setVisibility(View.GONE);
                autoCommitButton.setVisibility(View.VISIBLE);
                break;
            case KEYBOARD_SCORE:
                normalNumberView.setVisibility(View.VISIBLE);
                quickNumberView.setVisibility(View.GONE);

                if (totalSteps <= 1) {
                    stepLayout.setVisibility(View.GONE);
                    commitButton.setVisibility(View.VISIBLE);
                    updateCommitButton();
                } else {
                    stepLayout.setVisibility(View.VISIBLE);
                    commitButton.setVisibility(View.GONE);

                    preStepButton.setEnabled(currentStep > 0);
                }
                autoCommitButton.setVisibility(View.GONE);
                // Returns without rebuilding the quick list, which is hidden in this mode.
                return;
            default:
                return;
        }

        quickNumberView.setNumberList(buildNumberList());
    }

    /**
     * Only the single-step layout has a visible commit button, so with more than one step the
     * button is left unchanged.
     */
    private void updateCommitButton() {
        int totalSteps = 0;
        if (taskSteps != null) {
            totalSteps = taskSteps.size();
        }

        if (totalSteps <= 1) {
            commitButton.setEnabled(currentScore != -1);
        }
    }

    /**
     * False when there are no flags, or no flag for the current step.
     */
    private boolean isRemarked() {
        return remarkFlags != null && remarkFlags.length > currentStep && remarkFlags[currentStep];
    }

    /**
     * Accepts values up to the current step's stepScore, and any value when the step is missing; a
     * rejected value shows a toast naming the maximum. The only caller passes currentStep as
     * position.
     */
    private boolean isScoreValid(float value, int position) {
        if (taskSteps != null && taskSteps.size() > position) {
            SubQuestion info = taskSteps.get(currentStep);
            if (info.stepScore >= value) {
                return true;
            } else {
                ToastUtils.showToast(getActivity(), getString(R.string.score_wrong_format_1,
                            StringUtils.formatFloat(info.stepScore)));
                return false;
            }
        }

        return true;
    }

    /* 辅助按钮逻辑及回调 */

    private void onFullScoreClicked() {
        // Applies the step's maximum directly, without going through isScoreValid.
        if (taskSteps != null && taskSteps.size() > currentStep) {
            SubQuestion info = taskSteps.get(currentStep);
            applyScore(info.stepScore);
        }
    }

    private void onDeleteClicked() {
        // MANUAL_SCORE clears the score. KEYBOARD_SCORE clears it when the step is marked for
        // remark; otherwise it removes the last entered part: 12.5 becomes 12, 12 becomes 1, and 7
        // or 0.5 become 0 and are therefore cleared to -1. AUTO_SCORE has no case and does
        // nothing.
        switch (scoreType) {
            case MANUAL_SCORE:
                applyScore(-1);
                return;
            case KEYBOARD_SCORE:
                if (isRemarked()) {
                    applyScore(-1);
                    return;
                }

                float value = (float) Math.floor(currentScore);
                if (!(currentScore > value)) {
                    value = (int) Math.floor(currentScore / 10);
                }
                if (value == 0) {
                    value = -1;
                }
                applyScore(value);
                return;
        }
    }

    private void onPreStepClicked() {
        // Going back clears the local score; the listener gets the new index after the view has
        // been redrawn for that step.
        if (currentStep <= 0) {
            return;
        }
        --currentStep;
        currentScore = -1;

        refreshView();
        if (scoreListener != null) {
            scoreListener.onStepBackward(currentStep);
        }
    }

    private void onNextStepClicked() {
        int totalSteps = 0;
        if (taskSteps != null) {
            totalSteps = taskSteps.size();
        }
        // Returns when currentStep is already past the list. On the last step this commits instead
        // of advancing; e.g. with 3 steps, step 1 moves to 2 and step 2 calls onCommitClicked.
        if (totalSteps < currentStep + 1) {
            return;
        }

        if (currentStep == totalSteps - 1) {
            onCommitClicked();
        } else {
            ++currentStep;
            currentScore = -1;

            refreshView();
            if (scoreListener != null) {
                scoreListener.onStepForward(currentStep);
            }
        }
    }

    private void onCommitClicked() {
        if (scoreListener != null) {
            scoreListener.onCommit();
        }
    }

    /* 3种方式的评分回调 */

    private void onNormalNumberInput(float value) {
        // Unless the step is marked for remark, the key extends the current score, starting from 0
        // when there is none. A digit is appended to a whole number (1 then 2 gives 12), 0.5 adds
        // a half to a whole number (12 gives 12.5), and any key after a half leaves the score
        // unchanged. A step marked for remark takes the key's value as the new score.
        if (!isRemarked()) {
            float newScore = 0f;
            if (currentScore != -1) {
                newScore = currentScore;
            }

            if (value == 0.5) {
                if (newScore == Math.floor(newScore)) {
                    value = newScore + 0.5f;
                } else {
                    value = newScore;
                }
            } else {
                if (newScore == Math.floor(newScore)) {
                    value += newScore * 10;
                } else {
                    value = newScore;
                }
            }
        }

        // The result must pass isScoreValid or nothing changes; with a maximum of 10, pressing 1
        // then 2 leaves the score at 1.
        if (!isScoreValid(value, currentStep)) {
            return;
        }

        applyScore(value);
    }

    private void onQuickNumberInput(float value) {
        // Quick-pick values come from buildNumberList and are applied without isScoreValid.
        applyScore(value);
    }

    private void applyScore(float score) {
        int totalSteps = 0;
        if (taskSteps != null) {
            totalSteps = taskSteps.size();
        }

        // 自动评分最后一步提交前先检查活动状态
        if (scoreType == DetailActivity.ScoreType.AUTO_SCORE && totalSteps - 1 == currentStep) {
            DetailActivity activity = (DetailActivity) getActivity();
            if (activity == null) {
                return;
            }
            if (!activity.hasAllImagesLoaded()) {
                activity.showNotFinishedTip();
                return;
            }
        }

        if (isRemarked()) {
            remarkFlags[currentStep] = false; // 打分后清除当前步骤的复评标记
        }
        currentScore = score;
        updateCommitButton();

        if (scoreListener == null) {
            return;
        }

        // Clearing is checked before the mode, so a -1 in any mode only reports onStepCleared.
        if (currentScore == -1) {
            scoreListener.onStepCleared(currentStep);
            return;
        }

        switch (scoreType) {
            case KEYBOARD_SCORE:
            case MANUAL_SCORE:
                scoreListener.onScoreSubmitted(currentScore, currentStep);
                break;
            case AUTO_SCORE:
                // When this is not the last step, the code advances, reports with the new index,
                // then clears the score and redraws so the quick list matches the new step; e.g.
                // with 3 steps, scoring step 0 reports index 1 with step 0's score.
                if (totalSteps - 1 > currentStep) {
                    ++currentStep;
                    scoreListener.onScoreAutoAdvance(currentScore, currentStep);
                    currentScore = -1;
                    refreshView();
                } else if (totalSteps - 1 == currentStep) {
                    scoreListener.onScoreAutoFinal(currentScore, currentStep);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Mirrors the KEY_ values that onCreate reads back.
        outState.putParcelableArrayList(KEY_QUESTION_LIST, taskSteps);
        outState.putSerializable(KEY_SCORE_TYPE, scoreType);
        outState.putInt(KEY_CURRENT_STEP, currentStep);
        outState.putFloat(KEY_VALUE, currentScore);
        outState.putBooleanArray(KEY_IS_REMARK, remarkFlags);
    }
}
