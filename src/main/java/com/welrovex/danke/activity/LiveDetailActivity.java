/*
 * Shows one live course by id: loads its detail, builds a paged lesson list under a collapsing
 * header, then loads its sales features (share discount, group buy, gift present) to choose the
 * price bar, the bottom bar or a floating popup. Network callbacks never touch views directly;
 * they send codes through the weak handler, and handleMessage runs the chain detail success →
 * setupPages → loadOrderSalesFeature → GET_SALES_FEATURE_END → updatePriceView →
 * updateBottomLayout. Orders go through requestUnionOrder → SHOW_PAY_DIALOG, which either
 * completes a free order via PayManager or opens PayActivity. A broadcast receiver reloads on
 * purchase, user change and share success, and scroll callbacks fade the title bar and slide the
 * popup or bottom bar.
 */
package com.welrovex.danke.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.fragment.CompoentsFragment;
import com.welrovex.danke.fragment.LiveItemsFragment;
import com.welrovex.danke.global.GroupOnDetailDialog;
import com.welrovex.danke.global.GroupOnDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.global.WxBindDialog;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.BaseJsonRequestData;
import com.welrovex.danke.net.data.GetLiveDetailData;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.widget.CouponPromotView;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.GroupOnView;
import com.welrovex.danke.widget.ShareActivitiesView;
import com.welrovex.danke.widget.tabscroll.PagerSlidingTabStrip;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableLayout;
import com.welrovex.jdxkcompoents.widget.video.JdxkVideoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.github.florent37.expectanim.ExpectAnim;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Each interface serves one path: pager events keep the tab strip and the active scroll container
 * in step, the click listener handles only the back icon, MessageHandlerCallback receives the
 * codes below through the handler, and the GroupOnView callbacks both end in unionOrder.
 */
