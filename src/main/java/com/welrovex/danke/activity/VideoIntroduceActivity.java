/*
 * Shows one course's introduction page. It loads the course detail for videoId first, then the
 * sales features (groupon, gift and share discount), and uses both to set up the title bar, the
 * bottom price and enroll bar, the catalog list and the rendered course pages. The network
 * callbacks here do not touch views themselves: they store the response in a field and send one of
 * the message codes through handler, and handleMessage does the UI work. refreshContent needs
 * videoResponse to be set, and it requests the sales features, whose arrival runs
 * updatePresentView and updateGroupOn. Enrolling goes through requestOrdersUnion, which ends in
 * either a free-order notification or PayActivity. Broadcasts about purchases, user changes and
 * shares reach ActionReceiver and trigger reloads.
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
import com.welrovex.danke.net.data.GetAlbumDetailData;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData;
import com.welrovex.danke.net.data.GetVideoIntroduceData;
import com.welrovex.danke.net.data.OrdersUnionData;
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 课程介绍页
 */

public class VideoIntroduceActivity extends BaseActivity implements MessageHandlerCallback, GroupOnView.OnGroupOnClickListener {
    /**
     * Message codes that the network callbacks send through handler; handleMessage switches on
     * exactly these values.
     */
    private static final int REFRESH_CONTENT = 101;
    private static final int LOAD_ERROR = 102;
    private static final int GOTO_PAY = 103;
    private static final int ORDER_FAILED = 104;
    private static final int SALES_FEATURE_LOADED = 107;
    private static final int REFRESH_SALES_FEATURE = 108;

    /**
     * Target for every result posted from request callbacks, so the view updates in handleMessage
     * and the posted runnables run apart from the callbacks that produced them.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);
    /**
     * Latest course detail. It stays null until the first successful load, and
     * requestVideoIntroduce checks that null to tell the first load apart from reloads. Most click
     * handlers read it without a null check, so they rely on a load having finished.
     */
    private GetVideoIntroduceData.VideoIntorduceResponse videoResponse;
    /**
     * Order from the last successful unionOrder call. It is assigned before GOTO_PAY is sent, and
     * the GOTO_PAY case reads it.
     */
    private OrdersUnionData.OrdersUnionResponse ordersResponse;
    /**
     * Course id from the launching intent, or -1 when the extra is missing. It goes into every
     * request body and is compared with the id in purchase broadcasts.
     */
    private long videoId;
    private EmptyStateDialog pageStateHelper;
    /**
     * Sales features from the last getOrderSalesFeature response that carried data. It is null
     * before the first such response and is replaced on each later one.
     */
    private GetOrderSalesFeatureData.OrderSalesFeatureBean salesFeature;
    private RelativeLayout oldTitleLayout;
    private LinearLayout newTitleLayout;
    private ImageView headerImage;
    private TextView headerText;
    private ImageView titleLeft;
    private TextView titleText;
    private View shadowTop;
    private ImageView titleRight;
    private FrameLayout titleLayout;
    private View.OnClickListener buyClickListener;
    private View.OnClickListener detailClickListener;
    private ListView courseListView;
    private CatalogAdapter catalogAdapter;
    private SimpleCompoentLayoutWithoutScrollFullImageWidth courseLayout;
    /**
     * Index 1 is written by updatePriceViews with the height reserved for whichever bottom bar it
     * shows (50, 54, 64 or 65 dp); index 0 stays 0. getMinMargins returns this array.
     */
    private int[] minMargins = new int[]{0, 0};
    /**
     * Y position of the last touch that counted as a scroll step; dispatchScroll measures each
     * move against it.
     */
    private float lastTouchY = 0;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
    private TextView learnButton;
    private RelativeLayout commonPriceLayout;
    private TextView commonPriceText;
    private TextView commonSignCountText;
    private TextView commonSignText;
    private LinearLayout tryPriceLayout;
    private LinearLayout trySignLayout;
    private TextView tryPriceText;
    private TextView trySignCountText;
    private TextView tryText;
    private TextView tryStartTimeText;
    private TextView titleNameText;
    private TextView titleTagText;
    private TextView courseStartInfoText;
    private TextView titlePositionText;
    private GroupOnView groupOnView;
    private RoundCornerDrawable roundCornerDrawable;

    /**
     * Current page for the static WeChat-binding callbacks. It is set in onCreate and cleared in
     * onDestroy, so those callbacks do nothing while no page exists.
     */
    private static VideoIntroduceActivity instance;
    private LinearLayout classGroupLayout;
    private TextView classGroupText;
    private TextView classGroupStartText;
    private ImageView superFreeImage;
    private TextView superFreeStatusText;
    private LinearLayout superFreeLayout;
    private TextView superFreeContinueText;

    /**
     * The course id travels as the long extra "videoId", which onCreate reads with -1 as the
     * fallback.
     */
    public static void startVideoIntroduceActivity(Context ctx, long videoId) {
        Intent intent = new Intent(ctx, VideoIntroduceActivity.class);
        intent.putExtra("videoId", videoId);
        ctx.startActivity(intent);
    }

    /**
     * Ends the bind flow that the class group click starts when no wxUnionId is stored: the bind
     * dialog closes and the class group page opens with the loaded serviceGroupURL.
     */
    public static void setBindWechatSuccess() {
        if (instance != null) {
            WxBindDialog.dismiss();
            CommonBrowseActivity.startCommonBrowseActivity(instance, instance.videoResponse.serviceGroupURL, "课程班级群");
        }
    }

    /**
     * On failure only the bind dialog is closed, and the user stays on this page.
     */
    public static void setBindWechatFailed() {
        if (instance != null) {
            WxBindDialog.dismiss();
        }
    }

    /**
     * Cancel is handled the same way as failure: only the bind dialog is closed.
     */
    public static void setBindWechatCancel() {
        if (instance != null) {
            WxBindDialog.dismiss();
        }
    }

