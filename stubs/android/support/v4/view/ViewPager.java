// Stand-in for the Android support library v4 ViewPager: lays the adapter's fragment pages side by
// side one page-width apart and scrolls to the current one; D-pad left/right at a page's edge turn the page.
package android.support.v4.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no touch handling, so pages change only through setCurrentItem and D-pad keys, unlike the
 * library ViewPager, which also pages by swiping; setAdapter here accepts only a
 * FragmentStatePagerAdapter, not any PagerAdapter.
 */
public class ViewPager extends ViewGroup {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private Scroller mScroller;
    private FragmentStatePagerAdapter mAdapter;
    private int mCurItem;
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();
    private PageTransformer mPageTransformer;
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            computeScroll();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
    }

    public void setAdapter(FragmentStatePagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.setViewPager(null);
        }
        mAdapter = adapter;
        setCurrentItem(0, false);
        if (adapter != null) {
            adapter.setViewPager(this);
        }
    }

    public FragmentStatePagerAdapter getAdapter() {
        return mAdapter;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        item = Math.max(0, Math.min(item, count - 1));
        if (item == mCurItem) {
            return;
        }
        mCurItem = item;
        int dx = item * getClientWidth() - getScrollX();
        if (smoothScroll) {
            mScroller.startScroll(getScrollX(), 0, dx, 0);
            computeScroll();
        } else {
            mScroller.abortAnimation();
            scrollTo(getScrollX() + dx, 0);
        }
        for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onPageSelected(item);
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        mPageTransformer = transformer;
        setChildrenDrawingOrderEnabled(reverseDrawingOrder);
        transformPages();
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Reverses plain child order whenever reverse drawing is enabled, whereas the library
        // ViewPager orders children by page position.
        return childCount - 1 - i;
    }

    private int getClientWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private View getPageView(int position) {
        Fragment fragment = mAdapter == null ? null : mAdapter.getFragment(position);
        View view = fragment == null ? null : fragment.getView();
        return view != null && view.getParent() == this ? view : null;
    }

    private int getPosition(View child) {
        for (int position = 0; mAdapter != null && position < mAdapter.getCount(); position++) {
            if (getPageView(position) == child) {
                return position;
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getClientWidth();
        for (int position = 0; mAdapter != null && position < mAdapter.getCount(); position++) {
            View page = getPageView(position);
            if (page != null) {
                int left = getPaddingLeft() + position * width;
                page.layout(left, getPaddingTop(), left + page.getMeasuredWidth(), getPaddingTop() + page.getMeasuredHeight());
            }
        }
        if (mScroller.isFinished()) {
            scrollTo(mCurItem * width, 0);
        }
        transformPages();
    }

    @Override
    public void computeScroll() {
        removeCallbacks(mScrollStep);
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidateOnAnimation();
            postOnAnimation(mScrollStep);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        transformPages();
    }

    private void transformPages() {
        int width = getClientWidth();
        if (mPageTransformer == null || width <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            mPageTransformer.transformPage(child, (float) (child.getLeft() - getPaddingLeft() - getScrollX()) / width);
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        View page = getPageView(mCurItem);
        return page != null && page.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event) || turnPageAtEdge(event);
    }

    private boolean turnPageAtEdge(KeyEvent event) {
        int code = event.getKeyCode();
        int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? FOCUS_RIGHT : 0;
        View page = getFocusedChild();
        if (direction == 0 || event.getAction() != KeyEvent.ACTION_DOWN || !(page instanceof ViewGroup)
                || FocusFinder.getInstance().findNextFocus((ViewGroup) page, findFocus(), direction) != null) {
            return false;
        }
        int position = getPosition(page);
        if (position < 0) {
            return false;
        }
        setCurrentItem(position + (direction == FOCUS_LEFT ? -1 : 1), true);
        if (mCurItem == position) {
            return false;
        }
        View next = getPageView(mCurItem);
        if (next != null) {
            next.requestFocus(direction);
        }
        return true;
    }
}
