/*
 * Abstract card source: getCount and getItem describe the data, getEmptyView fills a slot that has
 * no card, and bindViewData builds or refills a card, told whether it is the current one.
 */
package com.welrovex.jdxkcompoents.adapter;

import android.view.View;

/**
 * Supplies the cards of a JDXKSlideCardView.
 */
public abstract class BaseCardScrollAdapter {

    public abstract int getCount();

    public abstract Object getItem(int position);

    /** a view for a position with no card */
    public abstract View getEmptyView();

    /** The card view for position, reusing convertView when it is not null. */
    public abstract View bindViewData(View convertView, int position, boolean isCurrentItem);
}
