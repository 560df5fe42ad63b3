/*
 * Shows, page by page, the marking records returned by the server for one question and lets the
 * user pick one to mark again. start packs the identifiers into intent extras, and onCreate reads
 * them back, finishing early if a required one is missing. onCreate then wires the paging and
 * close buttons and requests page 0. loadPage and submitTask each keep their own Disposable, which
 * is cleared when the request ends, and they refuse to start while theirs is still pending.
 * Tapping a row asks the server for a task for that record and hands the TaskResponse back to the
 * caller as the activity result.
 */
package cn.com.ry.app.mark.ui.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.api.ApiClient;
import cn.com.ry.app.mark.api.ApiException;
import cn.com.ry.app.mark.api.ApiHelper;
import cn.com.ry.app.mark.api.ReviewResponse;
import cn.com.ry.app.mark.api.TaskResponse;
import cn.com.ry.app.mark.model.MarkHistory;
import cn.com.ry.app.mark.util.DateUtils;
import cn.com.ry.app.mark.util.RxUtils;
import cn.com.ry.app.mark.util.StringUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class RemarkListActivity extends ImmersiveActivity {

    /**
     * Used as the request size, as the divisor for pageCount and to number rows across pages.
     */
    private static final int       PAGE_SIZE  = 8;

    private TextView               emptyView;
    private RecyclerView           recyclerView;
    private TextView               pageText;
    private Button                 prevButton;
    private Button                 nextButton;
    private ImageButton            closeButton;
    private RecordAdapter          adapter;

    /**
     * Copied from the start extras, with -1 where an extra was absent; phaseSubjectId goes only to
     * getTask, taskId only to getReviews, and the rest to both.
     */
    private int                    jetId;
    private long                   questionId;
    private String                 taskId;
    private int                    phaseSubjectId;
    private long                   markTeacherId;
    private int                    schoolId;
    private int                    markLevel;
    /**
     * Rows of the page now shown, replaced as a whole by each successful load; it can become null
     * if a response has none, which showContent and the adapter both check.
     */
    private ArrayList<MarkHistory> records    = new ArrayList<>();
    /**
     * Zero-based index of the page on screen; pageCount stays 0 until the first response arrives.
     */
    private int                    pageIndex;
    private int                    pageCount;

    /**
     * Holds the pending page request; the error and complete callbacks set it to null, and
     * loadPage checks it so requests don't overlap.
     */
    private Disposable             pageDisposable;
    private Disposable             submitDisposable;

    /**
     * The extra keys here must match those read in onCreate; the caller gets the result in
     * onActivityResult under requestCode.
     */
    public static void start(Activity activity, int requestCode, int jetId, long questionId, String taskId,
            int phaseSubjectId, long markTeacherId, int schoolId, int markLevel) {
        Intent starter = new Intent(activity, RemarkListActivity.class);
        starter.putExtra("extra_jet_id", jetId);
        starter.putExtra("extra_question_id", questionId);
        starter.putExtra("extra_task_id", taskId);
        starter.putExtra("extra_phase_subject_Id", phaseSubjectId);
        starter.putExtra("extra_mark_teacher_id", markTeacherId);
        starter.putExtra("extra_school_id", schoolId);
        starter.putExtra("extra_mark_level", markLevel);
        activity.startActivityForResult(starter, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get extra.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        jetId = intent.getIntExtra("extra_jet_id", -1);
        questionId = intent.getLongExtra("extra_question_id", -1);
        taskId = intent.getStringExtra("extra_task_id");
        phaseSubjectId = intent.getIntExtra("extra_phase_subject_Id", -1);
        markTeacherId = intent.getLongExtra("extra_mark_teacher_id", -1);
        schoolId = intent.getIntExtra("extra_school_id", -1);
        markLevel = intent.getIntExtra("extra_mark_level", -1);
        // Only these four are required; markTeacherId, schoolId and markLevel may stay -1 and are
        // sent to the server as they are.
        if (jetId == -1 || questionId == -1 || StringUtils.isEmpty(taskId) || phaseSubjectId == -1) {
            finish();
            return;
        }

        setContentView(R.layout.activity_remark);

        // Get view.
        emptyView = (TextView) findViewById(R.id.tv_empty);
        recyclerView = (RecyclerView) findViewById(R.id.rv_content);
        pageText = (TextView) findViewById(R.id.tv_page);
        prevButton = (Button) findViewById(R.id.btn_page_pre);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevPage();
            }
        });
        nextButton = (Button) findViewById(R.id.btn_page_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });

        closeButton = (ImageButton) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        adapter = new RecordAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        // The request runs asynchronously, so showContent below first shows the empty state with
        // paging hidden; the success callback calls showContent again once rows arrive.
        loadPage(0);

        showContent();
    }

    @Override
    protected void onDestroy() {

        // Cancels requests still running so their callbacks don't update views or the result after
        // the activity is gone.
        RxUtils.dispose(pageDisposable);
        RxUtils.dispose(submitDisposable);

        super.onDestroy();
    }

    private void showContent() {
        updatePageText();

        // A null list and an empty list are both treated as having no rows.
        boolean isEmpty = records == null || records.size() == 0;
        final int defPageVisible;
        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // INVISIBLE rather than GONE, so the paging controls keep their space while hidden.
            defPageVisible = View.INVISIBLE;
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            defPageVisible = View.VISIBLE;
        }

        pageText.setVisibility(defPageVisible);
        prevButton.setVisibility(defPageVisible);
        nextButton.setVisibility(defPageVisible);

        // The adapter reads records and pageIndex straight from the activity, so this refresh is
        // what makes a replaced list appear.
        adapter.notifyDataSetChanged();
    }

    /**
     * pageIndex moves to the requested page only once that page has arrived, so a tap dropped
     * while a load is in flight, or a failed load, leaves the shown page and its index as they were.
     */
    private void loadPage(final int index) {

        ApiClient client = ApiHelper.getClient(this);
        // Without a client the request is dropped silently and the current page stays.
        if (client == null) {
            return;
        }

        if (!RxUtils.isDisposed(pageDisposable)) {
            return;
        }
        // Only the request for the first page carries the task id; requests for later pages send
        // an empty string.
        String taskId = index == 0 ? this.taskId : "";
        // The server counts pages from 1, so zero-based index 2 is requested as page 3.
        pageDisposable = client.getReviews(jetId, questionId, markTeacherId, schoolId, markLevel, taskId, PAGE_SIZE, index + 1)
                .compose(RxUtils.<ReviewResponse>ioToMainTransformer())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        showProgress();
                    }
                })
                .subscribe(new Consumer<ReviewResponse>() {
                    @Override
                    public void accept(ReviewResponse response) throws ApiException {
                        // In RxJava a throw inside onNext is passed to the error consumer, so a
                        // failed response gets the same handling as a network error.
                        if (!response.isSuccess()) {
                            throw response.toException();
                        }

                        records = response.markHisInfos;
                        pageIndex = index;

                        // The total arrives as a string; a null or non-numeric value throws here
                        // and also ends in the error consumer.
                        float recordCount = Float.parseFloat(response.teacherMarkAmount);
                        // Rounds the page count up: 17 records give floor(17/8)=2 plus 1 for the
                        // remainder, so 3 pages; 16 give 2; 0 give 0.
                        pageCount = (int) (Math.floor(recordCount / PAGE_SIZE) + (recordCount % PAGE_SIZE > 0 ? 1 : 0));

                        showContent();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        hideProgress();
                        // Clearing the field lets the next loadPage pass the pending check.
                        pageDisposable = null;

                        ApiHelper.handleError(RemarkListActivity.this, throwable);
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        hideProgress();
                        pageDisposable = null;
                    }
                });
    }

    private void prevPage() {
        // No bounds check here; the ends are guarded by updatePageText disabling the buttons and
        // by showContent hiding them when there are no rows.
        loadPage(pageIndex - 1);
    }

    private void nextPage() {
        loadPage(pageIndex + 1);
    }

    private void updatePageText() {
        // Shows the page number counting from 1, or 0 when there are no pages, so an empty list
        // never reads as page 1 of 0.
        String pageStr = getString(R.string.page_formatter, pageCount == 0 ? 0 : pageIndex + 1, pageCount);

        // The colour spans below assume the formatted text contains a slash.
        int slashIndex = pageStr.indexOf("/");

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(pageStr);
        int darkColor = ContextCompat.getColor(this, R.color.dark);
        int greenColor = ContextCompat.getColor(this, R.color.green);
        // The first character is dark, everything from index 1 up to and including the slash is
        // green, and the rest is dark.
        builder.setSpan(new ForegroundColorSpan(darkColor), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(greenColor), 1, slashIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(darkColor), slashIndex + 1, pageStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        pageText.setText(builder);

        // With pageCount 3, next is enabled on indexes 0 and 1 only; with pageCount 0 the test 0 <
        // -1 fails, so both buttons stay disabled.
        prevButton.setEnabled(pageIndex > 0);
        nextButton.setEnabled(pageIndex < pageCount - 1);
    }

    /**
     * Asks the server for a task tied to the chosen record's old task id; on success it returns
     * the response with RESULT_OK and closes, and on failure it stays open with the list.
     */
    private void submitTask(String oldTaskId) {

        ApiClient client = ApiHelper.getClient(this);
        if (client == null) {
            return;
        }

        // A second tap while a request is pending is ignored, so only one task request is in
        // flight at a time.
        if (!RxUtils.isDisposed(submitDisposable)) {
            return;
        }
        submitDisposable = client.getTask(phaseSubjectId, markLevel, 2, jetId,
                questionId, markTeacherId, schoolId, oldTaskId)
                .compose(RxUtils.<TaskResponse>ioToMainTransformer())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        showProgress();
                    }
                })
                .subscribe(new Consumer<TaskResponse>() {
                    @Override
                    public void accept(TaskResponse response) throws ApiException {
                        if (!response.isSuccess()) {
                            throw response.toException();
                        }

                        Intent data = new Intent();
                        data.putExtra("extra_task_response", response);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        hideProgress();
                        submitDisposable = null;

                        ApiHelper.handleError(RemarkListActivity.this, throwable);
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
     * Holds the number, score and time views of one row from list_item_mark_record.
     */
    private static class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView positionView;
        public TextView scoreView;
        public TextView timeView;

        public RecordViewHolder(View v) {
            super(v);

            positionView = (TextView) v.findViewById(R.id.tv_record_position);
            scoreView = (TextView) v.findViewById(R.id.tv_score);
            timeView = (TextView) v.findViewById(R.id.tv_time);
        }
    }

    /**
     * Has a single view type and no data of its own; the row count and contents come from the
     * activity's records and pageIndex.
     */
    public class RecordAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return records == null ? 0 : records.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createRecordHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindRecord((RecordViewHolder) holder, i);
        }

        public void bindRecord(RecordViewHolder holder, int position) {
            final MarkHistory record = records.get(position);

            // Numbers continue across pages: on pageIndex 1 the first row gets 1*8+0+1 = 9, so it
            // shows "9.".
            holder.positionView.setText(pageIndex * PAGE_SIZE + position + 1 + ".");
            holder.scoreView.setText(StringUtils.formatFloat((float) record.markScore));
            holder.timeView.setText(DateUtils.formatMillis(record.markTime, DateUtils.dateTimeFormat));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record is captured as final so each row submits its own markTaskId.
                    submitTask(record.markTaskId);
                }
            });
        }

        public RecordViewHolder createRecordHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(RemarkListActivity.this).inflate(R.layout.list_item_mark_record, parent, false);

            return new RecordViewHolder(view);
        }
    }

}
