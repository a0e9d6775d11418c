/*
 * Gives SmartRefreshLayout a listener that reacts to nothing: every refresh, load-more, drag,
 * release, animation and state callback returns immediately without reading its arguments or
 * keeping any state.
 */
package com.welrovex.danke.other;

import android.support.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;

/**
 * Every callback of OnMultiPurposeListener is left empty. An instance can be passed wherever a listener is required,
 * or subclassed to override only the callbacks that are needed.
 */
public class EmptyRefreshListener implements OnMultiPurposeListener {
    /**
     * Load-more and refresh requests arrive here and are dropped, so a subclass must override
     * these to actually fetch data.
     */
    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {

    }

    /**
     * The moving callbacks report the current drag percent and pixel offset together with the
     * header or footer heights, so an override can drive its own drag-linked effects from them.
     */
    @Override
    public void onFooterMoving(RefreshFooter layer, boolean success, float percent, int offset, int headerHeight, int extendHeight) {

    }

    @Override
    public void onFooterReleased(RefreshFooter layer, int offset, int frameCount) {

    }

    @Override
    public void onFooterStartAnimator(RefreshFooter layer, int offset, int maxDragHeight) {

    }

    @Override
    public void onFooterFinish(RefreshFooter layer, boolean success) {

    }

    @Override
    public void onHeaderMoving(RefreshHeader footer, boolean success, float percent, int offset, int footerHeight, int extendHeight) {

    }

    @Override
    public void onHeaderReleased(RefreshHeader footer, int offset, int frameCount) {

    }

    @Override
    public void onHeaderStartAnimator(RefreshHeader footer, int offset, int maxDragHeight) {

    }

    @Override
    public void onHeaderFinish(RefreshHeader footer, boolean success) {

    }

    /**
     * Gets both the previous and the new state, so an override can react to a specific transition
     * rather than just the current state.
     */
    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {

    }
}
