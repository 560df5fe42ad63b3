/*
 * Shows the toolbar around a marking task: close, setting, catalog and record buttons, an
 * excellent checkbox, an exception button, question and marked-count text, a step indicator,
 * earlier marks' scores, and a page indicator with previous and next buttons. The task data, the
 * two type codes, the step, the page and the catalog flag come from the arguments in onCreate.
 * Saved state replaces them when present, and onSaveInstanceState writes them back. onCreateView
 * binds the views and draws them with refreshContent; the public setters store new values and
 * redraw only once a view exists. Clicks go to an optional ToolbarListener, and page clicks move
 * currentPage before the listener hears of it.
 */
package cn.com.ry.app.mark.ui.detail;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.api.TaskResponse;
import cn.com.ry.app.mark.model.MarkHistory;
import cn.com.ry.app.mark.model.MarkTask;
import cn.com.ry.app.mark.ui.BaseFragment;
import cn.com.ry.app.mark.util.StringUtils;

public class DetailToolbarFragment extends BaseFragment {
    public static final String TAG = "DetailToolbarFragment";
    /**
     * Keys for saved instance state; the ARG_ keys below are for the creation arguments. onCreate
     * reads the arguments first and then lets these override them.
     */
    private static final String KEY_TASK_RESPONSE = "key_task_response";
    private static final String KEY_FROM_TYPE = "key_from_type";
    private static final String KEY_CURRENT_STEP = "key_current_step";
    private static final String KEY_CURRENT_PAGE = "key_current_page";
    private static final String KEY_INIT_FROM_TYPE = "key_init_from_type";
    private static final String KEY_CATALOG_ENABLE = "key_catalog_enable";

    private static final String ARG_TASK_DATA = "arg_task_data";
    private static final String ARG_FROM_TYPE = "arg_from_type";
    private static final String ARG_INIT_FROM_TYPE = "arg_init_from_type";

    private TaskResponse taskResponse;
    /**
     * Type codes that choose the exception button's text and enabled state in refreshContent;
     * initFromType matters only when fromType is 2.
     */
    private int fromType, initFromType;
    /**
     * Zero-based indices: currentStep into the sub-question list and into each history entry's
     * step scores, currentPage into imgInfos, with -1 when there are no images.
     */
    private int currentStep, currentPage;
    /**
     * Kept apart from the button so that refreshContent can apply a value set before the view
     * exists or restored from saved state.
     */
    private boolean catalogEnabled = true;

    private ImageButton closeButton;
    private ImageButton settingButton;
    private CheckBox excellentCheckBox;
    private TextView questionNumText;
    private TextView secretText;
    private TextView markedNumText;
    private TextView pageText;
    private TextView teacherScoreText;
    private TextView stepText;
    private Button exceptionButton;
    private ImageButton catalogButton;
    private ImageButton recordButton;
    private Button pagePreButton;
    private Button pageNextButton;
    private View topView;
    private View bottomLayout;

    /**
     * May be null; each click handler checks first, so with no listener a click does nothing
     * beyond the page buttons' local change.
     */
    private ToolbarListener listener;

    public interface ToolbarListener {
        void onClose();

        void onSetting();

        void onCatalog();

        void onRecord();

        void onExceptionMark();

        void onExcellentMarkChanged(boolean isChecked);

        /**
         * Both page callbacks get the page index after it was changed, not the one shown when the
         * button was pressed.
         */
        void onPreviousPage(int page);

        void onNextPage(int page);
    }


