package com.welrovex.danke.widget.tabscroll;

/**
 * A page of a {@link SlidingPagerAdapter} that takes part in the tab header's scrolling.
 */
public interface ScrollTabHolder {
}
