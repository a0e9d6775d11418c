/*
 * ViewPager whose swiping and programmatic page changes can be switched off separately: swiping
 * stays off until setScroll(true), and setLockPage(true) makes both setCurrentItem overloads do
 * nothing.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollControllViewPager extends ViewPager {
    private boolean scrollEnabled = false;

    private boolean pageLocked = false;

    public ScrollControllViewPager(Context context) {
        super(context);
    }

    public ScrollControllViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item) {
        // A locked pager drops the request silently, smooth or not; swiping is governed only by
        // scrollEnabled.
        if (!pageLocked) {
            super.setCurrentItem(item);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (!pageLocked) {
            super.setCurrentItem(item, smoothScroll);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // Not intercepting lets child views keep receiving their touch events while swiping is
            // off.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onTouchEvent(ev);
        } else {
            // Consuming the event keeps the pager from paging and stops the touch from being
            // handed back to parent views.
            return true;
        }
    }

    public void setScroll(boolean scroll) {
        scrollEnabled = scroll;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    public void setLockPage(boolean locked) {
        this.pageLocked = locked;
    }
}
