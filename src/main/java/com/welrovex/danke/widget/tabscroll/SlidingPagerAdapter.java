/*
 * Pager adapter over a fixed fragment array that records each fragment in a position-keyed map of
 * ScrollTabHolders. It also hands each fragment the shared listener when the pager asks for it.
 * getCount always returns 3, whatever the array length, so the array needs at least three entries.
 * Page titles come from an optional tab array set separately.
 */
package com.welrovex.danke.widget.tabscroll;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;

/**
 * Adapter for the {@link ViewPager}. Fragments managed by this adapter paired
 * with needed {@link ScrollTabHolder} via mScrollTabHolders map.
 */
public class SlidingPagerAdapter extends FragmentPagerAdapter {

    protected final ScrollTabHolderFragment[] fragments;

    protected final Context context;

    private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;
    private ScrollTabHolder mListener;
    private String[] tab;

    public int getCacheCount() {
        // Returns the same value as getCount.
        return 3;
    }

    public SlidingPagerAdapter(FragmentManager fm, Context context,
            ViewPager vp, ScrollTabHolderFragment[] fragments) {
        super(fm);
        this.fragments = fragments;
        this.context = context;

        mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
    }

    /**
     * Set the {@link ScrollTabHolder}'s listener.
     */
    public void setTabHolderScrollingListener(ScrollTabHolder listener) {
        this.mListener = listener;
    }

    @Override
    public ScrollTabHolderFragment getItem(int position) {
        ScrollTabHolderFragment fragment = fragments[position];
        // The map fills lazily, because getItem is called only when the pager creates a page's
        // fragment. It therefore holds only pages created so far.
        mScrollTabHolders.put(position, fragment);
        // The listener must be set before pages are created. Fragments created earlier never
        // receive it from this adapter.
        if (mListener != null) {
            fragment.setScrollTabHolder(mListener);
        }

        return fragment;
    }

    public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() {
        return mScrollTabHolders;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // An out-of-range position or no tab array gives an empty title. For example, a tab array
        // of length 2 at position 2 returns "".
        if (position < 0 || tab == null || position >= tab.length) {
            return "";
        }
        return tab[position];
    }

    public void setTab(String[] tab) {
        this.tab = tab;
    }
}
