/*
 * Shows a settings row with a title, a value text and an optional arrow, inflated from
 * selection_item into this LinearLayout. Three XML attributes set the title, whether the row is
 * clickable, and whether the arrow may show. The arrow is visible only when the row is both
 * clickable and expandable.
 */
package cn.com.ry.app.mark.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ry.app.mark.R;

/**
 * 可选择的列表项
 */
public class SelectionItemLayout extends LinearLayout {
    private TextView titleView;
    private TextView valueView;
    private ImageView arrowView;

    /**
     * Starts as true so that setSelectable, which runs before the expandable attribute is read,
     * can show the arrow.
     */
    private boolean expandable = true;

    public SelectionItemLayout(Context context) {
        this(context, null);
    }

    public SelectionItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectionItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        // Inflates into this view, so the child views exist before the lookups below.
        inflate(context, R.layout.selection_item, this);

        titleView = (TextView) findViewById(R.id.tv_title);
        valueView = (TextView) findViewById(R.id.tv_value);
        arrowView = (ImageView) findViewById(R.id.iv_arrow);

        // The values are read by position in the SelectionItemLayout styleable: 2 is the title, 1
        // is selectable and 0 is expandable, each boolean defaulting to true.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SelectionItemLayout,
                0, 0);
        try {
            titleView.setText(array.getString(2));
            setSelectable(array.getBoolean(1, true));
            // setSelectable has already run with the default true, so the arrow is set again here.
            expandable = array.getBoolean(0, true);
            setExpandable(expandable);
        } finally {
            array.recycle();
        }
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
        // Reads the clickable state, so a non-selectable row hides the arrow even when expandable
        // is true. For example, selectable false and expandable true gives an arrow that is GONE.
        arrowView.setVisibility(expandable && isClickable() ? VISIBLE : GONE);
    }

    public void setSelectable(boolean selectable) {
        setClickable(selectable);
        // The arrow shows only when the item is both clickable and expandable.
        arrowView.setVisibility(selectable && expandable ? VISIBLE : GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setValue(String value) {
        valueView.setText(value);
    }
}
