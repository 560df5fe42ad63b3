/*
 * Lists the questions fetched for a pair of ids in a pull-to-refresh list and opens DetailActivity
 * for a tapped question. newInstance stores the ids, onCreateView reads them back, and onRefresh
 * passes them to getQuestions; a successful load replaces the list that QuestionAdapter renders. A
 * tap goes through submitQuestion, which requests a task for that question and starts the detail
 * screen with the response. Each request keeps its Disposable in a field that is nulled when it
 * ends or is cancelled, and a new request is gated by RxUtils.isDisposed on that field. Becoming
 * visible triggers a refresh, and becoming invisible cancels both requests.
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

public class QuestionListFragment2 extends BaseListFragment {

    private static final String EXTRA_JE_ID = "extra_je_id";
    private static final String EXTRA_JET_ID = "extra_jet_id";

    /**
     * Replaced wholesale by each successful load. The adapter and the click listener both read
     * this field, so after notifyDataSetChanged they see the new list.
     */
    private ArrayList<Question> questions = new ArrayList<>();
    private QuestionAdapter adapter;

    private int jeId;
    private int jetId;

    /**
     * Holds the running load's handle. The error and completion callbacks and cancelLoad reset it
     * to null.
     */
    private Disposable loadDisposable;
    /**
     * Holds the handle for the task request made by submitQuestion. Its callbacks and cancelSubmit
     * reset it to null.
     */
    private Disposable taskDisposable;

    /**
     * Caches a row's views in its tag so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {

        public FrameLayout layout;
        public TextView numberText;
        public TextView amountText;
        public TextView markAmountText;
        public TextView progressText;
        public TextView yourAmountText;
        public ImageView statusImage;
    }

    /**
     * Reads the fragment's questions field directly, so replacing that list and calling
     * notifyDataSetChanged is all a reload needs.
     */
    private class QuestionAdapter extends BaseAdapter {

        private LayoutInflater inflater = LayoutInflater.from(getActivity());

        @Override
        public int getCount() {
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
            View view;
            ViewHolder holder;

            // A fresh row is inflated and given a holder only when the list has no recycled row to
            // reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.list_item_question, parent, false);
                holder.layout = (FrameLayout) view.findViewById(R.id.layout_question);
                holder.numberText = (TextView) view.findViewById(R.id.tv_question_number);
                holder.amountText = (TextView) view.findViewById(R.id.tv_amount);
                holder.markAmountText = (TextView) view.findViewById(R.id.tv_mark_amount);
                holder.progressText = (TextView) view.findViewById(R.id.tv_mark_progress);
                holder.yourAmountText = (TextView) view.findViewById(R.id.tv_your_amount);
                holder.statusImage = (ImageView) view.findViewById(R.id.iv_status);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            Question question = questions.get(position);
            if (question == null) {
                return view;
            }

            double percentage; // 进度

            holder.numberText.setText(String.format(getString(R.string.format_question_number), question.questionNumber));

            // markType 1 shows the regular counts and markType 2 shows the final* counts. For
            // example, markAmount 3 of taskAmount 8 gives a percentage of 37.5, which
            // StringUtils.formatDouble then formats.
            if (question.markType == 1) { // 正常标记任务
                setColoredPrefix(holder.amountText, R.string.task_amount, String.valueOf(question.taskAmount));
                setColoredPrefix(holder.markAmountText, R.string.mark_amount, String.valueOf(question.markAmount));
                // A zero or negative total shows 0 instead of dividing, which for a double would
                // give NaN or Infinity.
                percentage = question.taskAmount <= 0 ? 0 : question.markAmount * 100d / question.taskAmount;
                setColoredPrefix(holder.progressText, R.string.mark_progress, StringUtils.formatDouble(percentage) + "%");
                setColoredPrefix(holder.yourAmountText, R.string.your_mark_amount, String.valueOf(question.myMarkAmount));

            } else if (question.markType == 2) {
                setColoredPrefix(holder.amountText, R.string.task_amount, String.valueOf(question.finalTaskAmount));
                setColoredPrefix(holder.markAmountText, R.string.mark_amount, String.valueOf(question.finalMarkAmount));
                percentage = question.finalTaskAmount <= 0 ? 0 : question.finalMarkAmount * 100d / question.finalTaskAmount;
                setColoredPrefix(holder.progressText, R.string.mark_progress, StringUtils.formatDouble(percentage) + "%");
                setColoredPrefix(holder.yourAmountText, R.string.your_mark_amount, String.valueOf(question.myFinalMarkAmount));
            }

            // Background and badge follow the same type split: type 1 rows are white with no badge
            // at status 0 and gray with the stopped badge at status 1, while type 2 rows always
            // get the dark orange background and the final-mark badge.
            if (question.markType == 1) { // 正常标记任务

                if (question.markStatus == 0) { // 正常标记中
                    holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
                    holder.statusImage.setVisibility(View.GONE);

                } else if (question.markStatus == 1) { // 暂停标记
                    holder.layout.setBackgroundColor(getResources().getColor(R.color.gray_20));
                    holder.statusImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_mark_stopped));
                    holder.statusImage.setVisibility(View.VISIBLE);
                }

            } else if (question.markType == 2) {
                holder.layout.setBackgroundColor(getResources().getColor(R.color.orange_dark_3));
                holder.statusImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_final_mark));
                holder.statusImage.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

    /**
     * 为TextView设置带颜色的前缀
     * @param view TextView
     * @param labelId 前缀资源ID
     * @param content 前缀后面的内容
     */
    private void setColoredPrefix(TextView view, int labelId, String content) {

        // Only the label range [0, label.length()) is coloured orange, so a 5-character label
        // colours offsets 0 to 4 and the appended content keeps the view's normal colour.
        SpannableStringBuilder builder = new SpannableStringBuilder();

        int orangeColor = ContextCompat.getColor(getActivity(), R.color.orange);

        String label = getString(labelId);
        builder.append(label);
        builder.setSpan(new ForegroundColorSpan(orangeColor), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(content);

        view.setText(builder);
    }

    /**
     * 开始标记
     * @param question 要标记的题
     */
    private void submitQuestion(final Question question) {

        ApiClient client = ApiHelper.getClient(getActivity());
        if (client == null) {
            return;
        }

        // Taps are ignored while an earlier task request is still held in taskDisposable, so
        // repeated taps do not stack requests.
        if (RxUtils.isDisposed(taskDisposable)) {

            taskDisposable = client.getTask(question.jeId,
                                            question.markType,
                                            1,
                                            question.jetId,
                                            question.questionId,
                                            question.groupId,
                                            question.blockId,
                            "") // 固定传空字符串
                            .compose(RxUtils.ioToMainTransformer())
                            .doOnSubscribe(new Consumer<Disposable>() {
                                @Override
                                public void accept(Disposable disposable) {
                                    // The progress indicator appears when the request is
                                    // subscribed, and it is hidden again only by the error or
                                    // completion callbacks below or by cancelSubmit.
                                    showProgress(getActivity());
                                }
                            })
                            .subscribe(new Consumer<TaskResponse>() {
                                @Override
                                public void accept(TaskResponse response) throws ApiException {
                                    // An unsuccessful response is thrown as its exception, which
                                    // RxJava routes to the error consumer below. This way API
                                    // failures and network errors share ApiHelper.handleError.
                                    if (response.isSuccess()) {
                                        DetailActivity.start(getActivity(), response, 0, question.groupId, question.blockId);
                                    } else {
                                        throw response.toException();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable error) {
                                    // Both terminal callbacks hide the progress and clear the
                                    // handle, and that is what lets the next tap start a new
                                    // request.
                                    hideProgress();
                                    taskDisposable = null;
                                    ApiHelper.handleError(getActivity(), error);
                                }
                            }, new Action() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    taskDisposable = null;
                                }
                            });
        }
    }

    /**
     * Disposing stops the callbacks, so the refresh animation they would have ended is finished
     * here and the handle is cleared.
     */
    private void cancelLoad() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh(); // 取消刷新
        }
        RxUtils.dispose(loadDisposable);
        loadDisposable = null;
    }

    /**
     * Same as cancelLoad for the task request. A disposed request never reaches the callbacks that
     * would clear the field and hide the progress, so both are done here.
     */
    private void cancelSubmit() {
        RxUtils.dispose(taskDisposable);
        taskDisposable = null;
        hideProgress();
    }

    /**
     * The ids travel in the argument bundle so they survive the fragment being recreated, and
     * onCreateView reads them back from it.
     */
    public static QuestionListFragment2 newInstance(int jeId, int jetId) {

        Bundle args = new Bundle();
        args.putInt(EXTRA_JE_ID, jeId);
        args.putInt(EXTRA_JET_ID, jetId);

        QuestionListFragment2 fragment = new QuestionListFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.refresh_list, container, false);

        // 获取创建时存入的参数
        jeId = getArguments().getInt(EXTRA_JE_ID);
        jetId = getArguments().getInt(EXTRA_JET_ID);

        // initViews must run before the adapter is set, because it assigns listView and
        // refreshLayout.
        initViews(view, R.string.mark_list_empty);

        adapter = new QuestionAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Question question = questions.get(position);
                if (question != null) {
                    submitQuestion(question);
                }
            }
        });

        return view;
    }

    @Override
    protected void onInvisible() {
        // 不可见时取消所有请求
        cancelLoad();
        // A hidden page cancels both requests. onStop below cancels only the task request, so a
        // load that is still running can finish.
        cancelSubmit();
    }

    /**
     * Leaving the screen cancels a pending task request and hides its progress, even while this
     * page stays the visible one.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelSubmit();
    }

    @Override
    protected void onRefresh() {

        ApiClient client = ApiHelper.getClient(getActivity());
        if (client == null) {
            return;
        }

        // A refresh is ignored while a load is running; the pending request still ends the refresh
        // animation when it finishes.
        if (RxUtils.isDisposed(loadDisposable)) {

            loadDisposable = client.getQuestions(jeId, jetId, "0")
                                   .compose(RxUtils.ioToMainTransformer())
                                   .subscribe(new Consumer<QuestionResponse>() {
                                       @Override
                                       public void accept(QuestionResponse response) throws ApiException {

                                           // Only a successful response replaces the list. The
                                           // refresh animation is ended on both success and error,
                                           // so the spinner does not stay up after a failed load.
                                           if (response.isSuccess()) {
                                               if (refreshLayout.isRefreshing()) {
                                                   refreshLayout.finishRefresh(); // 取消刷新
                                               }

                                               // notifyDataSetChanged makes the adapter re-read the
                                               // new list, and the empty text appears if the list
                                               // has no items.
                                               questions = response.testQuestionInfos;
                                               adapter.notifyDataSetChanged();
                                           } else {
                                               throw response.toException();
                                           }
                                       }
                                   }, new Consumer<Throwable>() {
                                       @Override
                                       public void accept(Throwable error) {
                                           if (refreshLayout.isRefreshing()) {
                                               refreshLayout.finishRefresh(); // 取消刷新
                                           }

                                           loadDisposable = null;
                                           ApiHelper.handleError(getActivity(), error);
                                       }
                                   }, new Action() {
                                       @Override
                                       public void run() {
                                           // Clearing the handle on completion lets the next pull
                                           // start a new load.
                                           loadDisposable = null;
                                       }
                                   });
        }
    }

    @Override
    protected void onVisible() {
        // autoRefresh plays the pull animation and fires the refresh listener, which runs
        // onRefresh, so the list reloads each time the page becomes visible.
        refreshLayout.autoRefresh();
    }
}
