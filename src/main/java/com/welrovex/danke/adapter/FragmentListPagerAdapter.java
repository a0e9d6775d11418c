/*
 * Pages through a list of fragments owned by the adapter, with optional page titles taken from an
 * array or a list. getItemPosition always returns POSITION_NONE, so each notifyDataSetChanged
 * makes the pager drop and re-create every page. This is what lets a list passed to setFragments
 * take effect after a notify.
 */
package com.welrovex.danke.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentListPagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter {

    private FragmentManager fragmentManager;

    private ArrayList<T> fragments;
    private String[] titleArray;
    private List<String> titleList;

    public FragmentListPagerAdapter(FragmentManager fm, ArrayList<T> f) {
        super(fm);
        this.fragmentManager = fm;
        // Copies into the adapter's own list. Empty input, as judged by EmptyUtils.isNotEmpty,
        // leaves the list empty.
        fragments = new ArrayList<T>();
        if (EmptyUtils.isNotEmpty(f)) {
            fragments.addAll(f);
        }
    }

    public FragmentListPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
        fragments = new ArrayList<T>();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            // Builds a removal transaction for the page's fragment, then calls the base class. An
            // exception from either step is swallowed.
            fragmentManager.beginTransaction().remove((Fragment) object);
            super.destroyItem(container, position, object);
        } catch (Exception e) {
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void setFragments(ArrayList<T> fragments) {
        // Stores the caller's list reference as is. Callers then call notifyDataSetChanged so the
        // pager re-creates its pages.
        this.fragments = fragments;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The array takes precedence over the list. The length check means the position is in
        // range: with 3 titles, position 2 is found, while position 3 falls through to the list
        // and then to the base class, which returns null.
        if(titleArray != null && titleArray.length >= position + 1){
            return titleArray[position];
        }
        if(titleList != null && titleList.size() >= position + 1){
            return titleList.get(position);
        }
        return super.getPageTitle(position);
    }

    public void setTitleArray(String[] titleArray){
        this.titleArray = titleArray;
    }

    public void setTitleList(List<String> titleList){
        this.titleList = titleList;
    }
}
