/*
 * Hosts a ViewPager of caller-supplied pages with a row of dot indicators and optional wrap-around
 * and timed auto-advance. setPages fills the adapter, rebuilds the dots and picks the start page.
 * Page-change callbacks, touch events and a delayed runnable then share the touching flag and
 * currentIndex to decide when to advance. In cycle mode the page list carries an extra copy at the
 * head and at the tail, and the view jumps without animation to the matching real page whenever
 * scrolling settles. setCycle or setWheel must be called before setPages, because the dot count
 * and start offset are fixed there.
 */
package com.welrovex.danke.widget.banner;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ViewPagerAdapter;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.jdxkcompoents.widget.NoneScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class CycleViewPager extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnTouchListener, MessageHandlerCallback {

    private final NoneScrollViewPager viewPager;
    private final ViewPagerAdapter adapter;
    private final LinearLayout indicatorLayout;

    private TextView[] indicators;
    private OnCycleViewPagerListener listener;

    /**
     * Holds the adapter's own list after setPages; currentIndex and the listener callback index
     * into it, so in cycle mode it includes the head and tail copies.
     */
    private List<View> pages = new ArrayList<>();

    /**
     * Delayed scrollRunnable posts and the scrollMessage sent by it both go through this handler,
     * so removeCallbacks and removeMessages on it stop auto-advance.
     */
    private final Handler handler = new HandlerHolder.WeakHandler(this);

    private int intervalMs = 8000;
    /**
     * Adapter position, not dot position: in cycle mode the first real page is 1.
     */
    private int currentIndex = 0;
    /**
     * Set while a finger is down or the pager is dragging or settling; auto-advance skips its step
     * while it is true.
     */
    private boolean touching = false;
    private boolean cycle = false;
    private boolean wheel = false;
    /**
     * Used both as the message what and as the switch case in handleMessage, hence a constant.
     */
    private final int scrollMessage = 100;
    private final FrameLayout fragmentLayout;

    /**
     * All four constructors inflate the same layout and wire the pager, adapter and containers
     * identically; the fields are final, so each must assign them.
     */
    public CycleViewPager(@NonNull Context context) {
        super(context);
        View.inflate(getContext(), R.layout.cycleviewpager_viewpager_fragment, this);
        viewPager = (NoneScrollViewPager) findViewById(R.id.viewPager);
        viewPager.setOnTouchListener(this);
        adapter = new ViewPagerAdapter();
        viewPager.setAdapter(adapter);
        indicatorLayout = (LinearLayout) findViewById(R.id.viewpagerIndicatorLayout);
        fragmentLayout = (FrameLayout) findViewById(R.id.viewPagerFragmentLayout);
    }

    public CycleViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        View.inflate(getContext(), R.layout.cycleviewpager_viewpager_fragment, this);
        viewPager = (NoneScrollViewPager) findViewById(R.id.viewPager);
        viewPager.setOnTouchListener(this);
        adapter = new ViewPagerAdapter();
        viewPager.setAdapter(adapter);
        indicatorLayout = (LinearLayout) findViewById(R.id.viewpagerIndicatorLayout);
        fragmentLayout = (FrameLayout) findViewById(R.id.viewPagerFragmentLayout);
    }

    public CycleViewPager(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(getContext(), R.layout.cycleviewpager_viewpager_fragment, this);
        viewPager = (NoneScrollViewPager) findViewById(R.id.viewPager);
        viewPager.setOnTouchListener(this);
        adapter = new ViewPagerAdapter();
        viewPager.setAdapter(adapter);
        indicatorLayout = (LinearLayout) findViewById(R.id.viewpagerIndicatorLayout);
        fragmentLayout = (FrameLayout) findViewById(R.id.viewPagerFragmentLayout);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CycleViewPager(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        View.inflate(getContext(), R.layout.cycleviewpager_viewpager_fragment, this);
        viewPager = (NoneScrollViewPager) findViewById(R.id.viewPager);
        viewPager.setOnTouchListener(this);
        adapter = new ViewPagerAdapter();
        viewPager.setAdapter(adapter);
        indicatorLayout = (LinearLayout) findViewById(R.id.viewpagerIndicatorLayout);
        fragmentLayout = (FrameLayout) findViewById(R.id.viewPagerFragmentLayout);
    }

    /**
     * Same as setPages with the first page as start.
     */
    public void setData(List<View> data) {
        setPages(data, 0);
    }

    /**
     * 设置ViewPager的View列表
     *
     * @param data         View列表
     * @param initPosition 默认当前显示第几个View
     */
    public void setPages(List<View> data, int initPosition) {
        int size = data == null ? 0 : data.size();
        // Null or empty data returns early, leaving the previous pages, dots and timer untouched.
        if (size == 0) return;

        // 设置指示器
        size = data.size();
        indicators = new TextView[size];
        // In cycle mode two of the views are the head and tail copies, so 5 views give 3 dots.
        if (cycle) {
            size -= 2;
            indicators = new TextView[size];
        }
        // Dots are rebuilt from scratch, so calling setPages again does not stack old indicators.
        indicatorLayout.removeAllViews();
        for (int i = 0; i < indicators.length; i++) {
            View indicatorView = LayoutInflater.from(getContext()).inflate(R.layout.cycleviewpager_indicator, null);
            indicators[i] = (TextView) indicatorView.findViewById(R.id.indicator);
            indicatorLayout.addView(indicatorView);
        }
        // Starts with the first dot lit; onPageSelected moves the highlight once the pager reports
        // a page.
        setIndicator(0);

        // 设置Pager
        viewPager.setOffscreenPageLimit(3);
        // Registering here means page callbacks only start after pages exist, so onPageSelected
        // never sees an empty list from this path.
        viewPager.setOnPageChangeListener(this);

        adapter.setViews(data);
        pages = adapter.getViews();
        // Out-of-range start positions fall back to 0 instead of failing.
        if (initPosition < 0 || initPosition >= data.size()) {
            initPosition = 0;
        }
        // Skips the head copy: initPosition 0 becomes adapter item 1, the first real page.
        if (cycle) {
            initPosition = initPosition + 1;
        }
        viewPager.setCurrentItem(initPosition);
        if (wheel) {
            // Remove before posting so repeated setPages calls keep a single pending timer.
            handler.removeCallbacks(scrollRunnable);
            handler.postDelayed(scrollRunnable, intervalMs);
        }
    }

    /**
     * 设置循环
     *
     * @param cycle 循环
     */
    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    /**
     * 设置轮播
     *
     * @param wheel 轮播
     */
    public void setWheel(boolean wheel) {
        // Auto-advance turns on cycle mode too, since advancing relies on the tail copy to wrap
        // back to the start.
        this.wheel = wheel;
        if (wheel) {
            setCycle(true);
        }
    }

    /**
     * 设置轮播 间隔时间,默认8s
     *
     * @param cycle 轮播 间隔时间。单位 ms
     */
    public void setTime(int cycle) {
        // Read at each post, so a new interval takes effect from the next scheduled step.
        intervalMs = cycle;
    }

    /**
     * 获取适配器，getAdapter
     */
    public ViewPagerAdapter getBasePagerAdapter() {
        return adapter;
    }

    public NoneScrollViewPager getViewPager() {
        return viewPager;
    }

    public View getindicatorLayout() {
        return indicatorLayout;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Any user or programmatic scroll in progress pauses the timer.
        if (state == ViewPager.SCROLL_STATE_DRAGGING || state == ViewPager.SCROLL_STATE_SETTLING) {
            touching = true;
            handler.removeCallbacks(scrollRunnable);
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            // When motion stops, snap without animation to currentIndex, which onPageSelected may
            // have remapped from a copy to its real page, so the wrap looks seamless.
            viewPager.setCurrentItem(currentIndex, false);
            if (listener != null) {
                // The index passed is the adapter position, so in cycle mode the first real page
                // reports 1.
                listener.onPageSettled(pages.get(currentIndex), currentIndex);
            }
            touching = false;
            // Resumes auto-advance one full interval after the page settles.
            handler.postDelayed(scrollRunnable, intervalMs);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // In cycle mode with 5 views, max is 4: selecting the head copy at 0 maps to 3 (the last
        // real page), selecting the tail copy at 4 maps to 1, and the dot index is currentIndex
        // minus 1, giving 2 and 0.
        final int max = pages.size() - 1;
        currentIndex = position;
        if (cycle) {
            if (position == 0) {
                currentIndex = max - 1;
            } else if (position == max) {
                currentIndex = 1;
            }
            /* cycle 模式,View集合多了头和尾共两个元素 */
            position = currentIndex - 1;
        }
        setIndicator(position);
    }

    public void setLocked(boolean locked) {
        viewPager.setLocked(locked);
    }

    public int getCurrentPostion() {
        return currentIndex;
    }

    /**
     * 设置指示器位置
     *
     * @param selectedPosition 当前View在集合中的位置
     */
    private void setIndicator(int selectedPosition) {
        // Resets every dot before lighting one, so at most one dot is highlighted.
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setBackgroundResource(R.drawable.cycleviewpager_indicator_circle_unselected);
        }
        // Positions beyond the dot count leave all dots unselected rather than indexing out of
        // bounds.
        if (indicators.length > selectedPosition) {
            indicators[selectedPosition].setBackgroundResource(
                    R.drawable.cycleviewpager_indicator_circle_selected);
        }
    }

    public void setOnCycleViewPagerListener(OnCycleViewPagerListener pageChangeListener) {
        listener = pageChangeListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts auto-advance when the view returns to a window, but only once pages exist.
        if (wheel && pages.size() > 0) {
            handler.removeCallbacks(scrollRunnable);
            handler.postDelayed(scrollRunnable, intervalMs);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears both the pending runnable and any queued step so nothing advances the pager while
        // detached.
        handler.removeCallbacks(scrollRunnable);
        handler.removeMessages(scrollMessage);
        super.onDetachedFromWindow();
    }

    final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // With wheel off the runnable ends without rescheduling, so the loop stops.
            if (!wheel) {
                return;
            }
            // Posts the step as a message instead of moving the pager directly; while touching it
            // just stops, and the touch or idle handlers repost later.
            if (!touching) {
                //发消息
                handler.sendEmptyMessage(scrollMessage);
            } else {
                //does not scroll
                handler.removeCallbacks(scrollRunnable);
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Press pauses auto-advance and release restarts it with a full interval.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            handler.removeCallbacks(scrollRunnable);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            touching = false;
            handler.postDelayed(scrollRunnable, intervalMs);
        }
        // Returning false lets the pager still receive and handle the touch.
        return false;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case scrollMessage:
                if (pages.size() == 0)
                    return;
                int totalSize = pages.size() + 1;
                if (!touching) {
                    // Moves to the next adapter position; in cycle mode reaching the tail copy at
                    // max triggers onPageSelected to remap to 1 and the idle snap, e.g.
                    // currentIndex 3 of 5 goes to 4, then snaps to 1.
                    int next = (currentIndex + 1) % pages.size();
                    viewPager.setCurrentItem(next, true);
                    if (next == totalSize) {
                        viewPager.setCurrentItem(1, false);
                    }

                }
                // Reschedules after every step, even a skipped one, keeping one pending timer.
                handler.removeCallbacks(scrollRunnable);
                //execute again
                handler.postDelayed(scrollRunnable, intervalMs);
                break;
        }
    }
}
