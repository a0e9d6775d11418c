package com.welrovex.danke.widget.banner;

import android.view.View;

/**
 * 第一个参数 view  ,第二个参数 当前停留在第几个
 */
public interface OnCycleViewPagerListener {
    /**
     * index is the adapter position, so in cycle mode the first real page is 1.
     */
    void onPageSettled(View view, int index);
}
