/*
 * Hosts two tabs, a BoughtFragment and a LiveBoughtFragment, in a NoneScrollViewPager under a
 * PagerSlidingTabStrip. trackPageStart and trackPageEnd are forwarded to the fragment at the
 * pager's current item. On a tab change, onPageSelected starts tracking on the new tab and ends it
 * on the tab recorded in currentPage. The scroll callbacks are passed straight to the tab strip.
 */
package com.welrovex.danke.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.widget.tabscroll.PagerSlidingTabStrip;
import com.welrovex.jdxkcompoents.widget.NoneScrollViewPager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.ArrayList;

/**
 * 我的已购 根视图
 */

public class BoughtRootFragment extends BaseFragment implements ViewPager.OnPageChangeListener{
    private NoneScrollViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

    /**
     * Index-aligned with tabTitles: index 0 is the course list and index 1 the live list.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> tabTitles = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = View.inflate(activity, R.layout.fragment_bought_root, null);
        viewPager = (NoneScrollViewPager) rootView.findViewById(R.id.fb_nsvp_viewpager);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.as_tab);

        tabStrip.selectedTabTextColor = Color.parseColor("#FFAF0A");
        tabStrip.tabTextColor = Color.parseColor("#000000");

        // Cleared first so a recreated view does not add duplicate tabs to these final lists.
        tabTitles.clear();
        fragments.clear();
        tabTitles.add("课程");
        tabTitles.add("直播课");

        BoughtFragment boughtFragment = new BoughtFragment();
        LiveBoughtFragment liveBoughtFragment = new LiveBoughtFragment();

        fragments.add(boughtFragment);
        fragments.add(liveBoughtFragment);

        FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragments);
        pagerAdapter.setTitleList(tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);

        return rootView;
    }

    @Override
    public void trackPageStart() {
        super.trackPageStart();

        SensorsDataAPI.sharedInstance().track("visitMyBought");

        // Skips forwarding when the view was never built or the current item is out of range; the
        // cast requires every entry to be a BaseFragment.
        if (viewPager != null && fragments != null
                && fragments.size() > viewPager.getCurrentItem()
                && fragments.get(viewPager.getCurrentItem()) != null) {
            ((BaseFragment) fragments.get(viewPager.getCurrentItem())).trackPageStart();
        }
    }

    @Override
    public void trackPageEnd() {
        super.trackPageEnd();
        if (viewPager != null && fragments != null
                && fragments.size() > viewPager.getCurrentItem()
                && fragments.get(viewPager.getCurrentItem()) != null) {
            ((BaseFragment) fragments.get(viewPager.getCurrentItem())).trackPageEnd();
        }
    }

    /**
     * Index of the tab last recorded by onPageSelected; it starts at 0, matching the pager's first
     * page.
     */
    private int currentPage;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabStrip.onPageScrolled(position,positionOffset,positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        tabStrip.onPageSelected(position);

        // Reselecting the same tab does nothing. Otherwise the new tab's trackPageStart runs
        // before the old tab's trackPageEnd. Example: moving from 0 to 1 starts
        // LiveBoughtFragment, ends BoughtFragment and sets currentPage to 1.
        if (fragments != null
                && fragments.size() > position
                && fragments.get(position) != null
                && currentPage != position){
            ((BaseFragment) fragments.get(position)).trackPageStart();
            ((BaseFragment) fragments.get(currentPage)).trackPageEnd();
            currentPage = position;
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }

}
