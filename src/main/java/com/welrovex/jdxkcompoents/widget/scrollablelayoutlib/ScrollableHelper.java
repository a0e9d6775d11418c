/*
 * Answers, for whichever container was set last, whether its scrollable view is scrolled to its
 * top, and hands a fling on to that view. The container is asked for its view afresh on every
 * call, so switching pages with setCurrentScrollableContainer takes effect at once. With no
 * container or no view, isTop reports the top and smoothScrollBy does nothing, which lets the
 * layout's header move freely.
 */
package com.welrovex.jdxkcompoents.widget.scrollablelayoutlib;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ScrollView;

/**
 * Knows the scrollable view under a ScrollableLayout's header and whether it is at its top.
 */
public class ScrollableHelper {

    /** A page (fragment, activity) that holds the list the layout scrolls on to. */
    public interface ScrollableContainer {
        View getScrollableView();
    }

    private ScrollableContainer mCurrentScrollableContainer;

    public void setCurrentScrollableContainer(ScrollableContainer scrollableContainer) {
        this.mCurrentScrollableContainer = scrollableContainer;
    }

    private View getScrollableView() {
        return mCurrentScrollableContainer == null ? null : mCurrentScrollableContainer.getScrollableView();
    }

    /** true when there is no scrollable view or it shows its first row. */
    public boolean isTop() {
        View view = getScrollableView();
        if (view == null) {
            return true;
        }
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            // A list with no rows has nothing to scroll back to, so it counts as at its top.
            if (list.getChildCount() == 0) {
                return true;
            }
            // Being on position 0 is not enough: if the first row is partly scrolled under the top
            // padding, its top is less than the padding and the list can still move down.
            return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
        }
        if (view instanceof RecyclerView) {
            RecyclerView.LayoutManager lm = ((RecyclerView) view).getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) lm;
                View first = llm.findViewByPosition(llm.findFirstVisibleItemPosition());
                // An empty list gives -1 for the first position, which passes the <= 0 test, and
                // findViewByPosition gives null for it, which passes the null test, so an empty
                // list counts as at its top.
                return llm.findFirstVisibleItemPosition() <= 0 && (first == null || first.getTop() >= view.getPaddingTop());
            }
            // Layout managers other than a LinearLayoutManager fall back to asking the view
            // whether it can still scroll up.
            return !view.canScrollVertically(-1);
        }
        if (view instanceof ScrollView) {
            return view.getScrollY() <= 0;
        }
        return !view.canScrollVertically(-1);
    }

    /** Lets the scrollable view go on with a fling the layout started. */
    public void smoothScrollBy(int velocityY, int distance, int duration) {
        View view = getScrollableView();
        // A list is scrolled by the distance over the duration, while a ScrollView or RecyclerView
        // is flung with the velocity; any other kind of view ignores the call.
        if (view instanceof AbsListView) {
            ((AbsListView) view).smoothScrollBy(distance, duration);
        } else if (view instanceof ScrollView) {
            ((ScrollView) view).fling(velocityY);
        } else if (view instanceof RecyclerView) {
            ((RecyclerView) view).fling(0, velocityY);
        }
    }
}