    /**
     * Used to push the title bar and the share banner below the status bar, because the window
     * lays its content out under that bar.
     */
    private static int getStatusBarHeight(Context ctx) {
        //获取status_bar_height资源的ID
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        //根据资源ID获取响应的尺寸值
        return ctx.getResources().getDimensionPixelSize(resourceId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is prepared before the layout is inflated. setupStatusBar checks the
        // content child for null because that child may not be present yet at this point.
        setupStatusBar();
        setContentView(R.layout.activity_video_introduce);
        // Published before any request is sent, so the static WeChat callbacks can reach this
        // page.
        instance = this;
        videoId = getIntent().getLongExtra("videoId", -1);
        // Only the refresh area of the empty view acts: it switches the helper back to loading and
        // repeats the detail request. Other clicks on that view are ignored.
        pageStateHelper = new EmptyStateDialog(this, new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                if (view.getId() == R.id.empty_ll_refresh_layout) {
                    if (pageStateHelper != null) {
                        pageStateHelper.showLoadingState();
                    }
                    requestVideoIntroduce();
                }
            }
        });
        // The page opens in the helper's state view. REFRESH_CONTENT later swaps it for the
        // content, and LOAD_ERROR swaps it for the error view.
        pageStateHelper.show();
        initViews();
        initListeners();
        // Views and listeners are set up before this request, because the response path renders
        // into them.
        requestVideoIntroduce();
        // Registered once here and unregistered in onDestroy; the two calls must stay paired.
        registerActionReceiver();
    }

    /**
     * Set on the first onResume and never reset. It lets the first detail load fire the
     * visitCourse event and schedule the coupon prompt only after the page has been shown.
     */
    private boolean hasResumed = false;

    @Override
    protected void onResume() {
        super.onResume();
        hasResumed = true;
        // On later resumes, such as returning from another screen, the visit is tracked again with
        // the name already loaded. Before the first load this is skipped, and the load tracks the
        // visit itself.
        if (videoResponse != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("album_name", videoResponse.name);
                SensorsDataAPI.sharedInstance().track("visitCourse", jsonObject);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterActionReceiver();
        // The helper is dismissed and detached, then dropped, so it keeps no reference to the
        // destroyed activity.
        if (EmptyUtils.isNotEmpty(pageStateHelper)) {
            pageStateHelper.dismissDialog();
            pageStateHelper.detachActivity();
            pageStateHelper = null;
        }
        PayDialog.dismissDialog();
        WxBindDialog.dismiss();
        // Videos are released only when the playing one belongs to this course's pages and reports
        // a releasable state. A video owned by another screen is left alone.
        if (JdxkVideoCacheManager.currentVideoView != null
                && JdxkVideoCacheManager.currentVideoView.isInAlbum(courseLayout.videoUrls)
                && JdxkVideoCacheManager.currentVideoView.isCanReleaseState()) {
            JdxkVideoView.releaseAllVideos();
        }
        CompoentMediaManager.getInstance().stop();
        // Without this cancel, the special-price timer would keep ticking and call
        // requestVideoIntroduce after the page is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Cleared last, so the static bind callbacks stop targeting this page.
        instance = null;
    }

    private CouponPromotView couponPromotView;
    private FrameLayout activityContainer;
    private ImageView activityImage;
    private TextView activityText;
    private ImageView activityPoint;
    private TextView specialCountDownText;

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.refreshbought");
        filter.addAction("com.welrovex.danke.changeuser");
        filter.addAction("com.welrovex.danke.sharesuccess");
        // From API 33 the registration takes an export flag. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void unregisterActionReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this must run exactly once for the single registration in onCreate.
        unregisterReceiver(receiver);
    }

    private void initViews() {
        // One rounded background shared by both title buttons while the title bar is in white mode
        // over the header image.
        roundCornerDrawable = new RoundCornerDrawable(Color.parseColor("#4D000000"));
        // The title bar grows by the status bar height and is padded down by the same amount. Its
        // buttons therefore sit in a 45dp row just below the status bar while its background fills
        // behind the status bar.
        titleLayout = (FrameLayout) findViewById(R.id.acd_fl_title);
        ((RelativeLayout.LayoutParams) titleLayout.getLayoutParams()).height = CommonUtils.dpToPx(45) + getStatusBarHeight(this);
        titleLayout.setPadding(titleLayout.getPaddingLeft(), titleLayout.getPaddingTop() + getStatusBarHeight(this), titleLayout.getPaddingRight(), titleLayout.getPaddingBottom());
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("课程介绍");

        titleLeft = (ImageView) findViewById(R.id.title_left);
        titleRight = (ImageView) findViewById(R.id.title_right);
        courseListView = (ListView) findViewById(R.id.list_course_detail);
        shadowTop = findViewById(R.id.shadow_top);
        // Shadow under the title bar; setLightTitleBar shows it and setWhiteTitleBar hides it.
        ShaderDrawable background = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        shadowTop.setBackgroundDrawable(background);
        // The catalog list gets a rounded fill with a 1dp border.
        GradientDrawable bg = CommonUtils.createCornerDrawable("#FCFCFC", 5);
        bg.setStroke(CommonUtils.dpToPx(1), Color.parseColor("#E2E4E7"));
        courseListView.setBackgroundDrawable(bg);

        courseLayout = (SimpleCompoentLayoutWithoutScrollFullImageWidth) findViewById(R.id.layout_course_detail);

        learnButton = (TextView) findViewById(R.id.tv_learn);

        specialCountDownText = (TextView) findViewById(R.id.acd_tv_special_count_down);
        fillStrikeImage = (ImageView) findViewById(R.id.acd_iv_fill_striange);
        commonStrikeImage = (ImageView) findViewById(R.id.acd_iv_common_striange);
        tryStrikeImage = (ImageView) findViewById(R.id.acd_iv_try_striange);

        commonPriceLayout = (RelativeLayout) findViewById(R.id.relative_common_price);
        commonPriceText = (TextView) findViewById(R.id.tv_common_price);
        commonSignCountText = (TextView) findViewById(R.id.tv_common_sign_count);
        commonSignText = (TextView) findViewById(R.id.tv_common_sign);

        tryPriceLayout = (LinearLayout) findViewById(R.id.linear_try_price);
        trySignLayout = (LinearLayout) findViewById(R.id.linear_try_sign);
        tryText = (TextView) findViewById(R.id.tv_try);
        tryPriceText = (TextView) findViewById(R.id.tv_try_price);
        trySignCountText = (TextView) findViewById(R.id.tv_try_sign_count);
        tryStartTimeText = (TextView) findViewById(R.id.tv_try_start_time);
        titleNameText = (TextView) findViewById(R.id.tv_title_name);
        titleTagText = (TextView) findViewById(R.id.tv_title_tag);
        titleTagText.setBackgroundDrawable(new RoundCornerDrawable(Color.parseColor("#797F8D")));
        courseStartInfoText = (TextView) findViewById(R.id.tv_course_start_info);
        titlePositionText = (TextView) findViewById(R.id.tv_title_position);

        catalogAdapter = new CatalogAdapter(this);
        courseListView.setAdapter(catalogAdapter);
        // Called again in refreshContent once the catalog is shown, after the adapter data may
        // have changed.
        CommonUtils.fixListViewHeight(courseListView);

        ShaderDrawable shadowDrawable = new ShaderDrawable(Color.argb(0, 21, 33, 60), Color.argb(10, 21, 33, 60), 0);
        findViewById(R.id.shadow_view).setBackgroundDrawable(shadowDrawable);

        this.classGroupLayout = (LinearLayout) this.findViewById(R.id.class_group_root);
        this.classGroupText = (TextView) this.findViewById(R.id.class_group_tv);
        this.classGroupStartText = (TextView) this.findViewById(R.id.class_group_tv_start);

        // The start-learning text gets 80% of the screen width minus 10dp. For example, a 1080 px
        // screen where 10dp is 30 px gives (1080 - 30) * 0.8 = 840 px.
        float width = (CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(10f))*0.8f;
        classGroupStartText.getLayoutParams().width = (int) width;
        superFreeImage = (ImageView) this.findViewById(R.id.acd_iv_superfree);
        superFreeStatusText = (TextView) this.findViewById(R.id.acd_tv_superfree_status);
        superFreeLayout = (LinearLayout) this.findViewById(R.id.acd_ll_superfree);
        superFreeContinueText = (TextView) this.findViewById(R.id.acd_tv_superfree_continue);
        // The share banner's top margin is the 45dp title row plus the status bar plus 4dp, so it
        // floats 4dp under the title bar.
        shareActivitiesView = (ShareActivitiesView) findViewById(R.id.acd_share_reduce);
        ((RelativeLayout.LayoutParams) shareActivitiesView.getLayoutParams()).topMargin = CommonUtils.dpToPx(45) + getStatusBarHeight(this) + CommonUtils.dpToPx(4);

        couponPromotView = (CouponPromotView) findViewById(R.id.acd_coupon_promot);

        activityContainer = (FrameLayout) findViewById(R.id.acd_fl_activity);
        activityImage = (ImageView) findViewById(R.id.acd_iv_activity);
        activityText = (TextView) findViewById(R.id.acd_tv_activity);
        activityPoint = (ImageView) findViewById(R.id.acd_iv_activity_point);

        oldTitleLayout = (RelativeLayout) findViewById(R.id.acd_rl_course_title_old);
        newTitleLayout = (LinearLayout) findViewById(R.id.acd_ll_course_title_new);
        headerImage = (ImageView) findViewById(R.id.acd_iv_header_image);
        // The header image keeps a 211:375 height-to-width ratio. For example, a 1080 px wide
        // screen gives 1080 * 211 / 375 = 607 px with integer division.
        headerImage.getLayoutParams().height = CommonUtils.getScreenSize()[0] * 211 / 375;
        headerText = (TextView) findViewById(R.id.acd_tv_header_text);
        // Pill background for the lesson-count label over the header image, with a 15dp corner.
        RoundCornerDrawable bgDrawable = new RoundCornerDrawable(Color.parseColor("#4d000000"));
        bgDrawable.setType(0);
        bgDrawable.setCorner(CommonUtils.dpToPx(15));
        headerText.setBackgroundDrawable(bgDrawable);

        groupOnView = (GroupOnView) findViewById(R.id.acd_groupon_view);
    }

    private void initListeners() {
        titleLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until the course detail has loaded.
                if (videoResponse != null) {
                    // The offered share discount comes from the sales features when it is
                    // positive. It is forced to 0 for a free course with no course-level share
                    // discount. For example, price 0, course shareDiscount 0 and feature discount
                    // 500 give 0.
                    int discount = 0;
                    if (salesFeature != null && salesFeature.shareDiscount != null && salesFeature.shareDiscount.discount > 0) {
                        discount = salesFeature.shareDiscount.discount;
                    }
                    if (videoResponse.price == 0 && videoResponse.shareDiscount <= 0) {
                        discount = 0;
                    }
                    // A positive discount needs a logged-in user (a stored token), so the share
                    // can be credited. Otherwise the user is sent to log in first and no share
                    // popup opens.
                    if (discount > 0 && TextUtils.isEmpty(SharedPrefsStore.getInstance().getString("last_login", "token", ""))) {
                        LoginFirstActivity.startLoginFirstActivity(VideoIntroduceActivity.this);
                    } else {
                        ShareHelper mShareHelper = new ShareHelper(VideoIntroduceActivity.this, 5, videoResponse.coverUrl, videoResponse.shareTitle, videoResponse.id, videoResponse.shareDesc, videoResponse.title, "");
                        // Both the feature discount and the course-level discount go to the share
                        // helper, which the sharesuccess broadcast check later relies on.
                        mShareHelper.setReduceAmounts(discount, videoResponse.shareDiscount);
                        mShareHelper.showSharePopup();
                    }
                }
            }
        });

        // 报名
        buyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enrolling always requires a stored token; without one the login screen opens and
                // no order is made.
                String userToken = SharedPrefsStore.getInstance().getString("last_login", "token", "");
                if (userToken == null || userToken.length() <= 0) {
                    Intent intent = new Intent(VideoIntroduceActivity.this, LoginFirstActivity.class);
                    startActivity(intent);
                    return;
                }
                // Three cases. A user who already joined a groupon gets a dialog whose buy action
                // places a normal order. An open groupon shows its detail dialog. Otherwise a
                // normal order is placed at once.
                if (salesFeature != null && salesFeature.groupon != null && salesFeature.groupon.hasJoined) {
                    new GroupOnDialog(VideoIntroduceActivity.this, new GroupOnDialog.BuyListener() {
                        @Override
                        public void onBuy() {
                            requestOrdersUnion(false);
                        }
                    }, salesFeature.groupon.grouponId).show();
                } else if (salesFeature != null && salesFeature.groupon != null && salesFeature.groupon.limitedTime > DateUtils.getCorrectedTime()) {
                    // A groupon counts as open while limitedTime is later than the corrected
                    // clock. This activity is passed as the dialog's listener, so the user's
                    // choice comes back through onGroupOnClick or onBuyClick.
                    new GroupOnDetailDialog(VideoIntroduceActivity.this, salesFeature.groupon, VideoIntroduceActivity.this, true,videoResponse.price).show();
                } else {
                    requestOrdersUnion(false);
                }
            }
        };
        // The same enroll handler serves the common price bar and the trial bar's sign-up area.
        // updatePriceViews and updatePresentView also attach it to learnButton.
        commonSignText.setOnClickListener(buyClickListener);
        trySignLayout.setOnClickListener(buyClickListener);

        // 课程详情页
        detailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the course only when it is bought, not offline and already started. In
                // every other case the click is silently ignored.
                if (videoResponse.hasBought && !videoResponse.isOffline) {
                    if (videoResponse.startDate <= System.currentTimeMillis()) {
                        VideoDetailV2Activity.startVideoDetailV2Activity(VideoIntroduceActivity.this, videoId);
                    }
                }
            }
        };
        learnButton.setOnClickListener(detailClickListener);
        // The start-learning text beside the class group entry opens the course the same way as
        // learnButton.
        classGroupStartText.setOnClickListener(detailClickListener);

        // 班级群
        this.classGroupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a stored WeChat union id the bind dialog opens. The static
                // setBindWechatSuccess then opens the group page once binding finishes.
                if (EmptyUtils.isEmpty(SharedPrefsStore.getInstance().getString("last_login", "wxUnionId", ""))) {
                    // 显示绑定微信窗口
                    new WxBindDialog(VideoIntroduceActivity.this).show();
                } else {
                    CommonBrowseActivity.startCommonBrowseActivity(VideoIntroduceActivity.this, videoResponse.serviceGroupURL, "课程班级群");
                }
            }
        });

        // listView条目点击
        courseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against header or footer positions outside the adapter's range.
                if (position >= 0 && position < catalogAdapter.getCount()) {
                    GetAlbumDetailData.Catalogs catalog = (GetAlbumDetailData.Catalogs) catalogAdapter.getItem(position);
                    String userToken = SharedPrefsStore.getInstance().getString("last_login", "token", "");
                    if (userToken == null || userToken.length() <= 0) {
                        Intent intent = new Intent(VideoIntroduceActivity.this, LoginFirstActivity.class);
                        startActivity(intent);
                        return;
                    }
                    // The checks run in order: logged in, then bought, then the clicked lesson's
                    // startDate has passed. Each failure stops with a message.
                    if (!videoResponse.hasBought) {
                        T.showShort(VideoIntroduceActivity.this, "请报名后查看课程");
                    } else {
                        if (catalog.startDate > System.currentTimeMillis()) {
                            T.showShort(VideoIntroduceActivity.this, "课程尚未开课，暂时无法查看");
                        } else {
                            // Opens the detail for the whole course by videoId, not for the
                            // clicked lesson.
                            VideoDetailV2Activity.startVideoDetailV2Activity(VideoIntroduceActivity.this, videoId);
                        }
                    }
                }
            }
        });

        final CustomScorollView customScorollView = (CustomScorollView) findViewById(R.id.acd_scrollview);
        customScorollView.setOnScrollListener(new CustomScorollView.OnScrollListener() {
            @Override
            public void onAutoScroll(int l, int t, int oldl, int oldt) {
                // The title fades only in header-image mode. In the plain layout refreshContent
                // has already made it opaque white.
                if (newTitleLayout.getVisibility() == View.VISIBLE) {
                    // Opacity rises linearly over the first 50dp of scroll. For example, if 50dp
                    // is 150 px, scrollY 60 gives 60 * 255 / 150 = 102, which is hex "66", giving
                    // "#66ffffff".
                    int alpha = Math.abs(findViewById(R.id.acd_scrollview).getScrollY()) * 255 / CommonUtils.dpToPx(50);
                    if (alpha <= 255) {
                        String alphaString = Integer.toHexString(alpha);
                        // Single-digit hex values are zero-padded so the color string keeps eight
                        // digits. For example, alpha 8 becomes "08", not "8".
                        if (alphaString.length() == 1) {
                            alphaString = "0" + alphaString;
                        }
                        titleLayout.setBackgroundColor(Color.parseColor("#" + alphaString + "ffffff"));
                        // Past 120 the background is light enough for the dark icon set. For
                        // example, scrollY 75 with 50dp = 150 px gives 127, which is above 120, so
                        // the light title bar is used.
                        if (alpha > 120) {
                            setLightTitleBar();// 白底
                        } else {
                            setWhiteTitleBar();
                        }
                    } else {
                        // Beyond 50dp the computed value exceeds 255, so the bar is pinned to
                        // opaque white instead of building an invalid color string.
                        titleLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                        setLightTitleBar();// 白底
                    }
                }
            }

            // The other scroll callbacks are required by the listener interface but have no work
            // here.
            @Override
            public void onScroll() {

            }

            @Override
            public void onTop() {

            }

            @Override
            public void onBottom() {

            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // DOWN records the starting Y and MOVE reports direction. The event is always passed on to
        // super, so normal touch handling is unaffected.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            dispatchScroll(ev.getY());
        }
        return super.dispatchTouchEvent(ev);
    }

    private void dispatchScroll(float currentTouchY) {
        // A step is reported only after the finger moves past the system touch slop. For example,
        // with a slop of 24 and lastTouchY 100, moving to 110 reports nothing, but moving to 130
        // reports a downward step and stores 130.
        int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        float dy = Math.abs(lastTouchY - currentTouchY);
        if (dy > touchSlop) {
            // A growing Y means the finger moves down, which calls onScrollDown; a shrinking Y
            // calls onScrollUp.
            if (lastTouchY < currentTouchY) {
                onScrollDown();
            } else if (lastTouchY > currentTouchY) {
                onScrollUp();
            }
            // The reference point moves only when a step is reported, so slow drags build up until
            // they cross the slop.
            lastTouchY = currentTouchY;
        }
    }

    /**
     * isGroupOn selects a groupon order. It is carried through GOTO_PAY into the pay choice and
     * the PayActivity extras.
     */
    private void requestOrdersUnion(final boolean isGroupOn) {
        OrdersUnionData ordersData = new OrdersUnionData();
        try {
            JSONObject json = new JSONObject();
            json.put("itemId", videoId);
            json.put("itemType", "VIDEO");
            // A groupon order adds grouponId 0 to the body; a normal order sends only itemId and
            // itemType.
            if (isGroupOn) {
                json.put("grouponId", 0);
            }
            ordersData.jsonObject = json;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        addJsonRequest(RequestApi.getInstance().unionOrder(ordersData, new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int requestCode, String resultMsg, BaseResponse<OrdersUnionData.OrdersUnionResponse> response) {
                // Success needs both requestCode 0 and a data body. Anything else becomes
                // ORDER_FAILED, carrying the server's message for display.
                if (requestCode == 0 && response.data != null) {
                    ordersResponse = response.data;
                    Message message = handler.obtainMessage();
                    message.what = GOTO_PAY;
                    // The flag travels boxed in msg.obj, and the GOTO_PAY case unboxes it.
                    message.obj = isGroupOn;
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage();
                    message.obj = resultMsg;
                    message.what = ORDER_FAILED;
                    handler.sendMessage(message);
                }
            }
        }));
    }

    private void requestVideoIntroduce() {
        GetVideoIntroduceData data = new GetVideoIntroduceData();
        data.videoId = videoId;
        addRequest(RequestApi.getInstance().getVideoIntroduce(data, new BaseRequest.BaseResponseListener<GetVideoIntroduceData.VideoIntorduceResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int requestCode, String resultMs, final BaseResponse<GetVideoIntroduceData.VideoIntorduceResponse> response) {
                // Success needs requestCode 0 and a data body. Any other result goes to the error
                // view.
                if (requestCode == 0 && response.data != null) {

                    // Runs only for the first successful load after the page has been shown,
                    // because videoResponse is still null at this point. Reloads from broadcasts,
                    // timers or share discounts skip it.
                    if (videoResponse == null && hasResumed) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The coupon prompt appears 10 seconds later, only for a paid
                                // course that is not bought and has coupons. It checks the data
                                // captured from this response, not later reloads.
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
                                    jsonObject.put("album_name", response.data.name);
                                    SensorsDataAPI.sharedInstance().track("visitCourse", jsonObject);
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                            }
                        });
                    }

                    // Assigned after the first-load check above, because that check depends on the
                    // old null value.
                    videoResponse = response.data;
                    handler.sendEmptyMessage(REFRESH_CONTENT);
                } else {
                    Message message = handler.obtainMessage();
                    message.obj = resultMs;
                    // An empty or missing server message is replaced with a default failure text.
                    if (resultMs == null || resultMs.length() <= 0) {
                        message.obj = "加载失败";
                    }
                    message.what = LOAD_ERROR;
                    handler.sendMessage(message);
                }

            }
        }));
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case REFRESH_CONTENT:
                // Content is rendered before the state helper reveals it, so the user never sees
                // empty views.
                refreshContent();
                if (pageStateHelper != null) {
                    pageStateHelper.showContent();
                }
                break;
            case LOAD_ERROR:
                // Shows the error view, whose refresh area starts a new load through the listener
                // set in onCreate.
                if (pageStateHelper != null) {
                    pageStateHelper.showErrorState();
                }
                break;
            case GOTO_PAY:
                // The order flow stores a Boolean in obj, and this cast unboxes it.
                boolean isGroupOn = (boolean) msg.obj;
                // A free order needs no payment. It is reported through PayManager with a trade
                // number of "VIDEO_" plus the id, for example "VIDEO_42", or with "_GROUPON"
                // appended for a groupon order. Only the normal case is tracked and confirmed to
                // the user.
                if (ordersResponse.isFree) {
                    if (!isGroupOn) {
                        //免费订单说明已经报名成功了，所以发送通知
                        PayManager.getInstance().setOutTradeNo("VIDEO_" + videoId);
                        PayManager.getInstance().notifyBought();
                        CommonUtils.trackPurchase("VIDEO", ordersResponse.title);
                        T.showShort(this, "报名成功");
                    } else {
                        //拼团的
                        PayManager.getInstance().setOutTradeNo("VIDEO_" + videoId + "_GROUPON");
                        PayManager.getInstance().notifyBought();
                    }
                } else {
                    // A paid order goes to PayActivity. The price passed is the groupon price for
                    // a groupon order and the course price otherwise, and the groupon flag goes
                    // along too.
                    Intent intent = new Intent(VideoIntroduceActivity.this, PayActivity.class);
                    intent.putExtra("order", ordersResponse);
                    intent.putExtra("itemType", "VIDEO");
                    intent.putExtra("itemPrice", isGroupOn ? salesFeature.groupon.price : videoResponse.price);
                    intent.putExtra("itemId", videoResponse.id);
                    intent.putExtra("title", videoResponse.title);
                    intent.putExtra("teacherName", videoResponse.author);
                    intent.putExtra("groupon", isGroupOn);
                    startActivity(intent);
                }
                break;
            case ORDER_FAILED:
                // Shows the failure text sent with ORDER_FAILED.
                T.showShort(this, (String) msg.obj);
                break;
            case SALES_FEATURE_LOADED:
                // Only the first sales-feature load (non-refresh) gets this one-second-delayed
                // share banner. It appears for a paid course with no course-level share discount
                // yet and a positive offered discount.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (videoResponse.price > 0 && videoResponse.shareDiscount <= 0) {
                            if (salesFeature != null && salesFeature.shareDiscount != null && salesFeature.shareDiscount.discount > 0) {
                                shareActivitiesView.setReduceAmount(CommonUtils.formatCentsToYuan(salesFeature.shareDiscount.discount));
                                shareActivitiesView.setState(1);
                                shareActivitiesView.show();
                            }
                        }
                    }
                }, 1000);
                // The gift entry and groupon view are then refreshed from the new features.
                updatePresentView();
                updateGroupOn();
                break;
            case REFRESH_SALES_FEATURE:
                // A refresh reruns the gift and groupon updates without showing the share banner
                // again.
                updatePresentView();
                updateGroupOn();
                break;

        }
    }

    private void updatePresentView() {
        // The gift entry appears only when the present has a title, an icon and a URL. Otherwise
        // the entry is hidden and the price bar is left as it is.
        if (salesFeature.present != null && !TextUtils.isEmpty(salesFeature.present.title) && !TextUtils.isEmpty(salesFeature.present.icon) && !TextUtils.isEmpty(salesFeature.present.url)) {
            activityContainer.setVisibility(View.VISIBLE);
            activityText.setText(salesFeature.present.title);
            Glide.with(this).load(salesFeature.present.icon).into(activityImage);

            activityContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening the gift page requires a logged-in session; otherwise the login
                    // screen opens.
                    if (UserSessionManager.getInstance().isLoggedIn()) {
                        AnalyticsTracker.trackClickBuyGift("详情页", videoResponse.title);
                        CommonBrowseActivity.startCommonBrowseActivity(VideoIntroduceActivity.this, salesFeature.present.url, "赠送好友");
                    } else {
                        LoginFirstActivity.startLoginFirstActivity(VideoIntroduceActivity.this);
                    }
                }
            });
            // The small dot on the gift entry follows the present's badge flag.
            if (salesFeature.present.badge) {
                activityPoint.setVisibility(View.VISIBLE);
            } else {
                activityPoint.setVisibility(View.GONE);
            }

            // updatePriceViews may already have picked the common price bar because salesFeature
            // was still null. When a present arrives later, that bar is swapped here for the
            // full-width enroll button.
            if (commonPriceLayout.getVisibility() == View.VISIBLE) {
                commonPriceLayout.setVisibility(View.GONE);
                learnButton.setVisibility(View.VISIBLE);
                learnButton.setBackgroundColor(Color.parseColor("#ff5a32"));
                tryPriceLayout.setVisibility(View.GONE);
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                // The button text becomes "<price>元", then the crossed-out original price at 0.75
                // size when a special price description exists, then " 立即报名". A price of zero or
                // less shows "免费" instead.
                if (videoResponse.price <= 0) {
                    ssb.append("免费");
                } else {
                    ssb.append(CommonUtils.formatCentsToYuan(videoResponse.price) + "元");
                }
                if (EmptyUtils.isNotEmpty(videoResponse.specialPriceDesc)) {
                    ssb.append(" ");
                    int strikeIndex = ssb.length();
                    ssb.append(CommonUtils.formatCentsToYuan(videoResponse.originalPrice) + "元");
                    ssb.setSpan(new RelativeSizeSpan(0.75f), strikeIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new StrikethroughSpan(), strikeIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#b3ffffff")), strikeIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ssb.append(" 立即报名");
                learnButton.setText(ssb);
                // The swapped button enrolls through the same handler as the price bars.
                learnButton.setOnClickListener(buyClickListener);
            }
        } else {
            // Without a complete present the gift entry is hidden.
            activityContainer.setVisibility(View.GONE);
        }
    }

    /**
     * isRefresh picks REFRESH_SALES_FEATURE over SALES_FEATURE_LOADED, and so decides whether the
     * share banner may appear.
     */
    private void requestSalesFeature(final boolean isRefresh) {
        GetOrderSalesFeatureData data = new GetOrderSalesFeatureData();
        data.itemType = "VIDEO";
        data.itemId = videoId;
        addRequest(RequestApi.getInstance().getOrderSalesFeature(data, new BaseRequest.BaseResponseListener<GetOrderSalesFeatureData.OrderSalesFeatureBean>() {
            @Override
            public void onResponse(BaseRequestData requestData, int requestCode, String resultMs, BaseResponse<GetOrderSalesFeatureData.OrderSalesFeatureBean> response) {
                // requestCode is not checked here; any response with data replaces salesFeature.
                // When no data comes back, nothing is sent and the previous features stay.
                if (response != null && response.data != null) {
                    salesFeature = response.data;
                    if (isRefresh) {
                        handler.sendEmptyMessage(REFRESH_SALES_FEATURE);
                    } else {
                        handler.sendEmptyMessage(SALES_FEATURE_LOADED);
                    }
                }
            }
        }));
    }

    private void requestShareDiscount() {
        // The request declares the plain BaseResponseData as its response class, because only the
        // result code is used.
        BaseJsonRequestData requestData = new BaseJsonRequestData() {
            @Override
            public Class<?> getResponseDataClass() {
                return BaseResponseData.class;
            }
        };
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("itemId", videoId);
            jsonObject.put("itemType", "VIDEO");
            requestData.jsonObject = jsonObject;
            addJsonRequest(RequestApi.getInstance().postShareDiscount(requestData, new BaseRequest.BaseResponseListener<BaseResponseData>() {

                @Override
                public void onResponse(BaseRequestData requestData, int requestCode, String resultMs, BaseResponse<BaseResponseData> response) {
                    // After the discount is claimed, the course detail is reloaded from a posted
                    // runnable, so the page re-renders with the new course-level discount.
                    if (requestCode == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestVideoIntroduce();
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
     * Called by the groupon view and the groupon detail dialog to start a groupon order.
     */
    @Override
    public void onGroupOnClick() {
        requestOrdersUnion(true);
    }

    /**
     * The buy action from the same listener starts a normal order.
     */
    @Override
    public void onBuyClick() {
        requestOrdersUnion(false);
    }

    private void updateGroupOn() {
        // The groupon view is hidden in any of these cases: no header image, no groupon data, a
        // course not bought whose groupon has expired, or a bought course the user did not join
        // through the groupon.
        if (TextUtils.isEmpty(videoResponse.topUrl) || salesFeature == null || salesFeature.groupon == null
                || (!videoResponse.hasBought && salesFeature.groupon.limitedTime <= DateUtils.getCorrectedTime())
                || (videoResponse.hasBought && (salesFeature.groupon == null || !salesFeature.groupon.hasJoined))) {
            groupOnView.setVisibility(View.GONE);
        } else {
            // When shown, this activity receives the view's order clicks.
            groupOnView.setGroupon(salesFeature.groupon);
            groupOnView.setVisibility(View.VISIBLE);
            groupOnView.setOnGroupOnClickListener(this);
            groupOnView.setOnGroupOnTimeEndListener(new GroupOnView.OnGroupOnTimeEndListener() {
                @Override
                public void onTimeEnd() {
                    // When the groupon timer runs out, the features are fetched again as a
                    // refresh. REFRESH_SALES_FEATURE then calls this method again, which can hide
                    // the view.
                    requestSalesFeature(true);
                }
            });
        }
    }

    private void updatePriceViews() {
        // Requires videoResponse. salesFeature may be null here; updateGroupOn checks it before
        // use.
        updateGroupOn();
        // The coupon prompt is removed for bought or free courses, even if its delayed show is
        // still pending.
        if (videoResponse.hasBought || videoResponse.price <= 0) {
            couponPromotView.setVisibility(View.GONE);
        }
        // The catalog adapter switches to learn mode once the course is bought.
        catalogAdapter.setLearnMode(videoResponse.hasBought);
        // The countdown and the three strike images are reset first, so each branch below shows
        // only its own.
        specialCountDownText.setVisibility(View.GONE);
        commonStrikeImage.setVisibility(View.GONE);
        fillStrikeImage.setVisibility(View.GONE);
        tryStrikeImage.setVisibility(View.GONE);
        if (!videoResponse.hasBought) {

            // An offline course that is not bought gets a grey, non-clickable notice button and no
            // superfree views.
            if (videoResponse.isOffline) {
                tryPriceLayout.setVisibility(View.GONE);
                commonPriceLayout.setVisibility(View.GONE);
                learnButton.setVisibility(View.VISIBLE);
                minMargins[1] = CommonUtils.dpToPx(65);
                learnButton.setBackgroundColor(Color.parseColor("#7C8291"));
                learnButton.setText("课程暂时无法报名");
                learnButton.setClickable(false);
                superFreeLayout.setVisibility(View.GONE);
                superFreeStatusText.setVisibility(View.GONE);
            } else if (videoResponse.freeCount > 0 && videoResponse.price > 0) {
                // A paid course with free lessons shows the trial bar: a trial action plus the
                // price and sign-up area.
                tryPriceLayout.setVisibility(View.VISIBLE);
                learnButton.setVisibility(View.GONE);
                commonPriceLayout.setVisibility(View.GONE);
                minMargins[1] = CommonUtils.dpToPx(54);
                tryText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The trial opens the course detail after the login check, as long as free
                        // lessons still exist when the click happens.
                        String userToken = SharedPrefsStore.getInstance().getString("last_login", "token", "");
                        if (userToken == null || userToken.length() <= 0) {
                            Intent intent = new Intent(VideoIntroduceActivity.this, LoginFirstActivity.class);
                            startActivity(intent);
                            return;
                        }

                        if (videoResponse.freeCount > 0) {
                            VideoDetailV2Activity.startVideoDetailV2Activity(VideoIntroduceActivity.this, videoId);
                        }
                    }
                });
                if (videoResponse.price <= 0) {
                    tryPriceText.setText("免费");
                } else {
                    // The text is built as "<desc> <price>元 <original>元 立即报名". The original price
                    // is shrunk, crossed out and tinted, and desc and original appear only when
                    // specialPriceDesc is set.
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    if (EmptyUtils.isNotEmpty(videoResponse.specialPriceDesc)) {
                        ssb.append(videoResponse.specialPriceDesc);
                        ssb.append(" ");
                    }
                    ssb.append(CommonUtils.formatCentsToYuan(videoResponse.price) + "元");
                    if (EmptyUtils.isNotEmpty(videoResponse.specialPriceDesc)) {
                        ssb.append(" ");
                        int strikeIndex = ssb.length();
                        ssb.append(CommonUtils.formatCentsToYuan(videoResponse.originalPrice) + "元");
                        ssb.setSpan(new RelativeSizeSpan(0.75f), strikeIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new StrikethroughSpan(), strikeIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#b3ffffff")), strikeIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // A countdown special price shows the countdown line and this bar's strike
                        // image, and starts the timer. Otherwise the timer is cancelled here.
                        if (videoResponse.specialPriceCountdown) {
                            specialCountDownText.setVisibility(View.VISIBLE);
                            tryStrikeImage.setVisibility(View.VISIBLE);
                            startCountDown();
                        } else {
                            specialCountDownText.setVisibility(View.GONE);
                            tryStrikeImage.setVisibility(View.GONE);
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                        }
                    }
                    ssb.append(" 立即报名");
                    tryPriceText.setText(ssb);
                }
                trySignCountText.setText("已有" + videoResponse.boughtCount + "位学员报名");
            } else {
                // With no complete present (including salesFeature still null) the common price
                // bar is used; with one, the full-width enroll button is used. updatePresentView
                // makes the same switch when features arrive later.
                if (!(salesFeature != null
                        && salesFeature.present != null
                        && !TextUtils.isEmpty(salesFeature.present.icon)
                        && !TextUtils.isEmpty(salesFeature.present.title)
                        && !TextUtils.isEmpty(salesFeature.present.url))) {
                    commonPriceLayout.setVisibility(View.VISIBLE);
                    learnButton.setVisibility(View.GONE);
                    tryPriceLayout.setVisibility(View.GONE);
                    minMargins[1] = CommonUtils.dpToPx(64);
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    if (EmptyUtils.isNotEmpty(videoResponse.specialPriceDesc)) {
                        ssb.append(videoResponse.specialPriceDesc);
                        ssb.append(" ");
                    }
                    // The price or "免费" gets a fixed size in dp (18 for free, 20 for a price),
                    // with the "元" suffix outside the span at normal size.
                    if (videoResponse.price <= 0) {
                        int priceIndex = ssb.length();
                        ssb.append("免费");
                        ssb.setSpan(new AbsoluteSizeSpan(18, true), priceIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        int priceIndex = ssb.length();
                        ssb.append(CommonUtils.formatCentsToYuan(videoResponse.price));
                        ssb.setSpan(new AbsoluteSizeSpan(20, true), priceIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.append("元");
                    }
                    if (EmptyUtils.isNotEmpty(videoResponse.specialPriceDesc)) {
                        ssb.append(" ");
                        int strikeIndex = ssb.length();
                        ssb.append(CommonUtils.formatCentsToYuan(videoResponse.originalPrice) + "元");
                        // In the common bar the original price is crossed out in grey, without the
                        // size reduction used in the other bars.
                        ssb.setSpan(new StrikethroughSpan(), strikeIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), strikeIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (videoResponse.specialPriceCountdown) {
                            specialCountDownText.setVisibility(View.VISIBLE);
                            commonStrikeImage.setVisibility(View.VISIBLE);
                            startCountDown();
                        } else {
                            commonStrikeImage.setVisibility(View.GONE);
                            specialCountDownText.setVisibility(View.GONE);
                        }
                    }
                    commonPriceText.setText(ssb);
                    commonSignCountText.setText("已有" + videoResponse.boughtCount + "位学员报名");
                } else {
                    // The full-width button variant, used when a gift present is available. It
                    // carries the price text and enrolls through buyClickListener.
                    commonPriceLayout.setVisibility(View.GONE);
                    learnButton.setVisibility(View.VISIBLE);
                    learnButton.setBackgroundColor(Color.parseColor("#ff5a32"));
                    tryPriceLayout.setVisibility(View.GONE);
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    if (EmptyUtils.isNotEmpty(videoResponse.specialPriceDesc)) {
                        ssb.append(videoResponse.specialPriceDesc);
                        ssb.append(" ");
                    }
                    if (videoResponse.price <= 0) {
                        ssb.append("免费");
                    } else {
                        ssb.append(CommonUtils.formatCentsToYuan(videoResponse.price) + "元");
                    }
                    if (EmptyUtils.isNotEmpty(videoResponse.specialPriceDesc)) {
                        ssb.append(" ");
                        int strikeIndex = ssb.length();
                        ssb.append(CommonUtils.formatCentsToYuan(videoResponse.originalPrice) + "元");
                        ssb.setSpan(new StrikethroughSpan(), strikeIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#b3ffffff")), strikeIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (videoResponse.specialPriceCountdown) {
                            specialCountDownText.setVisibility(View.VISIBLE);
                            fillStrikeImage.setVisibility(View.VISIBLE);
                            startCountDown();
                        } else {
                            fillStrikeImage.setVisibility(View.GONE);
                            specialCountDownText.setVisibility(View.GONE);
                        }
                    }
                    ssb.append(" 立即报名");
                    learnButton.setText(ssb);
                    learnButton.setOnClickListener(buyClickListener);
                }
            }
        } else {
            // A bought course that has not started but has free lessons keeps the trial bar. The
            // sign-up area is hidden and the start date is shown with layout weight 3.
            if (videoResponse.startDate > System.currentTimeMillis() && videoResponse.freeCount > 0) {
                tryPriceLayout.setVisibility(View.VISIBLE);
                learnButton.setVisibility(View.GONE);
                commonPriceLayout.setVisibility(View.GONE);
                trySignLayout.setVisibility(View.GONE);
                tryStartTimeText.setVisibility(View.VISIBLE);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                // The start date is formatted as yyyy-MM-dd followed by " 开课".
                tryStartTimeText.setText(format.format(new Date(videoResponse.startDate)) + " 开课");
                ((LinearLayout.LayoutParams) tryStartTimeText.getLayoutParams()).weight = 3;
                minMargins[1] = CommonUtils.dpToPx(50);
                tryText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String userToken = SharedPrefsStore.getInstance().getString("last_login", "token", "");
                        if (userToken == null || userToken.length() <= 0) {
                            Intent intent = new Intent(VideoIntroduceActivity.this, LoginFirstActivity.class);
                            startActivity(intent);
                            return;
                        }

                        if (videoResponse.freeCount > 0) {
                            VideoDetailV2Activity.startVideoDetailV2Activity(VideoIntroduceActivity.this, videoId);
                        }
                    }
                });
            } else {
                // Any other bought course shows learnButton wired to detailClickListener. That
                // listener also ignores clicks until the start date has passed.
                tryPriceLayout.setVisibility(View.GONE);
                commonPriceLayout.setVisibility(View.GONE);
                learnButton.setVisibility(View.VISIBLE);
                learnButton.setBackgroundColor(getResources().getColor(R.color.selected));
                learnButton.setOnClickListener(detailClickListener);
                minMargins[1] = CommonUtils.dpToPx(65);
                // Before the start date the button turns grey, shows the start date and is made
                // non-clickable.
                if (videoResponse.startDate > System.currentTimeMillis()) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    learnButton.setBackgroundColor(Color.parseColor("#7C8291"));
                    learnButton.setText(format.format(new Date(videoResponse.startDate)) + " 开课");
                    learnButton.setClickable(false);
                } else {
                    // After the start, a course with a class group URL swaps the button for the
                    // class group entry. Otherwise a clickable "立即学习" button is shown.
                    if (EmptyUtils.isNotEmpty(videoResponse.serviceGroupURL)) {
                        learnButton.setVisibility(View.GONE);
                        classGroupLayout.setVisibility(View.VISIBLE);
                    } else {
                        learnButton.setBackgroundColor(getResources().getColor(R.color.selected));
                        learnButton.setText("立即学习");
                        learnButton.setClickable(true);
                    }
                }

            }
        }
    }

    private ImageView fillStrikeImage;
    private ImageView commonStrikeImage;
    private ImageView tryStrikeImage;
    private CountDownTimer countDownTimer;

    private void startCountDown() {
        // The remaining time is measured against the device clock. If the end time has already
        // passed, CountDownTimer finishes at once, which starts a reload.
        long millis = videoResponse.specialPriceEndTime - System.currentTimeMillis();
        // Only one timer may run, because updatePriceViews calls this again on every refresh.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick, about once a second, rewrites the line as the special price
                // description plus the remaining time.
                specialCountDownText.setText(videoResponse.specialPriceDesc + "距结束：" + formatRemainingTime(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // When the special price ends, the course is reloaded so the price bar re-renders
                // from the server's new data.
                requestVideoIntroduce();
            }
        };
        countDownTimer.start();
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds. For example, 90061500 ms gives
     * "1天1小时1分钟1秒", and 86430000 ms gives "1天0小时0分钟30秒".
     */
    private String formatRemainingTime(long millis) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        long days = millis / 86400000L;
        if (days > 0) {
            ssb.append(days + "天");
            millis = millis % 86400000L;
        }
        long hours = millis / 3600000L;
        if (hours > 0) {
            ssb.append(hours + "小时");
            millis = millis % 3600000L;
        } else {
            // Zero hours or minutes are written only after a larger unit has been written, so
            // short spans start at their first non-zero unit. For example, 65000 ms gives "1分钟5秒".
            if (ssb.length() > 0) {
                ssb.append("0小时");
            }
        }
        long minutes = millis / 60000L;
        if (minutes > 0) {
            ssb.append(minutes + "分钟");
            millis = millis % 60000L;
        } else {
            if (ssb.length() > 0) {
                ssb.append("0分钟");
            }
        }
        long seconds = millis / 1000L;
        if (seconds > 0) {
            ssb.append(seconds + "秒");
            millis = millis % 1000L;
        } else {
            // When no whole seconds remain, a leftover fraction shows as "1秒" rather than "0秒".
            // For example, 500 ms gives "1秒".
            if (millis % 1000 > 0) {
                ssb.append("1秒");
            } else {
                ssb.append("0秒");
            }
        }
        return ssb.toString();
    }

    private void refreshContent() {
        // Without a header image the page uses the plain title layout with an opaque white bar and
        // dark icons.
        if (TextUtils.isEmpty(videoResponse.topUrl)) {
            setLightTitleBar();// 白底
            titleLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            oldTitleLayout.setVisibility(View.VISIBLE);
            newTitleLayout.setVisibility(View.GONE);
        } else {
            // With a header image the title bar starts transparent, with white icons over the
            // image; the scroll listener fades it in later.
            setWhiteTitleBar();
            titleLayout.setBackgroundColor(0x00000000);
            oldTitleLayout.setVisibility(View.GONE);
            newTitleLayout.setVisibility(View.VISIBLE);
            Glide.with(this).load(videoResponse.topUrl).into(headerImage);
            headerText.setText("共" + videoResponse.length + "课时");
        }

        // The first feature load for a course not yet bought is a non-refresh load, which allows
        // the share banner. All later loads are refreshes, and the banner is hidden when it no
        // longer applies.
        if (salesFeature == null && !videoResponse.hasBought) {
            requestSalesFeature(false);
        } else {
            requestSalesFeature(true);
            if (!videoResponse.hasBought) {
                // For a course not bought, the banner stays only while the offered discount is
                // positive and no course-level share discount has been applied.
                if (salesFeature.shareDiscount == null || salesFeature.shareDiscount.discount <= 0 || videoResponse.shareDiscount > 0) {
                    shareActivitiesView.hide();
                }
            } else {
                shareActivitiesView.hide();
            }
        }

        // Runs before the feature response arrives, so on the first load it sees salesFeature as
        // null. The later feature messages update the gift and groupon parts.
        updatePriceViews();
        courseLayout.renderPages(videoResponse.items);
        // The catalog, its title and its divider are shown or hidden together, following
        // showTimetable.
        if (videoResponse.showTimetable) {
            courseListView.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_catalog_title).setVisibility(View.VISIBLE);
            findViewById(R.id.catalog_line).setVisibility(View.VISIBLE);
            CommonUtils.fixListViewHeight(courseListView);
        } else {
            courseListView.setVisibility(View.GONE);
            findViewById(R.id.tv_catalog_title).setVisibility(View.GONE);
            findViewById(R.id.catalog_line).setVisibility(View.GONE);
        }

        if (videoResponse.tags != null && videoResponse.tags.length > 0 && EmptyUtils.isNotEmpty(videoResponse.tags[0])) {
            titleTagText.setText(videoResponse.tags[0]);
            titleTagText.setVisibility(View.GONE);
        } else {
            titleTagText.setVisibility(View.GONE);
        }
        titleNameText.setText(videoResponse.name);
        courseStartInfoText.setText(videoResponse.subtitle);
        // The position label is always "01".
        titlePositionText.setText("01");

        // Runs last, after the course pages have been rendered.
        layoutPlayWindow();
    }

    @Override
    public int[] getMinMargins() {
        return minMargins;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses only when the current video belongs to this course's pages.
        if (JdxkVideoCacheManager.currentVideoView != null && JdxkVideoCacheManager.currentVideoView.isInAlbum(courseLayout.videoUrls)) {
            JdxkVideoView.autoPause();
        }
    }

    @Override
    public void onBackPressed() {
        // When the video view consumes the back press, the activity stays open.
        if (JdxkVideoView.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The dark-icon title style for a light background. The shadow and title text are shown.
     */
    private void setLightTitleBar() {
        shadowTop.setVisibility(View.VISIBLE);
        titleLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back));
        titleLeft.setBackgroundDrawable(null);
        titleText.setVisibility(View.VISIBLE);
        titleRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.share));
        titleRight.setBackgroundDrawable(null);

        // From Android M, the light status bar flag switches the status icons to dark.
        // LAYOUT_FULLSCREEN keeps content drawn under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * The white-icon style over the header image. The shadow and title text are hidden, and the
     * buttons get the shared rounded background.
     */
    private void setWhiteTitleBar() {
        shadowTop.setVisibility(View.GONE);
        titleLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back_white));
        titleLeft.setBackgroundDrawable(roundCornerDrawable);
        titleText.setVisibility(View.GONE);
        titleRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_share_white));
        titleRight.setBackgroundDrawable(roundCornerDrawable);

        // This drops the light status bar flag, so the status icons are light again over the
        // image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    private ShareActivitiesView shareActivitiesView;

    private void setupStatusBar() {
        Window window = getWindow();
        // On Lollipop and later the status bar becomes transparent and the app draws its
        // background, so the layout can extend under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0及以上
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4到5.0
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
     * Created with the activity, so the register call in onCreate and the unregister call in
     * onDestroy use the same instance.
     */
    private ActionReceiver receiver = new ActionReceiver();

    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A purchase broadcast matters only when its "VIDEO" extra equals this course id.
            if ("com.welrovex.danke.refreshbought".equals(intent.getAction())) {
                long purchaseId = intent.getLongExtra("VIDEO", -1);
                if (videoId == purchaseId) {
                    boolean isGroupon = intent.getBooleanExtra("groupon", false);
                    // A groupon purchase only refreshes the features. A normal purchase marks the
                    // course bought at once and then reloads the detail.
                    if (isGroupon) {
                        requestSalesFeature(true);
                    } else {
                        videoResponse.hasBought = true;
                        requestVideoIntroduce();
                    }
                }
            } else if ("com.welrovex.danke.changeuser".equals(intent.getAction())) {
                // After a user change the detail is reloaded, so bought state and prices follow
                // the new account.
                requestVideoIntroduce();
            } else if ("com.welrovex.danke.sharesuccess".equals(intent.getAction())) {
                // After a share, the discount is claimed only when the shared course is this one,
                // a reduction was recorded, the features offer a positive discount and no
                // course-level discount has been applied yet.
                if (EmptyUtils.isNotEmpty(videoResponse)
                        && videoResponse.id == ShareHelper.courseId
                        && ShareHelper.reduceAmount > 0
                        && salesFeature != null
                        && salesFeature.shareDiscount != null && salesFeature.shareDiscount.discount > 0
                        && videoResponse.shareDiscount <= 0) {
                    requestShareDiscount();
                }
            }
        }
    }
}
