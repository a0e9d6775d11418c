/*
 * Wraps ScrollView so that the touch handler and onScrollChanged fan events out to three optional
 * listeners. Drags come from touch events, while position, top and bottom come from every scroll
 * change, whatever caused it. The scrollEnable flag gates both interception and touch handling, so
 * a child can take the whole gesture. Every listener may be null and is checked before each call.
 */
package com.welrovex.jdxkcompoents.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scrolling (position changes, top and bottom reached, drags) and
 * whose scrolling can be switched off while a child handles a drag.
 */
public class CustomScorollView extends ScrollView {

    public interface OnScrollListener {
        /** a drag moved the content */
        void onScroll();

        /** the scroll position changed, by a drag, a fling or from code */
        void onAutoScroll(int l, int t, int oldl, int oldt);

        void onTop();

        void onBottom();
    }

    /** Told about touches and scrolling of a page, and about its time limit. */
    public interface OnScrollOutTouchListener {
        void onScroll();

        /** the content was scrolled to its end */
        void onBorder();

        void onTouch();

        void onLimitTimeOut(boolean isTimeOut);
    }

    public interface OnScrollStateChangeListener {
        /** true while a drag is under way */
        void onScrollStateChanged(boolean isScrolling);
    }

    private OnScrollListener onScrollListener;
    private OnScrollOutTouchListener onScrollOutTouchListener;
    private OnScrollStateChangeListener onScrollStateChangeListener;
    /**
     * When false, this view neither intercepts nor consumes touches, so they stay with the child
     * under the finger.
     */
    private boolean scrollEnable = true;

    public CustomScorollView(Context context) {
        super(context);
    }

    public CustomScorollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScorollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    public void setOnScrollOutTouchListener(OnScrollOutTouchListener onScrollOutTouchListener) {
        this.onScrollOutTouchListener = onScrollOutTouchListener;
    }

    public void setOnScrollStateChangeListener(OnScrollStateChangeListener onScrollStateChangeListener) {
        this.onScrollStateChangeListener = onScrollStateChangeListener;
    }

    public void setScrollEnable(boolean scrollEnable) {
        this.scrollEnable = scrollEnable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuits so that the parent's intercept logic is not even run while scrolling is
        // off.
        return scrollEnable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here means this view takes no part in the gesture and no listener is
        // told.
        if (!scrollEnable) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (onScrollOutTouchListener != null) {
                    onScrollOutTouchListener.onTouch();
                }
                break;
            // Sent on every move event, so the listeners hear it many times per drag, not once.
            case MotionEvent.ACTION_MOVE:
                if (onScrollListener != null) {
                    onScrollListener.onScroll();
                }
                if (onScrollOutTouchListener != null) {
                    onScrollOutTouchListener.onScroll();
                }
                if (onScrollStateChangeListener != null) {
                    onScrollStateChangeListener.onScrollStateChanged(true);
                }
                break;
            // CANCEL is handled like UP so the drag state always returns to false, even when a
            // parent takes the gesture.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (onScrollStateChangeListener != null) {
                    onScrollStateChangeListener.onScrollStateChanged(false);
                }
                break;
            default:
                break;
        }
        // The parent still does the real scrolling after the listeners are told.
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onAutoScroll(l, t, oldl, oldt);
        }
        // The view is at its end when the visible bottom reaches the child's height plus the
        // vertical padding. For a child of 2000 px in an 800 px view without padding, that holds
        // from t = 1200.
        boolean atBottom = getChildCount() > 0
                && t + getHeight() >= getChildAt(0).getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        // Runs on every position change at or above the top, not only on arrival, so it can fire
        // repeatedly.
        if (t <= 0 && onScrollListener != null) {
            onScrollListener.onTop();
        }
        // Likewise fires on every change while at the end, which includes overscroll past it.
        if (atBottom) {
            if (onScrollListener != null) {
                onScrollListener.onBottom();
            }
            if (onScrollOutTouchListener != null) {
                onScrollOutTouchListener.onBorder();
            }
        }
    }
}
