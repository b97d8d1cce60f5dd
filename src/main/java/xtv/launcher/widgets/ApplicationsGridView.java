/*
 * Lays out adapter-supplied cards as a fixed grid of 4 columns by 3 rows inside a FrameLayout and
 * reports the focused card's AppInfo to a listener. setAdapter clears the children, creates cards
 * for at most the first 12 items and sets firstTime. The next onLayout positions the children once
 * and stores row and index tags. Focus changes toggle each card's focus rectangle and forward its
 * tagged AppInfo. The measured size comes from the icon dimension resources and the spacing,
 * whatever the parent's constraints.
 */
package xtv.launcher.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import xtv.launcher.ApplicationsGridAdapter;
import xtv.launcher.content.AppInfo;

import xtvapps.launcher.R;

public class ApplicationsGridView extends FrameLayout {

    private static final String LOGTAG = ApplicationsGridView.class.getSimpleName();
    /**
     * Static and overwritten by every instance's init, so all grids share the last value read from
     * pager_spacing.
     */
    private static int spacing = 10;
    private ApplicationsGridAdapter cardsAdapter;

    private int cols = 4, rows = 3;
    private ApplicationsChangeListener listener;

    private View.OnFocusChangeListener onFocusListener;

    public ApplicationsGridView(Context context) {
        super(context);
        init();
    }

    public ApplicationsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ApplicationsGridView(Context context, AttributeSet attrs, int defStyleAttr) {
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

    public void setAdapter(ApplicationsGridAdapter adapter) {
        this.cardsAdapter = adapter;
        // The listener hears about the first item, or null for an empty adapter, before any card
        // is created.
        updateSelectedGame(adapter.getCount()>0?(AppInfo)adapter.getItem(0):null);
        removeAllViews();
        // Makes the next onLayout place the freshly added cards.
        firstTime = true;
        update();
    }

    @Override
    public void forceLayout() {
        firstTime = true;
        super.forceLayout();
    }

    /**
     * True until the current children have been positioned; onLayout with no children leaves it
     * set.
     */
    boolean firstTime = true;

    /**
     * Adds children only when there are none, so repeated calls do nothing until removeAllViews;
     * items beyond rows*cols get no card. Needs cardsAdapter to be set.
     */
    public void update() {
        View child;
        if (getChildCount() == 0) {
            for (int row = 0; row < rows; row++) {
                int base = cols * row;
                for (int col = 0; col < cols; col++) {
                    int index = base + col;
                    if (index < cardsAdapter.getCount()) {
                        child = cardsAdapter.getView(index, null, this);
                        addView(child);
                        child.setOnFocusChangeListener(onFocusListener);
                    }
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are positioned once; later layout passes keep them where they are until
        // forceLayout or setAdapter resets firstTime.
        if (firstTime && getChildCount()>0) {
            firstTime = false;
            layoutScroll();
        }
    }

    private void onFocusChanged(View view, boolean hasFocus) {
        // Each card view must contain a card_focus_rect view and carry its AppInfo under the
        // tag_game key.
        View focusRectView = view.findViewById(R.id.card_focus_rect);
        focusRectView.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
        if (hasFocus) {
            AppInfo game = (AppInfo) view.getTag(R.string.tag_game);
            updateSelectedGame(game);
        }
    }

    private void updateSelectedGame(AppInfo game) {
        if (listener != null) {
            listener.onGameSelected(game);
        }
    }

    private void layoutScroll() {
        Log.d(LOGTAG, "onLayout " + getChildCount());
        int top, left,w,h;
        // top is read from the left padding and left from the top padding; the x offset below
        // comes from top plus the column, the y offset from left plus the row.
        top = getPaddingLeft();
        left = getPaddingTop();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int index = (cols * row + col);
                View child = getChildAt(index);
                // Exits only the column loop; later rows then also find no child because indices
                // grow.
                if (child == null) break;
                w = child.getMeasuredWidth();
                h = child.getMeasuredHeight();
                // Example: with 200 px wide children and spacing 10, column 2 starts 420 px after
                // the padding.
                int t = top + col * (w + spacing);
                int l = left + row * (h + spacing);
                child.layout(t, l, t + w, l + h);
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
        int sizeX = res.getDimensionPixelSize(R.dimen.launcher_icon_width) * cols;
        int sizeY = res.getDimensionPixelSize(R.dimen.launcher_icon_height) * rows;

        sizeX += spacing * (cols-1);
        sizeY += spacing * (rows-1);
        sizeX += paddingX;
        sizeY += paddingY;

        setMeasuredDimension(sizeX, sizeY);
    }

    private void reindexChildren() {
        // Stores each child's position as its unkeyed tag, separate from the keyed row and game
        // tags.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTag(i);
        }
    }

    public void setCardChangeListener(ApplicationsChangeListener listener) {
        this.listener = listener;
    }

}
