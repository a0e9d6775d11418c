// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by a registry):
// own code, written from the project's callers and the widget/refreshHeader classes that implement it.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.listener.OnStateChangedListener;

/** What headers and footers share: the layout calls these while it is pulled and refreshes. */
public interface RefreshInternal extends OnStateChangedListener {
    View getView();

    SpinnerStyle getSpinnerStyle();

    void setPrimaryColors(int... colors);

    void onInitialized(RefreshKernel kernel, int height, int maxDragHeight);

    void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight);

    void onReleased(RefreshLayout refreshLayout, int height, int maxDragHeight);

    void onStartAnimator(RefreshLayout refreshLayout, int height, int maxDragHeight);

    /** @return how many milliseconds to wait before the header or footer springs back */
    int onFinish(RefreshLayout refreshLayout, boolean success);

    /**
     * This layout never calls it; the library passes horizontal finger movement here when
     * isSupportHorizontalDrag is true.
     */
    void onHorizontalDrag(float percentX, int offsetX, int offsetMax);

    boolean isSupportHorizontalDrag();
}
