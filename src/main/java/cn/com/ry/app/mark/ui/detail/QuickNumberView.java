/*
 * Shows a keypad of caller-supplied score values and reports the tapped value as a float to a
 * QuickNumberListener. The grid is laid out in the constructor and stays empty until setNumberList
 * supplies values, which also refreshes it. Each key shows its value through
 * StringUtils.formatFloat. On a tablet, key height comes from setItemHeight; on a phone it is half
 * the length_keyboard dimension.
 */
package cn.com.ry.app.mark.ui.detail;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.common.ui.GridDividerDecoration;
import cn.com.ry.app.mark.util.DeviceUtil;
import cn.com.ry.app.mark.util.StringUtils;

import java.util.ArrayList;

public class QuickNumberView extends LinearLayout {

    private QuickNumberListener listener;

    private int itemHeight;

    // 列表
    private RecyclerView keyList;
    private QuickNumberAdapter adapter;

    // 数字列表
    private ArrayList<Float> numbers;

    public static final String TAG = "QuickNumberView";

    public QuickNumberView(Context context) {
        this(context, null);
    }

    public QuickNumberView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public QuickNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupKeyboard();
    }

    public void setupKeyboard() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_keyboard_number, this, true);
        keyList = (RecyclerView) findViewById(R.id.rv_content);

        // 布局管理器
        int spanCount = DeviceUtil.isTablet(getContext()) ? 3 : 6;
        // The grid is vertical with 3 columns on a tablet and 6 on a phone, so a list of 12 values
        // takes 4 rows on a tablet and 2 rows on a phone.
        GridLayoutManager manager = new GridLayoutManager(getContext(), spanCount);
        keyList.setLayoutManager(manager);

        // 分割线
        keyList.addItemDecoration(new GridDividerDecoration(getContext(), R.drawable.keyboard_divider, R.dimen.height_divider));

        adapter = new QuickNumberAdapter();
        keyList.setAdapter(adapter);
    }

    /**
     * Used only on tablets. Like the list, it is read at bind time, so it should be set before
     * setNumberList or followed by a refresh.
     */
    public void setItemHeight(int height) {
        this.itemHeight = height;
    }

    public void setListener(QuickNumberListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the given list itself and rebinds every key from it. Passing null empties the keypad.
     */
    public void setNumberList(ArrayList<Float> numbers) {
        this.numbers = numbers;
        adapter.notifyDataSetChanged();
    }

    public interface QuickNumberListener {
        /**
         * 选择一个数字
         */
        void onNumberSelected(float num);
    }

    public class QuickNumberAdapter extends RecyclerView.Adapter<QuickNumberViewHolder> {
        @Override
        public int getItemCount() {
            return numbers == null? 0 : numbers.size();
        }

        @Override
        public QuickNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.gird_item_number, parent, false);
            return new QuickNumberViewHolder(v);
        }

        @Override
        public void onBindViewHolder(QuickNumberViewHolder holder, int position) {
            // On a phone the height does not depend on setItemHeight; it is always half of
            // length_keyboard.
            int height = DeviceUtil.isTablet(getContext())? itemHeight : (int) getResources().getDimension(R.dimen.length_keyboard) / 2;
            holder.itemView.getLayoutParams().height = height;
            holder.button.setText(StringUtils.formatFloat(numbers.get(position)));

            // The value is captured when the key is bound, so a later change to the stored list
            // reaches this key only after another setNumberList or rebind.
            final float value = numbers.get(position);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }

                    listener.onNumberSelected(value);
                }
            });
        }
    }

    private static class QuickNumberViewHolder extends RecyclerView.ViewHolder {
        public Button button;

        public QuickNumberViewHolder(View itemView) {
            super(itemView);
            button = (Button)itemView.findViewById(R.id.btn_number);
        }
    }
}
