/*
 * Takes its tab count and titles from the pager's adapter. It then follows the pager through the
 * three methods the owner forwards to it. onPageScrolled records the position and fraction and
 * keeps the strip scrolled, and onDraw interpolates the indicator between the current tab and the
 * next. onPageSelected recolours the text, and a return to idle re-centres on the current page. A
 * tab click changes the pager's page, which then comes back here through those same forwarded
 * calls.
 */
package com.welrovex.danke.widget.tabscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, titled by the adapter's getPageTitle, with an
 * indicator under the current tab. The owner forwards the pager's onPageScrolled, onPageSelected
 * and onPageScrollStateChanged to it; a tab click selects that page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /** Text colour of the selected tab. */
    public int selectedTabTextColor = Color.parseColor("#FFAF0A");
    /** Text colour of the other tabs. */
    public int tabTextColor = Color.parseColor("#333333");

    protected final LinearLayout tabsContainer;
    protected ViewPager pager;
    protected int tabCount;
    /**
     * The page the pager is scrolled from; together with currentPositionOffset it places the
     * indicator.
     */
    protected int currentPosition = 0;
    protected float currentPositionOffset = 0f;
    /**
     * The page whose tab gets the selected text colour.
     */
    protected int selectedPosition = 0;

    private boolean shouldExpand = false;
    private int tabPadding;
    private int indicatorColor = Color.parseColor("#FFAF0A");
    private int indicatorHeight;
    private int indicatorWidth = 0;
    private int indicatorMargin = 0;
    private int textSize;
    private final Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The row fills the strip; with setFillViewport it is at least as wide as the strip.
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
        tabPadding = dp(12);
        indicatorHeight = dp(2);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Builds the tabs from the pager's adapter; call it after the pager has its adapter. */
    public void setViewPager(ViewPager pager) {
        // Only stores the pager. The owner must still forward the pager's callbacks to this strip.
        this.pager = pager;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        // A null pager or a null adapter gives zero tabs.
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        tabCount = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            // A null title becomes an empty tab.
            addTab(i, title == null ? "" : title.toString());
        }
        // The indicator and the colours both start on the pager's current page.
        currentPosition = selectedPosition = pager == null ? 0 : pager.getCurrentItem();
        updateTabStyles();
    }

    private void addTab(final int position, String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager != null) {
                    pager.setCurrentItem(position);
                }
            }
        });
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        // When shouldExpand is set, a width of 0 with weight 1 gives every tab an equal share of
        // the row.
        LinearLayout.LayoutParams params = shouldExpand
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        tabsContainer.addView(tab, position, params);
    }

    protected void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View v = tabsContainer.getChildAt(i);
            v.setPadding(tabPadding, 0, tabPadding, 0);
            // Only TextViews are restyled, since the row is exposed by getTabsContainer and may
            // hold other views.
            if (v instanceof TextView) {
                TextView tab = (TextView) v;
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tab.setTextColor(i == selectedPosition ? selectedTabTextColor : tabTextColor);
            }
        }
    }

    private void scrollToChild(int position, int offset) {
        // Nothing happens with no tabs or a position past the last child.
        if (tabCount == 0 || position >= tabsContainer.getChildCount()) {
            return;
        }
        View child = tabsContainer.getChildAt(position);
        // Centres the point that is offset pixels into the tab. For example, a tab at left 300
        // that is 100 px wide, an offset of 50 and a 400 px strip give 300 + 50 − 150, which is
        // 200.
        int newScrollX = child.getLeft() + offset - (getWidth() - child.getWidth()) / 2;
        scrollTo(newScrollX, 0);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPosition = position;
        currentPositionOffset = positionOffset;
        if (position < tabsContainer.getChildCount()) {
            // The page fraction is converted to pixels of the current tab's width, so the strip
            // follows the drag.
            scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
        }
        invalidate();
    }

    public void onPageSelected(int position) {
        selectedPosition = position;
        updateTabStyles();
        invalidate();
    }

    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && pager != null) {
            // When the pager settles, the strip re-centres on the current page with no offset.
            scrollToChild(pager.getCurrentItem(), 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The indicator is skipped in the layout preview, with no tabs, or when the position is
        // past the last tab.
        if (isInEditMode() || tabCount == 0 || currentPosition >= tabsContainer.getChildCount()) {
            return;
        }
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float left = currentTab.getLeft();
        float right = currentTab.getRight();
        // Blends toward the next tab by the fraction scrolled. For example, at 0.25, with the
        // current tab spanning 0 to 100 and the next 100 to 180, the indicator spans 25 to 120.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            left = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * left;
            right = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * right;
        }
        if (indicatorWidth > 0) {
            float center = (left + right) / 2;
            left = center - indicatorWidth / 2f;
            right = center + indicatorWidth / 2f;
        }
        // The indicator's bottom edge is raised by indicatorMargin.
        int height = getHeight() - indicatorMargin;
        rectPaint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, rectPaint);
    }

    public LinearLayout getTabsContainer() {
        return tabsContainer;
    }

    /** Whether the tabs share the strip's width equally; takes effect at setViewPager. */
    public void setShouldExpand(boolean shouldExpand) {
        // Only tabs built afterwards use the new width rule; existing tabs keep theirs until
        // setViewPager or notifyDataSetChanged rebuilds them.
        this.shouldExpand = shouldExpand;
    }

    public void setTabPaddingLeftRight(int paddingPx) {
        this.tabPadding = paddingPx;
        updateTabStyles();
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    public void setIndicatorHeight(int indicatorLineHeightPx) {
        this.indicatorHeight = indicatorLineHeightPx;
        invalidate();
    }

    /** A fixed indicator width, centred under the tab; 0 spans the tab. */
    public void setIndicatorWidth(int indicatorWidthPx) {
        this.indicatorWidth = indicatorWidthPx;
        invalidate();
    }

    /** Raises the indicator this far above the strip's bottom. */
    public void setIndcatorMargin(int marginPx) {
        this.indicatorMargin = marginPx;
        invalidate();
    }
}
