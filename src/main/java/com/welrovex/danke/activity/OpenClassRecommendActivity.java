/*
 * Shows open classes split into tabs: one tab for all classes followed by one per tag fetched from
 * the server. onCreate reads the title passed by the static launcher, builds the views, wraps the
 * content in an empty view and calls loadTags. The response stores tagList and posts 1001 or 1002
 * on mHandler, and the overridden onLoadSuccess builds one OpenClassFragment per tab and binds the
 * pager to the tab strip, while onLoadFailed shows the failure state. Page-change callbacks are
 * forwarded to the tab strip, and a visit event is recorded on every resume.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.fragment.OpenClassFragment;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetOpenClassRecommendData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.tabscroll.PagerSlidingTabStrip;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OpenClassRecommendActivity extends BaseLoadListActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager viewPager;

    private TextView titleText;// 标题
    private LinearLayout titleLeft;// 标题左侧

    private PagerSlidingTabStrip tabStrip;

    private List<String> tabTitles;
    /**
     * Created once with the activity; setupPages appends to it and the pager adapter is built from
     * it.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private GetOpenClassRecommendData recommendParams;

    private EmptyView emptyView;
    private BaseRequest<BaseResponseData> recommendRequest;
    private FragmentListPagerAdapter pagerAdapter;
    private ArrayList<String> tagList;
    private String title;

    /**
     * The title travels as the "title" extra, the same key onCreate reads back.
     */
    public static void startOpenClassRecommendActivity(Context context,String title) {
        Intent intent = new Intent(context, OpenClassRecommendActivity.class);
        intent.putExtra("title",title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openclass_recommend);
        // Read before initView, which writes it into the title view.
        title = getIntent().getStringExtra("title");
        initView();

        titleLeft.setOnClickListener(this);

        recommendParams = new GetOpenClassRecommendData();

        emptyView = new EmptyView(this);
        emptyView.wrapView(findViewById(android.R.id.content));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                // Only a tap on the refresh layout retries the tag load; other taps on the empty
                // view are ignored.
                if (view.getId() == R.id.empty_ll_refresh_layout) {
                    loadTags();
                }
            }
        });
        loadTags();
    }

    private void loadTags() {
        // State 3 is set before each request, including retries from the empty view; onLoadSuccess
        // later sets 2 and onLoadFailed sets 4.
        emptyView.setState(3);
        recommendRequest = RequestApi.getInstance().getOpenClassTags(recommendParams, new BaseRequest.BaseResponseListener<GetOpenClassRecommendData.OpenClassRecommendData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int returnCode, String errorMsg, BaseResponse<GetOpenClassRecommendData.OpenClassRecommendData> response) {
                if (returnCode == 0) {
                    // Only the tag names are kept here; the pages themselves are built later in
                    // onLoadSuccess, not in this network callback.
                    tagList = response.data.list;
                    mHandler.sendEmptyMessage(1001);

                } else {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1002;
                    if (errorMsg != null && errorMsg.length() > 0) {
                        msg.obj = errorMsg;
                    } else {
                        msg.obj = "加载失败";
                    }
                    mHandler.sendMessage(msg);
                }
            }
        });
        addRequest(recommendRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracking runs on every resume, not just the first, and any exception from building or
        // sending the event is logged instead of interrupting onResume.
        try {
            JSONObject jsonObject = new JSONObject();
            SensorsDataAPI.sharedInstance().track("visitFreeCourse", jsonObject);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        // Pages are built only after the tags arrive, because the tab count depends on tagList.
        setupPages();
        emptyView.setState(2);
    }

    private void setupPages() {
        Paint mPaint = new Paint();
        mPaint.setTextSize(CommonUtils.dpToPx(15.0F));
        tabTitles = new ArrayList<>();
        //添加全部
        Bundle bundle = new Bundle();
        // A null tagName marks the leading tab, which is not tied to any tag; each later tab
        // carries its own tag name under the same key.
        bundle.putString("tagName", null);
        OpenClassFragment openClassFragment = OpenClassFragment.newInstance(bundle);
        fragments.add(openClassFragment);
        tabTitles.add("全部");
        boolean isCenter = false;
        int tagListSize = tagList.size();
        for (int i = 0; i < tagListSize; i++) {
            String tagName = tagList.get(i);
            bundle = new Bundle();
            bundle.putString("tagName", tagName);
            openClassFragment = OpenClassFragment.newInstance(bundle);
            fragments.add(openClassFragment);
            tabTitles.add(tagName);
        }
        // Tabs are the tags plus the leading all tab; with 3 tags there are 4 tabs and
        // setShouldExpand receives true, while with 5 tags there are 6 tabs and it receives false.
        if (tagListSize + 1 <= 5) {
            isCenter = true;
        }
        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        pagerAdapter.setTitleList(tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setShouldExpand(isCenter);
        // Colors are assigned before setViewPager, so they are in place when the strip is bound to
        // the pager.
        tabStrip.selectedTabTextColor = Color.parseColor("#FFAF0A");
        tabStrip.tabTextColor = Color.parseColor("#999999");
        tabStrip.setViewPager(viewPager);
        // Registering this activity makes the three page callbacks below pass every scroll,
        // selection and scroll-state change on to the strip.
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        emptyView.setState(4);
    }

    private void initView() {
        titleText = (TextView) findViewById(R.id.title_text);
        // title was read in onCreate before this call; a missing extra leaves it null, which shows
        // an empty title.
        titleText.setText(title);
        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.alr_rsts_tab);
        viewPager = (ViewPager) findViewById(R.id.alr_vp);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()){
            // Only the back area is handled; tracking runs after the switch for any clicked view.
            case R.id.title_left:
                onBackPressed();
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        tabStrip.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }
}
