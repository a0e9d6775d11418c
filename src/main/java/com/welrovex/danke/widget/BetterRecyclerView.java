/*
 * RecyclerView that claims horizontal drags from its parents. On a move where horizontal travel is
 * larger than vertical and at least the touch slop, it asks ancestors not to intercept and
 * intercepts the gesture itself. Otherwise it keeps the base class's decision, and ACTION_UP
 * always reports false.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.welrovex.jdxkcompoents.utils.Util;

public class BetterRecyclerView extends FixRecyclerView {

    private float downX;

    private float downY;

    public BetterRecyclerView(Context context) {
        super(context);
    }

    public BetterRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BetterRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The base decision is computed first so RecyclerView's own gesture tracking still sees
        // every event. It is then overridden only in the cases below.
        boolean more = super.onInterceptTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX() - downX;
                float moveY = ev.getY() - downY;
                // Example with a slop of 24 px: down at (100,100), move to (130,110) gives 30 > 10
                // and 30 >= 24, so the parents are told to stop intercepting.
                if (Math.abs(moveX) > Math.abs(moveY) && Math.abs(moveX) >= ViewConfiguration.get(getContext()).getScaledTouchSlop()) { //水平滑动
                    Util.requestParentDisInterceptTE(this);
                    more = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release is never intercepted, so child click handling still receives
                // ACTION_UP.
                more = false;
                break;
        }
        return more;
    }
}
