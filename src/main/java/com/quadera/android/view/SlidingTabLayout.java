/*
 * Shows one tab per ViewPager page and draws an indicator under the selected one. setViewPager
 * builds the tabs, wires each tap to its page and registers this layout as the pager's listener.
 * onPageSelected then moves the indicator and, like the other page events, forwards to the
 * listener given to setOnPageChangeListener. tabViewLayoutId and tabViewTextViewId must be set
 * before setViewPager.
 */
package com.quadera.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, with a coloured indicator under the selected tab.
 * Tab views are inflated from tabViewLayoutId; page events pass on to the listener set here.
 */
public class SlidingTabLayout extends LinearLayout implements ViewPager.OnPageChangeListener {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /** Fills a page's tab view when tabViewTextViewId is 0. */
    public interface TabViewBinder {
        void bindTabView(int position, View tabView);
    }

    /**
     * Layout inflated for every tab; it must be a valid layout id when setViewPager runs.
     */
    public int tabViewLayoutId;
    /** Id of the title TextView in the tab layout; 0: the adapter (a TabViewBinder) fills the tab. */
    public int tabViewTextViewId;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private TabColorizer tabColorizer;
    /**
     * Child index of the tab with the indicator, set by setViewPager and onPageSelected.
     */
    private int selectedPosition;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        // The indicator is 3dp tall, truncated to whole pixels; for example, 9px at density 3.
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Builds one tab per page; a tap on a tab shows its page.
     */
    public void setViewPager(ViewPager pager) {
        // Old tabs are removed first, so calling setViewPager again rebuilds the row from the
        // pager's current adapter.
        removeAllViews();
        viewPager = pager;
        PagerAdapter adapter = pager.getAdapter();
        // The pager must already have an adapter, which is read here.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, this, false);
            // With tabViewTextViewId 0 the adapter must implement TabViewBinder, or the cast
            // throws.
            if (tabViewTextViewId != 0) {
                ((TextView) tab.findViewById(tabViewTextViewId)).setText(adapter.getPageTitle(i));
            } else {
                ((TabViewBinder) adapter).bindTabView(i, tab);
            }
            final int position = i;
            // A tap only changes the pager's page. The indicator then moves when the pager calls
            // onPageSelected.
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            addView(tab);
        }
        selectedPosition = pager.getCurrentItem();
        // This replaces any listener set directly on the pager, so other code must register
        // through this layout's setOnPageChangeListener to keep getting page events.
        pager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    /** A page became current: the indicator moves under its tab. */
    @Override
    public void onPageSelected(int position) {
        selectedPosition = position;
        // Redrawing moves the indicator to the new tab in one jump; scroll offsets in
        // onPageScrolled do not move it.
        invalidate();
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The indicator is drawn after the children so it lies on top of the tab views.
        super.dispatchDraw(canvas);
        // Before any tabs exist, or with an out-of-range position, getChildAt returns null and no
        // indicator is drawn.
        View tab = getChildAt(selectedPosition);
        if (tab != null) {
            // Without a colorizer the indicator is opaque white.
            indicatorPaint.setColor(tabColorizer == null ? 0xffffffff : tabColorizer.getIndicatorColor(selectedPosition));
            // The indicator spans the tab's left to right edge along the bottom indicatorHeight
            // pixels of this layout.
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
