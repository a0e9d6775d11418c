/*
 * Base fragment for tab pages: it is itself a ScrollTabHolder and keeps the holder given to
 * setScrollTabHolder in a protected field that subclasses read.
 */
package com.welrovex.danke.widget.tabscroll;

import android.support.v4.app.Fragment;

/**
 * A page of a {@link SlidingPagerAdapter}; it keeps the listener that the adapter hands it.
 */
public class ScrollTabHolderFragment extends Fragment implements ScrollTabHolder {

    protected ScrollTabHolder mScrollTabHolder;

    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        mScrollTabHolder = scrollTabHolder;
    }
}
