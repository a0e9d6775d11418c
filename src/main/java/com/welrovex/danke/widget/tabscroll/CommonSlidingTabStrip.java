/*
 * Builds one single-line TextView per name inside a horizontal LinearLayout and reports clicks by
 * position only. Selection changes only when the owner calls selectTab, which recolours the tabs
 * and smooth-scrolls the chosen one to the centre. onDraw paints an optional one-pixel underline
 * and a rounded indicator under the selected tab. Every style setter stores its value and then
 * restyles or invalidates, so changes show at once.
 */
package com.welrovex.danke.widget.tabscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row of named tabs with no ViewPager: a click on a tab tells the {@link OnTabClickListener},
 * and the owner marks the current tab with {@link #selectTab(int)} (a rounded indicator under it,
 * checked/unchecked text colours).
 */
public class CommonSlidingTabStrip extends HorizontalScrollView {

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    /**
     * The row that holds the tabs; it is the scroll view's only child.
     */
    private final LinearLayout tabsContainer;
    private OnTabClickListener onTabClickListener;
    private int selectedPosition = 0;

    private int indicatorWidth = 0;
    private int indicatorHeight;
    private int indicatorMargin = 0;
    private int indicatorRadius = 0;
    private int indicatorColor = Color.parseColor("#FFAF0A");
    private int underlineColor = Color.TRANSPARENT;
    private int checkedTextColor = Color.parseColor("#FFAF0A");
    private int unCheckedTextColor = Color.parseColor("#999999");
    private int textSize;
    private int tabPadding;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public CommonSlidingTabStrip(Context context) {
        this(context, null);
    }

    public CommonSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With few tabs, the row is stretched to at least the strip's width.
        setFillViewport(true);
        // A scroll view skips onDraw by default; without this the indicator and underline would
        // never be painted.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // Defaults: a 2 dp indicator, 12 dp side padding and 15 sp text, all converted to pixels.
        indicatorHeight = dp(2);
        tabPadding = dp(12);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
    }

    private int dp(float value) {
        // The int cast truncates; for example, 2 dp at density 2.625 is 5.25, which gives 5 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** One tab per name, the first selected. */
    public void setTabName(List<String> names) {
        tabsContainer.removeAllViews();
        for (int i = 0; i < names.size(); i++) {
            // Each listener captures its own position, so a click reports the index the tab was
            // created at.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(names.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click does not select the tab; the owner has to call selectTab.
                    if (onTabClickListener != null) {
                        onTabClickListener.onTabClick(position);
                    }
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // The selection goes back to the first tab. With an empty list, onDraw's bounds check
        // skips the indicator.
        selectedPosition = 0;
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tab.setTextColor(i == selectedPosition ? checkedTextColor : unCheckedTextColor);
        }
        invalidate();
    }

    /** Marks the tab at this position as the current one and scrolls it into view. */
    public void selectTab(int position) {
        // Positions out of range are ignored and leave the selection unchanged.
        if (position < 0 || position >= tabsContainer.getChildCount()) {
            return;
        }
        selectedPosition = position;
        updateTabStyles();
        View child = tabsContainer.getChildAt(position);
        // Centres the tab. For example, a 400 px strip and a tab at left 600 that is 100 px wide
        // give a scroll of 600 − 150, which is 450; HorizontalScrollView clamps it to the
        // scrollable range.
        smoothScrollTo(child.getLeft() - (getWidth() - child.getWidth()) / 2, 0);
    }

    public void setSelectedTab(int position) {
        selectTab(position);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        // A transparent underline colour means no underline.
        if (underlineColor != Color.TRANSPARENT) {
            paint.setColor(underlineColor);
            canvas.drawRect(0, height - 1, tabsContainer.getWidth(), height, paint);
        }
        // Stops when there are no tabs or the selection is out of range.
        if (selectedPosition >= tabsContainer.getChildCount()) {
            return;
        }
        View tab = tabsContainer.getChildAt(selectedPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // A fixed width is centred under the tab. For example, a tab spanning 100 to 220 with a
        // width of 40 gives 140 to 180.
        if (indicatorWidth > 0) {
            float center = (left + right) / 2;
            left = center - indicatorWidth / 2f;
            right = center + indicatorWidth / 2f;
        }
        // The indicator sits indicatorMargin above the bottom and is indicatorHeight tall.
        float bottom = height - indicatorMargin;
        rect.set(left, bottom - indicatorHeight, right, bottom);
        paint.setColor(indicatorColor);
        canvas.drawRoundRect(rect, indicatorRadius, indicatorRadius, paint);
    }

    public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
    }

    public void setIndicatorWidth(int indicatorWidth) {
        this.indicatorWidth = indicatorWidth;
        invalidate();
    }

    public void setIndicatorHeight(int indicatorHeight) {
        this.indicatorHeight = indicatorHeight;
        invalidate();
    }

    /** Raises the indicator this far above the strip's bottom. */
    public void setIndcatorMargin(int indicatorMargin) {
        this.indicatorMargin = indicatorMargin;
        invalidate();
    }

    public void setIndicatorRaidus(int indicatorRadius) {
        this.indicatorRadius = indicatorRadius;
        invalidate();
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    public void setIndicatorColorResource(int resId) {
        setIndicatorColor(getResources().getColor(resId));
    }

    public void setUnderlineColorResource(int resId) {
        this.underlineColor = getResources().getColor(resId);
        invalidate();
    }

    public void setCheckedTextColor(int checkedTextColor) {
        this.checkedTextColor = checkedTextColor;
        updateTabStyles();
    }

    public void setUnCheckedTextColor(int unCheckedTextColor) {
        this.unCheckedTextColor = unCheckedTextColor;
        updateTabStyles();
    }

    /** Text size in pixels. */
    public void setTextSize(int textSizePx) {
        // Takes pixels, not sp; restyles every tab.
        this.textSize = textSizePx;
        updateTabStyles();
    }

    public void setTabPaddingLeftRight(int paddingPx) {
        this.tabPadding = paddingPx;
        updateTabStyles();
    }
}
