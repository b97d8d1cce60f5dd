/*
 * Draws one short horizontal bar per pager page, centred in the view, with the current page's bar
 * in white and the rest translucent. setViewPager reads the page count and current page and then
 * checks the count again before each draw. Page changes arrive only through onPageSelected, which
 * the owner must call from its own page listener.
 */
package xtvapps.core.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class LinePageIndicator extends View {
    private static final float LINE_WIDTH_DP = 16;
    private static final float GAP_DP = 6;
    private static final float LINE_HEIGHT_DP = 3;
    private static final int SELECTED_COLOR = Color.WHITE;
    private static final int UNSELECTED_COLOR = 0x66FFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineWidth;
    private final float gap;
    private final float lineHeight;
    private ViewPager pager;
    private int currentPage;
    private int pageCount;

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        lineWidth = LINE_WIDTH_DP * density;
        gap = GAP_DP * density;
        lineHeight = LINE_HEIGHT_DP * density;
        // The stroke width equals the line height, so each drawLine call paints a bar that thick.
        paint.setStrokeWidth(lineHeight);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        currentPage = pager.getCurrentItem();
        pageCount = getPageCount();
        // The width depends on the page count, so a changed adapter count triggers a new layout as
        // well as a redraw.
        getViewTreeObserver().addOnPreDrawListener(() -> {
            int count = getPageCount();
            if (count != pageCount) {
                pageCount = count;
                requestLayout();
                invalidate();
            }
            return true;
        });
        requestLayout();
        invalidate();
    }

    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    private int getPageCount() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    private float getLinesWidth(int count) {
        // Example at density 2: bars are 32 px and gaps 12 px, so 3 pages need 3*32 + 2*12 = 120
        // px, and zero pages need none.
        return count == 0 ? 0 : count * lineWidth + (count - 1) * gap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(getLinesWidth(getPageCount())) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(lineHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        // Starts at the left padding plus half the leftover width, which centres the row; y is the
        // vertical middle inside the padding.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - getLinesWidth(count)) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == currentPage ? SELECTED_COLOR : UNSELECTED_COLOR);
            canvas.drawLine(x, y, x + lineWidth, y, paint);
            x += lineWidth + gap;
        }
    }
}
