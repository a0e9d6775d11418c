/*
 * Shows a reading-club package in two tabs, an introduction and a catalogue, with a purchase bar
 * at the bottom until the package is bought. Loading is a chain of two requests: the reading data
 * first, then the detail of the package it names. Each network callback posts a message to the
 * weak handler, and handleMessage does the view work on that thread: 0 builds the tabs and bar,
 * and -1 switches the empty view. Messages 103 and 104 finish an order, either by reporting a free
 * purchase or by opening the payment screen. A broadcast receiver rebuilds or reloads the screen
 * after a purchase or a user change.
 */
package com.welrovex.danke.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.fragment.CompoentsFragment;
import com.welrovex.danke.fragment.DankeReadingCoursesFragment;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.PackagePurchaseDialog;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetPackageDetailData;
import com.welrovex.danke.net.data.GetReadingData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.tabscroll.PagerSlidingTabStrip;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.NoneScrollViewPager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

public class DankeReadingActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        MessageHandlerCallback {
    private ArrayList<String> titles = new ArrayList<String>();
    private PagerSlidingTabStrip tabStrip;
    private NoneScrollViewPager viewPager;
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private RefreshReceiver refreshReceiver;
    private EmptyView emptyView;
    private GetReadingData.GetReadingResponseData readingData;
    private GetPackageDetailData.PackageDetailResponse packageDetail;
    private FrameLayout bottomButtonFrame;
    private TextView bottomButton;
    private int[] minMargins = new int[]{
            0, 0
    };
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);
    private OrdersUnionData.OrdersUnionResponse ordersResponse;

    public static void actionToDankeReadingActivity(Context context) {
        Intent intent = new Intent(context, DankeReadingActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void handleMessage(android.os.Message msg) {
        // Messages 0 and -1 come from the two load callbacks; 103 and 104 handle the result of an
        // order.
        switch (msg.what) {
            // A failure in either request lands here. The retry click on the empty view resets it
            // to state 3 and reloads.
            case -1:
                emptyView.setState(4);
                break;

            case 0:
                emptyView.setState(2);
                animatePointCountIn();
                break;

            case 103: {
                // For both order results, the popup is dismissed first if one is showing.
                if (commonPopUp != null) {
                    commonPopUp.dismiss();
                }
                // A free order skips the payment screen. The trade number is built from the
                // package id, so id 42 gives "PACKAGE_42", and notifyBought then reports the
                // purchase.
                if (ordersResponse.isFree) {
                    //此订单为免费订单，发生支付通知
                    PayManager.getInstance().setOutTradeNo("PACKAGE_" + packageDetail.id);
                    PayManager.getInstance().notifyBought();
                    return;
                }
                // A paid order opens the payment screen with the order and the package price, id
                // and title. The teacher name is passed empty.
                Intent intent = new Intent(this, PayActivity.class);
                intent.putExtra("order", ordersResponse);
                intent.putExtra("itemType", "PACKAGE");
                intent.putExtra("itemPrice", packageDetail.price);
                intent.putExtra("itemId", packageDetail.id);
                intent.putExtra("title", packageDetail.title);
                intent.putExtra("teacherName", "");
                startActivity(intent);

                break;
            }
            case 104: {
                if (commonPopUp != null) {
                    commonPopUp.dismiss();
                }
                T.showShort(this, (String) msg.obj);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_danke_reading);
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText("知行读书会");

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        findViewById(R.id.title_divider).setVisibility(View.GONE);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.as_tab);
        viewPager = (NoneScrollViewPager) findViewById(R.id.fb_nsvp_viewpager);
        bottomButtonFrame = (FrameLayout) findViewById(R.id.frame_btn);
        bottomButton = (TextView) findViewById(R.id.tv_btn);
        tabStrip.selectedTabTextColor = Color.parseColor("#FFAF0A");
        tabStrip.tabTextColor = Color.parseColor("#999999");

        titles.add("简介");
        titles.add("目录");

        emptyView = new EmptyView(this);
        emptyView.wrapView(viewPager);
        emptyView.setState(3);
        // Retry restarts at the step that failed. With no reading data it runs the whole chain
        // again; otherwise it only refetches the package detail.
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View v) {
                emptyView.setState(3);
                if (readingData == null) {
                    loadReadingData();
                } else {
                    loadPackageDetail(readingData.packageId);
                }
            }
        });
        // The receiver is registered once per onCreate and released in onDestroy, so the two calls
        // must stay paired.
        loadReadingData();
        refreshReceiver = new RefreshReceiver();
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.welrovex.danke.refreshbought");
        intentfilter.addAction("com.welrovex.danke.changeuser");
        registerReceiver(refreshReceiver, intentfilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
    }

    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    /**
     * Stores the chosen tab index under "last_reading_item" in the "last_login" store;
     * animatePointCountIn reads it back to reopen the same tab.
     */
    public void onPageSelected(int position) {
        tabStrip.onPageSelected(position);
        SharedPrefsStore.getInstance().putInt("last_login", "last_reading_item",
                position);
        // Checks the list size and the entry before casting. (current + 1) % 2 picks the other of
        // the two tabs, so landing on tab 1 ends tracking for tab 0, and landing on 0 ends it for
        // 1.
        if (fragments != null && fragments.size() > viewPager.getCurrentItem()
                && fragments.get(viewPager.getCurrentItem()) != null) {
            ((BaseFragment) fragments.get(viewPager.getCurrentItem())).trackPageStart();
            ((BaseFragment) fragments.get((viewPager.getCurrentItem() + 1) % 2)).trackPageEnd();
        }
    }

    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }

    /**
     * On success this stores readingData before chaining to loadPackageDetail, because the retry
     * click and the receiver test that field to choose which step to rerun.
     */
    private void loadReadingData() {
        RequestApi.getInstance().getReading(new GetReadingData(),
                new BaseRequest.BaseResponseListener<GetReadingData.GetReadingResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int errorCode, String msg, BaseResponse<GetReadingData.GetReadingResponseData> response) {
                        if (errorCode == 0) {
                            readingData = response.data;
                            loadPackageDetail(readingData.packageId);
                        } else {
                            handler.sendEmptyMessage(-1);
                        }
                    }
                });
    }

    /**
     * Success stores packageDetail before posting 0, since the build step on message 0 reads it
     * together with readingData.
     */
    private void loadPackageDetail(final long packageId) {
        GetPackageDetailData getPackageDetailData = new GetPackageDetailData();
        getPackageDetailData.packageId = packageId;
        RequestApi.getInstance().getPackageDetail(getPackageDetailData,
                new BaseRequest.BaseResponseListener<GetPackageDetailData.PackageDetailResponse>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int errorCode, String msg, BaseResponse<GetPackageDetailData.PackageDetailResponse> response) {
                        if (errorCode == 0) {
                            packageDetail = response.data;
                            handler.sendEmptyMessage(0);
                        } else {
                            handler.sendEmptyMessage(-1);
                        }
                    }
                });
    }

    /**
     * Needs both readingData and packageDetail to be set. It runs on message 0 and again after a
     * purchase broadcast. Each run clears and recreates both fragments and a new adapter, so
     * repeated calls replace the tabs rather than adding to them.
     */
    private void animatePointCountIn() {
        fragments.clear();
        CompoentsFragment compoentsFragment = new CompoentsFragment();
        compoentsFragment.setPageItems(readingData.desc);
        fragments.add(compoentsFragment);
        DankeReadingCoursesFragment dankeReadingCoursesFragment = DankeReadingCoursesFragment.newInstance(readingData.afterStartItems, readingData.beforeStartItems, packageDetail.hasBought);
        fragments.add(dankeReadingCoursesFragment);

        FragmentListPagerAdapter pageAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        pageAdapter.setTitleList((List) titles);
        viewPager.setAdapter(pageAdapter);
        // The default is 0 when nothing is saved. Values other than 0 or 1 leave the pager on
        // whatever item the new adapter starts at.
        int type = SharedPrefsStore.getInstance().getInt("last_login", "last_reading_item", 0);
        if (type == 1) {
            viewPager.setCurrentItem(1);
        } else if (type == 0) {
            viewPager.setCurrentItem(0);
        }
        tabStrip.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);

        // Index 1 of minMargins is the bottom space kept clear for the bar: 0 once bought, and
        // 65dp while the bar shows.
        if (packageDetail.hasBought) {
            minMargins[1] = 0;
            bottomButtonFrame.setVisibility(View.GONE);
        } else {
            minMargins[1] = CommonUtils.dpToPx(65.0F);
            bottomButtonFrame.setVisibility(View.VISIBLE);
            String rightText = "";
            // The guard on originalPrice keeps the division below from using a zero or negative
            // base.
            if (packageDetail.originalPrice > 0) {
                // The saving is rounded down by the int cast. For example, price 6000 against
                // original 10000 gives 100 - 60 = 40 and the text " 节省40%". A price at or above
                // the original gives 0 or less, and no saving text is shown.
                long percent = (int) (100.0F - packageDetail.price * 100.0F / packageDetail.originalPrice);
                if (percent > 0) {
                    rightText = " 节省" + percent + "%";
                }
            }
            // A zero or negative price shows only the free label and drops the saving text.
            if (packageDetail.price <= 0) {
                bottomButton.setText("免费");
            } else {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                String tip = "¥" + CommonUtils.formatCentsToYuan((double) packageDetail.price) + " 一键购买";
                builder.append(tip);
                // start marks the end of the price text, so the smaller size and lighter colour
                // cover only the saving suffix. When there is no saving, the spans are empty.
                int start = builder.length();
                AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.size_12sp));
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#ffd1b3"));
                builder.append(rightText);
                builder.setSpan(absoluteSizeSpan, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(foregroundColorSpan, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bottomButton.setText(builder);
            }
            bottomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // Only a stored, non-empty login token opens the purchase dialog; otherwise
                    // the user is sent to the login screen first.
                    String token = SharedPrefsStore.getInstance().getString("last_login", "token", "");
                    if (token != null && token.length() > 0) {
                        new PackagePurchaseDialog(DankeReadingActivity.this, packageDetail).showDialog();
                    } else {
                        Intent intent0 = new Intent(DankeReadingActivity.this, LoginFirstActivity.class);
                        startActivity(intent0);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        // Runs after minMargins[1] is updated, so the play window is laid out with the current
        // bottom space.
        layoutPlayWindow();
    }

    /**
     * Returns the live array rather than a copy. Index 0 is never changed in this class, and index
     * 1 is set in animatePointCountIn.
     */
    public int[] getMinMargins() {
        return minMargins;
    }

    /**
     * A purchase broadcast for the shown package marks it bought and rebuilds the screen, which
     * hides the buy bar. A missing id defaults to -1 and never matches. A user change refetches
     * from the earliest step that has no data yet.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if ("com.welrovex.danke.refreshbought".equals(intent.getAction())) {
                long packageId = intent.getLongExtra("PACKAGE", -1L);
                if (packageDetail != null && packageId == packageDetail.id) {
                    packageDetail.hasBought = true;
                    animatePointCountIn();
                }
            } else if ("com.welrovex.danke.changeuser".equals(intent.getAction())) {
                if (readingData != null) {
                    loadPackageDetail(readingData.packageId);
                } else {
                    loadReadingData();
                }
            }
        }
    }
}
