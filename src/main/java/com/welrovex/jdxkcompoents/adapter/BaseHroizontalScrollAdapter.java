/*
 * Abstract page source for CompoentLayoutView: a page count and a bindViewData that builds or
 * refills one page, given the parent view.
 */
package com.welrovex.jdxkcompoents.adapter;

import android.view.View;

import com.welrovex.jdxkcompoents.CompoentLayoutView;

/**
 * Supplies the pages of a CompoentLayoutView, which swipes between them horizontally.
 */
public abstract class BaseHroizontalScrollAdapter {

    public abstract int getCount();

    /** The page view for position, reusing convertView when it is not null. */
    public abstract View bindViewData(View convertView, int position, CompoentLayoutView parent);
}
