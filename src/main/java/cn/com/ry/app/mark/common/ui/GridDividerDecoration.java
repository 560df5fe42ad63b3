/*
 * An ItemDecoration for a GridLayoutManager that reserves room beside and below items and paints
 * dividers into it. getItemOffsets picks offsets by orientation. The divider on the side where
 * rows advance is left out for the last span group through shouldDrawDivider, which subclasses may
 * override. onDraw paints a vertical bar at each visible child's right edge and a horizontal bar
 * under it, and does not consult shouldDrawDivider. Any other layout manager makes the helpers
 * throw.
 */
package cn.com.ry.app.mark.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 类说明 : GridView 画隔线
 */
public class GridDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable verticalDivider;
    private Drawable horizontalDivider;
    private int dividerWidth;
    private int dividerHeight;
    /**
     * Never assigned elsewhere in this class, so onDraw paints vertical bars first.
     */
    private int verticalFirst = 0;

    public GridDividerDecoration(Context context, int drawableRes, int sizeRes) {
        // Resolves the drawable and a pixel size, then uses both for both directions.
        this(ContextCompat.getDrawable(context, drawableRes), context.getResources().getDimensionPixelSize(sizeRes));
    }

    public GridDividerDecoration(Drawable drawable, int size) {
        this(drawable, size, size);
    }

    public GridDividerDecoration(Drawable drawable, int width, int height) {
        this(drawable, drawable, width, height);
    }

    public GridDividerDecoration(Drawable verticalDivider, Drawable horizontalDivider, int width, int height) {
        this.verticalDivider = verticalDivider;
        this.horizontalDivider = horizontalDivider;
        this.dividerWidth = width;
        this.dividerHeight = height;
    }

    /**
     * Hook for subclasses; the default leaves out only the last span group.
     */
    protected boolean shouldDrawDivider(int position, RecyclerView parent) {
        return !isLastRow(position, parent);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base call zeroes the rect; every side is then set below.
        super.getItemOffsets(outRect, view, parent, state);
        // A VERTICAL grid gets a bottom offset and a right offset.
        if (getOrientation(parent) == GridLayoutManager.VERTICAL) {
            setVerticalOffsets(outRect, view, parent, state);
        } else {
            setHorizontalOffsets(outRect, view, parent, state);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The order matters only where the bars overlap, at each bottom-right corner, where the
        // one drawn later is on top.
        if (verticalFirst == 0) {
            drawVerticalDividers(c, parent, state);
            drawHorizontalDividers(c, parent, state);
        } else {
            drawHorizontalDividers(c, parent, state);
            drawVerticalDividers(c, parent, state);
        }
    }

    private void setVerticalOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.top = 0;
        if (shouldDrawDivider(position, parent)) {
            outRect.bottom = dividerHeight;
        } else {
            outRect.bottom = 0;
        }
        outRect.left = 0;
        // The right offset is given to every column, the last one included.
        outRect.right = dividerWidth;
    }

    private void drawVerticalDividers(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // For example, with a child right edge of 100, no margin, a dividerWidth of 2 and a
            // dividerHeight of 3, the bar spans x 100 to 102, from the child's top to 3 below its
            // bottom. That fills the corner it shares with the horizontal bar.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerWidth;
            final int top = child.getTop();
            final int bottom = child.getBottom() + dividerHeight;

            verticalDivider.setBounds(left, top, right, bottom);
            verticalDivider.draw(c);
        }
    }

    /**
     * In a horizontal grid each span group is a column, so the last column loses its right offset
     * while every item keeps the bottom one.
     */
    private void setHorizontalOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = 0;
        if (shouldDrawDivider(position, parent)) {
            outRect.right = dividerWidth;
        } else {
            outRect.right = 0;
        }
        outRect.top = 0;
        outRect.bottom = dividerHeight;
    }

    private void drawHorizontalDividers(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerHeight;
            final int left = child.getLeft();
            // Extends right by dividerWidth so it meets the vertical bar at the corner.
            final int right = child.getRight() + dividerWidth;
            horizontalDivider.setBounds(left, top, right, bottom);
            horizontalDivider.draw(c);
        }
    }

    /**
     * Runs on each helper call, so swapping the layout manager later is caught too.
     */
    private void checkLayoutManager(RecyclerView parent) {
        if (parent.getLayoutManager() == null) {
            throw new NullPointerException("Must set LayoutManager to RecyclerView");
        }
        if (!(parent.getLayoutManager() instanceof GridLayoutManager)) {
            throw new IllegalArgumentException("Invalid LayoutManager for this ItemDecoration, please set GridLayoutManager.");
        }
    }

    private int getSpanCount(RecyclerView parent) {
        checkLayoutManager(parent);
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        return layoutManager.getSpanCount();
    }

    private int getOrientation(RecyclerView parent) {
        checkLayoutManager(parent);
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        return layoutManager.getOrientation();
    }

    private boolean isLastRow(int position, RecyclerView parent) {
        int gridSpanCount = getSpanCount(parent);
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        GridLayoutManager.SpanSizeLookup spanLookup = layoutManager.getSpanSizeLookup();
        // For example, with 10 items, 3 spans and span size 1, groups run 0-2, 3-5, 6-8 and 9, so
        // only position 9 counts as last; position 8 still gets a divider. The adapter must be
        // set.
        if (spanLookup.getSpanGroupIndex(parent.getAdapter().getItemCount() - 1, gridSpanCount) ==
                spanLookup.getSpanGroupIndex(position, gridSpanCount)) {
            return true;
        }
        return false;
    }

}
