/*
 * ViewPager with the same horizontal-claim logic as BetterRecyclerView. A move that is mostly
 * horizontal and at least the touch slop asks parents not to intercept and intercepts it here. The
 * base decision is kept for other events, and ACTION_UP reports false.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.welrovex.jdxkcompoents.utils.Util;

public class BetterViewPager extends ViewPager {

    private float downX;

    private float downY;

    public BetterViewPager(Context ctx, AttributeSet attrs, int i) {
        super(ctx);
    }

    public BetterViewPager(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The base ViewPager decision runs first, so its drag state stays up to date before the
        // override below.
        boolean more = super.onInterceptTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX() - downX;
                float moveY = ev.getY() - downY;
                // A drag counts as horizontal only when |dx| > |dy| and |dx| reaches the platform
                // touch slop.
                if (Math.abs(moveX) > Math.abs(moveY) && Math.abs(moveX) >= ViewConfiguration.get(getContext()).getScaledTouchSlop()) { //水平滑动
                    Util.requestParentDisInterceptTE(this);
                    more = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Returning false on release leaves the up event to the touched child.
                more = false;
                break;
        }
        return more;
    }
}
