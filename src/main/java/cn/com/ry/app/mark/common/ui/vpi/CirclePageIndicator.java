/*
 * Draws a row of page dots for a ViewPager it listens to. setViewPager registers this view as a
 * listener, copies the pager's current item and asks for a new layout and redraw. onPageSelected
 * then updates currentPage and redraws. The page count is read from the adapter on every measure
 * and draw, so it is zero while there is no pager or adapter. Every size is a multiple of the
 * radius.
 */
package cn.com.ry.app.mark.common.ui.vpi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import cn.com.ry.app.mark.R;

/**
 * 类说明 : 圆点页面指示器
 * One circle per page of the ViewPager, in a centred row; the current page's circle is filled and
 * the others are outlined.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Circle radius in pixels, fixed at construction; width, height, spacing and stroke are all
     * derived from it.
     */
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp in pixels: at density 2.0 the radius is 8 px and the stroke below is 2 px.
        radius = 4 * getResources().getDisplayMetrics().density;
        paint.setColor(ContextCompat.getColor(context, R.color.green));
        paint.setStrokeWidth(radius / 4);
    }

    /**
     * Adds this view as a page change listener, so the pager's other listeners keep working.
     */
    public void setViewPager(ViewPager viewPager) {
        // Detaching from the previous pager keeps it from still driving currentPage after a
        // switch.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // onPageSelected only reports later changes, so the starting page is copied here.
        currentPage = viewPager.getCurrentItem();
        // The measured width depends on the page count, so a new pager needs a new layout and not
        // just a redraw.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Circles are 2 radii wide with 2 radii between them.
        int count = getPageCount();
        // With 3 pages and r = 8: (12 - 2) * 8 = 80, plus 4 = 84 px before padding. The extra half
        // radius leaves room for the stroke, which is a quarter radius wide.
        int width = (int) Math.ceil(Math.max(0, count * 4 - 2) * radius + radius / 2) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2.5f * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        float spacing = 4 * radius;
        // Centre of the first circle, placing the row in the middle of the whole width with
        // padding not subtracted: width 84, 3 pages and spacing 32 give (84 - 64) / 2 = 10.
        float x = (getWidth() - (count - 1) * spacing) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += spacing) {
            // FILL_AND_STROKE keeps the current dot the same outer size as the outlined ones.
            paint.setStyle(i == currentPage ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawCircle(x, y, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only a redraw is needed, because a page change leaves the count and size the same.
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
