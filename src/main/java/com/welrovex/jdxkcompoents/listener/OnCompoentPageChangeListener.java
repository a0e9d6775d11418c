package com.welrovex.jdxkcompoents.listener;

import android.view.View;

/**
 * Page callbacks, each given the view and a page number.
 */
public interface OnCompoentPageChangeListener {
    void onPageChanageListener(View view, int page);

    void onNextPage(View view, int page);

    void onLastPage(View view, int page);
}
