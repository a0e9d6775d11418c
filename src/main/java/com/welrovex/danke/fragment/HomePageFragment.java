/*
 * Builds the home screen's tab pager from a tab list cached in shared preferences, falling back to
 * a built-in five-tab list, and maps each tab type to a child fragment. It then fetches the tab
 * list from the server and only caches it, so a new list takes effect the next time the view is
 * created. expand and collapse animate the scrollable header with an animator that is built after
 * a 200 ms delay. Page-view tracking is passed on to the visible child, both when the pager
 * changes page and when this fragment's own tracking starts or ends.
 */
package com.welrovex.danke.fragment;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.activity.SearchActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetIndexTabV3;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.JsonUtils;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.tabscroll.PagerSlidingTabStrip;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableLayout;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HomePageFragment extends BaseLoadListFragment implements ViewPager.OnPageChangeListener,View.OnClickListener {

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Index of the page whose tracking was last started; it starts at 0, matching the pager's
     * first page.
     */
    private int currentPage;
    private ObjectAnimator slideAnimator;
    private ScrollableLayout scrollLayout;
    /**
     * Holds the pager's pages in tab order and is cleared before each rebuild.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(activity, R.layout.fragment_homepage, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textView = (TextView) view.findViewById(R.id.home_header_tv_search);
        textView.setBackgroundDrawable(new RoundCornerDrawable(Color.parseColor("#FFF3F5F7")));
        textView.setOnClickListener(this);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.fh_tab);

        scrollLayout = (ScrollableLayout) view.findViewById(R.id.home_page_root);
        // Kept disabled so the header moves only through the expand and collapse animations.
        scrollLayout.setEnabled(false);

        // The delay lets the layout measure first, so getMaxY() returns a real scroll range. Until
        // this runs, slideAnimator is null and expand/collapse do nothing.
        scrollLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // ObjectAnimator drives a property named ScrollData on this fragment, calling its
                // setter from the header's maximum Y down to 0.
                slideAnimator = ObjectAnimator.ofInt(HomePageFragment.this, "ScrollData", scrollLayout.getMaxY(), 0);
                slideAnimator.setDuration(250);
                slideAnimator.setInterpolator(new AccelerateInterpolator());
            }
        },200);

        viewPager = (ViewPager) view.findViewById(R.id.fh_vp);
        String json = SharedPrefsStore.getInstance().getString("last_login", "tab_string", "[{\"name\":\"推荐\",\"type\":\"INDEX\",\"url\":\"\"},{\"name\":\"教师大学\",\"type\":\"TEACHING\",\"url\":\"\"},{\"name\":\"管理者大学\",\"type\":\"ADMINISTRATION\",\"url\":\"\"},{\"name\":\"机构服务\",\"type\":\"WEB_VIEW\",\"url\":\"https://touch.example/egg/institution\"},{\"name\":\"直播\",\"type\":\"EVENT\",\"url\":\"\"}]");
        List<GetIndexTabV3.IndexTabV3Data.ListBean> listBeanList =   JsonUtils.fromJsonList(json, GetIndexTabV3.IndexTabV3Data.ListBean.class);
        LogUtils.log(listBeanList.toString());
        fragments.clear();
        if(EmptyUtils.isNotEmpty(listBeanList)){
            Paint p = new Paint();
            p.setTextSize(CommonUtils.dpToPx(15));
            int length = 0;
            List<String> titleList = new ArrayList<>();
            for(int i = 0,size = listBeanList.size(); i < size; i++) {
                GetIndexTabV3.IndexTabV3Data.ListBean listBean = listBeanList.get(i);
                // Compound assignment truncates each running total to int. The sum is the tabs'
                // text width at 15 dp.
                length += p.measureText(listBean.name);
                titleList.add(listBean.name);
                Bundle bundle = new Bundle();
                bundle.putSerializable("listBean", listBean);
                // Types match case-insensitively. TEACHING and ADMINISTRATION both get a
                // SchoolFragment built from the type string. INDEX, WEB_VIEW and EVENT receive the
                // whole tab bean in their arguments.
                if("INDEX".equalsIgnoreCase(listBean.type)){
                    RecommendFragment recommendFragment = new RecommendFragment();
                    recommendFragment.setArguments(bundle);
                    fragments.add(recommendFragment);
                }else if("TEACHING".equalsIgnoreCase(listBean.type)) {
                    SchoolFragment fragment = SchoolFragment.newInstance(listBean.type);
                    fragments.add(fragment);
                }else if("ADMINISTRATION".equalsIgnoreCase(listBean.type)){
                    SchoolFragment fragment = SchoolFragment.newInstance(listBean.type);
                    fragments.add(fragment);
                }else if("WEB_VIEW".equalsIgnoreCase(listBean.type)){
                    //机构页面，显示h5页面
                    Fragment fragment = new HomeWebFragment();
                    fragment.setArguments(bundle);
                    fragments.add(fragment);
                }else if("EVENT".equalsIgnoreCase(listBean.type)){
                    //活动页面
                    Fragment fragment = new EventFragment();
                    fragment.setArguments(bundle);
                    fragments.add(fragment);
                }
            }
            // Adds 20 dp of spacing per tab to the text width to get the strip's natural width.
            length = listBeanList.size() * CommonUtils.dpToPx(20) + length;
            if(length <= CommonUtils.getScreenSize()[0]){
                int deviceWidth= CommonUtils.getScreenSize()[0];
                // When the strip fits, the spare width is shared as padding. For example, a screen
                // 1080 px wide, 5 tabs and 600 px of text give (1080 - 600) / 6 / 2 = 40 px,
                // applied to each tab's sides and to both ends of the container. A wider strip
                // gets 10 dp ends and scrolls.
                int padding = (deviceWidth - (length - listBeanList.size() * CommonUtils.dpToPx(20))) / (listBeanList.size() + 1) / 2;
                tabStrip.setTabPaddingLeftRight(padding);
                tabStrip.getTabsContainer().setPadding(padding, 0, padding, 0);
            }else{
                tabStrip.getTabsContainer().setPadding(CommonUtils.dpToPx(10), 0,CommonUtils.dpToPx(10), 0);
            }
            FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter<>(getChildFragmentManager(), fragments);
            pagerAdapter.setTitleList(titleList);
            // Keeps every page alive, so switching tabs never recreates a child fragment.
            viewPager.setOffscreenPageLimit(fragments.size());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setShouldExpand(false);
            tabStrip.setViewPager(viewPager);
            viewPager.addOnPageChangeListener(this);
        }
        // Runs even when the cached list is empty. It only refreshes the cache for later views.
        loadTabs();
    }

    public void expand(){
        // Only slides when the header is not already at the top. collapse below plays the same
        // animator in reverse, from 0 back to the maximum Y, unless the layout is already stuck.
        if (!EmptyUtils.isEmpty(slideAnimator) && !slideAnimator.isRunning() && !scrollLayout.isHeadTop()) {
            slideAnimator.start();
        }
    }

    public void collapse(){
        if (!EmptyUtils.isEmpty(slideAnimator) && !slideAnimator.isRunning() && !scrollLayout.isSticked()) {
            slideAnimator.reverse();
        }
    }

    private void loadTabs() {
        addRequest(RequestApi.getInstance().getIndexTabs(new GetIndexTabV3(), new BaseRequest.BaseResponseListener<GetIndexTabV3.IndexTabV3Data>() {
            @Override
            public void onResponse(BaseRequestData request, int error, String errorMessage, BaseResponse<GetIndexTabV3.IndexTabV3Data> response) {
                if (error == 0) {
                    // Only a successful response overwrites the cache, under the same store and
                    // key read in onViewCreated.
                    String tab_json = JsonUtils.toJson(response.data.list);
                    SharedPrefsStore.getInstance().putString("last_login", "tab_string", tab_json);
                }
            }
        }));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        tabStrip.onPageSelected(position);
        // Starts tracking the newly shown child before ending the previous one, then records the
        // new index. Reselecting the current page does nothing.
        if(fragments!= null && fragments.size() > position && fragments.get(position) != null && currentPage != position){
            ((BaseFragment)fragments.get(position)).trackPageStart();
            ((BaseFragment)fragments.get(currentPage)).trackPageEnd();
            currentPage = position;
        }
    }
    @Override
    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.home_header_tv_search:
                Intent intent = new Intent(activity,SearchActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.anim_no_anim);
                // The analytics event is wrapped because JSONObject.put declares a checked
                // JSONException. A failure is only printed and does not stop navigation.
                try{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("position", "搜索");
                SensorsDataAPI.sharedInstance().track("clickHome",jsonObject);
                }catch(Exception ex){
                    ThrowableExtension.printStackTrace(ex);
                }
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void trackPageStart() {
        super.trackPageStart();
        // Passes this fragment's tracking start on to the pager's current child, so child
        // analytics follow the home page's visibility. trackPageEnd below does the same for the
        // end.
        if(viewPager != null && fragments!= null && fragments.size() > viewPager.getCurrentItem() && fragments.get(viewPager.getCurrentItem()) != null){
            ((BaseFragment)fragments.get(viewPager.getCurrentItem())).trackPageStart();
        }
    }

    @Override
    public void trackPageEnd() {
        super.trackPageEnd();
        if(viewPager != null && fragments!= null && fragments.size() > viewPager.getCurrentItem() && fragments.get(viewPager.getCurrentItem()) != null){
            ((BaseFragment)fragments.get(viewPager.getCurrentItem())).trackPageEnd();
        }
    }
}
