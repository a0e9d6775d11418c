/*
 * Shows the book column list and keeps its VIP header in step with the server. onCreate builds the
 * title bar, the list header and footer, then calls requestBookColumn, whose callback stores
 * columnResponse and posts 1001 or 1002 to mHandler; onLoadSuccess fills the adapter from that
 * data, and onLoadFailed switches loadHelper to its error state. openPermissionSettings turns
 * columnResponse.vip into the header state, the cover avatar and the adapter's list mode. After a
 * purchase broadcast, requestMyBookVip replaces only columnResponse.vip and runs
 * openPermissionSettings again, so every branch there sets its views explicitly.
 */
package com.welrovex.danke.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.BookListAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.global.EmptyStateDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.other.PressFeedbackListener;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetColumnDetailData;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.net.data.GetMyBookVipData;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.selectRound.CircleImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Book column page: a list of books with a header for VIP expiry, renewal and invite, and a fixed
 * footer. It refetches VIP state when a "com.welrovex.danke.refreshbought" broadcast arrives.
 */
public class BookListActivity extends BaseLoadListActivity {
    private RelativeLayout titleLayout;
    private CircleImageView coverImage;
    private ImageView vipStateIcon;
    private ImageView titleLeftIcon;
    private TextView titleLeftText;
    private TextView titleText;
    private View shadowBottom, shadowTop;
    private BookListAdapter adapter;
    /**
     * 书籍专栏数据，含会员信息
     */
    private GetColumnDetailData.GetBookColumnResponse columnResponse;
    /**
     * Ids of columnResponse.items in the same order as the items, rebuilt on every successful load
     * and handed to the adapter next to the books.
     */
    private long itemIds[];
    private TextView expiryText;
    private TextView inviteText;
    private View headerView;
    /**
     * Created with the activity so the same instance registered in onCreate can be unregistered in
     * onDestroy.
     */
    private RefreshReceiver refreshReceiver = new RefreshReceiver();
    /**
     * Set to null in onDestroy, which is why every use below checks for null first.
     */
    private EmptyStateDialog loadHelper;

