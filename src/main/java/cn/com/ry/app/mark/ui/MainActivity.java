/*
 * Lists the user's subjects and opens a subject's question list when one is tapped. onResume calls
 * refreshLayout.autoRefresh() on every return to the screen. loadSubjects, the override used for loading,
 * fetches the list, replaces subjects and tells SubjectAdapter to redraw. requestDisposable
 * doubles as an in-flight marker: it is set when a request starts and cleared on error or
 * completion, so overlapping loads are dropped. An AppUpdater is created in onCreate and gets the
 * pause and destroy events.
 */
package cn.com.ry.app.mark.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.api.ApiClient;
import cn.com.ry.app.mark.api.ApiException;
import cn.com.ry.app.mark.api.ApiHelper;
import cn.com.ry.app.mark.api.SubjectResponse;
import cn.com.ry.app.mark.model.SubjectInfo;
import cn.com.ry.app.mark.ui.settings.SettingsActivity;
import cn.com.ry.app.mark.util.DateUtils;
import cn.com.ry.app.mark.util.RxUtils;
import cn.com.ry.app.mark.util.StringUtils;
import cn.com.ry.app.mark.util.UserManager;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class MainActivity extends BaseRefreshFragment {

    /**
     * Each successful response replaces this field outright; the adapter and the click listener
     * read the field directly, so they always see the latest list.
     */
    private ArrayList<SubjectInfo> subjects = new ArrayList<>();
    private SubjectAdapter adapter;
    /**
     * Stays non-null from subscription until the error or completion handler clears it.
     */
    private Disposable requestDisposable;
    private AppUpdater appUpdater;


    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * The refresh indicator is stopped first so the screen isn't left spinning once the request is
     * cancelled.
     */
    private void disposeRequests() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        RxUtils.dispose(requestDisposable);
        requestDisposable = null;
    }


    @Override
    protected void loadSubjects() {
        ApiClient client = ApiHelper.getClient(this);
        // A null client skips the load entirely.
        if (client == null) {
            return;
        }

        // Ignores a new load while an earlier one is still live, so at most one request runs at a
        // time. This works only because the handlers below reset the field to null.
        if (!RxUtils.isDisposed(requestDisposable)) {
            return;
        }

        // The three handlers are, in order, success, error and completion.
        requestDisposable = client.getSubjects()
                .compose(RxUtils.ioToMainTransformer())
                .subscribe(new Consumer<SubjectResponse>() {
                    @Override
                    public void accept(SubjectResponse response) throws ApiException {
                        // A response flagged as failed is thrown as an ApiException so it reaches
                        // the error handler and is reported through ApiHelper.handleError like any
                        // other failure.
                        if (!response.isSuccess()) {
                            throw response.toException();
                        }
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.finishRefresh();
                        }
                        // The field is reassigned rather than filled, so notifyDataSetChanged
                        // makes getCount and getView read the new list.
                        subjects = response.subjectInfos;
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.finishRefresh();
                        }
                        // Clearing the marker here lets the next load start; on success the
                        // completion handler does the same.
                        requestDisposable = null;
                        ApiHelper.handleError(MainActivity.this, throwable);
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        requestDisposable = null;
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setTitle(R.string.label_activity_main);
        initViews(R.string.test_list_empty);

        adapter = new SubjectAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only status 1 opens the question list; null entries and any other status ignore
                // the tap.
                SubjectInfo item = subjects.get(position);
                if (item == null || item.status != 1) {
                    return;
                }
                // The title joins name and jetName through format_full_je_name and is passed along
                // with the subject id and jetId.
                String title = String.format(getString(R.string.format_full_je_name), item.name, item.jetName);
                QuestionListActivity.start(MainActivity.this, title, item.id, item.jetId);
            }
        });

        // The updater is created per activity instance and later gets onPause and onDestroy.
        appUpdater = AppUpdater.create(this);
        appUpdater.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Guarded because the updater is only assigned at the end of onCreate.
        if (appUpdater != null) {
            appUpdater.onDestroy();
        }
        super.onDestroy();
        // Disposing the request stops its handlers from touching the adapter and refresh layout
        // after the activity is gone.
        disposeRequests();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_settings) {
            SettingsActivity.start(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (appUpdater != null) {
            appUpdater.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no user from requireUser the screen closes before any refresh starts.
        if (UserManager.requireUser(this) == null) {
            finish();
            return;
        }
        // Starts a refresh on every resume, including the first one after onCreate.
        refreshLayout.autoRefresh();
    }

    private class SubjectAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public SubjectAdapter() {
            inflater = LayoutInflater.from(MainActivity.this);
        }

        @Override
        public int getCount() {
            // subjects takes whatever the response held, so a null list counts as empty.
            return subjects == null ? 0 : subjects.size();
        }

        @Override
        public Object getItem(int i) {
            return subjects.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids aren't stable across reloads.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Child views are looked up once per inflated row and kept in the tag; recycled rows
            // reuse them.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_item_test, viewGroup, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.gradeView = (TextView) convertView.findViewById(R.id.tv_grade);
                holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SubjectInfo item = subjects.get(i);
            if (item != null) {
                // A blank jetName shows only the name; otherwise it uses the same combined format
                // as the question list title.
                if (StringUtils.isBlank(item.jetName)) {
                    holder.nameView.setText(item.name);
                } else {
                    holder.nameView.setText(String.format(getString(R.string.format_full_je_name), item.name, item.jetName));
                }
                holder.gradeView.setText(item.grade);
                // Status 1 and 0 each set the status text and a green or gray top background;
                // other values change neither.
                switch (item.status) {
                    case 1:
                        holder.statusView.setText(R.string.mark_in_progress);
                        holder.nameView.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.bg_list_item_test_top_green));
                        break;
                    case 0:
                        holder.statusView.setText(R.string.mark_not_start);
                        holder.nameView.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.bg_list_item_test_top_gray));
                        break;
                }
                // startTime and endTime hold millisecond values as decimal strings; Long.parseLong
                // throws NumberFormatException on anything non-numeric.
                String start = DateUtils.formatMillis(Long.parseLong(item.startTime), DateUtils.dateFormat);
                String end = DateUtils.formatMillis(Long.parseLong(item.endTime), DateUtils.dateFormat);
                holder.timeView.setText(String.format(getString(R.string.format_je_date), start, end));
            }
            return convertView;
        }
    }

    /**
     * Holds the four text views of one row for reuse.
     */
    private static class ViewHolder {
        public TextView nameView;
        public TextView gradeView;
        public TextView statusView;
        public TextView timeView;
    }
}