    /**
     * Packs the task and the two type codes into the arguments Bundle that onCreate reads; a
     * fragment built without this has no arguments and onCreate fails on them.
     */
    public static DetailToolbarFragment newInstance(TaskResponse taskData, int fromType, int initFromType) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_TASK_DATA, taskData);
        args.putInt(ARG_FROM_TYPE, fromType);
        args.putInt(ARG_INIT_FROM_TYPE, initFromType);
        DetailToolbarFragment fragment = new DetailToolbarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail_toolbar, container, false);

        closeButton = (ImageButton) root.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });
        settingButton = (ImageButton) root.findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingClicked();
            }
        });
        catalogButton = (ImageButton) root.findViewById(R.id.btn_catalog);
        catalogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCatalogClicked();
            }
        });
        recordButton = (ImageButton) root.findViewById(R.id.btn_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordClicked();
            }
        });

        excellentCheckBox = (CheckBox) root.findViewById(R.id.cb_excellent_marked);
        excellentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onExcellentChanged(isChecked);
            }
        });
        exceptionButton = (Button) root.findViewById(R.id.btn_exception_marked);
        exceptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExceptionClicked();
            }
        });

        questionNumText = (TextView) root.findViewById(R.id.tv_question_num);
        secretText = (TextView) root.findViewById(R.id.tv_secret);
        markedNumText = (TextView) root.findViewById(R.id.tv_marked_num);
        pageText = (TextView) root.findViewById(R.id.tv_page);
        teacherScoreText = (TextView) root.findViewById(R.id.tv_teacher_score);
        stepText = (TextView) root.findViewById(R.id.tv_step);
        pagePreButton = (Button) root.findViewById(R.id.btn_page_pre);
        pagePreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPagePrevious();
            }
        });
        pageNextButton = (Button) root.findViewById(R.id.btn_page_next);
        pageNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPageNext();
            }
        });

        // 防止点击穿透
        topView = root.findViewById(R.id.v_top);
        // An empty listener still makes the view clickable, so taps on this top strip and on the
        // bottom layout are consumed here instead of reaching the views beneath them.
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        bottomLayout = root.findViewById(R.id.layout_bottom);
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Draws with the fields onCreate already set; onCreate runs before onCreateView, so
        // taskResponse is in place.
        refreshContent();
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // taskResponse must be non-null here, because the next check reads its imgInfos.
        taskResponse = arguments.getParcelable(ARG_TASK_DATA);
        fromType = arguments.getInt(ARG_FROM_TYPE);
        initFromType = arguments.getInt(ARG_INIT_FROM_TYPE);
        currentPage = 0;
        currentStep = 0;
        // With page -1, updatePageIndicator passes 0 as the shown page and 0 as the total, and
        // both page buttons end up disabled, since -1 > 0 and -1 < -1 are both false.
        if (taskResponse.imgInfos == null || taskResponse.imgInfos.size() == 0) {
            currentPage = -1; // 没有页面时页码置为-1
        }

        // Saved state replaces everything taken from the arguments, including the -1 page reset
        // above, so a restored fragment keeps the page and step it had.
        if (savedInstanceState != null) {
            taskResponse = savedInstanceState.getParcelable(KEY_TASK_RESPONSE);
            fromType = savedInstanceState.getInt(KEY_FROM_TYPE);
            initFromType = savedInstanceState.getInt(KEY_INIT_FROM_TYPE);
            currentStep = savedInstanceState.getInt(KEY_CURRENT_STEP);
            currentPage = savedInstanceState.getInt(KEY_CURRENT_PAGE);
            catalogEnabled = savedInstanceState.getBoolean(KEY_CATALOG_ENABLE);
        }
    }

    /**
     * Replaces the task and type codes. With resetStatus false the current step and page are kept,
     * and the page is then brought back into range: no images gives -1, and a page past the end
     * returns to 0, e.g. page 3 with two images becomes 0.
     */
    public void setTaskData(TaskResponse taskData, boolean resetStatus, int fromType,
                            int initFromType) {
        taskResponse = taskData;
        this.fromType = fromType;
        this.initFromType = initFromType;
        if (resetStatus) {
            currentPage = 0;
            currentStep = 0;
        }

        if (taskResponse.imgInfos == null || taskResponse.imgInfos.size() == 0) {
            currentPage = -1;
        } else if (currentPage >= taskResponse.imgInfos.size()) {
            currentPage = 0;
        }

        // Before onCreateView there is no view; the stored values are drawn later, when
        // onCreateView calls refreshContent.
        if (getView() != null) {
            refreshContent();
        }
    }

    public void setListener(ToolbarListener listener) {
        this.listener = listener;
    }

    /**
     * catalogButton is null until onCreateView runs, so at that point only the flag is stored and
     * refreshContent applies it later.
     */
    public void setCatalogEnabled(boolean enabled) {
        catalogEnabled = enabled;
        if (catalogButton != null) {
            catalogButton.setEnabled(enabled);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Redraws only the page indicator and its buttons; the value is not range-checked here.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        if (getView() != null) {
            updatePageIndicator();
        }
    }

    /**
     * Needs a full refresh because the step text and the earlier marks' scores both depend on the
     * step.
     */
    public void setCurrentStep(int step) {
        currentStep = step;
        if (getView() != null) {
            refreshContent();
        }
    }

    /**
     * Formats the 1-based page and the total with page_formatter_2, then colours the text in three
     * runs: the first character dark, the characters from index 1 through the first '/' green, and
     * everything after the '/' dark. The formatted string must contain a '/' for these span ranges
     * to be valid.
     */
    private void updatePageIndicator() {
        int totalPage = 0;
        if (taskResponse.imgInfos != null) {
            totalPage = taskResponse.imgInfos.size();
        }

        String origin = getString(R.string.page_formatter_2, currentPage + 1, totalPage);
        int spanIndex = origin.indexOf("/");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(origin);
        int dark = ContextCompat.getColor(getContext(), R.color.dark);
        int green = ContextCompat.getColor(getContext(), R.color.green);
        builder.setSpan(new ForegroundColorSpan(dark), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(green), 1, spanIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(dark), spanIndex + 1, origin.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pageText.setText(builder);

        // Previous is enabled past the first page and next before the last; e.g. with 3 pages,
        // page 0 enables only next and page 2 enables only previous.
        pagePreButton.setEnabled(currentPage > 0);
        pageNextButton.setEnabled(currentPage < totalPage - 1);
    }

    /**
     * Redraws everything that depends on the task, step and type codes, ending with the page
     * indicator. The question fields are left as they were when taskInfo is null.
     */
    private void refreshContent() {
        MarkTask info = taskResponse.taskInfo;
        if (info != null) { // 更新试题信息 & 操作信息
            // Only the value 1 checks the box.
            excellentCheckBox.setChecked(info.exceFlg == 1);

            questionNumText.setText(info.questionShowno);
            secretText.setText(info.secret);
            markedNumText.setText(taskResponse.teacherMarkAmount);

            int totalSteps = 0;
            if (info.subQuestionInfos != null) {
                totalSteps = info.subQuestionInfos.size();
            }
            // The step is shown 1-based: step 0 of 3 sub-questions passes 1 and 3 to
            // step_formatter, and a null sub-question list gives a total of 0.
            stepText.setText(getString(R.string.step_formatter, currentStep + 1, totalSteps));
        }
        catalogButton.setEnabled(catalogEnabled);

        // Enabled is reset first so that a disabled state from an earlier call does not stick.
        // fromType 2 with initFromType other than 1 shows quit_remark, enabled. fromType 2 with
        // initFromType 1, and fromType 1, show exception_marked, disabled. Any other fromType
        // shows exception_marked, enabled.
        exceptionButton.setEnabled(true);
        if (fromType == 2 ) {
            if (initFromType != 1 ) {
                exceptionButton.setText(R.string.quit_remark);
            }else {
                exceptionButton.setText(R.string.exception_marked);
                exceptionButton.setEnabled(false);
            }
        } else if (fromType != 1) {
            exceptionButton.setText(R.string.exception_marked);
        } else {
            exceptionButton.setText(R.string.exception_marked);
            exceptionButton.setEnabled(false);
        }

        // Earlier marks' scores are shown only for markLevel 2; markHisInfos must then be
        // non-null, and each entry's markScoreSteps must hold index currentStep.
        if (info != null && info.markLevel == 2) {
            int red = ContextCompat.getColor(getContext(), R.color.red);
            int white = ContextCompat.getColor(getContext(), R.color.white);
            String firstMark = getString(R.string.first_mark);
            String secondMark = getString(R.string.second_mark);
            String thirdMark = getString(R.string.third_mark);

            SpannableStringBuilder builder = new SpannableStringBuilder();
            int offset = 0;
            for (MarkHistory markInfo : taskResponse.markHisInfos) {
                // Types 21, 22 and 23 get the first, second and third mark labels; any other type
                // gets an empty label, so only its score is shown.
                int type = markInfo.markTaskType;
                String scoreString = getString(R.string.scored_format_2,
                        StringUtils.formatFloat(markInfo.markScoreSteps.get(currentStep)));
                String markTypeString = "";

                switch (type) {
                    case 21:
                        markTypeString = firstMark;
                        break;
                    case 22:
                        markTypeString = secondMark;
                        break;
                    case 23:
                        markTypeString = thirdMark;
                        break;
                }

                // offset tracks the builder length, so each entry's spans start where that entry
                // was appended: with a 4-character label and a 5-character score, the label spans
                // 0 to 4, the score 4 to 9, and the next entry starts at 9.
                builder.append(markTypeString);
                builder.append(scoreString);
                builder.setSpan(new ForegroundColorSpan(white), offset, offset + markTypeString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                offset += markTypeString.length();
                builder.setSpan(new ForegroundColorSpan(red), offset, offset + scoreString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                offset += scoreString.length();

                // Set on each pass, so after the loop the view holds all entries. With an empty
                // history list the loop body never runs, and the view keeps its earlier text and
                // visibility.
                teacherScoreText.setText(builder);
                teacherScoreText.setVisibility(View.VISIBLE);
            }
        } else {
            teacherScoreText.setVisibility(View.GONE);
        }

        updatePageIndicator();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same six values that onCreate reads back under the KEY_ constants.
        super.onSaveInstanceState(outState);

        outState.putParcelable(KEY_TASK_RESPONSE, taskResponse);
        outState.putInt(KEY_FROM_TYPE, fromType);
        outState.putInt(KEY_CURRENT_STEP, currentStep);
        outState.putInt(KEY_CURRENT_PAGE, currentPage);
        outState.putInt(KEY_INIT_FROM_TYPE, initFromType);
        outState.putBoolean(KEY_CATALOG_ENABLE, catalogEnabled);
    }

    /* 按钮操作回调 */

    private void onCloseClicked() {
        // Each button handler below only forwards to the listener, and does so only when one is
        // set.
        if (listener != null) {
            listener.onClose();
        }
    }

    private void onSettingClicked() {
        if (listener != null) {
            listener.onSetting();
        }
    }

    private void onCatalogClicked() {
        if (listener != null) {
            listener.onCatalog();
        }
    }

    private void onRecordClicked() {
        if (listener != null) {
            listener.onRecord();
        }
    }

    private void onExceptionClicked() {
        if (listener != null) {
            listener.onExceptionMark();
        }
    }

    private void onExcellentChanged(boolean isChecked) {
        if (listener != null) {
            listener.onExcellentMarkChanged(isChecked);
        }
    }

    private void onPagePrevious() {
        // Decrements before notifying so the listener gets the new index, then redraws the
        // indicator to update both buttons. There is no bound check here; the lower limit comes
        // from updatePageIndicator disabling the button at page 0.
        --currentPage;
        if (listener != null) {
            listener.onPreviousPage(currentPage);
        }
        updatePageIndicator();
    }

    private void onPageNext() {
        // Same order as onPagePrevious; the upper limit comes only from the next button being
        // disabled on the last page.
        ++currentPage;
        if (listener != null) {
            listener.onNextPage(currentPage);
        }
        updatePageIndicator();
    }
}
