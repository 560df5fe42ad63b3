/*
 * A RadioGroup that places its children left to right and wraps them into rows. A row breaks after
 * a fixed number of items when itemsPerRow is above 0. Otherwise it breaks when the next child
 * would overflow the width. onMeasure and onLayout apply the same wrap rule, so the measured
 * height matches the rows that get laid out. Only layout is overridden, so RadioGroup's checking
 * behavior is unchanged.
 */
package cn.com.ry.app.mark.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import cn.com.ry.app.mark.R;

/**
 * 类说明 : 自动换行的 RadioGroup
 */
public class FlowRadioGroup extends RadioGroup {
    /**
     * 0, the default and what the one-argument constructor leaves, means wrap by width.
     */
    private int itemsPerRow;

    public FlowRadioGroup(Context context) {
        super(context);
    }

    public FlowRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FlowRadioGroup, 0, 0);
        // Reads the first attribute of R.styleable.FlowRadioGroup and falls back to 0.
        itemsPerRow = arr.getInteger(0, 0);
        // The TypedArray has to be recycled after use.
        arr.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;

        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            // Children need MarginLayoutParams; RadioGroup's own layout params extend them.
            MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
            // With itemsPerRow 3, children 3 and 6 start new rows; the i > 0 test keeps the first
            // child from opening an empty row.
            if ((itemsPerRow > 0) ?
                    (i > 0 && i % itemsPerRow == 0)
                    :
                    (x + layoutParams.leftMargin + child.getMeasuredWidth() + layoutParams.rightMargin + getPaddingRight() > r - l)) {
                x = getPaddingLeft();
                y += rowHeight;
                // The new row's height starts from this child instead of carrying over the
                // previous row's maximum.
                rowHeight = child.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
            } else {
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin);
            }
            int l2 = x + layoutParams.leftMargin;
            int t2 = y + layoutParams.topMargin;
            child.layout(l2, t2, l2 + child.getMeasuredWidth(), t2 + child.getMeasuredHeight());
            x += layoutParams.leftMargin + child.getMeasuredWidth() + layoutParams.rightMargin;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int parentWidthMode = MeasureSpec.getMode(widthMeasureSpec);

        int parentHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int parentHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Children are measured first, because the loop below reads their measured sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int maxWidth = 0;
        int x = 0;
        int y = 0;
        int row = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;

            // For example, with a parent width of 300, padding of 10 on each side, x at 200 and a
            // child 90 wide, 200 + 90 + 20 = 310 > 300, so the child wraps.
            if ((itemsPerRow > 0) ?
                    (i > 0 && i % itemsPerRow == 0)
                    :
                    (x + childWidth + getPaddingLeft() + getPaddingRight() > parentWidthSize)) {
                // Closes the row: it records the row width, then starts the next row at this
                // child's width.
                maxWidth = Math.max(x, maxWidth);
                y += row;
                row = child.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                x = childWidth;
            } else {
                x += childWidth;
                row = Math.max(row, child.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin);
            }
            // Counts the last row, which no later wrap closes.
            if (i == childCount - 1) {
                y += row;
                maxWidth = Math.max(x, maxWidth);
            }
        }
        int width = maxWidth + getPaddingLeft() + getPaddingRight();
        // With no children, y stays 0 and the height is just the padding.
        int height = y + getPaddingTop() + getPaddingBottom();

        // Only EXACTLY uses the parent size. AT_MOST and UNSPECIFIED use the content size, even
        // when it exceeds an AT_MOST limit.
        int resultWidth = parentWidthMode == MeasureSpec.EXACTLY ? parentWidthSize : width;
        int resultHeight = parentHeightMode == MeasureSpec.EXACTLY ? parentHeightSize : height;

        setMeasuredDimension(resultWidth, resultHeight);
    }

}