    /**
     * 启动书单页面
     *
     * @param context
     */
    public static void startBookIndexActivity(Context context) {
        Intent intent = new Intent(context, BookListActivity.class);
        context.startActivity(intent);
        // Only an activity can override its transition, so other contexts start the page with the
        // default animation.
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).overridePendingTransition(R.anim.right_in, R.anim.anim_no_anim);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Runs after finish so the exit uses left_in, the counterpart of the right_in used when
        // the page was opened.
        overridePendingTransition(R.anim.anim_no_anim, R.anim.left_in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        titleLayout = (RelativeLayout) findViewById(R.id.abi_rl_title);
        coverImage = (CircleImageView) findViewById(R.id.abi_iv_cover);
        // Placeholder until openPermissionSettings loads the avatar from columnResponse.vip.
        coverImage.setImageDrawable(ContextCompat.getDrawable(BookListActivity.this, R.mipmap.ic_launcher));
        coverImage.setOnTouchListener(new PressFeedbackListener());
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // columnResponse stays null until the first successful response, so taps before
                // then do nothing.
                if (columnResponse != null) {
                    RechargeBookVipActivity.actionToBookVipActivity(BookListActivity.this, columnResponse.vip);
                }
            }
        });
        shadowTop = findViewById(R.id.shadow_top);
        shadowBottom = findViewById(R.id.shadow_bottom);
        // The two gradients run in opposite directions, one for the strip above the list and one
        // for the strip below.
        ShaderDrawable shaderTop = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        ShaderDrawable shaderBottom = new ShaderDrawable(Color.parseColor("#0015213C"), Color.parseColor("#0615213C"), 0);
        shadowTop.setBackgroundDrawable(shaderTop);
        shadowBottom.setBackgroundDrawable(shaderBottom);
        vipStateIcon = (ImageView) findViewById(R.id.abi_iv_vip_state);
        vipStateIcon.setOnTouchListener(new PressFeedbackListener());
        titleLeftIcon = (ImageView) findViewById(R.id.title_left_icon);
        titleLeftText = (TextView) findViewById(R.id.title_left_text);
        titleText = (TextView) findViewById(R.id.title_text);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BookListActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });
        RoundCornerDrawable shaderTitleBg = new RoundCornerDrawable(Color.parseColor("#f3f5f7"));
        titleText.setBackgroundDrawable(shaderTitleBg);
        loadHelper = new EmptyStateDialog(this, new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View v) {
                // Only the refresh area of the empty view retries; it shows the loading state
                // again before issuing a new request.
                if (v.getId() == R.id.empty_ll_refresh_layout) {
                    if (loadHelper != null) {
                        loadHelper.showLoadingState();
                    }
                    requestBookColumn();
                }
            }
        });
        // Shown at once and kept until onLoadSuccess calls showContent or onLoadFailed calls
        // showErrorState.
        loadHelper.show();
        // initListView must run first because addHeaderAndFooter adds the header and footer to
        // listView. Both are added before setAdapter, which older ListView versions require.
        initListView();
        addHeaderAndFooter();
        requestBookColumn();
        adapter = new BookListAdapter();
        listView.setAdapter(adapter);
        //购买完成后通过广播刷新会员信息
        registerRefreshReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including coming back from the recharge or
        // search pages.
        AnalyticsTracker.trackVisitBook("会员专区",null, null);
    }

    private void addHeaderAndFooter() {
        headerView = LayoutInflater.from(BookListActivity.this).inflate(R.layout.header_book_list, null);
        expiryText = (TextView) headerView.findViewById(R.id.hbil_tv_vip_expiry_date);
        // The header was inflated with no parent, so it gets list layout params here: full width,
        // height of its content.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(layoutParams);
        listView.addHeaderView(headerView);
        RelativeLayout expiryLayout = (RelativeLayout) headerView.findViewById(R.id.hbil_rl_expiry);
        // Expiry box background: a rounded rectangle with a 1 px stroke and 8 dp corners converted
        // to pixels.
        RoundCornerDrawable shaderExpiry = new RoundCornerDrawable(Color.parseColor("#FFF8EB"));
        shaderExpiry.setType(0);
        shaderExpiry.setStrokeWidth(1);
        shaderExpiry.setStrokeColor(Color.parseColor("#1A3B2F00"));
        shaderExpiry.setCorner(CommonUtils.dpToPx(8.0f));
        expiryLayout.setBackground(shaderExpiry);
        inviteText = (TextView) headerView.findViewById(R.id.hbil_tv_vip_invite);
        inviteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackVisitBookShare("听好书","到期提醒");
                ShareReadBookActivity.startShareReadBookActivity(BookListActivity.this, -1L);
            }
        });
        headerView.findViewById(R.id.hbil_tv_vip_renewal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the cover image: renewal needs the vip data from a loaded
                // columnResponse.
                if (columnResponse != null) {
                    RechargeBookVipActivity.actionToBookVipActivity(BookListActivity.this, columnResponse.vip);
                }
            }
        });
        // Added after the header and before the adapter, so it always sits below the last book.
        View footer = LayoutInflater.from(BookListActivity.this).inflate(R.layout.bottom_dixian_footer, null);
        AbsListView.LayoutParams footerLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        footer.setLayoutParams(footerLayoutParams);
        listView.addFooterView(footer);

    }

    /**
     * Requests the column of type "book" and hands the request to addRequest.
     */
    private void requestBookColumn() {
        GetColumnDetailData request = new GetColumnDetailData();
        request.type = "book";
        addRequest(RequestApi.getInstance().getBookColumn(request, new BaseRequest.BaseResponseListener<GetColumnDetailData.GetBookColumnResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorId, String errorMsg, BaseResponse<GetColumnDetailData.GetBookColumnResponse> responseData) {
                // On errorId 0 the data is stored before the message is sent, so code handling
                // 1001 sees the new columnResponse; any other errorId sends 1002 and leaves the
                // previous columnResponse in place.
                if (errorId == 0) {
                    columnResponse = responseData.data;
                    mHandler.sendEmptyMessage(1001);
                } else {
                    mHandler.sendEmptyMessage(1002);
                }
            }
        }));
    }

    private void registerRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.refreshbought");
        registerReceiver(refreshReceiver, intentFilter);
    }

    private void unregisterRefreshReceiver() {
        unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        // Builds itemIds index by index from the items; items with ids 11, 42 and 7 give {11, 42,
        // 7}, so position i in both lists refers to the same book.
        itemIds = new long[columnResponse.items.size()];
        for (int i = 0; i < columnResponse.items.size(); i++) {
            GetHomePageData.HomePageData.BookBean.BookBeanItem item = columnResponse.items.get(i);
            itemIds[i] = item.id;
        }
        adapter.setBooks(columnResponse.items);
        adapter.setCourseIds(itemIds);
        // Applied after the books are set, since it also switches the adapter's list mode.
        openPermissionSettings();
        if (loadHelper != null) {
            loadHelper.showContent();
        }
    }

    /**
     * Three cases. With no vip, the expiry part of the header is left as it is, the invite line is
     * hidden and no avatar is loaded. With an active vip, the list mode is on and the expiry box
     * is shown only when tips is non-empty, otherwise the text falls back to the expiry date. With
     * an expired vip, the box is shown, the text is red and the list mode is off.
     */
    private void openPermissionSettings() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (columnResponse.vip != null) {
            if (!columnResponse.vip.hasExpired) {
                adapter.setListMode(true);
                vipStateIcon.setImageDrawable(ContextCompat.getDrawable(BookListActivity.this, R.drawable.icon_book_vip_light));
                if (TextUtils.isEmpty(columnResponse.vip.tips)) {
                    headerView.findViewById(R.id.hbil_rl_expiry).setVisibility(View.GONE);
                    headerView.findViewById(R.id.hbil_iv_vip_divider).setVisibility(View.GONE);
                    expiryText.setTextColor(Color.parseColor("#FF9C8967"));
                    // expireDate is read as milliseconds since the epoch and formatted as
                    // yyyy-MM-dd in the device's default time zone.
                    expiryText.setText(sdf.format(new Date(columnResponse.vip.expireDate)) + " 到期");
                } else {
                    expiryText.setTextColor(Color.parseColor("#FF9C8967"));
                    expiryText.setText(columnResponse.vip.tips);
                    headerView.findViewById(R.id.hbil_rl_expiry).setVisibility(View.VISIBLE);
                    headerView.findViewById(R.id.hbil_iv_vip_divider).setVisibility(View.VISIBLE);
                }
            } else {
                headerView.findViewById(R.id.hbil_rl_expiry).setVisibility(View.VISIBLE);
                headerView.findViewById(R.id.hbil_iv_vip_divider).setVisibility(View.VISIBLE);
                adapter.setListMode(false);
                vipStateIcon.setImageDrawable(ContextCompat.getDrawable(BookListActivity.this, R.drawable.icon_book_vip_dark));
                expiryText.setTextColor(Color.parseColor("#FFFF4421"));
                expiryText.setText("会员已到期");
            }
        }
        // The invite line appears only for a positive day count; days 7 puts 7 into the text,
        // while 0, a negative count or a missing inviteVip hides it.
        if (columnResponse.vip != null && columnResponse.vip.inviteVip != null && columnResponse.vip.inviteVip.days > 0) {
            inviteText.setVisibility(View.VISIBLE);
            inviteText.setText("邀请好友，免费获得" + columnResponse.vip.inviteVip.days + "天会员");
        } else {
            inviteText.setVisibility(View.GONE);
        }
        if (columnResponse.vip != null) {
            // This can run from the broadcast-triggered request, possibly after the activity has
            // gone, and Glide refuses loads for a destroyed activity.
            if (CommonUtils.isActivityAlive(this)) {
                Glide.with(this).load(columnResponse.vip.avatar).into(coverImage);
            }
            // Replaces the listener set in onCreate; it reads columnResponse.vip when tapped, so
            // it always passes the latest vip.
            coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RechargeBookVipActivity.actionToBookVipActivity(BookListActivity.this, columnResponse.vip);
                }
            });
        }
    }

    @Override
    public void updatMetaChange() {
        super.updatMetaChange();
        // Resets the adapter only once onCreate has created it.
        if (EmptyUtils.isNotEmpty(adapter)) {
            adapter.reset();
        }
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        if (loadHelper != null) {
            loadHelper.showErrorState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerRefreshReceiver in onCreate, so the receiver never outlives the
        // activity.
        unregisterRefreshReceiver();
        // Dismissed and detached before being set to null, which stops the retry listener and load
        // callbacks from using it.
        if (EmptyUtils.isNotEmpty(loadHelper)){
            loadHelper.dismissDialog();
            loadHelper.detachActivity();
            loadHelper = null;
        }
    }

    /**
     * Inner class so it can call requestMyBookVip on this activity.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welrovex.danke.refreshbought".equals(action)) {
                // A missing extra reads as -1, so only a positive BOOKVIP value triggers a
                // refetch.
                long bookVip = intent.getLongExtra("BOOKVIP", -1);
                if (bookVip > 0) {
                    requestMyBookVip();
                }
            }
        }
    }

    private void requestMyBookVip() {
        addRequest(RequestApi.getInstance().getMyBookVip(new GetMyBookVipData(), new BaseRequest.BaseResponseListener<BookVip>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int i, String s, BaseResponse<BookVip> baseResponse) {
                // Skipped before the first column load succeeds, because only the vip field is
                // replaced and the items must already be there.
                if (i == 0 && baseResponse.data != null && columnResponse != null) {
                    columnResponse.vip = baseResponse.data;
                    // View updates are posted to mHandler instead of being made inside the network
                    // callback.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            openPermissionSettings();
                        }
                    });
                }
            }
        }));
    }

    @Override
    protected boolean isRefreshEnabled() {
        // Refresh is reported as off to the base class; a reload goes through the retry in the
        // empty view.
        return false;
    }

    /**
     * 屏幕上是否显示积分小容器
     *
     * @return true 是，显示  false 否，隐藏
     */
    @Override
    public boolean pointCountNeedShow() {
        return true;
    }
}
