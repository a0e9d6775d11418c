/*
 * Shows the user's coupons in two tabs, usable and expired, each a CouponFragment from
 * newInstance(false) or newInstance(true), paged by a ViewPager whose adapter takes the fragment
 * and title lists. The tab strip is bound to the pager and also gets this activity's forwarded
 * page events. Each page change tells the selected fragment to start page tracking.
 */
package com.welrovex.danke.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.fragment.CouponFragment;
import com.welrovex.danke.widget.tabscroll.PagerSlidingTabStrip;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的优惠券列表
 *
 */
public class CouponActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Parallel to titles: the fragment at index i is shown under the title at index i, so both
     * must be added in the same order.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<ScrollableHelper.ScrollableContainer> scrollableContainers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.as_tab);
        // Colours for the selected and unselected tab text, set before the strip is bound to the
        // pager.
        tabStrip.selectedTabTextColor = Color.parseColor("#FFAF0A");
        tabStrip.tabTextColor = Color.parseColor("#333333");
        viewPager = (ViewPager) findViewById(R.id.as_content_vp);

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        titles.add("可使用");
        CouponFragment usableFragment = CouponFragment.newInstance(false);
        fragments.add(usableFragment);

        titles.add("已过期");
        CouponFragment expiredFragment = CouponFragment.newInstance(true);
        fragments.add(expiredFragment);

        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter<>(getSupportFragmentManager(), fragments);
        // Titles go to the adapter in fragment order, which is how the tab strip labels each page.
        adapter.setTitleList((List) titles);
        viewPager.setAdapter(adapter);
        tabStrip.setViewPager(viewPager);
        // Besides its binding through setViewPager, the tab strip gets every event again through
        // the forwarding methods below.
        viewPager.addOnPageChangeListener(this);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);

    }

    @Override
    public void onPageSelected(int position) {
        // Every page must be a BaseFragment or this cast throws. ViewPager calls this only when
        // the page changes, so the first page shown at start does not start tracking here.
        tabStrip.onPageSelected(position);
        ((BaseFragment) fragments.get(position)).trackPageStart();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }

}
