/*
 * Shows a pull-to-refresh list of questions fetched with the jeId and jetId arguments. Tapping a
 * row fetches that question's task and opens DetailActivity with it. Loading is driven by
 * visibility: onVisible asks the inherited refresh layout to auto-refresh, onRefresh performs the
 * request, and onInvisible cancels both the load and any pending task fetch. loadDisposable and
 * submitDisposable each keep a second request of their kind from starting while one is live.
 */
package cn.com.ry.app.mark.ui;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.api.ApiClient;
import cn.com.ry.app.mark.api.ApiException;
import cn.com.ry.app.mark.api.ApiHelper;
import cn.com.ry.app.mark.api.QuestionResponse;
import cn.com.ry.app.mark.api.TaskResponse;
import cn.com.ry.app.mark.model.Question;
import cn.com.ry.app.mark.ui.detail.DetailActivity;
import cn.com.ry.app.mark.util.RxUtils;
import cn.com.ry.app.mark.util.StringUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class QuestionListFragment extends BaseListFragment {

    /**
     * Replaced wholesale by each successful load. The adapter reads this field on every call, so
     * reassigning it and notifying is enough to redraw.
     */
    private ArrayList<Question> questions = new ArrayList<>();
    private int jeId;
    private int jetId;
    private QuestionAdapter adapter;
    private Disposable loadDisposable;
    private Disposable submitDisposable;

    /**
     * Sets the view's text to the label in orange followed by the value in the default colour,
     * e.g. the task-amount label followed by "12".
     */
    private void appendColoredText(TextView view, int resId, String value) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        int color = ContextCompat.getColor(getActivity(), R.color.orange);
        String labelValue = getString(resId);
        spannableString.append(labelValue);
        spannableString.setSpan(new ForegroundColorSpan(color), 0, labelValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.append(value);
        view.setText(spannableString);
    }

    /**
     * Fetches the task for the tapped question and starts DetailActivity with it. The progress
     * indicator covers the request, and a second tap is ignored while submitDisposable is live.
     */
    private void openDetail(final Question question) {
        ApiClient apiClient = ApiHelper.getClient(getActivity());
        if (apiClient == null) return;
        if (!RxUtils.isDisposed(submitDisposable)) return;
        submitDisposable = apiClient.getTask(question.jeId, question.markType, 2,
                question.jetId, question.questionId, question.groupId, question.blockId
                , "")
                .compose(RxUtils.<TaskResponse>ioToMainTransformer())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        showProgress(getActivity());
                    }
                })
                .subscribe(new Consumer<TaskResponse>() {
                    @Override
                    public void accept(TaskResponse response) throws ApiException {
                        if (response.isSuccess()) {
                            DetailActivity.start(getActivity(), response, 1, question.groupId, question.blockId);
                        } else {
                            // Throwing from the success consumer routes the failure to the error
                            // consumer below, which hides progress, resets the guard and reports
                            // the error.
                            throw response.toException();
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        hideProgress();
                        submitDisposable = null;
                        ApiHelper.handleError(getActivity(), throwable);
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        hideProgress();
                        submitDisposable = null;
                    }
                });
    }

    /**
     * Stops the refresh indicator first so it does not keep spinning after the request is dropped.
     * Nulling the field lets the next onRefresh start.
     */
    private void cancelLoad() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        RxUtils.dispose(loadDisposable);
        loadDisposable = null;
    }

    private void cancelSubmit() {
        RxUtils.dispose(submitDisposable);
        submitDisposable = null;
        hideProgress();
    }

    public static QuestionListFragment newInstance(int jeId, int jetId) {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_je_id", jeId);
        bundle.putInt("extra_jet_id", jetId);
        QuestionListFragment fragment = new QuestionListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.refresh_list, container, false);
        // Arguments are read while building the view, so jeId and jetId are set before any refresh
        // can run.
        jeId = getArguments().getInt("extra_je_id");
        jetId = getArguments().getInt("extra_jet_id");
        initViews(layout, R.string.remark_list_empty);
        adapter = new QuestionAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long l) {
                Question question = questions.get(position);
                // A null entry in the server list is ignored rather than opened.
                if (question == null) {
                    return;
                }
                openDetail(question);
            }
        });
        return layout;
    }


    /**
     * Leaving the user's view drops both the list load and any pending task fetch, together with
     * their indicators.
     */
    @Override
    protected void onInvisible() {
        cancelLoad();
        cancelSubmit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelSubmit();
    }

    @Override
    protected void onRefresh() {
        ApiClient apiClient = ApiHelper.getClient(getActivity());
        if (apiClient == null) return;
        if (!RxUtils.isDisposed(loadDisposable)) return;
        // On success the refresh indicator is stopped and the list is swapped in. An unsuccessful
        // response is thrown so that the error consumer stops the refresh, resets the guard and
        // reports it.
        loadDisposable = apiClient.getQuestions(jeId, jetId, "1")
                .compose(RxUtils.<QuestionResponse>ioToMainTransformer())
                .subscribe(new Consumer<QuestionResponse>() {
                    @Override
                    public void accept(QuestionResponse response) throws ApiException {
                        if (response.isSuccess()) {
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.finishRefresh();
                            }
                            questions = response.testQuestionInfos;
                            adapter.notifyDataSetChanged();
                        } else {
                            throw response.toException();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.finishRefresh();
                        }
                        loadDisposable = null;
                        ApiHelper.handleError(getActivity(), throwable);
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        // The guard is reset only on completion or error, so a refresh during a
                        // live load is ignored.
                        loadDisposable = null;
                    }
                });
    }

    @Override
    protected void onVisible() {
        refreshLayout.autoRefresh();
    }

    /**
     * Caches the row's child views on the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    private static class ViewHolder {
        public FrameLayout container;
        public TextView numberView;
        public TextView amountView;
        public TextView markAmountView;
        public TextView progressView;
        public TextView yourAmountView;
        public ImageView statusView;
    }

    private class QuestionAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(getActivity());

        @Override
        public int getCount() {
            // A null list, such as a response without questions, counts as empty.
            return questions == null ? 0 : questions.size();
        }

        @Override
        public Object getItem(int position) {
            return questions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                itemView = inflater.inflate(R.layout.list_item_question, parent, false);
                viewHolder.container = itemView.findViewById(R.id.layout_question);
                viewHolder.numberView = itemView.findViewById(R.id.tv_question_number);
                viewHolder.amountView = itemView.findViewById(R.id.tv_amount);
                viewHolder.markAmountView = itemView.findViewById(R.id.tv_mark_amount);
                viewHolder.progressView = itemView.findViewById(R.id.tv_mark_progress);
                viewHolder.yourAmountView = itemView.findViewById(R.id.tv_your_amount);
                viewHolder.statusView = itemView.findViewById(R.id.iv_status);
                itemView.setTag(viewHolder);
            } else {
                itemView = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Question question = questions.get(position);
            if (question == null) {
                return itemView;
            }
            viewHolder.numberView.setText(String.format(getString(R.string.format_question_number), question.questionNumber));
            double progress;
            // Mark type 1 shows the first-round counts and type 2 the final-round counts. Other
            // types leave these text views as they are.
            if (question.markType == 1) {
                appendColoredText(viewHolder.amountView, R.string.task_amount, String.valueOf(question.taskAmount));
                appendColoredText(viewHolder.markAmountView, R.string.mark_amount, String.valueOf(question.markAmount));
                // Progress percentage, e.g. 30 marked of 120 gives 100 × 30 / 120 = 25. A zero or
                // negative task amount shows 0 instead of dividing by it.
                if (question.taskAmount <= 0) {
                    progress = 0d;
                } else {
                    progress = 100d * question.markAmount / question.taskAmount;
                }
                appendColoredText(viewHolder.progressView, R.string.mark_progress, StringUtils.formatDouble(progress) + "%");
                appendColoredText(viewHolder.yourAmountView, R.string.your_mark_amount, String.valueOf(question.myMarkAmount));
            } else if (question.markType == 2) {
                appendColoredText(viewHolder.amountView, R.string.task_amount, String.valueOf(question.finalTaskAmount));
                appendColoredText(viewHolder.markAmountView, R.string.mark_amount, String.valueOf(question.finalMarkAmount));
                if (question.finalTaskAmount <= 0) {
                    progress = 0d;
                } else {
                    progress = 100d * question.finalMarkAmount / question.finalTaskAmount;
                }
                appendColoredText(viewHolder.progressView, R.string.mark_progress, StringUtils.formatDouble(progress) + "%");
                appendColoredText(viewHolder.yourAmountView, R.string.your_mark_amount, String.valueOf(question.myFinalMarkAmount));
            }
            // Type 1 rows are white with no icon when status is 0, or gray with the stopped icon
            // when status is 1. Type 2 rows are dark orange with the final-mark icon.
            if (question.markType == 1) {
                if (question.markStatus == 0) {
                    viewHolder.container.setBackgroundColor(getResources().getColor(R.color.white));
                    viewHolder.statusView.setVisibility(View.GONE);
                } else if (question.markStatus == 1) { //暂停
                    viewHolder.container.setBackgroundColor(getResources().getColor(R.color.gray_20));
                    viewHolder.statusView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_mark_stopped));
                    viewHolder.statusView.setVisibility(View.VISIBLE);
                }
            } else if (question.markType == 2) { //终评
                viewHolder.container.setBackgroundColor(getResources().getColor(R.color.orange_dark_3));
                viewHolder.statusView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_final_mark));
                viewHolder.statusView.setVisibility(View.VISIBLE);
            }
            return itemView;
        }
    }
}
