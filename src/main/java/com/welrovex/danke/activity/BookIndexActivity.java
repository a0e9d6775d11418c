/*
 * Shows the book home screen: a header image, a VIP strip, a search box and three tabbed fragment
 * pages under a title bar that fades from transparent to white as the page scrolls. onCreate wires
 * the views, pull-to-refresh and scroll listeners, shows a loading dialog and calls loadBookIndex.
 * That request's callback stores the response in bookIndex and sends message 0 or -1 to the
 * handler, and handleMessage then rebuilds the fragments, tab titles and VIP strip, or shows the
 * error state. A broadcast receiver registered in onCreate and removed in onDestroy reloads the
 * index or forwards study-start events to the first two fragments.
 */
package com.welrovex.danke.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.fragment.BookRecommendsFragment;
import com.welrovex.danke.fragment.BookThemesFragment;
import com.welrovex.danke.fragment.BooksFragment;
import com.welrovex.danke.global.EmptyStateDialog;
import com.welrovex.danke.global.FreeBookVipDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetColumnDetailData;
import com.welrovex.danke.net.data.GetMyBookVipData;
import com.welrovex.danke.other.EmptyRefreshListener;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.tabscroll.PagerSlidingTabStrip;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.NoneScrollViewPager;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableLayout;
import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.impl.ScrollBoundaryDeciderAdapter;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

import org.json.JSONObject;

public class BookIndexActivity extends BaseActivity implements ViewPager.OnPageChangeListener, MessageHandlerCallback {
    private NoneScrollViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private RelativeLayout titleLayout;
    private ImageView leftIcon;
    private TextView leftText;
    private LinearLayout searchLayout;
    private TextView searchText;
    private ImageView rightIcon;
    private View shadowTop;
    private View shadowBottom;
    private ImageView vipIcon;
    private TextView vipStateText;
    private TextView vipBuyText;
    private LinearLayout vipLayout;
    private TextView vipText;
    private SmartRefreshLayout refreshLayout;

    /**
     * Set when each index request starts, so handleMessage can measure how long the load took and
     * hold the refresh header for at least about one second in total.
     */
    private long lastLoadTime = 0;
    /**
     * Built with this activity, which implements MessageHandlerCallback; the index request sends
     * what 0 (success) or -1 (failure) through it, and handleMessage acts on those codes.
     */
    private final Handler handler = new HandlerHolder.WeakHandler(this);
    private EmptyStateDialog pageStateController;
    /**
     * Empty until the first successful load, then holds exactly three pages in tab order (themes,
     * all books, recommendations); handleMessage clears and refills it on every successful load.
     */
    private final ArrayList<BaseFragment> fragments = new ArrayList<>();
    private ScrollableLayout scrollLayout;
    /**
     * Null until the first successful index response; loadVipInfo may later fill in its vip field
     * when the response came without one.
     */
    private GetColumnDetailData.GetBookIndexResponse bookIndex;
    /**
     * Last scroll position seen by the scroll listener, used to tell scrolling up from scrolling
     * down.
     */
    private int scrollOffset = 0;

    /**
     * Opens this screen with a slide-in animation; the transition is only overridden when the
     * caller is an AppCompatActivity, since a plain Context has no pending transition to change.
     */
    public static void startBookIndexActivity(Context context){
        Intent intent = new Intent(context,BookIndexActivity.class);
        context.startActivity(intent);
        if(context instanceof AppCompatActivity){
            ((AppCompatActivity)context).overridePendingTransition(R.anim.right_in, R.anim.anim_no_anim);
        }
    }
    /**
     * Looks up the platform's status_bar_height dimension by name and returns it in pixels; used
     * to size the title bar and the scroll spacing below it.
     */
    private static int getStatusBarHeight(Context context){
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }

