/*
 * Shows a fixed digit keypad and reports each tapped key as a float to a NormalNumberListener. The
 * device type decides both the key order and the grid. A tablet gets a vertical 3-column grid,
 * where "0" spans two columns, giving rows ". 0 0", "1 2 3", "4 5 6", "7 8 9". A phone gets a
 * horizontal 2-row grid that fills each column top to bottom: "." spans both rows, and the rest
 * gives a top row 0–4 and a bottom row 5–9. The "." key sends 0.5, and every other key sends its
 * digit.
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

/**
 * 普通分数键盘布局，固定打分键盘排数
 */
public class NormalNumberView extends LinearLayout {

    // 手机，两行
    private static final String[] DIGITS_LANDSCAPE = {".", "0", "5", "1", "6", "2", "7", "3", "8", "4", "9"};
    // 平板，三列
    private static final String[] DIGITS = {".", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    private NormalNumberListener listener;

    /**
     * Points to either DIGITS or DIGITS_LANDSCAPE. Both have 11 entries with "." at position 0,
     * which onBindViewHolder relies on when it maps position 0 to 0.5.
     */
    private String[] keys;
    /**
     * Used as the row height on a tablet and as the column width on a phone, matching the grid's
     * scroll direction.
     */
    private int itemHeight;

    // 列表
    private RecyclerView keyList;
    private NormalNumberAdapter adapter;

    public NormalNumberView(Context context) {
        this(context, null);
    }

    public NormalNumberView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public NormalNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupKeyboard();
    }

    private void setupKeyboard() {
        boolean isTablet = DeviceUtil.isTablet(getContext());
        keys = isTablet ? DIGITS : DIGITS_LANDSCAPE; // 平板布局三列，手机布局两行

        LayoutInflater.from(getContext()).inflate(R.layout.view_keyboard_number, this, true);
        keyList = (RecyclerView) findViewById(R.id.rv_content);

        // 布局管理器
        GridLayoutManager manager;
        GridLayoutManager.SpanSizeLookup lookup;
        if (isTablet) {
            // 平板，3纵列，单列垂直方向填充
            manager = new GridLayoutManager(getContext(), 3);
            lookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Position 1 holds "0" in DIGITS, so it takes two of the three columns.
                    return position == 1 ? 2 : 1; // “0”合并两个位置
                }
            };
        } else {
            // 手机，2横行，水平方向填充
            manager = new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false);
            lookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Position 0 holds "." in both arrays, so here it takes both rows of the first
                    // column.
                    return position == 0 ? 2 : 1; // "."合并两个位置
                }
            };
        }
        manager.setSpanSizeLookup(lookup);
        keyList.setLayoutManager(manager);

        // 分割线
        keyList.addItemDecoration(new GridDividerDecoration(getContext(), R.drawable.keyboard_divider, R.dimen.height_divider));

        adapter = new NormalNumberAdapter();
        keyList.setAdapter(adapter);
    }

    /**
     * The adapter reads itemHeight only when binding and no refresh is triggered here, so the
     * value affects only items bound after this call.
     */
    public void setItemHeight(int height) {
        itemHeight = height;
    }

    public void setListener(NormalNumberListener listener) {
        this.listener = listener;
    }

    public interface NormalNumberListener {
        /**
         * 选择一个数字
         */
        void onNumberSelected(float num);
    }

    public class NormalNumberAdapter extends RecyclerView.Adapter<NormalNumberViewHolder> {

        @Override
        public int getItemCount() {
            return keys.length;
        }

        @Override
        public NormalNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.gird_item_number, parent, false);
            return new NormalNumberViewHolder(v);
        }

        @Override
        public void onBindViewHolder(NormalNumberViewHolder holder, int position) {
            final ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            // In a horizontal grid the cross size comes from the rows, so only the width is set on
            // a phone.
            if (DeviceUtil.isTablet(getContext()))
                params.height = itemHeight;
            else
                params.width = itemHeight;

            holder.button.setText(keys[position]);

            final float value;
            // Position 0 is the "." key, which parseInt could not read, so it sends the fixed
            // value 0.5 instead.
            if (position == 0)
                value = 0.5f;
            else
                value = Integer.parseInt(keys[position]);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps before setListener is called are ignored.
                    if (listener != null) {
                        listener.onNumberSelected(value);
                    }
                }
            });
        }
    }

    private static class NormalNumberViewHolder extends RecyclerView.ViewHolder {
        public Button button;

        public NormalNumberViewHolder(View itemView) {
            super(itemView);
            button = (Button)itemView.findViewById(R.id.btn_number);
        }
    }
}
