/*
 * Pager adapter whose pages are ready-made views kept in one list. Each page's key object is the
 * view itself: instantiateItem attaches it, destroyItem detaches it and isViewFromObject compares
 * by identity. Returning POSITION_NONE makes the pager rebuild every page after each
 * notifyDataSetChanged.
 */
package com.welrovex.danke.base;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List<View> views;

    public ViewPagerAdapter() {
        views = new ArrayList<>();
    }

    public final List<View> getViews() {
        // Returns the adapter's own list. Edits made through it do not notify the pager.
        return views;
    }

    public final void addViews(List<View> views) {
        if (EmptyUtils.isNotEmpty(views)) {
            this.views.addAll(views);
            notifyDataSetChanged();
        }
    }

    public final void setViews(List<View> views) {
        // The list is emptied and refilled, with a notify after each step that changed it.
        clearViews();
        addViews(views);
    }

    public final void clearViews() {
        // An empty list returns early, so no notify is sent.
        if (EmptyUtils.isEmpty(views)) {
            return;
        }
        views.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = views.get(position);
        // A view can only be attached while it has no parent, so each list entry must be a
        // distinct, unattached view.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as changed, so the pager destroys and re-creates all pages on
        // each refresh.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