    private final ActionReceiver actionReceiver = new ActionReceiver();
    /**
     * Handles the three actions added in registerActionReceiver, all delivered while the activity
     * is alive.
     */
    private class ActionReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // A purchase broadcast only triggers a reload when it carries a positive BOOKVIP
            // value; a missing extra reads as -1 and is ignored.
            if("com.welrovex.danke.refreshbought".equals(intent.getAction())){
                if(intent.getLongExtra("BOOKVIP",-1)>0){
                    loadBookIndex();
                }
            }else if("com.welrovex.danke.changeuser".equalsIgnoreCase(intent.getAction())){
                // A user change always reloads, so the VIP strip and content match the new
                // account.
                loadBookIndex();
            }else if("com.welrovex.danke.startstudy".equalsIgnoreCase(intent.getAction())){
                //标记最近开始学习的内容
                String type = intent.getStringExtra("type");
                long albumId = intent.getLongExtra("albumId",-1);
                long courseId = intent.getLongExtra("courseId",-1);
                String url = intent.getStringExtra("url");
                // Only these four content types are tracked as latest-started books here; any
                // other type is ignored.
                if(!"BOOK".equalsIgnoreCase(type)&&!"THEME_BOOK".equalsIgnoreCase(type)
                        &&!"THEME_RECOMMEND".equalsIgnoreCase(type)&&!"RECOMMEND".equalsIgnoreCase(type)){
                    return;
                }
                // Before the first successful load there are no pages to mark; once filled the
                // list always holds three entries, so indexes 0 and 1 exist.
                if(fragments.isEmpty()){
                    return;
                }
                if(fragments.get(0) instanceof BookThemesFragment){
                    ((BookThemesFragment)fragments.get(0)).markLatestBook(albumId,courseId,url);
                }
                if(fragments.get(1) instanceof BooksFragment){
                    ((BooksFragment)fragments.get(1)).markLatestBook(albumId,courseId,url);
                }
            }
        }
    }
    /**
     * Closes with the reverse of the entry animation used by startBookIndexActivity.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_no_anim,R.anim.left_in);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView because it changes window flags and system UI visibility
        // for the translucent status bar.
        setupWindow();
        setContentView(R.layout.activity_book_index);
        viewPager = (NoneScrollViewPager) findViewById(R.id.abi_view_pager);//初始化view pager
        viewPager.addOnPageChangeListener(this);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.abi_tab);//初始化标题 tab
        tabStrip.selectedTabTextColor=Color.parseColor("#D7B463");
        tabStrip.tabTextColor=Color.parseColor("#333333");
        tabStrip.setIndicatorColor(Color.parseColor("#D7B463"));
        tabStrip.setIndicatorHeight(CommonUtils.dpToPx(3));
        titleLayout = (RelativeLayout) findViewById(R.id.abi_rl_title);//获取title区域
        rightIcon = (ImageView) findViewById(R.id.title_right);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.ptr_frame);//获取下拉刷新的组建
        // Pull-to-refresh simply reruns loadBookIndex; handleMessage ends the refresh animation
        // when the result arrives.
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadBookIndex();
            }
        });
        Glide.with(this).load("file:///android_asset/message.gif").into(rightIcon);//用glide加载图片
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Feedback opens only after an index response with a non-empty feedbackUrl;
                // otherwise the tap is only tracked.
                if(bookIndex != null && !TextUtils.isEmpty(bookIndex.feedbackUrl)){//设置点击意见反馈
                    CommonBrowseActivity.startCommonBrowseActivity(BookIndexActivity.this, bookIndex.feedbackUrl, "意见反馈");
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        shadowTop = findViewById(R.id.shadow_top);//设置title阴影
        shadowBottom = findViewById(R.id.shadow_bottom);
        ShaderDrawable d1 = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        ShaderDrawable d2 = new ShaderDrawable(Color.parseColor("#0015213C"), Color.parseColor("#0615213C"), 0);
        shadowTop.setBackgroundDrawable(d1);
        shadowBottom.setBackgroundDrawable(d2);
        leftIcon = (ImageView) findViewById(R.id.title_left_icon);
        leftText = (TextView) findViewById(R.id.title_left_text);
        searchLayout = (LinearLayout) findViewById(R.id.abi_ll_search);
        searchText = (TextView) findViewById(R.id.abi_tv_search);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {

                // The analytics event is best effort: a JSON or tracking failure is printed and
                // the search screen still opens.
                try {
                    JSONObject tip = new JSONObject();
                    tip.put("position", "搜索");
                    SensorsDataAPI.sharedInstance().track(
                            "clickBookHome",tip
                    );
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                Intent intent = new Intent(BookIndexActivity.this,SearchActivity.class);
                startActivity(intent);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });//设置搜索框的属性
        RoundCornerDrawable d = new RoundCornerDrawable(Color.WHITE);
        searchLayout.setBackgroundDrawable(d);
        // From API 19 the window draws under the status bar, so the title bar grows by the status
        // bar height on top of its 45dp, and the top shadow is pushed below both the title bar and
        // the 48dp under it.
        if (Build.VERSION.SDK_INT >=19){
            ((FrameLayout.LayoutParams)titleLayout.getLayoutParams()).height = getStatusBarHeight(this) + CommonUtils.dpToPx(45);//设置 title区域的高度
            ((FrameLayout.LayoutParams)shadowTop.getLayoutParams()).topMargin = getStatusBarHeight(this) + CommonUtils.dpToPx(45) + CommonUtils.dpToPx(48);//调整阴影的位置
        }
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                onBackPressed();//title区域左边的返回键
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        vipIcon = (ImageView) findViewById(R.id.abi_iv_vip_icon);//设置vip区域
        vipStateText = (TextView) findViewById(R.id.abi_tv_vip_state);
        vipBuyText = (TextView) findViewById(R.id.abi_tv_vip_buy);
        vipLayout = (LinearLayout) findViewById(R.id.abi_ll_vip);
        vipText = (TextView) findViewById(R.id.abi_tv_vip);
        findViewById(R.id.abi_tv_column_introduce).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CommonBrowseActivity.startCommonBrowseActivity(BookIndexActivity.this, UserSessionManager.avatarUrl+"books/intro","");
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });//点击专栏介绍进入
        ImageView titleImage = (ImageView) findViewById(R.id.abi_iv_title);//设置头图
        // Header image height keeps a 208:375 ratio of the first value from getScreenSize; for
        // example 750 gives 750*208/375 = 416 px.
        int height = CommonUtils.getScreenSize()[0]*208/375;
        titleImage.getLayoutParams().height = height;
        scrollLayout = (ScrollableLayout) findViewById(R.id.abi_scrollable);
        // Reserves space equal to the title bar height so scrolled content stops under the title
        // bar instead of behind the status bar.
        scrollLayout.addSpace(CommonUtils.dpToPx(45) + getStatusBarHeight(this));
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int y, int h) {
                // Calls onScrollDown when y shrinks and onScrollUp when it grows, then records y;
                // an unchanged y calls neither.
                if(scrollOffset > y){
                    onScrollDown();
                    scrollOffset = y;
                }else if(scrollOffset < y){
                    onScrollUp();
                    scrollOffset = y;
                }
                // Maps scroll distance to a background alpha that reaches 255 at 50dp. For
                // example, if 50dp is 150 px and y is -60, alpha is 60*255/150 = 102, hex "66",
                // colour "#66ffffff".
                int alpha = Math.abs(y)*255/CommonUtils.dpToPx(50);
                if(alpha<=255){//设置title区域的透明度
                    String string = Integer.toHexString(alpha);
                    // Pads single-digit hex values so the colour string always has eight digits;
                    // alpha 10 gives "a", which becomes "0a".
                    if(string.length()==1){
                        string = "0" + string;
                    }
                    titleLayout.setBackgroundColor(Color.parseColor("#"+string+"ffffff"));
                    // Above 120 the background is mostly white, so dark text and icons are used;
                    // at or below it the light variants stay readable over the header image.
                    if(alpha>120){
                        setTitleDarkStyle();
                    }else {
                        setTitleLightStyle();
                    }
                }else{
                    // Beyond 50dp of scroll the alpha would exceed 255 and no longer fit two hex
                    // digits, so plain white is set directly.
                    titleLayout.setBackgroundColor(Color.WHITE);
                    setTitleDarkStyle();
                }
            }
        });
        refreshLayout.setOnMultiPurposeListener(new EmptyRefreshListener() {
            @Override
            public void onHeaderMoving(RefreshHeader refreshHeader, boolean isDragging, float percent, int offset, int headerHeight, int maxDragHeight) {
                // Freezes the scrollable layout while the refresh header is pulled out, so a pull
                // gesture does not also scroll the content; it is enabled again once the header
                // offset returns to 0.
                scrollLayout.setEnabled(offset==0);
            }

        });
        refreshLayout.setScrollBoundaryDecider(new ScrollBoundaryDeciderAdapter() {
            @Override
            public boolean canRefresh(View view) {
                // Pull-to-refresh may start only when the scrollable layout reports it is at a
                // point where refreshing is allowed.
                return scrollLayout.canPtr();
            }
        });
        pageStateController = new EmptyStateDialog(this, new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                // Only the empty view's refresh element retries; it switches the dialog back to
                // loading before requesting again.
                if (view.getId() == R.id.empty_ll_refresh_layout) {
                    if(pageStateController != null) {
                        pageStateController.showLoadingState();
                    }
                    loadBookIndex();
                }
            }
        });
        // The loading state is shown before the first request, and handleMessage later swaps it
        // for content or the error state.
        pageStateController.show();
        loadBookIndex();
        registerActionReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackVisitBook("首页",null,null);
    }

    @Override
    public boolean pointCountNeedShow() {
        return true;
    }
    //加载接口
    private void loadBookIndex(){
        // Records the start time that handleMessage uses to compute the remaining refresh-header
        // delay.
        lastLoadTime = System.currentTimeMillis();
        GetColumnDetailData getData = new GetColumnDetailData();
        getData.type = "book/v3";
        addRequest(RequestApi.getInstance().getBookIndex(getData, new BaseRequest.BaseResponseListener<GetColumnDetailData.GetBookIndexResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String error, BaseResponse<GetColumnDetailData.GetBookIndexResponse> response) {
                // A non-zero result code leaves bookIndex unchanged, so a failed refresh keeps
                // showing the previous data under the error state.
                if(resultCode == 0) {
                    bookIndex = response.data;
                    handler.sendEmptyMessage(0);
                }else{
                    handler.sendEmptyMessage(-1);
                }
            }
        }));
    }
    //注册广播，更新内容
    private void registerActionReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.refreshbought");
        filter.addAction("com.welrovex.danke.changeuser");
        filter.addAction("com.welrovex.danke.startstudy");
        // Paired with unregisterActionReceiver in onDestroy; the receiver is registered once per
        // onCreate.
        registerReceiver(actionReceiver,filter);
    }
    //注销广播
    private void unregisterActionReceiver(){
        unregisterReceiver(actionReceiver);
    }
    //更新会员区域视图
    private void updateVipView(){
        // Logged-in users see their VIP status, and anyone else sees a login prompt that opens the
        // login screen.
        if(UserSessionManager.getInstance().isLoggedIn()) {//已经登陆
            // Without VIP data the strip is left as it was; loadVipInfo calls this again once the
            // data arrives.
            if(bookIndex==null||bookIndex.vip==null){
                return;
            }
            vipStateText.setVisibility(View.VISIBLE);
            vipBuyText.setVisibility(View.VISIBLE);
            vipText.setText("听好书会员"+" | ");
            ((LinearLayout.LayoutParams)vipText.getLayoutParams()).rightMargin=0;
            // Expired membership uses the gray style and an expiry label; active membership uses
            // the yellow style and shows the remaining days, for example leftDays 5 gives "剩余5天".
            if (bookIndex.vip.hasExpired) {//过期了
                vipText.setTextColor(Color.parseColor("#333333"));
                vipBuyText.setTextColor(Color.parseColor("#333333"));
                vipIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_book_index_vip_expired));
                vipLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_book_index_vip_gray));
                vipStateText.setTextColor(Color.parseColor("#F84034"));
                vipStateText.setText("已到期");
            } else {
                vipText.setTextColor(Color.parseColor("#644f1c"));
                vipBuyText.setTextColor(Color.parseColor("#644f1c"));
                vipIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_book_index_vip_normal));
                vipLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_book_index_vip_yellow));
                vipStateText.setTextColor(Color.parseColor("#725E2A"));
                vipStateText.setText("剩余" + bookIndex.vip.leftDays + "天");
            }
            // This listener is only attached when bookIndex.vip is non-null, which openRechargeVip
            // relies on when it passes the vip object on.
            vipLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {//点击购买会员
                    openRechargeVip();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }else{//未登陆
            vipText.setTextColor(Color.parseColor("#644f1c"));
            vipBuyText.setTextColor(Color.parseColor("#644f1c"));
            // The state and buy labels are hidden here and made visible again in the logged-in
            // branch.
            vipStateText.setVisibility(View.GONE);
            vipBuyText.setVisibility(View.GONE);
            vipText.setText("登录领取7天听好书会员");
            ((LinearLayout.LayoutParams)vipText.getLayoutParams()).rightMargin= CommonUtils.dpToPx(10);
            vipIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_book_index_vip_normal));
            vipLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_book_index_vip_yellow));
            vipLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    LoginFirstActivity.startLoginFirstActivity(BookIndexActivity.this);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }
    private void openRechargeVip() {
        // Tracking failures are printed and do not stop the recharge screen from opening.
        try {
            JSONObject tip = new JSONObject();
            tip.put("position", "个人信息");
            SensorsDataAPI.sharedInstance().track(
                    "clickBookHome",tip
            );
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        RechargeBookVipActivity.actionToBookVipActivity(this,bookIndex.vip);
    }

    @Override
    public void handleMessage(Message msg) {
        // Elapsed time since the request started; the header stays open for the rest of one
        // second, so a 300 ms load waits 700 ms and a 1500 ms load finishes at once.
        int v = (int)(System.currentTimeMillis() - lastLoadTime);
        refreshLayout.finishRefresh(Math.max(1000 - v,0));
        if(msg.what == 0){
            if(bookIndex.search!=null&&!TextUtils.isEmpty(bookIndex.search.defaultText)){
                searchText.setText(bookIndex.search.defaultText);
            }
            // Builds fresh pages on every successful load; the themes page is told whether the
            // membership has expired when VIP data is present.
            BookThemesFragment f1 = new BookThemesFragment();
            if(bookIndex.vip!=null){
                f1.setDefaultShowFlag(bookIndex.vip.hasExpired);
            }
            BooksFragment f2 = new BooksFragment();
            BookRecommendsFragment f3 = new BookRecommendsFragment();
            fragments.clear();
            fragments.add(f1);
            fragments.add(f2);
            fragments.add(f3);
            // The current tab index is read before the new adapter resets the pager and is
            // restored afterwards, so a refresh stays on the same tab.
            int current = viewPager.getCurrentItem();
            FragmentListPagerAdapter adapter = new FragmentListPagerAdapter<>(getSupportFragmentManager(), fragments);
            viewPager.setAdapter(adapter);
            // The middle tab title shows the total book count from the response, for example
            // "全部书籍(120)" for a count of 120.
            adapter.setTitleArray(new String[]{"主题书单","全部书籍("+bookIndex.totalCount+")","推荐内容"});
            tabStrip.setViewPager(viewPager);
            // The scrollable layout must track the scrolling page of the visible tab; it starts on
            // the first page, and onPageSelected changes it on each tab switch.
            scrollLayout.getHelper().setCurrentScrollableContainer((ScrollableHelper.ScrollableContainer) fragments.get(0));
            viewPager.setCurrentItem(current);
            // A logged-in user whose index response lacks VIP data gets a separate VIP request; in
            // every other case the strip is drawn from what is already held.
            if(UserSessionManager.getInstance().isLoggedIn() && bookIndex.vip==null){
                loadVipInfo();
            }else{
                updateVipView();
            }
            // The free-VIP dialog appears after every successful load whose alert carries a
            // positive number of days.
            if(bookIndex.alert!=null && bookIndex.alert.days>0){
                new FreeBookVipDialog(this,bookIndex.alert.days,bookIndex.alert.pic).show();
            }
            if(pageStateController != null) {
                pageStateController.showContent();
            }
        }else if(msg.what == -1){
            if(pageStateController != null) {
                pageStateController.showErrorState();
            }
        }
    }
    @Override
    public void updatMetaChange() {
        super.updatMetaChange();
    }

    /**
     * Undoes the registration from onCreate and releases the state dialog so it no longer refers
     * to this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterActionReceiver();
        if(EmptyUtils.isNotEmpty(pageStateController)) {
            pageStateController.dismissDialog();
            pageStateController.detachActivity();
            pageStateController = null;
        }
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
    @Override
    public void onPageSelected(int position) {
        tabStrip.onPageSelected(position);
        scrollLayout.getHelper().setCurrentScrollableContainer((ScrollableHelper.ScrollableContainer) fragments.get(position));
        if(EmptyUtils.isNotEmpty(fragments)) {
            BaseFragment f = fragments.get(position);
            if (EmptyUtils.isNotEmpty(f)) {
                f.trackPageStart();
            }
        }
    }
    @Override
    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }
    private void setupWindow(){
        Window window = getWindow();
        // On API 21 and above the status bar is drawn transparent with content laid out beneath
        // it; on 19 and 20 a translucent status flag is used instead.
        if (Build.VERSION.SDK_INT >= 21) {//5.0 以上状态栏设置透明，并处理content area
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            ViewGroup mContentView = (ViewGroup) this.findViewById(android.R.id.content);
            View mChildView = mContentView.getChildAt(0);
            // The null check covers a content frame that has no child yet, as when this runs
            // before setContentView in onCreate.
            if (mChildView != null) {
                //注意不是设置ContentView的FitsSystemWindows, 而是设置ContentView的第一个子View
                mChildView.setFitsSystemWindows(true);
            }
        } else if (Build.VERSION.SDK_INT >= 19) {//4.4 以上处理statusbar
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup mContentView = (ViewGroup) this.findViewById(android.R.id.content);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                //注意不是设置ContentView的FitsSystemWindows, 而是设置ContentView的第一个子View.
                //使其不为系统 View 预留空间.
                mChildView.setFitsSystemWindows(true);
            }
            //占位view，
            View mStatusBarView = new View(this);
            // A transparent view of status bar height added to the content frame as a placeholder
            // for the status bar area.
            mStatusBarView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this)));
            mStatusBarView.setBackgroundColor(Color.TRANSPARENT);
            mContentView.addView(mStatusBarView);
        }
    }

    /**
     * Dark variant for a mostly white title bar, with gray search box fill and, on API 23 and
     * above, dark status bar icons.
     */
    private void setTitleDarkStyle(){
        leftText.setTextColor(getResources().getColor(R.color.selected));
        leftIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back));
        RoundCornerDrawable d = new RoundCornerDrawable(Color.parseColor("#f3f5f7"));
        searchLayout.setBackgroundDrawable(d);
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
    /**
     * Light variant for a see-through title bar over the header image, with white text, white icon
     * and white search box; on API 23 and above the light status bar flag is dropped.
     */
    private void setTitleLightStyle(){
        leftText.setTextColor(Color.WHITE);
        leftIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back_white));
        RoundCornerDrawable d = new RoundCornerDrawable(Color.WHITE);
        searchLayout.setBackgroundDrawable(d);
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
    /**
     * Fetches VIP data on its own when the index response had none; the result is stored only when
     * the request succeeds with data and an index is already held, and a failure leaves the strip
     * unchanged.
     */
    private void loadVipInfo(){
        GetMyBookVipData getData = new GetMyBookVipData();
        addRequest(RequestApi.getInstance().getMyBookVip(getData, new BaseRequest.BaseResponseListener<BookVip>() {
            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String error, BaseResponse<BookVip> response) {
                if(resultCode ==0&&response.data!=null&&bookIndex!=null) {
                    bookIndex.vip = response.data;
                    // The view update is posted to the handler instead of being done inside the
                    // response callback, so it runs as a message on the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateVipView();
                        }
                    });
                }
            }
        }));
    }
}
