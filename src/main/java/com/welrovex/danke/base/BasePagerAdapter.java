/*
 * View pager adapter over a list of ready-made views, with the same add, replace, remove and reset
 * operations as the fragment adapter, each notifying after a change. Each page's key object is the
 * view itself: instantiateItem adds it to the container, isViewFromObject compares by identity,
 * and destroyItem removes it. POSITION_NONE from getItemPosition makes every notify rebuild all
 * pages.
 */
package com.welrovex.danke.base;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.util.ArrayList;
import java.util.List;

public class BasePagerAdapter extends PagerAdapter {

    private List<View> mViews;

    public BasePagerAdapter(List<View> views) {
        // Chains to the no-argument constructor first, so mViews exists before the given views are
        // copied in.
        this();
        if (EmptyUtils.isNotEmpty(views)) {
            mViews.addAll(views);
        }
    }

    public BasePagerAdapter() {
        this.mViews = new ArrayList<>();
    }

    public final List<View> getItems() {
        return this.mViews;
    }

    public final void addAll(List<View> views) {
        if (EmptyUtils.isNotEmpty(views)) {
            mViews.addAll(views);
            notifyDataSetChanged();
        }

    }

    public final void addItem(View view) {
        if (view != null) {
            mViews.add(view);
            notifyDataSetChanged();
        }

    }

    public final void addItem(int index, View view) {
        if (view != null) {
            mViews.add(index, view);
            notifyDataSetChanged();
        }

    }

    public void replaceItem(int index, View view) {
        if (view != null) {
            mViews.set(index, view);
            notifyDataSetChanged();
        }

    }

    public void updateItem(int index) {
        if (this.getCount() > index) {
            this.notifyDataSetChanged();
        }

    }

    public final void removeItem(View view) {
        if (mViews.contains(view)) {
            mViews.indexOf(view);
            mViews.remove(view);
            notifyDataSetChanged();
        }

    }

    public final void removeItem(int index) {
        if (this.getCount() > index) {
            mViews.remove(index);
            notifyDataSetChanged();
        }

    }

    /**
     * Empties the list and then refills it, so a null or empty argument leaves the adapter empty.
     */
    public final void resetItem(List<View> views) {
        this.clear();
        this.addAll(views);
    }

    public final void clear() {
        if (!EmptyUtils.isEmpty(mViews)) {
            mViews.clear();
            notifyDataSetChanged();
        }

    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // ViewGroup.addView throws if the view already has a parent, so the pager relies on
        // destroyItem having removed the view before the same page is instantiated again.
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