public class LiveDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        MessageHandlerCallback,
        GroupOnView.OnGroupOnClickListener {
    /**
     * Message codes sent by the network listeners; handleMessage switches on them, so all view
     * updates that follow a response happen there and not inside the listener.
     */
    private static final int GET_LIVE_DETAIL_SUCCESS = 100;
    private static final int GET_LIVE_DETAIL_FAIL = -100;
    private static final int SHOW_PAY_DIALOG = 103;
    private static final int SHOW_REFRESH_TOAST = 104;
    private static final int GET_SALES_FEATURE_END = 107;

    /**
     * Built with this activity as its MessageHandlerCallback; every code sent through it is
     * dispatched in handleMessage.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);
    /**
     * One request object is reused by every loadLiveDetail call; its liveId is set once in
     * onCreate and never changes.
     */
    private GetLiveDetailData liveDetailRequest;
    private ActionReceiver actionReceiver;
    /**
     * Read from the "liveId" extra in onCreate, -1 when the extra is missing; also compared
     * against the id in refresh broadcasts.
     */
    private long liveId;

    private ScrollableLayout scrollableLayout;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private ImageView titleLeftIcon, titleRightIcon, topImage;
    private FrameLayout titleLayout;
    private TextView titleText;
    private View shadowView;
    private RoundCornerDrawable maskDrawable;
    private LinearLayout bottomRoot;
    private FrameLayout bottomMaizengLayout;
    private LinearLayout bottomGroupLayout;
    private LinearLayout bottomPdfLayout;
    private FrameLayout popupLayout;
    private ImageView popupImage;
    private ImageView popupPointImage;
    private TextView popupText;
    private EmptyView emptyView;

    /**
     * fragments, scrollContainers and tabTitles are filled together in setupPages; onPageSelected
     * indexes fragments and scrollContainers by the same position, so both must hold the pages in
     * the same order.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ArrayList<ScrollableHelper.ScrollableContainer> scrollContainers = new ArrayList<>();
    private ArrayList<String> tabTitles = new ArrayList<>();
    private TextView courseCountText;
    /**
     * Null until the first successful detail response; the "resumed && liveDetail == null" test in
     * loadLiveDetail uses that to single out the first load.
     */
    private GetLiveDetailData.LiveDetail liveDetail;
    /**
     * Only overwritten by a successful feature response, so after a failed reload the previous
     * value stays in use; null if no load has succeeded yet, and most readers check for that.
     */
    private GetOrderSalesFeatureData.OrderSalesFeatureBean salesFeature;
    /**
     * Set by requestUnionOrder just before it sends SHOW_PAY_DIALOG; handleMessage reads it for
     * that code only.
     */
    private OrdersUnionData.OrdersUnionResponse ordersUnion;
    /**
     * Last scroll offset seen by the scroll listener, used both to detect direction and to compute
     * the title bar alpha.
     */
    private int lastScrollY = 0;
    private ShareActivitiesView shareActivitiesView;
    private CouponPromotView couponPromotView;

    @Override
    protected void onResume() {
        // resumed lets loadLiveDetail tell whether the first response arrived after onResume;
        // tracking here is skipped while liveDetail is still null, in which case loadLiveDetail
        // does the first visitLive track itself.
        super.onResume();
        resumed = true;
        if (liveDetail != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("live_name", liveDetail.title);
                SensorsDataAPI.sharedInstance().track("visitLive", jsonObject);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * The extra key "liveId" must match the one onCreate reads back with getLongExtra.
     */
    public static void startLiveDetailActivity(Context context, long liveId) {
        Intent intent = new Intent(context, LiveDetailActivity.class);
        intent.putExtra("liveId", liveId);
        context.startActivity(intent);
    }

    /**
     * Pixel height of the system status bar, read from the framework dimen "status_bar_height"; it
     * is added to the 45dp title height wherever views must clear the status bar.
     */
    private static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int result = context.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before the layout is inflated; the layout is then drawn under the
        // status bar, which is why the title layout, shadow and share view below all add the
        // status bar height.
        setupStatusBar();
        setContentView(R.layout.activity_live_detail);
        // A missing extra leaves -1, which is then sent as the course id in every request.
        liveId = getIntent().getLongExtra("liveId", -1);
        // Semi-transparent black rounded background put behind the white title icons while the
        // title bar is transparent; reused by showTransparentTitleBar.
        maskDrawable = new RoundCornerDrawable(Color.parseColor("#4D000000"));
        titleLeftIcon = (ImageView) findViewById(R.id.title_left);
        titleText = (TextView) findViewById(R.id.title_text);
        titleRightIcon = (ImageView) findViewById(R.id.title_right);
        titleRightIcon.setVisibility(View.VISIBLE);
        // Share click: does nothing until the detail has loaded. reduceAmount comes from the sales
        // feature's share discount, but only for paid courses; for example price 990 with a
        // feature discount of 300 gives 300, while a free course gives 0.
        titleRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (liveDetail != null) {
                    int reduceAmount = 0;
                    if (liveDetail.price > 0 && salesFeature != null && salesFeature.shareDiscount != null && salesFeature.shareDiscount.discount > 0) {
                        reduceAmount = salesFeature.shareDiscount.discount;
                    }
                    if (liveDetail.price == 0 && liveDetail.shareDiscount <= 0) {
                        reduceAmount = 0;
                    }
                    // A positive reduction requires login first; an empty "token" in the
                    // "last_login" store is read as not logged in, so the share popup is replaced
                    // by the login screen.
                    if (reduceAmount > 0 && TextUtils.isEmpty(SharedPrefsStore.getInstance().getString("last_login", "token", ""))) {
                        LoginFirstActivity.startLoginFirstActivity(LiveDetailActivity.this);
                    } else {
                        ShareHelper shareHelper = new ShareHelper(LiveDetailActivity.this, 4, liveDetail.coverUrl, liveDetail.shareTitle, liveDetail.id, liveDetail.shareDesc, liveDetail.title, "");
                        // Both amounts are passed: the feature's discount computed above and the
                        // course's own shareDiscount.
                        shareHelper.setReduceAmounts(reduceAmount, liveDetail.shareDiscount);
                        shareHelper.showSharePopup();
                    }
                }
            }
        });
        titleLayout = (FrameLayout) findViewById(R.id.ald_fl_title);
        ((FrameLayout.LayoutParams) titleLayout.getLayoutParams()).height = CommonUtils.dpToPx(45) + getStatusBarHeight(this);
        titleLayout.setPadding(titleLayout.getPaddingLeft(), titleLayout.getPaddingTop() + getStatusBarHeight(this),
                titleLayout.getPaddingRight(), titleLayout.getPaddingBottom());
        shadowView = (View) findViewById(R.id.shadow_top);
        // Vertical gradient used as a soft shadow under the title bar; the top margin set next
        // places it right at the title bar's bottom edge.
        ShaderDrawable shaderDrawable = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        ((FrameLayout.LayoutParams) shadowView.getLayoutParams()).topMargin = CommonUtils.dpToPx(45) + getStatusBarHeight(this);
        shadowView.setBackgroundDrawable(shaderDrawable);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.as_tab);
        // Tab colors are written straight into the strip's public fields before setViewPager is
        // called in setupPages.
        tabStrip.selectedTabTextColor = Color.parseColor("#FFAF0A");
        tabStrip.tabTextColor = Color.parseColor("#2e374d");
        topImage = (ImageView) findViewById(R.id.as_image_view);
        viewPager = (ViewPager) findViewById(R.id.as_content_vp);
        titleLeftIcon.setOnClickListener(this);
        scrollableLayout = (ScrollableLayout) findViewById(R.id.as_scrollable);
        // Receives the same 45dp plus status bar height as the title layout.
        scrollableLayout.addSpace(CommonUtils.dpToPx(45) + getStatusBarHeight(this));
        // Scroll handler does two jobs: it calls onScrollUp or onScrollDown whenever the offset
        // changes, and it fades the title bar from transparent to white over the first 50dp of
        // scrolling.
        scrollableLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                // When currentY equals lastScrollY neither callback fires and lastScrollY stays,
                // but the alpha below is still recomputed from it.
                if (lastScrollY > currentY) {
                    onScrollDown();
                    lastScrollY = currentY;
                } else if (lastScrollY < currentY) {
                    onScrollUp();
                    lastScrollY = currentY;
                }

                // Integer math; with 50dp = 150px, an offset of 75 gives 75 * 255 / 150 = 127, and
                // any offset past 150 gives more than 255, which the else branch clamps to solid
                // white.
                int alpha = Math.abs(lastScrollY) * 255 / CommonUtils.dpToPx(50);
                if (alpha <= 0xff) {
                    String hex = Integer.toHexString(alpha);
                    // Color.parseColor needs exactly eight hex digits after "#"; alpha 10 gives
                    // "a", which is padded to "0a" so the string becomes "#0affffff".
                    if (hex.length() == 1) { //扩展成两位
                        hex = "0" + hex;
                    }
                    titleLayout.setBackgroundColor(Color.parseColor("#" + hex + "ffffff"));
                    // Above 120 of 255 the bar is white enough that dark icons and the title text
                    // are shown instead of the white masked icons.
                    if (alpha > 120) { //暗色
                        showDarkTitleBar();
                    } else { //透明
                        showTransparentTitleBar();
                    }
                } else {
                    titleLayout.setBackgroundColor(Color.WHITE);
                    showDarkTitleBar();
                }
            }
        });
        popupLayout = (FrameLayout) findViewById(R.id.ald_fl_activity_popup);
        popupImage = (ImageView) findViewById(R.id.ald_iv_activity_popup);
        popupPointImage = (ImageView) findViewById(R.id.ald_iv_activity_popup_point);
        popupText = (TextView) findViewById(R.id.ald_tv_activity_popup);
        bottomRoot = (LinearLayout) findViewById(R.id.study_bottom_root);
        bottomMaizengLayout = (FrameLayout) findViewById(R.id.study_bottom_maizeng_layout);
        bottomGroupLayout = (LinearLayout) findViewById(R.id.study_bottom_group_layout);
        bottomPdfLayout = (LinearLayout) findViewById(R.id.study_bottom_pdffile_layout);
        // The shared bottom layout also has introduce and download entries; they are hidden here
        // and never shown by this activity.
        findViewById(R.id.study_bottom_inroduce_layout).setVisibility(View.GONE);
        findViewById(R.id.study_bottom_download_layout).setVisibility(View.GONE);
        bottomMaizengImage = (ImageView) findViewById(R.id.study_bottom_maizeng_iv);
        specialCountDownText = (TextView) findViewById(R.id.ald_tv_special_count_down);
        activityStrikeImage = (ImageView) findViewById(R.id.ald_tv_activity_striange);
        strikeImage = (ImageView) findViewById(R.id.ald_tv_striange);

        // Created once; loadLiveDetail reuses it for every reload.
        liveDetailRequest = new GetLiveDetailData();
        liveDetailRequest.liveId = liveId;

        emptyView = new EmptyView(this);
        // EmptyView wraps the whole content view; its state is set to 3 before loading, 4 when the
        // detail request fails, and 2 once the sales feature request has finished.
        emptyView.wrapView(findViewById(android.R.id.content));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                // Only the refresh area retries; other clicks on the empty view do nothing.
                if (view.getId() == R.id.empty_ll_refresh_layout) {
                    loadLiveDetail();
                }
            }
        });
        courseCountText = (TextView) findViewById(R.id.as_course_count);
        // Rounded translucent badge behind the lesson count text.
        RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#4d000000"));
        courseCountText.setBackgroundDrawable(drawable);

        priceText = (TextView) findViewById(R.id.tv_price);
        originalPriceText = (TextView) findViewById(R.id.tv_original_price);
        boughtCountText = (TextView) findViewById(R.id.tv_bought_count);
        payText = (TextView) findViewById(R.id.tv_pay);
        payLayout = (FrameLayout) findViewById(R.id.layout_pay);
        startTipText = (TextView) findViewById(R.id.tv_start_tip);
        shareActivitiesView = (ShareActivitiesView) findViewById(R.id.ald_share_reduce);
        ((FrameLayout.LayoutParams) shareActivitiesView.getLayoutParams()).topMargin = CommonUtils.dpToPx(45) + getStatusBarHeight(this) + CommonUtils.dpToPx(4);
        couponPromotView = (CouponPromotView) findViewById(R.id.ald_coupon_promot);

        activityFrame = (FrameLayout) findViewById(R.id.ald_frame_activity);
        activityImage = (ImageView) findViewById(R.id.ald_iv_activity);
        activityPointImage = (ImageView) findViewById(R.id.ald_iv_activity_point);
        activityText = (TextView) findViewById(R.id.ald_tv_activity);
        activityPayText = (TextView) findViewById(R.id.ald_tv_activity_pay);
        activityLayout = (FrameLayout) findViewById(R.id.ald_fl_activity);

        groupOnView = (GroupOnView) findViewById(R.id.ald_groupon_view);
        // The initial state matches an unscrolled page, where the scroll listener would also pick
        // the transparent bar.
        showTransparentTitleBar();
        emptyView.setState(3);
        loadLiveDetail();
        // The receiver is registered here and unregistered in onDestroy, so it lives exactly as
        // long as the activity.
        actionReceiver = new ActionReceiver();
        registerActionReceiver();
    }

    /**
     * The three actions handled in ActionReceiver: purchase refresh, user change and share
     * success.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.refreshbought");
        filter.addAction("com.welrovex.danke.changeuser");
        filter.addAction("com.welrovex.danke.sharesuccess");
        registerReceiver(actionReceiver, filter);
    }

    /**
     * Must only run after registerActionReceiver; onDestroy is the only caller.
     */
    private void unregisterActionReceiver() {
        unregisterReceiver(actionReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops a pending onFinish from calling loadLiveDetail after the
        // activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        unregisterActionReceiver();
    }

    /**
     * Requests the detail for liveId. Callers are onCreate, the empty-view refresh, the
     * special-price countdown end, a successful share report and the user-change broadcast. Each
     * success replaces liveDetail and rebuilds the pages, which in turn reloads the sales feature.
     */
    private void loadLiveDetail() {
        addRequest(RequestApi.getInstance().getLiveDetail(liveDetailRequest, new BaseRequest.BaseResponseListener<GetLiveDetailData.LiveDetail>() {
            @Override
            public void onResponse(BaseRequestData requestData, final int errCode, final String errMsg, final BaseResponse<GetLiveDetailData.LiveDetail> response) {
                if (errCode == 0) {
                    // Checked before liveDetail is assigned below, so only the first successful
                    // load that lands after onResume gets here; if it lands before onResume,
                    // onResume does the visitLive tracking instead.
                    if (resumed && liveDetail == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The coupon prompt appears 10000 ms later, and only for a paid,
                                // unbought course that has coupons; it reads the response captured
                                // here, not the current liveDetail.
                                couponPromotView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (response.data.price > 0 && response.data.couponCount > 0 && !response.data.hasBought) {
                                            couponPromotView.setCouponCount(response.data.couponCount);
                                            couponPromotView.showAnimated();
                                        }
                                    }
                                }, 10000);
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("live_name", response.data.title);
                                    SensorsDataAPI.sharedInstance().track("visitLive", jsonObject);
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        });
                    }
                    // Assigned before sending the message because setupPages reads liveDetail.
                    liveDetail = response.data;
                    handler.sendEmptyMessage(GET_LIVE_DETAIL_SUCCESS);
                } else {
                    handler.sendEmptyMessage(GET_LIVE_DETAIL_FAIL);
                }
            }
        }));
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case GET_LIVE_DETAIL_SUCCESS: {
                setupPages();
                break;
            }
            case GET_LIVE_DETAIL_FAIL: {
                emptyView.setState(4);
                break;
            }
            case SHOW_PAY_DIALOG: {
                // msg.obj is either a Boolean group-buy flag or a LiveItem (requestUnionOrder
                // swaps the Boolean for the lesson when a lesson was clicked), so a LiveItem
                // leaves groupon false.
                boolean groupon = false;
                if (msg.obj != null && (msg.obj instanceof Boolean)) {
                    groupon = (Boolean) msg.obj;
                }
                // A free order skips PayActivity. For course 42 the trade number is "LIVE_42", or
                // "LIVE_42_GROUPON" for a group order, before notifyBought is called.
                if (ordersUnion.isFree) {
                    if (!groupon) { //普通订单，免费，直接购买成功
                        PayManager.getInstance().setOutTradeNo("LIVE_" + liveId);
                        PayManager.getInstance().notifyBought();
                        CommonUtils.trackPurchase("LIVE", ordersUnion.title);
                        GetLiveDetailData.LiveItem clickedLiveItem = null;
                        int liveIndex = -1;
                        if (msg.obj != null && msg.obj instanceof GetLiveDetailData.LiveItem) {
                            clickedLiveItem = (GetLiveDetailData.LiveItem) msg.obj;
                            liveIndex = msg.arg1;
                        }
                        // A free order made from a lesson opens that lesson's live page when the
                        // course channel is 2; with any other channel nothing more happens here.
                        // An order not tied to a lesson shows the "bought" dialog instead.
                        if (clickedLiveItem != null && liveIndex >= 0) {
                            if (liveDetail != null && liveDetail.channel == 2) {
                                AliLiveActivity.actionToAliLiveActivity(LiveDetailActivity.this, liveId,
                                        liveIndex, liveDetail.title, clickedLiveItem.title);
                            }
                        } else {
                            // The dialog is built on first use and then reused.
                            if (dialog == null) {
                                showFreeBoughtDialog();
                            } else {
                                dialog.show();
                            }
                        }
                    } else { //拼团订单，免费，直接购买成功
                        PayManager.getInstance().setOutTradeNo("LIVE_" + liveId + "_GROUPON");
                        PayManager.getInstance().notifyBought();
                    }
                } else {
                    // Paid order: PayActivity gets the order plus the price to show, the group
                    // price when groupon is true, in which case salesFeature.groupon must be
                    // non-null.
                    Intent intent = new Intent(LiveDetailActivity.this, PayActivity.class);
                    intent.putExtra("order", ordersUnion);
                    intent.putExtra("itemType", "LIVE");
                    intent.putExtra("itemPrice", groupon ? salesFeature.groupon.price : liveDetail.price);
                    intent.putExtra("itemId", liveDetail.id);
                    intent.putExtra("title", liveDetail.title);
                    intent.putExtra("teacherName", "");
                    intent.putExtra("groupon", groupon);
                    startActivity(intent);
                }
                break;
            }
            case GET_SALES_FEATURE_END: {
                // Sent on success and on failure of the feature request, so the price views are
                // laid out and the empty view leaves its loading state either way.
                updatePriceView();
                emptyView.setState(2);
                break;
            }
            case SHOW_REFRESH_TOAST: {
                // msg.obj carries the server's errMsg from the failed order request.
                Toast.makeText(LiveDetailActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * Free-purchase confirmation dialog, created once by showFreeBoughtDialog and shown again on
     * later free orders.
     */
    private AlertDialog dialog;

    /**
     * The dialog is shown before setContentView because AlertDialog installs its own layout when
     * first shown, which would replace content set earlier; the window width and transparent
     * background are also applied after show.
     */
    private void showFreeBoughtDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.free_live_bought_dialog, null);
        dialog = new AlertDialog.Builder(LiveDetailActivity.this).create();
        dialog.show();
        dialogView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // Width comes from the dialog_width dimen, and the transparent window background lets the
        // inflated layout's own background show.
        lp.width = (int) (getResources().getDimension(R.dimen.dialog_width)); // 宽度
        dialogWindow.setAttributes(lp);
        Drawable dw = new ColorDrawable(Color.TRANSPARENT);
        dialogWindow.setBackgroundDrawable(dw);
    }

    @Override
    public void onClick(View v) {
        // Only the back icon uses this listener; the share icon has its own anonymous listener.
        if (v.getId() == R.id.title_left) {
            onBackPressed();
        }
    }

    /**
     * Rebuilds the pager from liveDetail; it runs after every successful detail load and after a
     * normal purchase broadcast, so the three lists are cleared first to avoid duplicate pages. It
     * ends by loading the sales feature.
     */
    private void setupPages() {
        if (!tabTitles.isEmpty()) {
            tabTitles.clear();
        }
        if (!fragments.isEmpty()) {
            fragments.clear();
        }
        if (!scrollContainers.isEmpty()) {
            scrollContainers.clear();
        }
        titleText.setText(liveDetail.title);
        // liveDetail.list must be non-null here; "共3课时" is shown for three lessons.
        courseCountText.setText("共" + liveDetail.list.length + "课时");
        tabTitles.add("课时列表");
        tabTitles.add("课程详情");
        LiveItemsFragment liveItemsFragment = new LiveItemsFragment();
        liveItemsFragment.setMode(liveDetail.channel);
        liveItemsFragment.setLiveId(liveId);
        liveItemsFragment.setTag(liveDetail.title);
        liveItemsFragment.setItems(liveDetail.list);
        // Free courses (price 0 or below) get setTitleEnabled(true) on the lesson list.
        if (liveDetail.price <= 0) {
            liveItemsFragment.setTitleEnabled(true);
        }
        fragments.add(liveItemsFragment);
        scrollContainers.add(liveItemsFragment);
        // The details tab exists only when the course has component items; otherwise the strip is
        // hidden and the pager holds just the lesson list, while tabTitles still keeps both
        // titles.
        if (liveDetail.items != null && liveDetail.items.length > 0) {
            CompoentsFragment compoentsFragment = new CompoentsFragment();
            compoentsFragment.setPageItems(liveDetail.items);
            fragments.add(compoentsFragment);
            scrollContainers.add(compoentsFragment);
            tabStrip.setVisibility(View.VISIBLE);
        } else {
            tabStrip.setVisibility(View.GONE);
        }

        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter<>(getSupportFragmentManager(), fragments);
        adapter.setTitleList(tabTitles);
        // With one or two pages the limit equals the page count, so every page stays alive while
        // switching.
        viewPager.setOffscreenPageLimit(Math.min(fragments.size(), 3));
        viewPager.setAdapter(adapter);
        // onPageSelected does not fire for the first page, so the scroll helper is pointed at page
        // 0 by hand.
        if (scrollContainers.size() > 0) {
            scrollableLayout.getHelper().setCurrentScrollableContainer(scrollContainers.get(0));
        }
        tabStrip.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);
        if (EmptyUtils.isEmpty(liveDetail.topUrl)) {
            topImage.setImageResource(R.drawable.study_empty_top);
        } else {
            ((RequestBuilder) Glide.with(this)
                    .load(liveDetail.topUrl)
                    .dontAnimate())
                    .into(topImage);
        }
        // Marks are enabled only once the course is bought.
        liveItemsFragment.setMarkEnabled(liveDetail.hasBought);
        loadOrderSalesFeature();
    }

    /**
     * Views of the gift-present purchase bar, used by updatePriceView in place of the plain pay
     * bar when a present is offered.
     */
    private FrameLayout activityFrame;
    private ImageView activityImage;
    private ImageView activityPointImage;
    private TextView activityText;
    private TextView activityPayText;
    private FrameLayout activityLayout;
    private GroupOnView groupOnView;
    private TextView specialCountDownText;
    private ImageView activityStrikeImage;
    private ImageView strikeImage;

    /**
     * Requests share discount, group buy and present for this course. Besides setupPages it is
     * called when the group-buy countdown ends and when a group purchase broadcast arrives. It
     * always sends GET_SALES_FEATURE_END so updatePriceView runs.
     */
    private void loadOrderSalesFeature() {
        GetOrderSalesFeatureData data = new GetOrderSalesFeatureData();
        data.itemType = "LIVE";
        data.itemId = liveId;
        addRequest(RequestApi.getInstance().getOrderSalesFeature(data, new BaseRequest.BaseResponseListener<GetOrderSalesFeatureData.OrderSalesFeatureBean>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errCode, String errMsg, BaseResponse<GetOrderSalesFeatureData.OrderSalesFeatureBean> response) {
                if (errCode == 0 && response != null && response.data != null) {
                    salesFeature = response.data;
                }
                handler.sendEmptyMessage(GET_SALES_FEATURE_END);
            }
        }));
    }

    private void updateBottomLayout() {
        // Every entry is hidden first and hasPresent reset, so each call starts from nothing
        // visible.
        popupLayout.setVisibility(View.GONE);
        bottomRoot.setVisibility(View.GONE);
        bottomMaizengLayout.setVisibility(View.GONE);
        bottomGroupLayout.setVisibility(View.GONE);
        bottomPdfLayout.setVisibility(View.GONE);
        hasPresent = false;
        // A present counts only when title, icon and url are all non-empty; its badge flag only
        // toggles the red point on the bottom-bar entry.
        if (salesFeature != null && salesFeature.present != null
                && !TextUtils.isEmpty(salesFeature.present.title) && !TextUtils.isEmpty(salesFeature.present.icon) && !TextUtils.isEmpty(salesFeature.present.url)) {
            // hasServiceGroup, unlike hasPresent, is only ever set to true in this method.
            hasPresent = true;
            if (salesFeature.present.badge) {
                bottomMaizengImage.setVisibility(View.VISIBLE);
            } else {
                bottomMaizengImage.setVisibility(View.GONE);
            }
        }
        if (EmptyUtils.isNotEmpty(liveDetail.serviceGroupURL)) {
            hasServiceGroup = true;
        }
        // True when bought and the number of entries is not exactly one. That includes zero
        // entries, which the inner check filters out, so a bought course with no entries shows
        // neither bar nor popup.
        if (liveDetail.hasBought && !((hasPresent && !hasServiceGroup && !hasMaterial) || (!hasPresent && hasServiceGroup && !hasMaterial)
                || (!hasPresent && !hasServiceGroup && hasMaterial))) {
            if (liveDetail.hasBought && (hasPresent || hasServiceGroup || hasMaterial)) { //多个入口，显示底部栏
                // The 49dp bar height is stored in minMargins[1], which getMinMargins returns,
                // before layoutPlayWindow is called.
                minMargins[1] = CommonUtils.dpToPx(49);
                layoutPlayWindow();
                if (hasPresent) {
                    bottomMaizengLayout.setVisibility(View.VISIBLE);
                    bottomMaizengLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPresentPage();
                        }
                    });
                }
                if (hasServiceGroup) {
                    bottomGroupLayout.setVisibility(View.VISIBLE);
                    bottomGroupLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openGroupChat();
                        }
                    });
                }
                if (hasMaterial) {
                    bottomPdfLayout.setVisibility(View.VISIBLE);
                    bottomPdfLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //暂无操作
                        }
                    });
                }
                bottomRoot.setVisibility(View.VISIBLE);
            }
        } else if (liveDetail.hasBought && hasPresent) { //买赠
            popupText.setText(salesFeature.present.title);
            Glide.with(this)
                    .load(salesFeature.present.icon)
                    .into(popupImage);
            if (salesFeature.present.badge) {
                popupPointImage.setVisibility(View.VISIBLE);
            } else {
                popupPointImage.setVisibility(View.GONE);
            }
            popupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPresentPage();
                }
            });
            popupLayout.setVisibility(View.VISIBLE);
        } else if (hasServiceGroup) {
            popupText.setText("班级群");
            popupImage.setImageResource(R.drawable.study_bottom_group);
            popupLayout.setVisibility(View.VISIBLE);
            popupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGroupChat();
                }
            });
        } else if (hasMaterial) {
            popupText.setText("课程资料");
            popupImage.setImageResource(R.drawable.study_bottom_pdffile);
            popupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //暂无操作
                }
            });
        }
    }

    /**
     * 向上滑动
     */
    @Override
    public void onScrollUp() {
        // Scrolling up hides whatever updateBottomLayout showed: the top popup in popup mode, the
        // bottom bar in bar mode.
        super.onScrollUp();
        // This must mirror updateBottomLayout. Unbought, or bought with exactly one entry,
        // means popup mode. Bought with several entries means bottom-bar mode.
        if ((liveDetail != null && !liveDetail.hasBought)
                || (liveDetail != null && liveDetail.hasBought && ((hasPresent && !hasServiceGroup && !hasMaterial) || (!hasPresent && hasServiceGroup && !hasMaterial)
                || !hasPresent && !hasServiceGroup && hasMaterial))) {
            // Unbought pages never show the present popup, since updateBottomLayout's present
            // branch needs hasBought, so only the group and material flags count there.
            if ((!liveDetail.hasBought && (hasServiceGroup || hasMaterial)) || (liveDetail.hasBought && (hasPresent || hasMaterial || hasServiceGroup))) {
                hideTopPopup();
            }
        } else if (liveDetail != null && liveDetail.hasBought && (hasPresent || hasServiceGroup || hasMaterial)) {
            hideBottomBar();
        }
    }

    /**
     * 向下滑动
     */
    @Override
    public void onScrollDown() {
        // Scrolling down brings back the popup or bottom bar under the same mode split as
        // onScrollUp.
        super.onScrollDown();
        if ((liveDetail != null && !liveDetail.hasBought)
                || (liveDetail != null && liveDetail.hasBought && ((hasPresent && !hasServiceGroup && !hasMaterial) || (!hasPresent && hasServiceGroup && !hasMaterial)
                || !hasPresent && !hasServiceGroup && hasMaterial))) {
            if ((!liveDetail.hasBought && (hasServiceGroup || hasMaterial)) || (liveDetail.hasBought && (hasPresent || hasMaterial || hasServiceGroup))) {
                showTopPopup();
            }
        } else if (liveDetail != null && liveDetail.hasBought && (hasPresent || hasServiceGroup || hasMaterial)) {
            // Bottom-bar mode: bought with more than one entry.
            showBottomBar();
        }
    }

    /**
     * Each animation is kept so a repeated call can see it is still playing and return early
     * instead of starting a second one.
     */
    private ExpectAnim topPopupAnim;
    private ExpectAnim popupShowAnim;
    private ExpectAnim bottomHideAnim;
    private ExpectAnim bottomShowAnim;

    /**
     * 上方弹窗隐藏 动画
     */
    private void hideTopPopup() {
        // Skips when a hide is running or the popup is already gone; any running view animation is
        // cleared before the new one starts.
        if ((EmptyUtils.isNotEmpty(topPopupAnim) && topPopupAnim.isPlaying()) || popupLayout.getVisibility() == View.GONE) {
            return;
        }
        popupLayout.clearAnimation();
        topPopupAnim = new ExpectAnim()
                .expect(popupLayout)
                .toBe(com.github.florent37.expectanim.core.Expectations.outOfScreen(new int[]{3}))
                .toAnimation()
                .setDuration(300)
                .addEndListener(new com.github.florent37.expectanim.listener.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(final ExpectAnim expectAnim) {
                        // Setting GONE at the end is what lets showTopPopup later tell the popup
                        // is hidden.
                        popupLayout.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * 上方弹窗显示 动画
     */
    private void showTopPopup() {
        // Skips when a show is running or the popup is already visible.
        if ((EmptyUtils.isNotEmpty(popupShowAnim) && popupShowAnim.isPlaying()) || popupLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        popupShowAnim = new ExpectAnim()
                .expect(popupLayout)
                .toBe(com.github.florent37.expectanim.core.Expectations.atItsOriginalPosition())
                .toAnimation()
                .setDuration(300)
                .addStartListener(new com.github.florent37.expectanim.listener.AnimationStartListener() {
                    @Override
                    public void onAnimationStarted(ExpectAnim expectAnim) {
                        // The popup is made visible as the animation starts, since hideTopPopup
                        // left it GONE; it then slides back to its layout position.
                        if (popupLayout.getVisibility() != View.VISIBLE) {
                            popupLayout.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .start();
    }

    /**
     * 底部bar 隐藏 动画
     */
    private void hideBottomBar() {
        // Same guard as hideTopPopup, applied to the bottom bar; the bar slides below the content
        // view and ends GONE.
        if ((EmptyUtils.isNotEmpty(bottomHideAnim) && bottomHideAnim.isPlaying()) || bottomRoot.getVisibility() == View.GONE) {
            return;
        }
        bottomRoot.clearAnimation();
        bottomHideAnim = new ExpectAnim()
                .expect(bottomRoot)
                .toBe(com.github.florent37.expectanim.core.Expectations.belowOf(findViewById(android.R.id.content)))
                .toAnimation()
                .setDuration(300)
                .addEndListener(new com.github.florent37.expectanim.listener.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(final ExpectAnim expectAnim) {
                        bottomRoot.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * 底部bar 显示 动画
     */
    private void showBottomBar() {
        // Skips when a show is running or the bar is visible; otherwise it makes the bar visible
        // at start and slides it back into place.
        if ((EmptyUtils.isNotEmpty(bottomShowAnim) && bottomShowAnim.isPlaying()) || bottomRoot.getVisibility() == View.VISIBLE) {
            return;
        }
        bottomShowAnim = new ExpectAnim()
                .expect(bottomRoot)
                .toBe(com.github.florent37.expectanim.core.Expectations.atItsOriginalPosition())
                .toAnimation()
                .setDuration(300)
                .addStartListener(new com.github.florent37.expectanim.listener.AnimationStartListener() {
                    @Override
                    public void onAnimationStarted(ExpectAnim expectAnim) {
                        if (bottomRoot.getVisibility() != View.VISIBLE) {
                            bottomRoot.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .start();
    }


    /**
     * Opening the class group needs a WeChat union id in the "last_login" store; an empty or
     * missing value opens the bind dialog instead.
     */
    private void openGroupChat() {
        if (EmptyUtils.isEmpty(SharedPrefsStore.getInstance().getString("last_login", "wxUnionId", ""))) { //第三方账号未绑定微信
            WxBindDialog dialog = new WxBindDialog(LiveDetailActivity.this);
            dialog.show();
        } else {
            CommonBrowseActivity.startCommonBrowseActivity(LiveDetailActivity.this, liveDetail.serviceGroupURL, "课程班级群");
        }
    }

    /**
     * Requires login; logged-in users are tracked and sent to the present URL. It is only wired to
     * clicks after hasPresent was found true, so salesFeature.present is set then.
     */
    private void openPresentPage() {
        if (UserSessionManager.getInstance().isLoggedIn()) {
            AnalyticsTracker.trackClickBuyGift("课程列表页", liveDetail.title);
            CommonBrowseActivity.startCommonBrowseActivity(LiveDetailActivity.this, salesFeature.present.url, "赠送好友");
        } else {
            LoginFirstActivity.startLoginFirstActivity(LiveDetailActivity.this);
        }
    }

    /**
     * Index 1 is the bottom space in pixels kept clear for the play window: 0, 24dp, 49dp or 54dp
     * depending on the price and bottom layout; index 0 stays 0 in this class.
     */
    private int[] minMargins = new int[]{0, 0};
    /**
     * Entry flags for the bottom bar and popup; updateBottomLayout and the scroll callbacks must
     * agree on them.
     */
    private boolean hasPresent;
    private boolean hasServiceGroup;
    private boolean hasMaterial = false;

    @Override
    public int[] getMinMargins() {
        return minMargins;
    }

    private TextView priceText;
    private TextView originalPriceText;
    private TextView boughtCountText;
    private TextView payText;
    private TextView startTipText;
    private FrameLayout payLayout;
    /**
     * At most one special-price countdown runs; startSpecialCountDown cancels the previous one and
     * onDestroy cancels the last.
     */
    private CountDownTimer countDownTimer;
    private ImageView bottomMaizengImage;

    /**
     * Lays out all purchase UI from liveDetail and salesFeature: share reduction banner, group-buy
     * view, bottom entries, then either the bought tip or one of two purchase bars, and finally
     * layoutPlayWindow with the chosen minMargins[1]. Does nothing until the detail has loaded.
     */
    private void updatePriceView() {
        if (liveDetail == null) {
            return;
        }
        specialCountDownText.setVisibility(View.GONE);
        activityStrikeImage.setVisibility(View.GONE);
        strikeImage.setVisibility(View.GONE);
        // The coupon prompt queued in loadLiveDetail is hidden for bought or free courses.
        if (liveDetail.hasBought || liveDetail.price <= 0) {
            couponPromotView.setVisibility(View.GONE);
        }
        // The share reduction banner shows only for a paid course that has no share discount of
        // its own while the feature offers one; it appears 1000 ms later, otherwise it is hidden.
        if (liveDetail.price > 0 && liveDetail.shareDiscount <= 0 && salesFeature != null && salesFeature.shareDiscount != null && salesFeature.shareDiscount.discount > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shareActivitiesView.setReduceAmount(CommonUtils.formatCentsToYuan(salesFeature.shareDiscount.discount));
                    shareActivitiesView.setState(1);
                    shareActivitiesView.show();
                }
            }, 1000);
        } else {
            shareActivitiesView.hide();
        }
        // Unbought users see an unexpired group (limitedTime later than the corrected time);
        // bought users see it only if they joined. When its timer ends the features are reloaded,
        // which runs this method again.
        if (salesFeature != null && salesFeature.groupon != null
                && (liveDetail.hasBought || salesFeature.groupon.limitedTime > DateUtils.getCorrectedTime()) // 没买时须未过期
                && (!liveDetail.hasBought || salesFeature.groupon.hasJoined)) { // 已买时须已参团
            groupOnView.setGroupon(salesFeature.groupon);
            groupOnView.setVisibility(View.VISIBLE);
            groupOnView.setOnGroupOnClickListener(this);
            groupOnView.setOnGroupOnTimeEndListener(new GroupOnView.OnGroupOnTimeEndListener() {
                @Override
                public void onTimeEnd() {
                    loadOrderSalesFeature();
                }
            });
        } else {
            groupOnView.setVisibility(View.GONE);
        }
        boolean hasUpcomingItem = false;
        // True when any lesson starts later than now; it only matters for free, unbought courses
        // below.
        for (GetLiveDetailData.LiveItem liveItem : liveDetail.list) { //是否有将开始的直播
            if (DateUtils.getCorrectedTime() < liveItem.startTime) {
                hasUpcomingItem = true;
                break;
            }
        }
        updateBottomLayout();
        if (liveDetail.hasBought) {
            activityFrame.setVisibility(View.GONE);
            payLayout.setVisibility(View.GONE);
            minMargins[1] = 0;
            if (liveDetail.list != null && liveDetail.list.length > 0) {
                // The tip appears only while the first listed lesson is more than 10 minutes
                // (600000 ms) away; e.g. now 9:00 with start 9:30 shows "已购买成功！…开课" and reserves
                // 24dp, start 9:05 hides it.
                if (DateUtils.getCorrectedTime() < liveDetail.list[0].startTime - 10 * 60 * 1000) {
                    minMargins[1] = CommonUtils.dpToPx(24);
                    startTipText.setVisibility(View.VISIBLE);
                    String startTime = DateUtils.formatDate(liveDetail.list[0].startTime, "MM月dd日 HH:mm");
                    startTipText.setText("已购买成功！" + startTime + "开课");
                } else {
                    startTipText.setVisibility(View.GONE);
                }
            } else {
                startTipText.setVisibility(View.GONE);
            }
        } else {
            // A free, unbought course with no upcoming lesson needs no purchase bar at all.
            if (liveDetail.price <= 0 && !hasUpcomingItem) { // 没买，免费，没有将开始的直播
                activityFrame.setVisibility(View.GONE);
                payLayout.setVisibility(View.GONE);
                minMargins[1] = 0;
            } else { // 没买，需要报名
                // This is the same present test as in updateBottomLayout: all three fields
                // must be non-empty.
                if (salesFeature == null || salesFeature.present == null
                        || TextUtils.isEmpty(salesFeature.present.title) || TextUtils.isEmpty(salesFeature.present.icon) || TextUtils.isEmpty(salesFeature.present.url)) { // 无买赠
                    minMargins[1] = CommonUtils.dpToPx(54);
                    activityFrame.setVisibility(View.GONE);
                    payLayout.setVisibility(View.VISIBLE);
                    // Builds the price line: optional special description plus a space, then "免费"
                    // at 18dp or the formatted price at 20dp followed by "元"; e.g. description
                    // "限时特价" and price "9.9" give "限时特价 9.9元".
                    SpannableStringBuilder priceBuilder = new SpannableStringBuilder();
                    if (EmptyUtils.isNotEmpty(liveDetail.specialPriceDesc)) {
                        priceBuilder.append(liveDetail.specialPriceDesc);
                        priceBuilder.append(" ");
                    }
                    if (liveDetail.price <= 0) {
                        int start = priceBuilder.length();
                        priceBuilder.append("免费");
                        priceBuilder.setSpan(new AbsoluteSizeSpan(18, true), start, priceBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        int start = priceBuilder.length();
                        String price = CommonUtils.formatCentsToYuan(liveDetail.price);
                        priceBuilder.append(price);
                        priceBuilder.setSpan(new AbsoluteSizeSpan(20, true), start, priceBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        priceBuilder.append("元");
                    }
                    priceText.setText(priceBuilder);
                    // The struck-through original price appears only alongside a special price
                    // description.
                    if (EmptyUtils.isNotEmpty(liveDetail.specialPriceDesc)) {
                        originalPriceText.setVisibility(View.VISIBLE);
                        originalPriceText.setText("" + CommonUtils.formatCentsToYuan(liveDetail.originalPrice) + "元");
                        originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        originalPriceText.setVisibility(View.GONE);
                    }
                    boughtCountText.setText("已有" + liveDetail.boughtCount + "人报名");
                    // A special-price countdown shows the timer text and the strike image of the
                    // plain bar.
                    if (liveDetail.specialPriceCountdown) {
                        specialCountDownText.setVisibility(View.VISIBLE);
                        strikeImage.setVisibility(View.VISIBLE);
                        startSpecialCountDown();
                    } else {
                        specialCountDownText.setVisibility(View.GONE);
                        strikeImage.setVisibility(View.GONE);
                    }
                    // The pay button picks its flow at click time: joined group → invite dialog
                    // whose buy button orders normally; open, unexpired group → group detail
                    // dialog that calls back into onGroupOnClick or onBuyClick; otherwise a normal
                    // order.
                    payText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (salesFeature != null && salesFeature.groupon != null && salesFeature.groupon.hasJoined) { //我的拼团 去邀请
                                new GroupOnDialog(LiveDetailActivity.this, new GroupOnDialog.BuyListener() {
                                    @Override
                                    public void onBuy() {
                                        unionOrder(false);
                                    }
                                }, salesFeature.groupon.grouponId).show();
                            } else if (salesFeature != null && salesFeature.groupon != null && salesFeature.groupon.limitedTime > DateUtils.getCorrectedTime()) { //去拼团
                                new GroupOnDetailDialog(LiveDetailActivity.this, salesFeature.groupon, LiveDetailActivity.this, true, liveDetail.price).show();
                            } else { //普通购买
                                unionOrder(false);
                            }
                        }
                    });
                } else { // 有买赠
                    // Present variant of the purchase bar; it replaces the plain pay bar but
                    // reserves the same 54dp.
                    minMargins[1] = CommonUtils.dpToPx(54);
                    payLayout.setVisibility(View.GONE);
                    activityFrame.setVisibility(View.VISIBLE);
                    activityText.setText(salesFeature.present.title);
                    Glide.with(this)
                            .load(salesFeature.present.icon)
                            .into(activityImage);
                    activityLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (UserSessionManager.getInstance().isLoggedIn()) {
                                AnalyticsTracker.trackClickBuyGift("课程列表页", liveDetail.title);
                                CommonBrowseActivity.startCommonBrowseActivity(LiveDetailActivity.this, salesFeature.present.url, "赠送好友");
                            } else {
                                LoginFirstActivity.startLoginFirstActivity(LiveDetailActivity.this);
                            }
                        }
                    });
                    if (salesFeature.present.badge) {
                        activityPointImage.setVisibility(View.VISIBLE);
                    } else {
                        activityPointImage.setVisibility(View.GONE);
                    }
                    // Builds one line for the pay text; e.g. description "特价", price "19.9" and
                    // original "39.9" give "特价 19.9元 39.9元 立即报名", with the original price at 75%
                    // size, struck and in 70%-opaque white. A free course reads "免费报名" without "
                    // 立即报名".
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                    if (EmptyUtils.isNotEmpty(liveDetail.specialPriceDesc)) {
                        spannableStringBuilder.append(liveDetail.specialPriceDesc);
                        spannableStringBuilder.append(" ");
                    }
                    if (liveDetail.price > 0) {
                        spannableStringBuilder.append(CommonUtils.formatCentsToYuan(liveDetail.price) + "元");
                    } else {
                        spannableStringBuilder.append("免费报名");
                    }
                    if (EmptyUtils.isNotEmpty(liveDetail.specialPriceDesc)) {
                        spannableStringBuilder.append(" ");
                        int startPrice = spannableStringBuilder.length();
                        spannableStringBuilder.append(CommonUtils.formatCentsToYuan(liveDetail.originalPrice) + "元");
                        spannableStringBuilder.setSpan(new RelativeSizeSpan(0.75f), startPrice,
                                spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableStringBuilder.setSpan(new StrikethroughSpan(), startPrice,
                                spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#B3FFFFFF")), startPrice,
                                spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (liveDetail.price > 0) {
                        spannableStringBuilder.append(" 立即报名");
                    }
                    if (liveDetail.specialPriceCountdown) {
                        specialCountDownText.setVisibility(View.VISIBLE);
                        activityStrikeImage.setVisibility(View.VISIBLE);
                        startSpecialCountDown();
                    } else {
                        specialCountDownText.setVisibility(View.GONE);
                        activityStrikeImage.setVisibility(View.GONE);
                    }
                    activityPayText.setText(spannableStringBuilder);
                    // Same three-way dispatch as the plain pay button.
                    activityPayText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (salesFeature != null && salesFeature.groupon != null && salesFeature.groupon.hasJoined) { //我的拼团 去邀请
                                new GroupOnDialog(LiveDetailActivity.this, new GroupOnDialog.BuyListener() {
                                    @Override
                                    public void onBuy() {
                                        unionOrder(false);
                                    }
                                }, salesFeature.groupon.grouponId).show();
                            } else if (salesFeature != null && salesFeature.groupon != null && salesFeature.groupon.limitedTime > DateUtils.getCorrectedTime()) { //去拼团
                                new GroupOnDetailDialog(LiveDetailActivity.this, salesFeature.groupon, LiveDetailActivity.this, true, liveDetail.price).show();
                            } else { //普通购买
                                unionOrder(false);
                            }
                        }
                    });
                }
            }
        }
        // Called once at the end so the play window uses the final minMargins[1] of whichever
        // branch ran.
        layoutPlayWindow();
    }

    /**
     * Counts down to specialPriceEndTime using device time, ticking each 1000 ms; on finish the
     * detail is reloaded so the new price is shown. A start value of zero or less makes
     * CountDownTimer call onFinish right away.
     */
    private void startSpecialCountDown() {
        long startValue = liveDetail.specialPriceEndTime - System.currentTimeMillis();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(startValue, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                specialCountDownText.setText(liveDetail.specialPriceDesc + "距结束：" + updateCountdownText(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                loadLiveDetail();
            }
        };
        countDownTimer.start();
    }

    /**
     * Formats milliseconds as days, hours, minutes and seconds, padding zero units once a larger
     * unit was printed; 90061000 gives "1天1小时1分钟1秒", 3600500 gives "1小时0分钟1秒".
     */
    private String updateCountdownText(long counter) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        if (counter / (24 * 60 * 60 * 1000) > 0) { //天
            stringBuilder.append((counter / (24 * 60 * 60 * 1000)) + "天");
            counter = counter % (24 * 60 * 60 * 1000);
        }
        if (counter / (60 * 60 * 1000) > 0) {
            stringBuilder.append((counter / (60 * 60 * 1000)) + "小时");
            counter = counter % (60 * 60 * 1000);
        } else if (stringBuilder.length() > 0) {
            stringBuilder.append("0小时");
        }
        if (counter / (60 * 1000) > 0) {
            stringBuilder.append((counter / (60 * 1000)) + "分钟");
            counter = counter % (60 * 1000);
        } else if (stringBuilder.length() > 0) {
            stringBuilder.append("0分钟");
        }
        if (counter / (1000) > 0) {
            stringBuilder.append((counter / (1000)) + "秒");
            counter = counter % (1000);
        } else if (counter % 1000 > 0) {
            stringBuilder.append("1秒");
        } else {
            stringBuilder.append("0秒");
        }
        return stringBuilder.toString();
    }

    /**
     * Set true in onResume; read by loadLiveDetail's first-load check.
     */
    private boolean resumed = false;

    @Override
    public void onGroupOnClick() {
        unionOrder(true);
    }

    @Override
    public void onBuyClick() {
        unionOrder(false);
    }

    @Override
    public void onBackPressed() {
        // When the video view takes the back press (returns true) the activity stays open.
        if (JdxkVideoView.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Tells the server a share succeeded; on success the detail is reloaded on the handler so the
     * course's updated share discount is picked up. A JSON error is only printed.
     */
    private void reportShareSuccess() {
        // The anonymous subclass only supplies the response class to parse.
        BaseJsonRequestData data = new BaseJsonRequestData() {
            @Override
            public Class<?> getResponseDataClass() {
                return BaseResponseData.class;
            }
        };
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("itemId", liveId);
            jsonObject.put("itemType", "LIVE");
            data.jsonObject = jsonObject;
            addJsonRequest(RequestApi.getInstance().postShareDiscount(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData requestData, int errCode, String errMsg, BaseResponse<BaseResponseData> response) {
                    if (errCode == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadLiveDetail();
                            }
                        });
                    }
                }
            }));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Orders from a specific lesson; the item and index travel with the message so a free order
     * can open that lesson's live page right away.
     */
    public void unionOrderAndStartLive(GetLiveDetailData.LiveItem liveItem, int liveIndex) {
        requestUnionOrder(false, liveItem, liveIndex);
    }

    /**
     * Orders with no lesson attached; index -1 makes handleMessage's liveIndex >= 0 check fail.
     */
    public void unionOrder(boolean groupon) {
        requestUnionOrder(groupon, null, -1);
    }

    /**
     * Posts itemId and itemType "LIVE", plus grouponId 0 for a group order. Success stores
     * ordersUnion and sends SHOW_PAY_DIALOG; any error sends the server message as a toast.
     */
    private void requestUnionOrder(final boolean groupon, final GetLiveDetailData.LiveItem liveItem, final int liveIndex) {
        OrdersUnionData data = new OrdersUnionData();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("itemId", liveId);
            jsonObject.put("itemType", "LIVE");
            if (groupon) {
                jsonObject.put("grouponId", 0);
            }
            data.jsonObject = jsonObject;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        addJsonRequest(RequestApi.getInstance().unionOrder(data, new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errCode, String errMsg, BaseResponse<OrdersUnionData.OrdersUnionResponse> response) {
                if (errCode == 0 && response.data != null) {
                    ordersUnion = response.data;
                    Message message = handler.obtainMessage();
                    message.what = SHOW_PAY_DIALOG;
                    // The Boolean is replaced by the lesson only for non-group orders started from
                    // a lesson.
                    message.obj = groupon;
                    if (!groupon && liveItem != null) { //点击课时下单，免费时直接进入直播
                        message.obj = liveItem;
                    }
                    message.arg1 = liveIndex;
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage();
                    message.obj = errMsg;
                    message.what = SHOW_REFRESH_TOAST;
                    handler.sendMessage(message);
                }
            }
        }));
    }

    /**
     * Reacts to three app broadcasts. A purchase for this course either reloads the features
     * (group) or marks the course bought and rebuilds the pages without a detail request; a user
     * change reloads the detail; a share success reports the share.
     */
    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welrovex.danke.refreshbought".equals(intent.getAction())) {
                long pointId = intent.getLongExtra("LIVE", -1);
                // The broadcast carries the bought course id under the "LIVE" extra; broadcasts
                // for other courses, or with no id (-1), are ignored.
                if (liveId == pointId) {
                    boolean groupon = intent.getBooleanExtra("groupon", false);
                    if (groupon) {
                        loadOrderSalesFeature();
                    } else {
                        liveDetail.hasBought = true;
                        // setupPages also reloads the sales feature, so updatePriceView runs again
                        // with hasBought true.
                        setupPages();
                    }
                }
            } else if ("com.welrovex.danke.changeuser".equals(intent.getAction())) {
                loadLiveDetail();
            } else if ("com.welrovex.danke.sharesuccess".equals(intent.getAction())) {
                // Reports only when this course is the one last shared, the feature offers a
                // discount and the course has none yet; once a reloaded detail carries a positive
                // shareDiscount, later broadcasts are ignored.
                if (EmptyUtils.isNotEmpty(liveDetail) && liveDetail.id == ShareHelper.courseId && salesFeature != null
                        && salesFeature.shareDiscount != null && salesFeature.shareDiscount.discount > 0 && liveDetail.shareDiscount <= 0) {
                    reportShareSuccess();
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Pager events reach the strip only through these forwards, since this activity is the
        // pager's page change listener.
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Besides moving the strip, the selected page starts its tracking and becomes the
        // container ScrollableLayout scrolls with.
        tabStrip.onPageSelected(position);
        ((BaseFragment) fragments.get(position)).trackPageStart();
        scrollableLayout.getHelper().setCurrentScrollableContainer(scrollContainers.get(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }

    /**
     * Lets the layout draw under a transparent status bar. Lollipop and later set
     * layout-fullscreen flags and a transparent bar color; KitKat uses the translucent flag and
     * adds a transparent view of status bar height; older versions change nothing.
     */
    private void setupStatusBar() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
            View statusBarView = new View(this);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
            statusBarView.setLayoutParams(lp);
            statusBarView.setBackgroundColor(Color.TRANSPARENT);
            mContentView.addView(statusBarView);
        }
    }

    /**
     * Look for a mostly white bar: dark back and share icons without mask, title text and shadow
     * shown, and on Marshmallow and later dark status bar icons. It runs on every scroll event
     * past the threshold.
     */
    private void showDarkTitleBar() {
        shadowView.setVisibility(View.VISIBLE);
        titleLeftIcon.setImageDrawable(ContextCompat.getDrawable(LiveDetailActivity.this, R.drawable.title_back));
        titleLeftIcon.setBackgroundDrawable(null);
        titleText.setVisibility(View.VISIBLE);
        titleRightIcon.setImageDrawable(ContextCompat.getDrawable(LiveDetailActivity.this, R.drawable.share));
        titleRightIcon.setBackgroundDrawable(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Look for the transparent bar over the header image: white icons on the mask, no title text,
     * no shadow, and the light status bar flag removed.
     */
    private void showTransparentTitleBar() {
        shadowView.setVisibility(View.GONE);
        titleLeftIcon.setImageDrawable(ContextCompat.getDrawable(LiveDetailActivity.this, R.drawable.title_back_white));
        titleLeftIcon.setBackgroundDrawable(maskDrawable);
        titleText.setVisibility(View.GONE);
        titleRightIcon.setImageDrawable(ContextCompat.getDrawable(LiveDetailActivity.this, R.drawable.title_share_white));
        titleRightIcon.setBackgroundDrawable(maskDrawable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
