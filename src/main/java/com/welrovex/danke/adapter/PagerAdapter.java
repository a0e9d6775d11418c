/*
 * Fragment pager adapter that keeps its own list of fragments and offers add, replace, remove and
 * reset operations, each of which notifies the pager after a change. Because getItemPosition
 * reports POSITION_NONE, every notify makes the pager drop and rebuild its pages, so inserted or
 * reordered fragments appear at their new positions. Page titles come from the tab name array
 * first, then the tab name list, then the base default.
 */
package com.welrovex.danke.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter {
    private ArrayList<T> fragments;
    private FragmentManager fm;
    private String[] tabNames;
    private List<String> tabNamesList;

    /**
     * The given fragments are copied into a fresh list, so later changes to the caller's list do
     * not reach the adapter. A null or empty list leaves the adapter empty.
     */
    public PagerAdapter(FragmentManager fm, ArrayList<T> fragments) {
        super(fm);
        this.fm = fm;
        this.fragments = new ArrayList<>();
        if (EmptyUtils.isNotEmpty(fragments)) {
            this.fragments.addAll(fragments);
        }
    }

    public PagerAdapter(FragmentManager fm) {
        super(fm);
        this.fm = fm;
        this.fragments = new ArrayList<>();
    }

    /**
     * Returns the live internal list; editing it directly skips notifyDataSetChanged.
     */
    public final List<T> getItems() {
        return this.fragments;
    }

    public final void addAll(List<T> fragments) {
        if (EmptyUtils.isNotEmpty(fragments)) {
            this.fragments.addAll(fragments);
            this.notifyDataSetChanged();
        }

    }

    public final void addItem(T fragment) {
        if (fragment != null) {
            this.fragments.add(fragment);
            this.notifyDataSetChanged();
        }

    }

    /**
     * A null item is ignored. An index outside 0 to size follows ArrayList.add and throws.
     */
    public final void addItem(int index, T item) {
        if (item != null) {
            this.fragments.add(index, item);
            this.notifyDataSetChanged();
        }

    }

    public void replaceItem(int index, T item) {
        if (item != null) {
            this.fragments.set(index, item);
            this.notifyDataSetChanged();
        }

    }

    public void updateItem(int index) {
        if (this.getCount() > index) {
            this.notifyDataSetChanged();
        }

    }

    public final void removeItem(T fragment) {
        if (this.fragments.contains(fragment)) {
            this.fragments.indexOf(fragment);
            this.fragments.remove(fragment);
            this.notifyDataSetChanged();
        }

    }

    public final void removeItem(int index) {
        // Does nothing when index is at or past getCount().
        if (this.getCount() > index) {
            this.fragments.remove(index);
            this.notifyDataSetChanged();
        }

    }

    /**
     * clear notifies only if the list had content, and addAll notifies only for a non-empty list.
     */
    public final void resetItem(List<T> fragments) {
        this.clear();
        this.addAll(fragments);
    }

    public final void clear() {
        if (!EmptyUtils.isEmpty(this.fragments)) {
            this.fragments.clear();
            this.notifyDataSetChanged();
        }

    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Any exception from removing the fragment or from the base destroy step is ignored.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            fm.beginTransaction().remove ((Fragment) object);
            super.destroyItem(container, position, object);
        } catch (Exception ignored) {
        }
    }

    /**
     * Swaps the list reference itself, without copying or notifying the pager.
     */
    public void setFragments(ArrayList<T> fragments) {
        this.fragments = fragments;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // With three tab names, position 2 returns tabNames[2], while position 3 fails the length
        // check and falls through to the list.
        if (tabNames != null && tabNames.length >= position + 1) {
            return tabNames[position];
        } else if(tabNamesList != null && tabNamesList.size() >= position + 1){
            return tabNamesList.get(position);
        }else {
            return super.getPageTitle(position);
        }
    }

    public void setTabNames(String[] tabNames) {
        this.tabNames = tabNames;
    }

    public void setTabNamesList(List<String> tabNamesList) {
        this.tabNamesList = tabNamesList;
    }
}
