/*
 * Shows the detail page for one course album. It loads the album, the user's super-free status and
 * the album's sales features over the network, then renders the header, catalog, content pages and
 * a bottom purchase or study bar whose layout depends on the bought, sold-out, offline, trial and
 * discount state. Network callbacks do not touch views. They store results in the shared fields
 * albumDetail, superFreeResponse, salesFeature and ordersResponse, then send numbered messages or
 * Runnables through handler, which reach handleMessage. refreshContent and updatePriceView read
 * those fields together, so each render reflects whatever responses have arrived so far. A
 * broadcast receiver reloads parts of that state after purchases, user switches, super-free use
 * and successful shares.
 */
package com.welrovex.danke.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.CatalogAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.EmptyStateDialog;
import com.welrovex.danke.global.GroupOnDetailDialog;
import com.welrovex.danke.global.GroupOnDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.PayDialog;
import com.welrovex.danke.global.PayInfoDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.SuperFreeDialog;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.global.WxBindDialog;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.BaseJsonRequestData;
import com.welrovex.danke.net.data.GetAlbumDetailData;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.net.data.SuperFreeData;
import com.welrovex.danke.net.data.SuperFreeOrderData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.CouponPromotView;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.GroupOnView;
import com.welrovex.danke.widget.ShareActivitiesView;
import com.welrovex.danke.widget.SimpleCompoentLayoutWithoutScrollFullImageWidth;
import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.JdxkVideoCacheManager;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.CustomScorollView;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.welrovex.jdxkcompoents.widget.video.JdxkVideoView;
import com.bumptech.glide.Glide;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Also listens to GroupOnView clicks, so the group-buy view and GroupOnDetailDialog both end in
 * startPurchase. handleMessage is the MessageHandlerCallback that handler delivers to, which makes
 * it the single place where order and load results are turned into UI.
 */
