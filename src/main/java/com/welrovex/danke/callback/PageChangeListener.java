/*
 * Marker interface that adds nothing to the ViewPager page-change callbacks.
 */
package com.welrovex.danke.callback;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {
}
