/*
 * Overrides smooth scrolling so its speed depends on how far the RecyclerView can scroll
 * horizontally.
 */
package com.welrovex.danke.manager;

import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * 按RecyclerView横向可滚动距离计算平滑滚动速度的LayoutManager
 */
public class ScrollSpeedLinearLayoutManager extends LinearLayoutManager {

    public ScrollSpeedLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(final RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The scroller started by super is replaced when startSmoothScroll starts the custom one
        // below.
        super.smoothScrollToPosition(recyclerView, state, position);
        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Nullable
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Delegates the direction to LinearLayoutManager so the scroller knows
                        // which way the target lies.
                        return ScrollSpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Milliseconds per pixel equal 1000 divided by the scrollable width: a
                        // range of 3000 and an extent of 1000 give 2000 px and 0.5 ms per pixel,
                        // so crossing the whole span takes about one second; if range equals
                        // extent, the float division yields Infinity.
                        return 1000f / (recyclerView.computeHorizontalScrollRange() - recyclerView.computeHorizontalScrollExtent());
                    }
                };
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