public class CourseDetailActivity extends BaseActivity implements MessageHandlerCallback, GroupOnView.OnGroupOnClickListener {
    private ListView listCourseDetail;
    private CatalogAdapter courseAdapter;
    /**
     * Read from the intent, or -1 when the extra is absent. It is compared against the ALBUM extra
     * of refreshbought broadcasts and against the id in onNewIntent, and it is sent as itemId in
     * every order and share request.
     */
    private long albumId;
    /**
     * Like seriesId, this is only forwarded to study screens and try-to-learn analytics. It stays
     * -1 when the page was opened through startCourseDetailActivity, which does not put these
     * extras.
     */
    private long packageId;
    private long seriesId;
    /**
     * Loading, error and content overlay. onDestroy detaches it and sets it to null, so every
     * later use first checks for null.
     */
    private EmptyStateDialog pageStateHelper;
    private TextView tvLearn;
    private TextView tvTitleName;
    private TextView tvTitleTag;
    private TextView tvCourseStartInfo;
    private TextView tvTitlePosition;
    private SimpleCompoentLayoutWithoutScrollFullImageWidth courseLayout;
    /**
     * Stays null until the first successful album load. Click listeners, updatePriceView and
     * refreshContent dereference it without checks, so they rely on being reached only after a
     * load has succeeded.
     */
    private GetAlbumDetailData.AlbumDetailResponse albumDetail;
    /**
     * Written by requestOrder's response callback just before message 103 is sent, and read by
     * handleMessage when that message arrives. The field carries the order from the callback to
     * the handler.
     */
    private OrdersUnionData.OrdersUnionResponse ordersResponse;
    /**
     * Null until loadSalesFeature first returns data. refreshContent uses that null to choose
     * between a first load (message 107, which may show the share banner) and a reload (message
     * 108).
     */
    private GetOrderSalesFeatureData.OrderSalesFeatureBean salesFeature;
    /**
     * Latest super-free status. A failed reload keeps the previous value, because loadSuperFree
     * only assigns on success.
     */
    private SuperFreeData.SuperFreeResponse superFreeResponse;
    private ImageView ivFillStrip;
    private TextView tvSpecialCountDown;
    private ImageView ivTryStrip;
    private ImageView ivCommonStrip;
    private RelativeLayout relativeCommonPrice;
    private LinearLayout classGroupRoot;
    private TextView tvCommonPrice;
    private TextView tvCommonSignCount;
    private TextView tvCommonSign;
    private LinearLayout linearTryPrice;
    private LinearLayout linearTrySign;
    private TextView tvTry;
    private TextView tvTryPrice;
    private TextView tvTrySignCount;
    private TextView tvTryStartTime;
    private TextView tvClassGroup;
    private TextView tvClassGroupStart;
    private View shadowTopView;
    private TextView tvTitle;
    private ImageView titleRight;
    private ImageView titleLeft;
    private FrameLayout flTitle;
    private RoundCornerDrawable titleBackground;
    private View.OnClickListener bottomClickListener;
    private View.OnClickListener studyClickListener;
    /**
     * At most one special-price timer runs: startSpecialCountDown cancels any earlier one before
     * creating a new one, and onDestroy cancels the last one.
     */
    private CountDownTimer countDownTimer;
    private ImageView ivSuperFree;
    private TextView tvSuperFreeStatus;
    private LinearLayout llSuperFree;
    private TextView tvSuperFreeContinue;
    private ShareActivitiesView shareReduceView;
    private CouponPromotView couponPromotView;
    private FrameLayout flActivity;
    private ImageView ivActivity;
    private TextView tvActivity;
    private ImageView ivActivityPoint;
    private RelativeLayout rlCourseTitleOld;
    private LinearLayout llCourseTitleNew;
    private ImageView ivHeaderImage;
    private TextView tvHeaderText;
    private GroupOnView grouponView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStatusBar();
        setContentView(R.layout.activity_course_detail);
        activityInstance = this;
        albumId = getIntent().getLongExtra("albumId", -1);
        packageId = getIntent().getLongExtra("packageId", -1);
        seriesId = getIntent().getLongExtra("seriesId", -1);
        // Only the refresh button of the empty view retries. It shows the loading state again and
        // reloads the album alone; a failed super-free request is not retried here.
        pageStateHelper = new EmptyStateDialog(this, new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                if (view.getId() == R.id.empty_ll_refresh_layout) {
                    if (null != pageStateHelper) {
                        pageStateHelper.showLoadingState();
                    }
                    loadAlbumDetail();
                }
            }
        });
        pageStateHelper.show();

        initViews();
        animatePointCountOut();


        registerActionReceiver();
        loadAlbumAndSuperFree();
    }

    /**
     * Starts both requests without waiting for either. An album success always re-renders through
     * message 101, while a super-free success re-renders only if an album is already present, so
     * whichever response lands last produces a render that includes both.
     */
    private void loadAlbumAndSuperFree() {
        // loadSuperFree 放在后面 等superFree返回后在刷新界面
        loadAlbumDetail();
        loadSuperFree();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a new launch of this same instance. The page reloads only when the requested
        // album differs, so relaunching the current album keeps the state it has.
        long id = intent.getLongExtra("albumId", -1);
        if (albumId != id) {
            albumId = id;
            loadAlbumAndSuperFree();
        }
    }

    /**
     * Tells loadAlbumDetail whether onResume has already run when the first album response
     * arrives.
     */
    private boolean hasResumed = false;

    @Override
    protected void onResume() {
        super.onResume();
        hasResumed = true;
        // Works together with loadAlbumDetail so the first visit is tracked exactly once. If the
        // first response comes after the first resume, albumDetail is still null here and the
        // response callback sends the event. If the response comes first, hasResumed was false
        // there and this branch sends it. Every later resume sends another visit event.
        if (null != albumDetail) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("album_name", albumDetail.name);
                SensorsDataAPI.sharedInstance().track("visitCourse", jsonObject);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerActionReceiver in onCreate. It runs unconditionally, so registration
        // must also always have happened.
        unregisterActionReceiver();

        if (EmptyUtils.isNotEmpty(pageStateHelper)) {
            pageStateHelper.dismissDialog();
            pageStateHelper.detachActivity();
            pageStateHelper = null;
        }
        // PayDialog, SuperFreeDialog and WxBindDialog are dismissed through static calls, so any
        // of them still showing from this page is closed together with it.
        PayDialog.dismissDialog();
        SuperFreeDialog.dismissDialog();
        WxBindDialog.dismiss();
        // Releases all videos only when the current video view plays one of this page's video URLs
        // and reports a releasable state. Playback that belongs to another screen is left running.
        if (JdxkVideoCacheManager.currentVideoView != null) {
            if (JdxkVideoCacheManager.currentVideoView.isInAlbum(courseLayout.videoUrls)) {
                if (JdxkVideoCacheManager.currentVideoView.isCanReleaseState()) {
                    JdxkVideoView.releaseAllVideos();
                }
            }
        }
        CompoentMediaManager.getInstance().stop();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Clears the static reference, which makes the setBindWechat callbacks do nothing once
        // this page is gone.
        activityInstance = null;
    }

    /**
     * Handles four app actions. For refreshbought it acts only when the ALBUM extra, defaulting to
     * -1, equals this page's albumId.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welrovex.danke.refreshbought".equals(intent.getAction())) {
                long albumId = intent.getLongExtra("ALBUM", -1);
                if (CourseDetailActivity.this.albumId == albumId) {
                    // A group-buy purchase reloads only the sales features with bought set to
                    // true. The resulting message 108 refreshes the gift entry and the price bar
                    // without scheduling the share banner again.
                    if (intent.getBooleanExtra("groupon", false)) {
                        loadSalesFeature(true);
                    } else {
                        // Marks the album bought locally, so anything read before the reload
                        // returns already sees it as bought. The reload then replaces albumDetail
                        // with the server copy.
                        albumDetail.hasBought = true;
                        loadAlbumDetail();
                    }
                }
            } else if ("com.welrovex.danke.changeuser".equals(intent.getAction())) {
                // A user switch invalidates both the album's bought state and the super-free
                // status, so both are reloaded.
                loadAlbumAndSuperFree();
            } else if ("com.welrovex.danke.usenewsuperfree".equals(intent.getAction())) {
                loadSuperFree();
            } else if ("com.welrovex.danke.sharesuccess".equals(intent.getAction())) {
                // Acts only when the shared course is this album (ShareHelper.courseId), the sales
                // features offer a positive share discount and the album has no share discount
                // applied yet. Repeated shares after the discount is applied do nothing.
                if (EmptyUtils.isNotEmpty(albumDetail) && albumDetail.id == ShareHelper.courseId
                        && salesFeature != null
                        && salesFeature.shareDiscount != null
                        && salesFeature.shareDiscount.discount > 0
                        && albumDetail.shareDiscount <= 0) {
                    refreshAfterAction();
                }
            }
        }
    }

    private ActionReceiver actionReceiver = new ActionReceiver();

    /**
     * Registered in onCreate and unregistered in onDestroy through unregisterActionReceiver. The two
     * calls must stay paired.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.refreshbought");
        filter.addAction("com.welrovex.danke.changeuser");
        filter.addAction("com.welrovex.danke.usenewsuperfree");
        filter.addAction("com.welrovex.danke.sharesuccess");
        // The filter lists exactly the four action strings that onReceive compares against, so a
        // new action must be added in both places.
        registerReceiver(actionReceiver, filter);
    }

    private void unregisterActionReceiver() {
        unregisterReceiver(actionReceiver);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name in the android package and
     * returns its size in pixels. It is used to size the title bar and the spacer view because the
     * window draws behind the status bar.
     */
    private static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        result = context.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Only index 1 is ever written. updatePriceView sets it to the height of the bottom bar it is
     * showing: 65dp for a single button, 80dp for the super-free trial row, 54dp for the
     * free-trial row, 64dp for the common price row, 90dp when the expired super-free strip is
     * added and 50dp for a bought course that has not started.
     */
    private int[] minMargins = new int[]{0, 0};
    private static CourseDetailActivity activityInstance;

    @Override
    public int[] getMinMargins() {
        return minMargins;
    }

    private void initViews() {
        // The translucent round background placed behind the white back and share icons in the
        // light title mode.
        titleBackground = new RoundCornerDrawable(Color.parseColor("#4D000000"));
        flTitle = (FrameLayout) findViewById(R.id.acd_fl_title);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flTitle.getLayoutParams();
        // The title bar is 45dp plus the status bar height, and its extra top padding keeps the
        // icons below the status bar. For example, 135px plus a 63px status bar gives 198px.
        params.height = CommonUtils.dpToPx(45) + getStatusBarHeight(this);
        flTitle.setPadding(flTitle.getPaddingLeft(), flTitle.getPaddingTop() + getStatusBarHeight(this), flTitle.getPaddingRight(),
                flTitle.getPaddingBottom());
        tvTitle = (TextView) findViewById(R.id.title_text);
        tvTitle.setText("课程介绍");
        titleLeft = (ImageView) findViewById(R.id.title_left);
        titleRight = (ImageView) findViewById(R.id.title_right);
        listCourseDetail = (ListView) findViewById(R.id.list_course_detail);
        shadowTopView = findViewById(R.id.shadow_top);
        ShaderDrawable shaderDrawable = new ShaderDrawable(
                Color.parseColor("#0615213C"),
                Color.parseColor("#0015213C"), 0);
        shadowTopView.setBackgroundDrawable(shaderDrawable);


        // Gives the catalog list a light gray rounded background with a 1dp gray stroke.
        GradientDrawable cornerDrawable = CommonUtils.createCornerDrawable("#F8F8F8", 5);
        cornerDrawable.setStroke(CommonUtils.dpToPx(1), Color.parseColor("#DDDDDD"));
        listCourseDetail.setBackgroundDrawable(cornerDrawable);
        courseLayout = (SimpleCompoentLayoutWithoutScrollFullImageWidth) findViewById(R.id.layout_course_detail);
        tvLearn = (TextView) findViewById(R.id.tv_learn);
        ivFillStrip = (ImageView) findViewById(R.id.acd_iv_fill_striange);
        tvSpecialCountDown = (TextView) findViewById(R.id.acd_tv_special_count_down);
        ivCommonStrip = (ImageView) findViewById(R.id.acd_iv_common_striange);
        ivTryStrip = (ImageView) findViewById(R.id.acd_iv_try_striange);
        relativeCommonPrice = (RelativeLayout) findViewById(R.id.relative_common_price);
        tvCommonPrice = (TextView) findViewById(R.id.tv_common_price);
        tvCommonSignCount = (TextView) findViewById(R.id.tv_common_sign_count);
        tvCommonSign = (TextView) findViewById(R.id.tv_common_sign);

        linearTryPrice = (LinearLayout) findViewById(R.id.linear_try_price);
        linearTrySign = (LinearLayout) findViewById(R.id.linear_try_sign);
        tvTry = (TextView) findViewById(R.id.tv_try);
        tvTryPrice = (TextView) findViewById(R.id.tv_try_price);
        tvTrySignCount = (TextView) findViewById(R.id.tv_try_sign_count);

        tvTryStartTime = (TextView) findViewById(R.id.tv_try_start_time);
        tvTitleName = (TextView) findViewById(R.id.tv_title_name);
        tvTitleTag = (TextView) findViewById(R.id.tv_title_tag);


        RoundCornerDrawable background = new RoundCornerDrawable(Color.parseColor("#999999"));
        tvTitleTag.setBackgroundDrawable(background);

        tvCourseStartInfo = (TextView) findViewById(R.id.tv_course_start_info);
        tvTitlePosition = (TextView) findViewById(R.id.tv_title_position);
        courseAdapter = new CatalogAdapter(this);
        listCourseDetail.setAdapter(courseAdapter);
        // Called once here on the empty adapter and again in refreshContent after the catalogs are
        // set, because the list sits inside a scroll view.
        CommonUtils.fixListViewHeight(listCourseDetail);

        ShaderDrawable shaderDrawable1 = new ShaderDrawable(Color.argb(0, 21, 33, 60),
                Color.argb(10, 21, 33, 60), 0);

        findViewById(R.id.shadow_view).setBackgroundDrawable(shaderDrawable1);

        classGroupRoot = (LinearLayout) findViewById(R.id.class_group_root);
        tvClassGroup = (TextView) findViewById(R.id.class_group_tv);
        tvClassGroupStart = (TextView) findViewById(R.id.class_group_tv_start);
        // 80%
        float width = (CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(10)) * 0.8f;
        tvClassGroupStart.getLayoutParams().width = (int) width;
        ivSuperFree = (ImageView) findViewById(R.id.acd_iv_superfree);
        tvSuperFreeStatus = (TextView) findViewById(R.id.acd_tv_superfree_status);
        llSuperFree = (LinearLayout) findViewById(R.id.acd_ll_superfree);
        tvSuperFreeContinue = (TextView) findViewById(R.id.acd_tv_superfree_continue);
        shareReduceView = (ShareActivitiesView) findViewById(R.id.acd_share_reduce);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) shareReduceView.getLayoutParams();
        // Places the share-reduce banner 4dp below the title bar, whose height is 45dp plus the
        // status bar, so it never sits under the bar.
        layoutParams.topMargin = CommonUtils.dpToPx(45) + getStatusBarHeight(this) + CommonUtils.dpToPx(4);
        couponPromotView = (CouponPromotView) findViewById(R.id.acd_coupon_promot);
        flActivity = (FrameLayout) findViewById(R.id.acd_fl_activity);
        ivActivity = (ImageView) findViewById(R.id.acd_iv_activity);
        tvActivity = (TextView) findViewById(R.id.acd_tv_activity);
        ivActivityPoint = (ImageView) findViewById(R.id.acd_iv_activity_point);


        rlCourseTitleOld = (RelativeLayout) findViewById(R.id.acd_rl_course_title_old);
        llCourseTitleNew = (LinearLayout) findViewById(R.id.acd_ll_course_title_new);
        ivHeaderImage = (ImageView) findViewById(R.id.acd_iv_header_image);
        // Keeps the header image at a 375:211 aspect ratio of the screen width. For example, 1080
        // × 211 / 375 = 607px with integer division.
        ivHeaderImage.getLayoutParams().height = CommonUtils.getScreenSize()[0] * 211 / 375;
        tvHeaderText = (TextView) findViewById(R.id.acd_tv_header_text);
        RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.parseColor("#4d000000"));
        roundCornerDrawable.setType(0);
        roundCornerDrawable.setCorner(CommonUtils.dpToPx(15));
        tvHeaderText.setBackgroundDrawable(roundCornerDrawable);

        // Visibility and data for this view are set later by updateGroupOn on every price refresh.
        grouponView = (GroupOnView) findViewById(R.id.acd_groupon_view);
    }

    private void animatePointCountOut() {
        // Binds the title, bottom bar, study, class-group, catalog and scroll listeners. It must
        // run after initViews, because every view it touches is looked up there.
        titleLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        titleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Sharing does nothing until the album has loaded, and it stays disabled for
                // sold-out albums.
                if (null != albumDetail && !albumDetail.isSellout) {
                    int reducePrice = 0;
                    // Works out the share reduction. A priced album uses the sales-feature
                    // discount, for example 200. A free album with no album-level share discount
                    // forces 0, even if the sales features offer one.
                    if (albumDetail.price > 0 && salesFeature != null
                            && salesFeature.shareDiscount != null
                            && salesFeature.shareDiscount.discount > 0) {
                        reducePrice = salesFeature.shareDiscount.discount;
                    }
                    if (albumDetail.price == 0 && albumDetail.shareDiscount <= 0) {
                        reducePrice = 0;
                    }
                    // Login is required only when sharing would reduce the price; a plain share
                    // proceeds without a token.
                    if (reducePrice > 0 && TextUtils.isEmpty(SharedPrefsStore.getInstance().getString("last_login", "token", ""))) {
                        LoginFirstActivity.startLoginFirstActivity(CourseDetailActivity.this);
                    } else {
                        ShareHelper shareHelper = new ShareHelper(CourseDetailActivity.this, 3,
                                albumDetail.coverUrl, albumDetail.shareTitle, albumDetail.id, albumDetail.shareDesc, albumDetail.title, "");
                        // Passes both the sales-feature reduction and the album's own share
                        // discount, so the share popup can show what is offered and what is
                        // already applied.
                        shareHelper.setReduceAmounts(reducePrice, albumDetail.shareDiscount);
                        shareHelper.showSharePopup();
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Decides the purchase path in a fixed order: login first, then the best package dialog,
        // then the dialog for a group buy already joined, then the detail dialog for an active
        // group buy, and otherwise a direct purchase. It assumes albumDetail is loaded.
        bottomClickListener = new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                String token = SharedPrefsStore.getInstance().getString("last_login", "token", "");
                if (token == null || token.length() <= 0) {
                    Intent intent = new Intent(CourseDetailActivity.this, LoginFirstActivity.class);
                    startActivity(intent);
                } else {
                    // A best package takes priority over any group-buy option.
                    if (albumDetail.bestPackage != null) {
                        new PayDialog(CourseDetailActivity.this, albumDetail).showPayDialog();
                    } else if (salesFeature != null
                            && salesFeature.groupon != null
                            && salesFeature.groupon.hasJoined) {
                        // When the user already joined a group buy, its dialog offers a normal
                        // (non-group) purchase through startPurchase(false).
                        new GroupOnDialog(CourseDetailActivity.this, new GroupOnDialog.BuyListener() {
                            @Override
                            public void onBuy() {
                                startPurchase(false);
                            }
                        }, salesFeature.groupon.grouponId).show();
                    } else if (salesFeature != null
                            && salesFeature.groupon != null
                            && salesFeature.groupon.limitedTime > DateUtils.getCorrectedTime()) {
                        // Passes this activity as the group-buy listener, so the dialog's actions
                        // come back as onGroupOnClick or onBuyClick.
                        new GroupOnDetailDialog(CourseDetailActivity.this, salesFeature.groupon, CourseDetailActivity.this, true, albumDetail.price).show();
                    } else {
                        startPurchase(false);
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };
        // The common and trial sign-up buttons share one handler. The present branch of
        // updatePriceView attaches it to tvLearn as well.
        tvCommonSign.setOnClickListener(bottomClickListener);
        linearTrySign.setOnClickListener(bottomClickListener);

        // Opens the study screen only for a bought, online album whose start date has passed on
        // the device clock. Types other than TEXT and AUDIO do nothing.
        studyClickListener = new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if (albumDetail.hasBought && !albumDetail.isOffline && albumDetail.startDate <= System.currentTimeMillis()) {
                    if ("TEXT".equals(albumDetail.type)) {
                        // Opens the text study screen at albumDetail.index, the album's own
                        // position, with true. The catalog click passes the tapped position with
                        // false instead.
                        StudyActivity.startStudyActivityUseSensors(CourseDetailActivity.this, albumDetail.index, albumId, true, packageId, seriesId);
                    } else if ("AUDIO".equals(albumDetail.type)) {
                        StudyAudioActivity.startStudyAudioActivityUseSensors(CourseDetailActivity.this, albumId, packageId, seriesId);
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };
        tvLearn.setOnClickListener(studyClickListener);
        tvClassGroupStart.setOnClickListener(studyClickListener);
        tvClassGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Without a stored wxUnionId the bind dialog is shown first, and the group URL is
                // opened later by setBindWechatSuccess. With one, the group page opens right away.
                if (EmptyUtils.isEmpty(SharedPrefsStore.getInstance().getString("last_login", "wxUnionId", ""))) {
                    WxBindDialog wxBindDialog = new WxBindDialog(CourseDetailActivity.this);
                    wxBindDialog.show();
                } else {
                    CommonBrowseActivity.startCommonBrowseActivity(CourseDetailActivity.this, albumDetail.serviceGroupURL, "课程班级群");
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        listCourseDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The range check keeps getItem within the adapter, so the catalogs cast below
                // only sees real rows.
                if (position >= 0 && position < courseAdapter.getCount()) {
                    GetAlbumDetailData.Catalogs catalogs = (GetAlbumDetailData.Catalogs) courseAdapter.getItem(position);
                    // Checks run in this order: login, bought, then the catalog's own start date.
                    // Each failure shows one short toast or opens the login screen.
                    String token = SharedPrefsStore.getInstance().getString("last_login", "token", "");
                    if (token != null && token.length() > 0) {
                        if (!albumDetail.hasBought) {
                            T.showShort(CourseDetailActivity.this, "请报名后查看课程");
                        } else if (catalogs.startDate > System.currentTimeMillis()) {
                            T.showShort(CourseDetailActivity.this, "课程尚未开课，暂时无法查看");
                        } else {
                            if ("TEXT".equals(albumDetail.type)) {
                                // For TEXT albums the tapped row position is passed as the
                                // starting index. AUDIO albums open the audio study screen without
                                // a position.
                                StudyActivity.startStudyActivityUseSensors(CourseDetailActivity.this, position, albumId, false, packageId, seriesId);
                            } else if ("AUDIO".equals(albumDetail.type)) {
                                StudyAudioActivity.startStudyAudioActivityUseSensors(CourseDetailActivity.this, albumId, packageId, seriesId);
                            }
                        }
                    } else {
                        Intent intent = new Intent(CourseDetailActivity.this, LoginFirstActivity.class);
                        startActivity(intent);
                    }
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        CustomScorollView scrollView = ((CustomScorollView) findViewById(R.id.acd_scrollview));
        // Only onAutoScroll has behavior: it fades the title bar in as the page scrolls.
        scrollView.setOnScrollListener(new CustomScorollView.OnScrollListener() {
            @Override
            public void onScroll() {

            }

            @Override
            public void onAutoScroll(int l, int t, int oldl, int oldt) {
                // The fade applies only in the new header layout, where the title bar starts
                // transparent over the header image.
                if (llCourseTitleNew.getVisibility() == View.VISIBLE) {
                    CustomScorollView mScrollView = (CustomScorollView) findViewById(R.id.acd_scrollview);
                    int scrollY = mScrollView.getScrollY();
                    int fullAlphaHeight = CommonUtils.dpToPx(50);
                    // Maps 0 to 50dp of scroll onto alpha 0 to 255. For example, if 50dp is 150px,
                    // a scrollY of 75 gives 255 × 75 / 150 = 127, so the color becomes #7fffffff.
                    // Because 127 is above 120, the dark title bar is used.
                    int alphaValue = 255 * Math.abs(scrollY) / fullAlphaHeight;
                    if (alphaValue <= 255) {
                        String s1 = Integer.toHexString(alphaValue);
                        // Integer.toHexString drops leading zeros, so an alpha of 3 becomes "3"
                        // and is padded to "03" to keep the color string at eight hex digits.
                        if (s1.length() == 1) {
                            s1 = "0" + s1;
                        }
                        flTitle.setBackgroundColor(Color.parseColor("#" + s1 + "ffffff"));
                        if (alphaValue > 120) {
                            setDarkTitleBar();
                        } else {
                            setLightTitleBar();
                        }

                    } else {
                        flTitle.setBackgroundColor(Color.parseColor("#ffffff"));
                        setDarkTitleBar();
                    }
                }
            }

            @Override
            public void onBottom() {

            }

            @Override
            public void onTop() {

            }
        });
    }

    /**
     * Y position where the current vertical movement is measured from. It is reset on every touch
     * down and after each detected scroll step.
     */
    private float lastTouchY = 0f;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float presentY = ev.getY();
            handleTouchScroll(presentY);
        }
        return super.dispatchTouchEvent(ev);
    }

    private void handleTouchScroll(float y) {
        // Despite its name, this holds the vertical distance moved since lastTouchY.
        float deltaX = Math.abs(lastTouchY - y);
        // Movements within the system touch slop are ignored, so a tap or a small jitter never
        // counts as a scroll.
        if (deltaX > ViewConfiguration.get(this).getScaledTouchSlop()) {
            if (lastTouchY < y) {
                onScrollDown();
            } else if (lastTouchY > y) {
                onScrollUp();
            }
            // The baseline moves only after a scroll step has fired, so a slow drag builds up
            // until it passes the slop and then fires once per step.
            lastTouchY = y;
        }
    }

    /**
     * Enrolls in this album using the super-free benefit. Success (status 0) becomes message 105,
     * which opens the study screen, and failure becomes message 106, which shows a toast.
     */
    private void orderWithSuperFree() {
        SuperFreeOrderData data = new SuperFreeOrderData();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("itemId", albumId);
            jsonObject.put("itemType", "ALBUM");
            data.jsonObject = jsonObject;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        addJsonRequest(RequestApi.getInstance().orderSuperFree(data,
                new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData request, int status, String message, BaseResponse<BaseResponseData> response) {
                        if (status == 0) {
                            handler.sendEmptyMessage(105);
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = 106;
                            msg.obj = message;
                            // Falls back to a fixed failure text when the server sends no message,
                            // so message 106 always carries a non-empty string.
                            if (TextUtils.isEmpty(message)) {
                                msg.obj = "使用畅学失败";
                            }
                            handler.sendMessage(msg);
                        }
                    }
                }));
    }

    /**
     * When the sales features carry an extra form, PayInfoDialog first collects the answers for
     * that form and then orders with them. It shows the group-buy price when groupon is true and
     * the album price otherwise. Without a form it orders at once.
     */
    private void startPurchase(final boolean groupon) {
        if (salesFeature != null && salesFeature.extForm != null) {
            new PayInfoDialog(CourseDetailActivity.this, salesFeature.extForm.formId, groupon ? salesFeature.groupon.price : albumDetail.price, new PayInfoDialog.PayCallback() {
                @Override
                public void onConfirm(JSONObject formAnswerJson) {
                    requestOrder(groupon, formAnswerJson);
                }
            }).show();
        } else {
            requestOrder(groupon);
        }
    }

    /**
     * Builds the order with itemId and itemType. Group orders add a grouponId of 0. Only the first
     * form answer is used, and it is attached only when one was passed and it is not null.
     */
    private void requestOrder(final boolean groupon, final JSONObject... formAnswerJsonObject) {
        OrdersUnionData data = new OrdersUnionData();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("itemId", albumId);
            jsonObject.put("itemType", "ALBUM");
            if (groupon) {
                jsonObject.put("grouponId", 0);
            }
            if (formAnswerJsonObject != null && formAnswerJsonObject.length > 0 && formAnswerJsonObject[0] != null) {
                jsonObject.put("extInfo", formAnswerJsonObject[0]);
            }
            data.jsonObject = jsonObject;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        addJsonRequest(RequestApi.getInstance().unionOrder(data,
                new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {
                    @Override
                    public void onResponse(BaseRequestData request, int status, String message,
                                           BaseResponse<OrdersUnionData.OrdersUnionResponse> response) {
                        // Success needs both status 0 and non-null data. The order is stored
                        // before the message is sent, because handleMessage reads ordersResponse
                        // when message 103 arrives.
                        if (status == 0 && null != response.data) {
                            ordersResponse = response.data;
                            Message msg = handler.obtainMessage();
                            msg.what = 103;
                            // The groupon flag travels as a boxed Boolean in msg.obj and is
                            // unboxed in handleMessage to pick the free-order trade number and the
                            // PayActivity price.
                            msg.obj = groupon;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.obj = message;
                            msg.what = 104;
                            handler.sendMessage(msg);
                        }
                    }
                }));
    }

    /**
     * Fetches the album for the current albumId. Success replaces albumDetail and sends 101;
     * failure sends 102 with the server message or a fallback text.
     */
    private void loadAlbumDetail() {
        GetAlbumDetailData data = new GetAlbumDetailData();
        data.albumId = albumId;
        addRequest(RequestApi.getInstance().getAlbumDetail(data, new BaseRequest.BaseResponseListener<GetAlbumDetailData.AlbumDetailResponse>() {
            @Override
            public void onResponse(BaseRequestData request, int status, String message, final BaseResponse<GetAlbumDetailData.AlbumDetailResponse> response) {
                if (status == 0 && null != response.data) {
                    // Runs only for the first successful load after the first resume. It schedules
                    // the coupon prompt and sends the visit event that onResume could not send
                    // while albumDetail was null.
                    if (CourseDetailActivity.this.albumDetail == null && hasResumed) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // After 10 s it shows the coupon prompt, but only if the loaded
                                // album is priced, has coupons and is not bought. The check uses
                                // the response captured at load time, not a later reload.
                                couponPromotView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (response.data.price > 0 && response.data.couponCount > 0 && !response.data.hasBought) {
                                            couponPromotView.setCouponCount(response.data.couponCount);
                                            couponPromotView.showAnimated();
                                        }
                                    }
                                }, 10 * 1000);
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("album_name", response.data.name);
                                    SensorsDataAPI.sharedInstance().track("visitCourse", jsonObject);
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                            }
                        });
                    }
                    // Assigned before message 101 so refreshContent, which that message triggers,
                    // renders the new album.
                    CourseDetailActivity.this.albumDetail = response.data;
                    handler.sendEmptyMessage(101);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.obj = message;
                    if (message == null || message.length() <= 0) {
                        msg.obj = "加载失败";
                    }
                    msg.what = 102;
                    handler.sendMessage(msg);
                }
            }
        }));
    }

    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                // Views are filled before the content state is shown, so the page never shows up
                // unrendered.
                refreshContent();
                if (null != pageStateHelper) {
                    pageStateHelper.showContent();
                }
                break;
            case 102:
                if (null != pageStateHelper) {
                    pageStateHelper.showErrorState();
                }
                break;
            case 103:
                boolean isGroupon = (boolean) msg.obj;
                // A free order needs no payment. It is reported as bought through PayManager with
                // a trade number of ALBUM_ and the album id, for example ALBUM_42, with _GROUPON
                // added for group orders. Only a non-group free order records the purchase and
                // shows a success toast.
                if (ordersResponse.isFree) {
                    if (!isGroupon) {
                        PayManager.getInstance().setOutTradeNo("ALBUM_" + albumId);
                        PayManager.getInstance().notifyBought();
                        CommonUtils.trackPurchase("ALBUM", ordersResponse.title);
                        T.showShort(CourseDetailActivity.this, "报名成功");
                    } else {
                        PayManager.getInstance().setOutTradeNo("ALBUM_" + albumId + "_GROUPON");
                        PayManager.getInstance().notifyBought();
                    }
                } else {
                    // A paid order opens PayActivity. It passes the group-buy price for group
                    // orders and the album price otherwise, along with the order and album
                    // details.
                    Intent intent = new Intent(CourseDetailActivity.this, PayActivity.class);
                    intent.putExtra("order", ordersResponse);
                    intent.putExtra("itemType", "ALBUM");
                    intent.putExtra("itemPrice", isGroupon ? salesFeature.groupon.price : albumDetail.price);
                    intent.putExtra("itemId", albumDetail.id);
                    intent.putExtra("title", albumDetail.title);
                    intent.putExtra("teacherName", albumDetail.author);
                    intent.putExtra("albumType", albumDetail.type);
                    intent.putExtra("groupon", isGroupon);
                    startActivity(intent);
                }
                break;
            case 105:
                // Same study routing as studyClickListener but without the bought, offline and
                // start-date checks, because the enrollment has just succeeded. Launch errors are
                // logged instead of thrown.
                try {
                    if ("TEXT".equals(albumDetail.type)) {
                        StudyActivity.startStudyActivityUseSensors(CourseDetailActivity.this, albumDetail.index, albumId, true, packageId, seriesId);
                    } else if ("AUDIO".equals(albumDetail.type)) {
                        StudyAudioActivity.startStudyAudioActivityUseSensors(CourseDetailActivity.this, albumId, packageId, seriesId);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                break;
            case 106:
                T.showShort(this, (String) msg.obj);
                break;
            case 107:
                // Shows the share-reduce banner 1 s after the first sales-feature load. The
                // conditions are checked when it fires: not sold out, priced, no share discount
                // applied yet, and a positive sales-feature discount.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!albumDetail.isSellout && albumDetail.price > 0 && albumDetail.shareDiscount <= 0
                                && salesFeature != null && salesFeature.shareDiscount != null
                                && salesFeature.shareDiscount.discount > 0) {
                            shareReduceView.setReduceAmount(CommonUtils.formatCentsToYuan((double) salesFeature.shareDiscount.discount));
                            shareReduceView.setState(1);
                            shareReduceView.show();
                        }
                    }
                }, 1000);
                // Messages 107 and 108 both refresh the gift entry and the price bar. Only 107
                // also schedules the share banner.
                updatePresentEntry();
                updatePriceView();
                break;
            case 108:
                updatePresentEntry();
                updatePriceView();
                break;
        }
    }

    /**
     * Shows the gift entry only when the present has a title, icon and URL and the album is not
     * sold out. It reads salesFeature without a null check because it is only called from messages
     * 107 and 108, which are sent after that field is set.
     */
    private void updatePresentEntry() {
        if (salesFeature.present != null
                && !TextUtils.isEmpty(salesFeature.present.title)
                && !TextUtils.isEmpty(salesFeature.present.icon)
                && !TextUtils.isEmpty(salesFeature.present.url)
                && !albumDetail.isSellout) {
            flActivity.setVisibility(View.VISIBLE);
            tvActivity.setText(salesFeature.present.title);
            Glide.with(this).load(salesFeature.present.icon).into(ivActivity);
            flActivity.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // Logged-in users open the gift page. Others are sent to login first.
                    if (UserSessionManager.getInstance().isLoggedIn()) {
                        AnalyticsTracker.trackClickBuyGift("详情页", albumDetail.title);
                        CommonBrowseActivity.startCommonBrowseActivity(CourseDetailActivity.this, salesFeature.present.url, "赠送好友");
                    } else {
                        //跳转到登录界面
                        LoginFirstActivity.startLoginFirstActivity(CourseDetailActivity.this);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            // The small dot on the gift entry follows the present's badge flag on every refresh.
            if (salesFeature.present.badge) {
                ivActivityPoint.setVisibility(View.VISIBLE);
            } else {
                ivActivityPoint.setVisibility(View.GONE);
            }
        } else {
            flActivity.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the user's super-free status. On success it re-renders only if an album is already
     * loaded; otherwise the later album response renders with this value.
     */
    private void loadSuperFree() {
        SuperFreeData data = new SuperFreeData();
        addRequest(RequestApi.getInstance().getSuperFree(data, new BaseRequest.BaseResponseListener<SuperFreeData.SuperFreeResponse>() {
            @Override
            public void onResponse(BaseRequestData request, int status, String message, BaseResponse<SuperFreeData.SuperFreeResponse> response) {
                if (status == 0 && response.data != null) {
                    superFreeResponse = response.data;
                    if (albumDetail != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshContent();
                            }
                        });
                    }
                }
            }
        }));
    }

    /**
     * Reloads the sales features for this album. The bought flag only chooses between message 108
     * (true) and message 107 (false). Any response with data is accepted, whatever its status.
     */
    private void loadSalesFeature(final boolean bought) {
        GetOrderSalesFeatureData data = new GetOrderSalesFeatureData();
        data.itemType = "ALBUM";
        data.itemId = albumId;
        addRequest(RequestApi.getInstance().getOrderSalesFeature(data,
                new BaseRequest.BaseResponseListener<GetOrderSalesFeatureData.OrderSalesFeatureBean>() {
                    @Override
                    public void onResponse(BaseRequestData request, int status, String message,
                                           BaseResponse<GetOrderSalesFeatureData.OrderSalesFeatureBean> response) {
                        if (response != null && response.data != null) {
                            salesFeature = response.data;
                            if (bought) {
                                handler.sendEmptyMessage(108);
                            } else {
                                handler.sendEmptyMessage(107);
                            }
                        }
                    }
                }));
    }

    /**
     * Records the share discount with the server for this album, then reloads the album on
     * success. The reloaded album's positive shareDiscount keeps the share banner and the
     * sharesuccess path from firing again.
     */
    private void refreshAfterAction() {
        // The anonymous request data declares BaseResponseData as its response type, since only
        // the status of this call is used.
        final BaseJsonRequestData data = new BaseJsonRequestData() {
            @Override
            public Class<?> getResponseDataClass() {
                return BaseResponseData.class;
            }
        };
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("itemId", albumId);
            jsonObject.put("itemType", "ALBUM");
            data.jsonObject = jsonObject;
            addJsonRequest(RequestApi.getInstance().postShareDiscount(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int status, String message, BaseResponse<BaseResponseData> response) {
                    if (status == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadAlbumDetail();
                            }
                        });
                    }
                }
            }));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Shows the group-buy view only with a header image and group-buy data. A user who has not
     * bought needs the group buy still running by corrected time, and a buyer must have joined it.
     * For example, a bought album whose group buy the user never joined hides the view, and an
     * unbought album past limitedTime hides it too.
     */
    private void updateGroupOn() {
        boolean showGroupOn = true;
        if (TextUtils.isEmpty(albumDetail.topUrl)) {
            showGroupOn = false;
        }
        if (salesFeature == null || salesFeature.groupon == null) {
            showGroupOn = false;
        } else {
            if (!albumDetail.hasBought
                    && salesFeature.groupon.limitedTime <= DateUtils.getCorrectedTime()) {
                showGroupOn = false;
            }
        }
        if (albumDetail.hasBought && salesFeature != null
                && (salesFeature.groupon == null || !salesFeature.groupon.hasJoined)) {
            showGroupOn = false;
        }

        if (showGroupOn) {
            grouponView.setGroupon(salesFeature.groupon);
            grouponView.setVisibility(View.VISIBLE);
            grouponView.setOnGroupOnClickListener(this);
            // When the view's timer ends, the sales features are reloaded with bought set to true,
            // so message 108 re-renders the view without showing the share banner.
            grouponView.setOnGroupOnTimeEndListener(new GroupOnView.OnGroupOnTimeEndListener() {
                @Override
                public void onTimeEnd() {
                    loadSalesFeature(true);
                }
            });
        } else {
            grouponView.setVisibility(View.GONE);
        }


    }

    @Override
    public void onGroupOnClick() {
        startPurchase(true);
    }

    @Override
    public void onBuyClick() {
        startPurchase(false);

    }

    /**
     * Counts down to specialPriceEndTime using the device clock, updating the label once per
     * second. If the end time has already passed, the delta is not positive and CountDownTimer
     * calls onFinish right away.
     */
    private void startSpecialCountDown() {
        long now = System.currentTimeMillis();
        long endTime = albumDetail.specialPriceEndTime;
        long delta = endTime - now;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(delta, 1000) {

            public void onTick(long millisUntilFinished) {
                tvSpecialCountDown.setText(albumDetail.specialPriceDesc + "距结束：" + updateCountdownText(millisUntilFinished));
            }

            public void onFinish() {
                // When the countdown ends, the album is reloaded so the price bar shows the price
                // from the server.
                loadAlbumDetail();
            }
        };
        countDownTimer.start();
    }

    /**
     * Formats milliseconds as days, hours, minutes and seconds. Larger zero units are skipped
     * until a non-zero unit appears. For example, 90,061,000 ms gives 1天1小时1分钟1秒, 45,000 ms gives
     * 45秒, and 3,600,500 ms gives 1小时0分钟1秒 because a leftover partial second is rounded up to 1.
     */
    private String updateCountdownText(long deltaTime) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        long times = deltaTime / (1000 * 60 * 60 * 24);
        if (times > 0) {
            spannableStringBuilder.append(times + "天");
            deltaTime = deltaTime % (1000 * 60 * 60 * 24);
        }
        long times2 = deltaTime / (1000 * 60 * 60);
        if (times2 > 0) {
            spannableStringBuilder.append(times2 + "小时");
            deltaTime = deltaTime % (1000 * 60 * 60);
        } else {
            // A zero hour is written only after a day part, so 86,400,000 ms becomes 1天0小时0分钟0秒
            // instead of just 1天.
            if (spannableStringBuilder.length() > 0) {
                spannableStringBuilder.append("0小时");
            }
        }


        long times3 = deltaTime / (1000 * 60);
        if (times3 > 0) {
            spannableStringBuilder.append(times3 + "分钟");
            deltaTime = deltaTime % (1000 * 60);
        } else {
            if (spannableStringBuilder.length() > 0) {
                spannableStringBuilder.append("0分钟");
            }

        }

        long times4 = deltaTime / 1000;
        if (times4 > 0) {
            spannableStringBuilder.append(times4 + "秒");
            deltaTime = deltaTime % 1000;
        } else {
            // A remaining fraction of a second is shown as 1秒, so the label does not read 0秒 while
            // time remains.
            if (deltaTime % 1000 > 0) {
                spannableStringBuilder.append("1秒");
            } else {
                spannableStringBuilder.append("0秒");
            }
        }

        return spannableStringBuilder.toString();
    }

    /**
     * Formats the super-free expiry dates shown in the super-free status text.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");

    /**
     * Rebuilds the bottom bar from albumDetail, salesFeature and superFreeResponse. It first
     * refreshes the group-buy view and hides all countdown strips and the countdown label, so each
     * branch below only turns on what it needs. It also sets minMargins[1] to the chosen bar
     * height.
     */
    private synchronized void updatePriceView() {
        updateGroupOn();

        // The coupon prompt is hidden for bought or free albums. Showing it is left to the delayed
        // check in loadAlbumDetail.
        if (albumDetail.hasBought || albumDetail.price <= 0) {
            couponPromotView.setVisibility(View.GONE);
        }
        tvSpecialCountDown.setVisibility(View.GONE);
        ivTryStrip.setVisibility(View.GONE);
        ivCommonStrip.setVisibility(View.GONE);
        ivFillStrip.setVisibility(View.GONE);
        // Tells the catalog adapter whether the rows are shown as learnable.
        courseAdapter.setLearnMode(albumDetail.hasBought);
        if (!albumDetail.hasBought) {
            // The super-free entry icon is shown only for unbought, priced albums while super-free
            // is enabled. Tapping it asks for login first, then opens the super-free dialog.
            if (superFreeResponse != null && superFreeResponse.enable && albumDetail.price > 0) {
                ivSuperFree.setVisibility(View.VISIBLE);
                ivSuperFree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        String token = SharedPrefsStore.getInstance().getString("last_login", "token", "");
                        if (TextUtils.isEmpty(token)) {
                            Intent intent = new Intent(CourseDetailActivity.this, LoginFirstActivity.class);
                            startActivity(intent);
                        } else {
                            SuperFreeDialog dialog = new SuperFreeDialog(CourseDetailActivity.this, superFreeResponse);
                            dialog.show();
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            } else {
                ivSuperFree.setVisibility(View.GONE);
            }

            // 未购买状态下
            if (albumDetail.isSellout) {
                // A sold-out album shows a gray, unclickable single button and hides the price
                // rows and all super-free UI.
                linearTryPrice.setVisibility(View.GONE);
                relativeCommonPrice.setVisibility(View.GONE);
                tvLearn.setVisibility(View.VISIBLE);
                tvLearn.setBackgroundColor(Color.parseColor("#999999"));
                minMargins[1] = CommonUtils.dpToPx(65);
                tvLearn.setText("已售罄");
                tvLearn.setClickable(false);
                llSuperFree.setVisibility(View.GONE);
                tvSuperFreeStatus.setVisibility(View.GONE);
            } else if (albumDetail.isOffline) {
                // An offline album is handled like a sold-out one, with a different label.
                linearTryPrice.setVisibility(View.GONE);
                relativeCommonPrice.setVisibility(View.GONE);
                tvLearn.setVisibility(View.VISIBLE);
                tvLearn.setBackgroundColor(Color.parseColor("#999999"));
                minMargins[1] = CommonUtils.dpToPx(65);
                tvLearn.setText("课程暂时无法报名");
                tvLearn.setClickable(false);
                llSuperFree.setVisibility(View.GONE);
                tvSuperFreeStatus.setVisibility(View.GONE);
            } else {
                // An unexpired super-free benefit on a priced album shows the trial row.
                // hasExpired is a nullable Boolean, so null counts as neither expired nor active
                // and skips this branch.
                if (superFreeResponse != null && superFreeResponse.hasExpired != null && !superFreeResponse.hasExpired && albumDetail.price > 0) {
                    linearTryPrice.setVisibility(View.VISIBLE);
                    tvLearn.setVisibility(View.GONE);
                    relativeCommonPrice.setVisibility(View.GONE);
                    minMargins[1] = CommonUtils.dpToPx(80);
                    Date date = new Date(superFreeResponse.expireDate);
                    // The expiry date row appears only when the album itself is still covered by
                    // super-free, meaning its hasExpired is false.
                    if (albumDetail.hasExpired != null && !albumDetail.hasExpired) {
                        llSuperFree.setVisibility(View.VISIBLE);
                        tvSuperFreeContinue.setVisibility(View.GONE);
                        tvSuperFreeStatus.setText("免费畅学资格" + dateFormat.format(date) + "到期");
                    } else {
                        llSuperFree.setVisibility(View.GONE);
                    }
                    // Before the course starts, the trial button is replaced by a waiting label
                    // with the start date shown at 75% size, and the label's weight is set to 2.
                    if (!albumDetail.hasStarted) {
                        tvTry.setVisibility(View.GONE);
                        tvTryStartTime.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvTryStartTime.getLayoutParams();
                        params.weight = 2.0f;

                        SpannableStringBuilder timeBuilder = new SpannableStringBuilder();
                        timeBuilder.append("等待开课");
                        timeBuilder.append("\n");
                        int start = timeBuilder.length();
                        timeBuilder.append(new SimpleDateFormat("yyyy-MM-dd").format(albumDetail.startDate));
                        timeBuilder.setSpan(new RelativeSizeSpan(0.75f), start, timeBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvTryStartTime.setText(timeBuilder);
                    } else {
                        tvTry.setVisibility(View.VISIBLE);
                        tvTryStartTime.setVisibility(View.GONE);
                        // After the start date, the trial button enrolls through super-free with
                        // orderWithSuperFree.
                        tvTry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(View v) {
                                orderWithSuperFree();
                                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                            }
                        });
                        tvTry.setText("免费学习");
                    }

                    if (albumDetail.price <= 0) {
                        tvTryPrice.setText("免费");
                    } else {
                        // Builds the price as the current price in yuan, then, when a special
                        // price description exists, the original price shrunk to 75%, struck
                        // through and in translucent white, followed by the sign-up label.
                        SpannableStringBuilder priceBuilder = new SpannableStringBuilder();
                        priceBuilder.append((CommonUtils.formatCentsToYuan(albumDetail.price) + "元"));
                        if (EmptyUtils.isNotEmpty(albumDetail.specialPriceDesc)) {
                            priceBuilder.append(" ");
                            int tsPriceStart = priceBuilder.length();
                            priceBuilder.append((CommonUtils.formatCentsToYuan(albumDetail.originalPrice) + "元"));
                            priceBuilder.setSpan(new RelativeSizeSpan(0.75f), tsPriceStart, priceBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            priceBuilder.setSpan(new StrikethroughSpan(), tsPriceStart, priceBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            priceBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#B3FFFFFF")), tsPriceStart, priceBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        priceBuilder.append(" 立即报名");
                        tvTryPrice.setText(priceBuilder);
                    }

                    //已有2位学员报名
                    tvTrySignCount.setText("已有" + albumDetail.boughtCount + "位学员报名");
                } else if (((albumDetail.freeCourseIds != null && albumDetail.freeCourseIds.length > 0)
                        || ("AUDIO".equals(albumDetail.type) && albumDetail.freeCourseCount > 0)) && albumDetail.price > 0) {
                    // Free trial chapters apply when there are free course ids, or when an AUDIO
                    // album has free courses, and only for priced albums.
                    linearTryPrice.setVisibility(View.VISIBLE);
                    tvLearn.setVisibility(View.GONE);

                    relativeCommonPrice.setVisibility(View.GONE);
                    minMargins[1] = CommonUtils.dpToPx(54);
                    tvTry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            String token = SharedPrefsStore.getInstance().getString("last_login", "token", "");
                            if (token == null || token.length() <= 0) {
                                Intent intent = new Intent(CourseDetailActivity.this, LoginFirstActivity.class);
                                startActivity(intent);
                            } else {
                                // Does nothing when there are no free course ids or catalogs,
                                // unless the album is AUDIO with free courses. The click is still
                                // tracked before returning.
                                if (albumDetail.freeCourseIds == null || albumDetail.freeCourseIds.length <= 0 || albumDetail.catalogs == null) {
                                    if (!"AUDIO".equals(albumDetail.type) || albumDetail.freeCourseCount <= 0) {// 音频课程
                                        //不做跳转
                                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                        return;
                                    }
                                }
                                try {
                                    if ("TEXT".equals(albumDetail.type)) {
                                        AnalyticsTracker.trackTryToLearnCourse(albumId, seriesId, packageId, albumDetail.title);
                                        // A TEXT trial opens the first free course id as a page
                                        // id. A parse error is caught and logged instead of
                                        // crashing.
                                        long pageId = Long.parseLong(albumDetail.freeCourseIds[0]);
                                        BrowseActivity.startBrowseActivity(CourseDetailActivity.this, pageId, albumId, albumDetail.title, "", "课程", "普通课", "TEXT");
                                    } else if ("AUDIO".equals(albumDetail.type)) {
                                        AnalyticsTracker.trackTryToLearnCourse(albumId, seriesId, packageId, albumDetail.title);
                                        StudyAudioActivity.startStudyAudioActivity(CourseDetailActivity.this, albumId);
                                    }
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                            }
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                    SpannableStringBuilder priceBuilder = new SpannableStringBuilder();
                    // With a special price, the row shows the description and the price. The
                    // countdown strip and timer run only when specialPriceCountdown is set;
                    // otherwise any running timer is cancelled.
                    if (EmptyUtils.isNotEmpty(albumDetail.specialPriceDesc)) {
                        priceBuilder.append(albumDetail.specialPriceDesc);
                        if (albumDetail.price <= 0) {
                            priceBuilder.append("免费");
                        } else {
                            int tsPriceStart = priceBuilder.length();
                            priceBuilder.append((CommonUtils.formatCentsToYuan(albumDetail.price)));
                            priceBuilder.append("元");
                        }
                        tvTrySignCount.setVisibility(View.VISIBLE);
                        if (albumDetail.specialPriceCountdown) {
                            tvSpecialCountDown.setVisibility(View.VISIBLE);
                            ivTryStrip.setVisibility(View.VISIBLE);
                            startSpecialCountDown();
                        } else {
                            tvSpecialCountDown.setVisibility(View.GONE);
                            ivTryStrip.setVisibility(View.GONE);
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                        }


                        // Adds the original price at 75% size, struck through and in translucent
                        // white after the special price.
                        priceBuilder.append(" ");
                        int tsPriceStart = priceBuilder.length();
                        priceBuilder.append((CommonUtils.formatCentsToYuan(albumDetail.originalPrice) + "元"));
                        priceBuilder.setSpan(new RelativeSizeSpan(0.75f), tsPriceStart, priceBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        priceBuilder.setSpan(new StrikethroughSpan(), tsPriceStart, priceBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        priceBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#B3FFFFFF")), tsPriceStart, priceBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        if (albumDetail.price <= 0) {
                            priceBuilder.append("免费");
                        } else {
                            int tsPriceStart = priceBuilder.length();
                            priceBuilder.append((CommonUtils.formatCentsToYuan(albumDetail.price)));
                            priceBuilder.append("元");
                        }
                        // Without a special price, the sign count and the trial strip are hidden
                        // and the sign-up label is added.
                        tvTrySignCount.setVisibility(View.GONE);
                        ivTryStrip.setVisibility(View.GONE);
                        priceBuilder.append(" 立即报名");
                    }
                    tvTryPrice.setText(priceBuilder);

                    // The expired super-free strip needs an expire date, both the benefit and the
                    // album marked as expired, and a priced album. Its continue button appears
                    // only when super-free items exist, and the bar height grows to 90dp.
                    if (superFreeResponse != null && albumDetail.price > 0) {
                        if (superFreeResponse.expireDate > 0
                                && superFreeResponse.hasExpired != null
                                && superFreeResponse.hasExpired
                                && albumDetail.hasExpired != null
                                && albumDetail.hasExpired) {
                            llSuperFree.setVisibility(View.VISIBLE);
                            if (superFreeResponse.items != null && superFreeResponse.items.length > 0) {
                                tvSuperFreeContinue.setVisibility(View.VISIBLE);
                                tvSuperFreeContinue.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    @SensorsDataInstrumented
                                    public void onClick(View v) {
                                        SuperFreeDialog dialog = new SuperFreeDialog(CourseDetailActivity.this, superFreeResponse);
                                        dialog.show();
                                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                    }
                                });
                            } else {
                                tvSuperFreeContinue.setVisibility(View.GONE);
                            }
                            tvSuperFreeStatus.setText("免费畅学资格已于" + dateFormat.format(new Date(superFreeResponse.expireDate)) + "到期");
                            minMargins[1] = CommonUtils.dpToPx(90);
                        } else {
                            llSuperFree.setVisibility(View.GONE);
                        }
                    } else {
                        llSuperFree.setVisibility(View.GONE);
                    }
                } else {
                    // A complete present (icon, title and URL) replaces the common price row with
                    // a single orange tvLearn button that holds the price text and uses
                    // bottomClickListener. minMargins is not changed in this branch.
                    if (salesFeature != null
                            && salesFeature.present != null
                            && !TextUtils.isEmpty(salesFeature.present.icon)
                            && !TextUtils.isEmpty(salesFeature.present.title)
                            && !TextUtils.isEmpty(salesFeature.present.url)) {
                        relativeCommonPrice.setVisibility(View.GONE);
                        tvLearn.setVisibility(View.VISIBLE);
                        tvLearn.setBackgroundColor(Color.parseColor("#FF6600"));
                        linearTryPrice.setVisibility(View.GONE);
                        SpannableStringBuilder priceBuilder = new SpannableStringBuilder();
                        if (EmptyUtils.isNotEmpty(albumDetail.specialPriceDesc)) {
                            priceBuilder.append(albumDetail.specialPriceDesc);
                            priceBuilder.append(" ");
                        }
                        if (albumDetail.price <= 0) {
                            priceBuilder.append("免费");
                        } else {
                            int tsPriceStart = priceBuilder.length();
                            priceBuilder.append((CommonUtils.formatCentsToYuan(albumDetail.price)));
                            priceBuilder.append("元");
                        }
                        if (EmptyUtils.isNotEmpty(albumDetail.specialPriceDesc)) {
                            priceBuilder.append(" ");
                            int tsPriceStart = priceBuilder.length();
                            priceBuilder.append((CommonUtils.formatCentsToYuan(albumDetail.originalPrice) + "元"));
                            // Here the struck original price is shrunk to 55% rather than 75%, and
                            // only this layout shows the fill strip with the countdown.
                            priceBuilder.setSpan(new RelativeSizeSpan(0.55f), tsPriceStart, priceBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            priceBuilder.setSpan(new StrikethroughSpan(), tsPriceStart, priceBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (albumDetail.specialPriceCountdown) {
                                tvSpecialCountDown.setVisibility(View.VISIBLE);
                                ivFillStrip.setVisibility(View.VISIBLE);
                                startSpecialCountDown();
                            } else {
                                ivFillStrip.setVisibility(View.GONE);
                                tvSpecialCountDown.setVisibility(View.GONE);
                            }
                        }
                        priceBuilder.append(" 立即报名");
                        tvLearn.setText(priceBuilder);
                        tvLearn.setOnClickListener(bottomClickListener);
                    } else {
                        // The default unbought layout: a common price row with a sign-up count and
                        // optional special-price countdown, 64dp high.
                        relativeCommonPrice.setVisibility(View.VISIBLE);
                        tvLearn.setVisibility(View.GONE);
                        linearTryPrice.setVisibility(View.GONE);
                        minMargins[1] = CommonUtils.dpToPx(64);
                        SpannableStringBuilder priceBuilder = new SpannableStringBuilder();
                        if (EmptyUtils.isNotEmpty(albumDetail.specialPriceDesc)) {
                            priceBuilder.append(albumDetail.specialPriceDesc);
                            priceBuilder.append(" ");
                        }
                        if (albumDetail.price <= 0) {
                            int start = priceBuilder.length();
                            priceBuilder.append("免费");
                            // The second argument of AbsoluteSizeSpan marks the size as dip, so
                            // the price or the free label is drawn at 20dp.
                            priceBuilder.setSpan(new AbsoluteSizeSpan(20, true), start, priceBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            int start = priceBuilder.length();
                            priceBuilder.append((CommonUtils.formatCentsToYuan(albumDetail.price)));
                            priceBuilder.setSpan(new AbsoluteSizeSpan(20, true), start, priceBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            priceBuilder.append("元");
                        }

                        if (EmptyUtils.isNotEmpty(albumDetail.specialPriceDesc)) {
                            priceBuilder.append(" ");
                            int tsPriceStart = priceBuilder.length();
                            priceBuilder.append((CommonUtils.formatCentsToYuan(albumDetail.originalPrice) + "元"));
                            // The original price is struck through in gray, without shrinking.
                            priceBuilder.setSpan(new StrikethroughSpan(), tsPriceStart, priceBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            priceBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), tsPriceStart, priceBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (albumDetail.specialPriceCountdown) {
                                tvSpecialCountDown.setVisibility(View.VISIBLE);
                                ivCommonStrip.setVisibility(View.VISIBLE);
                                startSpecialCountDown();
                            } else {
                                ivCommonStrip.setVisibility(View.GONE);
                                tvSpecialCountDown.setVisibility(View.GONE);
                            }
                        }
                        tvCommonPrice.setText(priceBuilder);
                        //已有2位学员报名
                        tvCommonSignCount.setText("已有" + albumDetail.boughtCount + "位学员报名");
                    }

                    // Same expired super-free rule as in the free-trial branch, applied to the
                    // common and present layouts.
                    if (superFreeResponse != null && albumDetail.price > 0) {
                        if (superFreeResponse.expireDate > 0
                                && superFreeResponse.hasExpired != null
                                && superFreeResponse.hasExpired
                                && albumDetail.hasExpired != null
                                && albumDetail.hasExpired) {
                            llSuperFree.setVisibility(View.VISIBLE);
                            if (superFreeResponse.items != null && superFreeResponse.items.length > 0) {
                                tvSuperFreeContinue.setVisibility(View.VISIBLE);
                                tvSuperFreeContinue.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    @SensorsDataInstrumented
                                    public void onClick(View v) {
                                        SuperFreeDialog dialog = new SuperFreeDialog(CourseDetailActivity.this, superFreeResponse);
                                        dialog.show();
                                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                    }
                                });
                            } else {
                                tvSuperFreeContinue.setVisibility(View.GONE);
                            }
                            tvSuperFreeStatus.setText("免费畅学资格已于" + dateFormat.format(new Date(superFreeResponse.expireDate)) + "到期");
                            minMargins[1] = CommonUtils.dpToPx(90);
                        } else {
                            llSuperFree.setVisibility(View.GONE);
                        }
                    } else {
                        llSuperFree.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // 已购
            llSuperFree.setVisibility(View.GONE);
            // A bought album never shows super-free UI.
            ivSuperFree.setVisibility(View.GONE);
            // A bought album that has not started but has free chapters keeps the trial row. The
            // sign-up part is hidden and the start date is shown with weight 3, so the free
            // chapters can still be tried.
            if (albumDetail.startDate > System.currentTimeMillis()
                    && albumDetail.freeCourseIds != null && albumDetail.freeCourseIds.length > 0) {
                linearTryPrice.setVisibility(View.VISIBLE);
                tvLearn.setVisibility(View.GONE);
                relativeCommonPrice.setVisibility(View.GONE);
                linearTrySign.setVisibility(View.GONE);
                tvTryStartTime.setVisibility(View.VISIBLE);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                tvTryStartTime.setText(simpleDateFormat.format(albumDetail.startDate) + " 开课");
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvTryStartTime.getLayoutParams();
                params.weight = 3.0f;
                minMargins[1] = CommonUtils.dpToPx(50);
                tvTry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        String token = SharedPrefsStore.getInstance().getString("last_login", "token", "");
                        if (token == null || token.length() <= 0) {
                            Intent intent = new Intent(CourseDetailActivity.this, LoginFirstActivity.class);
                            startActivity(intent);
                        } else {
                            // Same trial routing as the unbought free-trial button, repeated for
                            // the not-yet-started bought state.
                            if (albumDetail.freeCourseIds == null || albumDetail.freeCourseIds.length <= 0 || albumDetail.catalogs == null) {
                                if (!"AUDIO".equals(albumDetail.type) || albumDetail.freeCourseCount <= 0) {// 音频课程
                                    //不做跳转
                                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                                    return;
                                }
                            }
                            try {
                                if ("TEXT".equals(albumDetail.type)) {
                                    AnalyticsTracker.trackTryToLearnCourse(albumId, seriesId, packageId, albumDetail.title);
                                    long pageId = Long.parseLong(albumDetail.freeCourseIds[0]);
                                    BrowseActivity.startBrowseActivity(CourseDetailActivity.this, pageId, albumId, albumDetail.title, "", "课程", "普通课", "TEXT");
                                } else if ("AUDIO".equals(albumDetail.type)) {
                                    AnalyticsTracker.trackTryToLearnCourse(albumId, seriesId, packageId, albumDetail.title);
                                    StudyAudioActivity.startStudyAudioActivity(CourseDetailActivity.this, albumId);
                                }
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });

            } else {
                // Otherwise a single button is shown. The studyClickListener attached here repeats
                // the bought, online and start-date checks itself.
                linearTryPrice.setVisibility(View.GONE);
                relativeCommonPrice.setVisibility(View.GONE);
                tvLearn.setVisibility(View.VISIBLE);
                tvLearn.setBackgroundColor(Color.parseColor("#FFAF0A"));
                tvLearn.setOnClickListener(studyClickListener);
                minMargins[1] = CommonUtils.dpToPx(65);
                // Before the start date, the button becomes a gray, unclickable start-date label.
                if (albumDetail.startDate > System.currentTimeMillis()) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    tvLearn.setBackgroundColor(Color.parseColor("#999999"));
                    tvLearn.setText(simpleDateFormat.format(albumDetail.startDate) + " 开课");
                    tvLearn.setClickable(false);
                } else {
                    // After the start date, a class group URL replaces the button with the
                    // class-group row. Without one the button becomes an orange, clickable study
                    // button.
                    if (EmptyUtils.isNotEmpty(albumDetail.serviceGroupURL)) {
                        tvLearn.setVisibility(View.GONE);
                        classGroupRoot.setVisibility(View.VISIBLE);
                    } else {
                        tvLearn.setBackgroundColor(Color.parseColor("#FFAF0A"));
                        tvLearn.setText("立即学习");
                        tvLearn.setClickable(true);
                    }
                }

            }


        }
    }

    /**
     * Renders everything that depends on albumDetail. It picks the title layout from topUrl,
     * starts a sales-feature reload, rebuilds the price bar, content pages and catalog, and fills
     * the title texts.
     */
    private void refreshContent() {
        // Without a header image, the plain white title bar and the old title block are used. With
        // one, the bar starts transparent over the image and the scroll listener fades it in.
        if (TextUtils.isEmpty(albumDetail.topUrl)) {
            setDarkTitleBar();
            flTitle.setBackgroundColor(Color.parseColor("#ffffff"));
            rlCourseTitleOld.setVisibility(View.VISIBLE);
            llCourseTitleNew.setVisibility(View.GONE);
        } else {
            setLightTitleBar();
            flTitle.setBackgroundColor(Color.parseColor("#00000000"));
            rlCourseTitleOld.setVisibility(View.GONE);
            llCourseTitleNew.setVisibility(View.VISIBLE);
            Glide.with(this).load(albumDetail.topUrl).into(ivHeaderImage);
            tvHeaderText.setText(albumDetail.subtitle);
        }


        // The first sales-feature load of an unbought album uses message 107, which may show the
        // share banner. Every other refresh reloads with message 108.
        if (salesFeature == null && !albumDetail.hasBought) {
            loadSalesFeature(false);
        } else {
            loadSalesFeature(true);
            // hasBought is checked first, so when salesFeature is null (possible only for a bought
            // album here) the later checks are never reached. The banner is hidden when bought,
            // when no share discount is offered or when the discount is already applied.
            if (albumDetail.hasBought
                    || salesFeature.shareDiscount == null
                    || salesFeature.shareDiscount.discount <= 0
                    || albumDetail.shareDiscount > 0) {
                shareReduceView.hide();
            }

        }
        // Runs on the current salesFeature. The reload started above calls updatePriceView again
        // when it returns.
        updatePriceView();
        courseLayout.renderPages(albumDetail.items);
        // Removes catalogs with no courses. For example, 5 catalogs of which 2 have totalCount 0
        // become a new array of 3, in the same order.
        if (albumDetail.catalogs != null) {
            int hideCatalog = 0;
            for (GetAlbumDetailData.Catalogs catalogs : albumDetail.catalogs) {
                if (catalogs.totalCount <= 0) {
                    hideCatalog++;
                }
            }
            if (hideCatalog > 0) {
                GetAlbumDetailData.Catalogs[] catalogsNew = new GetAlbumDetailData.Catalogs[albumDetail.catalogs.length - hideCatalog];
                int index = 0;
                for (GetAlbumDetailData.Catalogs catalogs : albumDetail.catalogs) {
                    if (catalogs.totalCount > 0) {
                        catalogsNew[index] = catalogs;
                        index++;
                    }
                }
                // Replaces albumDetail.catalogs itself, so later renders of the same object see
                // the filtered array.
                albumDetail.catalogs = catalogsNew;
            }
        }
        courseAdapter.setCatalogs(albumDetail.catalogs);
        // The catalog list, its title and its divider are shown or hidden together. The list
        // height is refreshed only when the list is shown.
        if (albumDetail.showTimetable) {
            listCourseDetail.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_catalog_title).setVisibility(View.VISIBLE);
            findViewById(R.id.catalog_line).setVisibility(View.VISIBLE);
            CommonUtils.fixListViewHeight(listCourseDetail);
        } else {
            listCourseDetail.setVisibility(View.GONE);
            findViewById(R.id.tv_catalog_title).setVisibility(View.GONE);
            findViewById(R.id.catalog_line).setVisibility(View.GONE);
        }
        if (albumDetail.tags != null && albumDetail.tags.length > 0 && EmptyUtils.isNotEmpty(albumDetail.tags[0])) {
            tvTitleTag.setText(albumDetail.tags[0]);
            tvTitleTag.setVisibility(View.GONE);
        } else {
            tvTitleTag.setVisibility(View.GONE);
        }

        tvTitleName.setText(albumDetail.name);
        tvCourseStartInfo.setText(albumDetail.subtitle);
        tvTitlePosition.setText("01");
        layoutPlayWindow();
    }

    @Override
    protected void onPause() {
        // Pauses the current video only when it plays one of this page's video URLs, so playback
        // that belongs elsewhere continues.
        super.onPause();
        if (JdxkVideoCacheManager.currentVideoView != null) {
            if (JdxkVideoCacheManager.currentVideoView.isInAlbum(courseLayout.videoUrls)) {
                JdxkVideoView.autoPause();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Lets the video view consume the back press first. The page closes only when
        // JdxkVideoView.backPress() returns false.
        if (JdxkVideoView.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Static callback that reaches the live page through activityInstance. It closes the bind
     * dialog and opens the class group page, and does nothing when no page is alive.
     */
    public static void setBindWechatSuccess() {
        if (null != activityInstance) {
            WxBindDialog.dismiss();
            CommonBrowseActivity.startCommonBrowseActivity(activityInstance, activityInstance.albumDetail.serviceGroupURL, "课程班级群");
        }
    }

    /**
     * Static callback that only closes the bind dialog, and only while a page is alive.
     */
    public static void setBindWechatFailed() {
        if (null != activityInstance) {
            WxBindDialog.dismiss();
        }
    }

    /**
     * Same as the failure callback: it closes the bind dialog when a page is alive.
     */
    public static void setBindWechatCancel() {
        if (null != activityInstance) {
            WxBindDialog.dismiss();
        }
    }

    /**
     * Opens the page with only an album id, so packageId and seriesId read as -1 in onCreate.
     */
    public static void startCourseDetailActivity(Context context, long albumId) {
        Intent intent = new Intent(context, CourseDetailActivity.class);
        intent.putExtra("albumId", albumId);
        context.startActivity(intent);
    }

    /**
     * Opens the page with package and series ids for the study screens and analytics.
     */
    public static void startCourseDetailActivityUseSensors(Context context, long albumId, long packageId, long seriesId) {
        Intent intent = new Intent(context, CourseDetailActivity.class);
        intent.putExtra("albumId", albumId);
        intent.putExtra("packageId", packageId);
        intent.putExtra("seriesId", seriesId);
        context.startActivity(intent);
    }


    /**
     * Look for a solid white title bar: shadow, dark back and share icons without backgrounds,
     * visible title text and, on API 23 and above, dark status bar icons.
     */
    private void setDarkTitleBar() {
        shadowTopView.setVisibility(View.VISIBLE);
        titleLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back));
        titleLeft.setBackgroundDrawable(null);
        tvTitle.setVisibility(View.VISIBLE);
        titleRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.share));
        titleRight.setBackgroundDrawable(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Look for the transparent bar over the header image: white icons on translucent round
     * backgrounds, hidden title and shadow, and light status bar icons because the light status
     * bar flag is left out.
     */
    private void setLightTitleBar() {
        shadowTopView.setVisibility(View.GONE);
        titleLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back_white));
        titleLeft.setBackgroundDrawable(titleBackground);
        tvTitle.setVisibility(View.GONE);
        titleRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_share_white));
        titleRight.setBackgroundDrawable(titleBackground);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Lets the layout draw under a transparent status bar. API 21 and above use a transparent
     * status bar color. API 19 and 20 use the translucent flag plus a transparent spacer view as
     * tall as the status bar. Older versions are left unchanged.
     */
    private void setupStatusBar() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            ViewGroup contentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = contentView.getChildAt(0);
            // The first content child gets fitsSystemWindows only if it exists, so a missing child
            // is simply skipped.
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup parent = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = parent.getChildAt(0);
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
            // The spacer is added to the content frame at the status bar height, so the drawing
            // area below the translucent bar is accounted for on API 19 and 20.
            View view = new View(this);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this)));
            view.setBackgroundColor(Color.TRANSPARENT);
            parent.addView(view);
        }
    }
}
