/*
 * A FrameLayout that places up to cols × rows (6 × 4 = 24) adapter views in a fixed grid by hand
 * instead of using FrameLayout stacking. setAdapter clears the children and calls update, which
 * creates them. onMeasure sizes the view from the icon dimensions. The first onLayout after
 * setAdapter or forceLayout positions the children once. A focus listener shared by every child
 * shows or hides that child's focus rectangle.
 */
package xtv.launcher.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import xtv.launcher.WallpaperGridAdapter;

import xtvapps.launcher.R;

public class WallpaperGridView extends FrameLayout {

    private static final String LOGTAG = WallpaperGridView.class.getSimpleName();
    /**
     * Static field, so each instance's init overwrites the value that all instances use.
     */
    private static int spacing = 10;
    private WallpaperGridAdapter adapter;

    private int cols = 6, rows = 4;

    private View.OnFocusChangeListener onFocusListener;

    public WallpaperGridView(Context context) {
        super(context);
        init();
    }

    public WallpaperGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WallpaperGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        spacing = getContext().getResources().getDimensionPixelSize(R.dimen.pager_spacing);
        onFocusListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onFocusChanged(v, hasFocus);
            }

        };
    }

    public void setAdapter(WallpaperGridAdapter adapter) {
        this.adapter = adapter;
        // update fills the grid only when it is empty, so the old children must go first;
        // resetting firstTime makes the next onLayout place the new ones.
        removeAllViews();
        firstTime = true;
        update();
    }

    @Override
    public void forceLayout() {
        firstTime = true;
        super.forceLayout();
    }

    boolean firstTime = true;

    public void update() {
        View child;
        // Index is row-major, e.g. row 2, col 3 gives 2*6+3 = 15; indices at or beyond
        // adapter.getCount() are skipped.
        if (getChildCount() == 0) {
            for (int row = 0; row < rows; row++) {
                int base = cols * row;
                for (int col = 0; col < cols; col++) {
                    int index = base + col;
                    if (index < adapter.getCount()) {
                        child = adapter.getView(index, null, this);
                        addView(child);
                        child.setOnFocusChangeListener(onFocusListener);
                    }
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are positioned only on the first layout after a reset; later layouts leave them
        // where they were.
        if (firstTime && getChildCount()>0) {
            firstTime = false;
            layoutScroll();
        }
    }

    private void onFocusChanged(View view, boolean hasFocus) {
        // Each child must contain a view with this id for the toggle to work.
        View focusRectView = view.findViewById(R.id.wallpaper_focus_rect);
        focusRectView.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
    }

    private void layoutScroll() {
        Log.d(LOGTAG, "onLayout " + getChildCount());
        int top, left,w,h;
        // Despite the names, top holds the left padding and is the x origin, and left holds the
        // top padding and is the y origin, matching how t and l are passed to layout.
        top = getPaddingLeft();
        left = getPaddingTop();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int index = (cols * row + col);
                View child = getChildAt(index);
                // break leaves only the inner loop; later rows also find null once the children
                // run out.
                if (child == null) break;
                w = child.getMeasuredWidth();
                h = child.getMeasuredHeight();
                // With w = 100 and spacing = 10, column 2 starts at the left padding + 220.
                int t = top + col * (w + spacing);
                int l = left + row * (h + spacing);
                child.layout(t, l, t + w, l + h);
                // The row goes under a keyed tag, so it does not clash with the plain index tag
                // that reindexChildren sets.
                child.setTag(R.string.tag_row, row);
                child.setFocusable(true);
            }
        }

        reindexChildren();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        Resources res = getContext().getResources();
        // The size ignores the parent's measure specs: icon width × 6 + spacing × 5 + horizontal
        // padding, and likewise for height with 4 rows.
        int sizeX = res.getDimensionPixelSize(R.dimen.wallpaper_icon_width) * cols;
        int sizeY = res.getDimensionPixelSize(R.dimen.wallpaper_icon_height) * rows;

        sizeX += spacing * (cols-1);
        sizeY += spacing * (rows-1);
        sizeX += paddingX;
        sizeY += paddingY;

        setMeasuredDimension(sizeX, sizeY);
    }

    private void reindexChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            // Children were added in adapter order, so this tag equals the adapter position.
            getChildAt(i).setTag(i);
        }
    }

}
