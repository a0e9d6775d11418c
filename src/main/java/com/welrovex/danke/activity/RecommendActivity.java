/*
 * Shows one recommendation, chosen by the recId extra. loadDetail turns the server's typed items
 * into a vertical stack of views: cover, images, audio, video, text blocks and a share footer.
 * When the recommendation links an album, package, video, live or book membership, a buy bar is
 * added; otherwise a comment bar and a list of featured comments are added. Network callbacks
 * store their result in a field and then send a numeric code to a weak handler, and handleMessage
 * runs the matching UI step, so each field must be set before its code is sent. A comment with
 * pictures goes through UploadTask first, which compresses and uploads the pictures one at a time,
 * and the comment is posted after the last one.
 */
package com.welrovex.danke.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.PhotoInfo;
import com.welrovex.danke.bean.recommend.AudioItem;
import com.welrovex.danke.bean.recommend.BaseItem;
import com.welrovex.danke.bean.recommend.ImageItem;
import com.welrovex.danke.bean.recommend.TextItem;
import com.welrovex.danke.bean.recommend.VideoItem;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.EmptyStateDialog;
import com.welrovex.danke.global.BookVipPayDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.LoadingDialog;
import com.welrovex.danke.global.NetStorageDialog2;
import com.welrovex.danke.global.RecommendPurchaseDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.SubmitDialog;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.ActivityStackManager;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseJsonRequest;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.BaseJsonRequestData;
import com.welrovex.danke.net.data.ClockData;
import com.welrovex.danke.net.data.GetAlbumCommentData;
import com.welrovex.danke.net.data.GetAlbumDetailData;
import com.welrovex.danke.net.data.GetAlbumDetailData.AlbumDetailResponse;
import com.welrovex.danke.net.data.GetCoursesCommentData;
import com.welrovex.danke.net.data.GetLeaveMessageData;
import com.welrovex.danke.net.data.GetLiveDetailData;
import com.welrovex.danke.net.data.GetLiveDetailData.LiveDetail;
import com.welrovex.danke.net.data.GetMyBookVipData;
import com.welrovex.danke.net.data.GetPackageDetailData;
import com.welrovex.danke.net.data.GetPackageDetailData.PackageDetailResponse;
import com.welrovex.danke.net.data.GetRecCommentStarData;
import com.welrovex.danke.net.data.GetRecommendDetailData;
import com.welrovex.danke.net.data.GetRecommendDetailData.RecommendDetailResponse;
import com.welrovex.danke.net.data.GetStudyRecordUploadData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.net.data.GetUploadTokenData.UploadTokenData;
import com.welrovex.danke.net.data.GetUploadTokenData.UploadTokenData.ListBean;
import com.welrovex.danke.net.data.GetVideoDetailData.VideoDetail;
import com.welrovex.danke.net.data.GetVideoIntroduceData;
import com.welrovex.danke.net.data.GetVideoIntroduceData.VideoIntorduceResponse;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.net.data.OrdersUnionData.OrdersUnionResponse;
import com.welrovex.danke.net.data.PostCommentLikeData;
import com.welrovex.danke.net.data.PostCommentRemoveData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.widget.AliDetailVideoPlayer;
import com.welrovex.danke.widget.CouponPromotView;
import com.welrovex.danke.widget.CustomScrollView;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.MultiImageView;
import com.welrovex.danke.widget.alivideo.FullscreenDetailController;
import com.welrovex.danke.widget.selectRound.CircleImageView;
import com.welrovex.danke.widget.tagview.AudioDetailView;
import com.welrovex.jdxkcompoents.bean.RecommendItem;
import com.welrovex.jdxkcompoents.compoentview.RecommendComposeCompoentView;
import com.welrovex.jdxkcompoents.compoentview.RecommendTextCompoentView;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.JSONHelper;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.common.async.task.BackgroundTask;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import top.zibin.luban.OnRenameListener;

/**
 * Implementing MessageHandlerCallback lets the handler field pass every message code to
 * handleMessage. Nearly every network callback in this class reports back through that switch
 * instead of touching views directly.
 */
public class RecommendActivity extends BaseActivity implements MessageHandlerCallback {

    /**
     * Each of these three fields keeps the last request of its kind. Before a new delete, like or
     * unlike request is sent, the previous one is destroyed, so two of the same kind are not
     * pending at once.
     */
    private BaseJsonRequest deleteRequest;
    private BaseJsonRequest likeRequest;
    private BaseJsonRequest unlikeRequest;
    /**
     * At most one special-price countdown is kept here. startCountDown cancels the old timer
     * before it starts a new one, so repeated price refreshes do not stack timers that write to
     * countDownText.
     */
    private CountDownTimer countDownTimer;
    /**
     * countDownText and specialImage are hidden at the start of each updateBuyButton call and
     * shown again only when the price is special and counting down.
     */
    private TextView countDownText;
    private ImageView specialImage;

    /**
     * While a video is fullscreen, Back only leaves fullscreen. The page closes on a later Back
     * press, once exitFullscreenIfShowing returns false.
     */
    @Override
    public void onBackPressed() {
        if (FullscreenDetailController.exitFullscreenIfShowing((Context) this)) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Entry point for other screens. onCreate reads the id back with -1 as its default, so callers
     * must pass the same "recId" key as a long or the detail request is sent for -1.
     */
    public static void actionToRecommendActivity(Context context, long recId) {
        Intent intent = new Intent(context, RecommendActivity.class);
        intent.putExtra("recId", recId);
        context.startActivity(intent);
    }

    /**
     * Playback resumes only when a player has been set on recCurrentPlayer. The visit event fires
     * here only after a detail has loaded. On the first launch recDetail is still null at this
     * point, so that first visit is tracked inside loadDetail.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (EmptyUtils.isNotEmpty(recCurrentPlayer)) {
            AliDetailVideoPlayer currentPlayer = (AliDetailVideoPlayer) recCurrentPlayer.getCurrentPlayer();
            currentPlayer.resumeVideo();
        }
        if (recDetail != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("album_name", recDetail.title);
                SensorsDataAPI.sharedInstance().track("visitRecommend", jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The player pauses along with the activity so audio does not keep playing behind other
     * screens. onResume resumes it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (EmptyUtils.isNotEmpty(recCurrentPlayer)) {
            AliDetailVideoPlayer currentPlayer = (AliDetailVideoPlayer) recCurrentPlayer.getCurrentPlayer();
            currentPlayer.pauseVideo(false);
        }
    }

    /**
     * Study time is reported with an empty title when the detail never loaded. The receiver
     * registered in onCreate is removed here. The player is released only when its native player
     * was created, so a page that never played a video skips the release.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsTracker.trackLessonStudyTime("推荐页", recDetail == null ? "" : recDetail.title, "", "");
        unregisterRefreshReceiver();
        if (EmptyUtils.isNotEmpty(recCurrentPlayer)) {
            AliDetailVideoPlayer currentPlayer = (AliDetailVideoPlayer) recCurrentPlayer.getCurrentPlayer();
            if (currentPlayer.isPlayerCreated()) {
                currentPlayer.releasePlayer();
            }
        }
    }

    /**
     * These five named codes share handleMessage's switch with the raw codes 101 to 119, so new
     * codes must not reuse any of them. Code 0 is sent when uploadNext has passed the last
     * picture, and it makes handleMessage post the comment.
     */
    private static final int MSG_AVATAR_UPLOAD_PROGRESS = 0;
    private static final int MSG_AVATAR_UPLOAD_SUCCESS = 1;
    private static final int MSG_AVATAR_UPLOAD_FAILED = -1;
    private static final int MSG_FETCH_COMMENT_ERROR = -2;
    private static final int MSG_SEND_COMMENT_FAILED = -3;


    /**
     * Holds the running picture upload. uploadPictures cancels a task that is still running before
     * it creates a fresh one for the current picture list.
     */
    private UploadTask uploadTask;
    /**
     * Read from the launch intent in onCreate. Every request in this class is keyed by it: detail,
     * comments, collect, study record and comment post.
     */
    private long recId;
    private LinearLayout titleBar;
    /**
     * Set by loadBookVip. refreshBookVipButton reads its expiry flag, and the open-membership
     * button passes it to the payment dialog.
     */
    private BookVip bookVip;
    private ImageView backButton;
    private ImageView shareButton;
    /**
     * One rounded translucent drawable is shared by the back and share buttons. showLightTitle
     * sets it on both and showDarkTitle removes it.
     */
    private RoundCornerDrawable roundDrawable;
    private TextView titleText;

    private final int offset = 0;
    /**
     * Filled by loadDetail and drawn by buildContentViews in list order. The first entry is the
     * cover and the last is the footer marker.
     */
    private ArrayList<BaseItem> items;
    /**
     * The playlist of every audio item on the page. It is rebuilt on each detail load and passed
     * to each AudioDetailView together with that view's own track.
     */
    private ArrayList<MusicInfo> musicInfos;
    /**
     * Null until the first successful detail load. Click handlers, the share helper and
     * updateBuyButton read it without further checks once the content is shown.
     */
    private RecommendDetailResponse recDetail;
    /**
     * Only one of albumDetail, videoDetail, packageDetail and liveDetail is loaded, according to
     * recDetail.itemType. Each stays null until its first answer, and the null check in its loader
     * decides whether the delayed coupon prompt is scheduled.
     */
    private AlbumDetailResponse albumDetail;
    private VideoIntorduceResponse videoDetail;
    private LinearLayout contentLayout;
    private CustomScrollView scrollView;
    /**
     * Shown ten seconds after the first item-detail load when the item has a price and coupons and
     * is not owned. updateBuyButton hides it once the item is owned.
     */
    private CouponPromotView couponPromotView;
    /**
     * The bottom bar. It holds either the buy controls or the comment bar, depending on whether
     * the recommendation links an item.
     */
    private FrameLayout bottomLayout;
    /**
     * Visible only when the comment-state answer has commentLabel equal to 1. updateCommentState
     * toggles it together with the divider.
     */
    private LinearLayout liuyanBottom;
    private TextView signCountText;
    private TextView priceText;

    /**
     * The Y position of the last touch that counted, used by handleTouchMove to tell the drag
     * direction. It is reset on each press and after each move larger than the touch slop.
     */
    private float touchY = 0;
    private LinearLayout writeLiuyanRoot;
    private FrameLayout liuyanShareLayout;
    private FrameLayout collectLayout;
    private FrameLayout liuyanAllLayout;
    private View commentsView;

    /**
     * The receiver is created once with the activity, so the same instance is passed to
     * registerReceiver and unregisterReceiver.
     */
    private final RefreshReceiver refreshReceiver = new RefreshReceiver();
    private GetLiveDetailData.LiveDetail liveDetail;
    private PackageDetailResponse packageDetail;
    private TextView buyButton;
    /**
     * Set by openPresent's callback before code 109 is sent. Case 109 reads it to choose between a
     * free sign-up and the payment page.
     */
    private OrdersUnionResponse ordersUnionResponse;
    /**
     * Counts, collect flag and comment label for the comment bar. It comes from loadLeaveMessage
     * or from a commentlabelrefresh broadcast, and the delete dialog reads its label.
     */
    private GetLeaveMessageData.LeaveMessageData leaveMessageData;
    private EmptyStateDialog stateView;
    private View liuyanDivider;
    private TextView liuyanCountText;
    private ImageView collectIcon;
    private View shadowTop;
    private View shadowBottom;
    private View shadowTopFull;
    /**
     * Public and read by the lifecycle methods. Each of them checks it for emptiness before
     * casting its current player.
     */
    public AliDetailVideoPlayer recCurrentPlayer;
    private LinearLayout commentsContainer;
    /**
     * The featured comments. List index i matches child i of commentsContainer, and the like and
     * unlike paths look up both by that same index.
     */
    private GetCoursesCommentData.CourseStarCommentData courseStarComments;
    /**
     * The write-comment dialog opened last. onActivityResult pushes the updated picture list into
     * it after the picker or preview returns.
     */
    private SubmitDialog leaveMessageDialog;
    /**
     * The draft comment text. setSubmitContent stores it, submitComments sends it, and a
     * successful post clears it.
     */
    private String submitContent;
    /**
     * Local paths of the pictures picked for the pending comment. UploadTask keeps this same list
     * object, so the upload reads the list as it stands while it runs.
     */
    private final ArrayList<String> picturePaths = new ArrayList<>();
    /**
     * Maps each picked path to its uploaded URL, which carries a ?WIDTHxHEIGHT suffix. Remote http
     * paths map to themselves. submitAction clears it before each attempt.
     */
    private final HashMap<String, String> uploadedUrls = new HashMap<>();
    /**
     * Built with this activity as its callback. Callbacks send codes here, and handleMessage
     * receives them.
     */
    private final Handler handler = new HandlerHolder.WeakHandler(this);
    /**
     * The play-window margins returned by getMinMargins. Index 1 is set to the height of the
     * bottom bar before each layoutPlayWindow call in onLoadSuccess: 54dp with a buy bar, 44dp
     * with a comment bar, 0 with no bar. Index 0 stays 0.
     */
    private final int[] minMargins = new int[]{0, 0};

    /**
     * Looks up the platform's status_bar_height dimension by name. If the lookup returns id 0,
     * getDimensionPixelSize throws Resources.NotFoundException.
     */
    private static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Registers the receiver for purchase, account-change and comment-label broadcasts.
     */
    private void registerRefreshReceiver() {
        IntentFilter filterRefresh = new IntentFilter();
        filterRefresh.addAction("com.welrovex.danke.refreshbought");
        filterRefresh.addAction("com.welrovex.danke.changeuser");
        filterRefresh.addAction("com.welrovex.danke.commentlabelrefresh");
        registerReceiver(refreshReceiver, filterRefresh);
    }

    /**
     * Must be called exactly once for each registerRefreshReceiver call. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterRefreshReceiver() {
        unregisterReceiver(refreshReceiver);
    }

    /**
     * Reports a visit to this recommendation as a "REC" study record. It is called from loadDetail
     * right after the request is queued, so every reload, including retries and user changes,
     * posts a record.
     */
    private void uploadStudyRecord() {
        GetStudyRecordUploadData studyRecordUploadData = new GetStudyRecordUploadData();
        studyRecordUploadData.targetType = "REC";
        studyRecordUploadData.recId = recId;
        UserSessionManager.getInstance().uploadStudyRecord(studyRecordUploadData);
    }

    /**
     * Statement order matters here. The status bar is set up before setContentView, the lists
     * exist before loadDetail starts, and the receiver is registered once the page is ready to
     * refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the content frame may have no child yet. setupStatusBar
        // checks getChildAt(0) for null for that reason.
        setupStatusBar();
        setContentView(R.layout.activity_recommend);
        // A missing extra gives -1, and the detail request is then sent with that id.
        recId = getIntent().getLongExtra("recId", -1);

        shadowTop = findViewById(R.id.shadow_top);
        shadowBottom = findViewById(R.id.shadow_bottom);
        shadowTopFull = findViewById(R.id.shadow_top_full);
        // Three gradient drawables. shadowTop and shadowBottom fade the faint tint toward
        // transparent at the bar edges. shadowTopFull is darker and sits behind the light title
        // while the page is scrolled to the top.
        ShaderDrawable topShader = new ShaderDrawable(Color.parseColor("#0615213c"),
                Color.parseColor("#0015213c"), 0);
        ShaderDrawable bottomShader = new ShaderDrawable(Color.parseColor("#0015213c"),
                Color.parseColor("#0615213c"), 0);
        ShaderDrawable topShaderFull = new ShaderDrawable(
                Color.parseColor("#4d000000"), Color.parseColor("#0015213c"), 0);
        shadowTopFull.setBackgroundDrawable(topShaderFull);
        shadowTop.setBackgroundDrawable(topShader);
        shadowBottom.setBackgroundDrawable(bottomShader);
        backButton = (ImageView) findViewById(R.id.title_left);
        shareButton = (ImageView) findViewById(R.id.title_right);
        titleText = (TextView) findViewById(R.id.title_text);
        titleBar = (LinearLayout) findViewById(R.id.ar_rl_title);
        roundDrawable = new RoundCornerDrawable(Color.parseColor("#4d000000"));
        shareButton.setBackgroundDrawable(roundDrawable);
        shareButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.share_white));
        backButton.setBackgroundDrawable(roundDrawable);
        // From API 19 the layout draws under a translucent or transparent status bar. The title
        // bar therefore grows by the status bar height and shadowTop moves below it. Example: a
        // 72px status bar plus 45dp at density 3 (135px) gives 207px.
        if (Build.VERSION.SDK_INT >= 19) {
            ((FrameLayout.LayoutParams) titleBar.getLayoutParams()).height = getStatusBarHeight(this) + CommonUtils.dpToPx(45);
            ((FrameLayout.LayoutParams) shadowTop.getLayoutParams()).topMargin = getStatusBarHeight(this) + CommonUtils.dpToPx(45);
        }
        // The share button uses the activity's onClick, case title_right. The back button has its
        // own listener so it goes through onBackPressed and its fullscreen check.
        shareButton.setOnClickListener(this);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecommendActivity.this.onBackPressed();
            }
        });
        scrollView = (CustomScrollView) findViewById(R.id.scrollview);
        scrollView.setOnScrollChangedListener(new CustomScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged2(int l, int t, int oldl, int oldt) {
                // The title bar turns opaque white over the first 50dp of scrolling
                int av = Math.abs(scrollView.getScrollY()) * 255 / CommonUtils.dpToPx(50);
                // Example at density 3, where 50dp is 150px: a scrollY of 75 gives av = 75*255/150
                // = 127, hex 7f, so the color is #7fffffff and the title turns dark because 127 >
                // 120. A scrollY of 5 gives av 8. Past 150px av exceeds 255 and the bar becomes
                // plain white.
                if (av <= 255) {
                    String hs = Integer.toHexString(av);
                    // A single hex digit is padded to two so the color string keeps eight digits,
                    // two for alpha and six for the color, which Color.parseColor requires.
                    hs = hs.length() == 1 ? "0" + hs : hs;
                    titleBar.setBackgroundColor(Color.parseColor("#" + hs + "ffffff"));
                    // Above alpha 120 the bar is light enough that white icons would be hard to
                    // see, so the dark icons and the visible title take over.
                    if (av > 120) {
                        showDarkTitle();
                    } else {
                        showLightTitle();
                    }
                } else {
                    titleBar.setBackgroundColor(Color.WHITE);
                    showDarkTitle();
                }
            }
        });
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        couponPromotView = (CouponPromotView) findViewById(R.id.ar_coupon_promot);
        priceText = (TextView) findViewById(R.id.ar_tv_price);
        signCountText = (TextView) findViewById(R.id.ar_tv_sign_count);
        buyButton = (TextView) findViewById(R.id.ar_tv_btn);
        bottomLayout = (FrameLayout) findViewById(R.id.ar_fl_bottom);
        liuyanBottom = (LinearLayout) findViewById(R.id.ar_liuyan_bottom);
        writeLiuyanRoot = (LinearLayout) findViewById(R.id.ar_write_liuyan_root);
        // The write-comment box gets a rounded grey background with a hairline border drawn in
        // code instead of in the layout.
        GradientDrawable gradientDrawable = CommonUtils.createCornerDrawable("#F5F5F5", 21);
        gradientDrawable.setStroke(CommonUtils.dpToPx(0.5f), Color.parseColor("#EEEEEE"));
        writeLiuyanRoot.setBackgroundDrawable(gradientDrawable);
        liuyanAllLayout = (FrameLayout) findViewById(R.id.ar_liuyan_all);
        liuyanCountText = (TextView) findViewById(R.id.ar_liuyan_all_count);
        GradientDrawable gradientDrawable2 = CommonUtils.createCornerDrawable("#FFAF0A", 7);
        liuyanCountText.setBackground(gradientDrawable2);
        liuyanDivider = findViewById(R.id.ar_liuyan_divider);
        liuyanShareLayout = (FrameLayout) findViewById(R.id.ar_liuyan_share);
        collectLayout = (FrameLayout) findViewById(R.id.ar_liuyan_shoucang);
        collectIcon = (ImageView) findViewById(R.id.ar_liuyan_shoucang_inner);

        // These four bar controls, like the share button, are handled by the activity's onClick
        // switch.
        collectLayout.setOnClickListener(this);
        liuyanShareLayout.setOnClickListener(this);
        liuyanAllLayout.setOnClickListener(this);
        writeLiuyanRoot.setOnClickListener(this);
        countDownText = (TextView) findViewById(R.id.ar_tv_special_count_down);
        specialImage = (ImageView) findViewById(R.id.ar_iv_striange);
        // The full-page state dialog covers the content while loading. On error, its refresh area
        // shows the loading state again and repeats loadDetail.
        stateView = new EmptyStateDialog(this, new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                if (view.getId() == R.id.empty_ll_refresh_layout) {
                    if (RecommendActivity.this.stateView != null) {
                        stateView.showLoadingState();
                    }
                    loadDetail();
                }
            }
        });
        stateView.show();
        // The detail's answer fills these on the request's thread, so they exist before it starts.
        items = new ArrayList<>();
        musicInfos = new ArrayList<>();
        loadDetail();
        // Registers the refresh receiver. unregisterRefreshReceiver in onDestroy must unregister it,
        // and the two calls have to stay paired.
        registerRefreshReceiver();
        // Marks this recommendation through the user session when the page opens, whether or not
        // the detail load succeeds.
        UserSessionManager.getInstance().postRecommendMark(recId);

        // Starts the analytics timer for lessonStudyTime when the page is created.
        SensorsDataAPI.sharedInstance().trackTimerBegin("lessonStudyTime");
    }

    /**
     * Requires leaveMessageData to be set; it is called from case 119 and from the receiver after
     * that field is assigned. A count of 0 or less hides the badge instead of showing "0".
     */
    private void updateCommentState() {
        if (leaveMessageData.commentCount > 0) {
            liuyanCountText.setText(String.valueOf(leaveMessageData.commentCount));
            liuyanCountText.setVisibility(View.VISIBLE);
        } else {
            liuyanCountText.setVisibility(View.GONE);
        }
        // The selected state of the collect icon mirrors hasCollected. The collect click flips
        // that flag first and then calls this through the broadcast path.
        collectIcon.setSelected(leaveMessageData.hasCollected);
        // The comment bar and its divider appear only when commentLabel is exactly 1. Any other
        // value hides both.
        if (leaveMessageData.commentLabel == 1) {
            liuyanBottom.setVisibility(View.VISIBLE);
            liuyanDivider.setVisibility(View.VISIBLE);
        } else {
            liuyanBottom.setVisibility(View.GONE);
            liuyanDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Each case reads the field its callback set before sending the code. For example, 109 needs
     * ordersUnionResponse and 111 needs courseStarComments. Cases that dismiss commonPopUp are the
     * results of flows that showed it first: comment posting and order creation.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // The comment was posted. The picked pictures and the draft text are cleared so the
            // next dialog starts empty, the bar counts are reloaded, and the full comment page is
            // opened.
            case MSG_AVATAR_UPLOAD_SUCCESS:
                picturePaths.clear();
                submitContent = "";
                commonPopUp.dismiss();
                loadLeaveMessage();
                PunchActivity.showSubmitToast(this, "留言提交成功", true);
                PunchActivity.startPunchActivityRecommend(this, recId, recDetail.title, recDetail.title);
                break;
            // Both comment-post failures show the message text put in msg.obj by submitComments.
            // For code 3 that text is the server message as given.
            case MSG_SEND_COMMENT_FAILED:
            case MSG_FETCH_COMMENT_ERROR:
                commonPopUp.dismiss();
                T.showShort(RecommendActivity.this, (String) msg.obj);
                break;
            case MSG_AVATAR_UPLOAD_PROGRESS:
                // Sent by uploadNext once every picture has a URL in uploadedUrls. The comment
                // request is built only at this point.
                submitComments();
                break;
            case MSG_AVATAR_UPLOAD_FAILED:
                commonPopUp.dismiss();
                T.showShort(RecommendActivity.this, "上传图片失败");
                break;
            // 106 reports a failed item-detail or membership load. It is forwarded as 108, so the
            // page switches to its error state and the message text in msg.obj is not shown.
            case 106:
                handler.sendEmptyMessage(108);
                break;
            // 107 means the detail and its item list are ready, so the views are built.
            case 107:
                onLoadSuccess(msg);
                break;
            case 108:
                onLoadFailed(msg);
                break;
            // 101 to 105 each redraw the buy bar from the detail that was just loaded: album,
            // video, package, live and membership, in that order.
            case 101:
                refreshAlbumPrice();
                break;
            case 102:
                refreshVideoPrice();
                break;
            case 103:
                refreshPackagePrice();
                break;
            case 104:
                refreshLivePrice();
                break;
            case 105:
                refreshBookVipButton();
                break;
            // Order created. A free order is completed here: outTradeNo is set to itemType_itemId,
            // for example ALBUM_42, and everyone is told the item is bought. A paid order opens
            // PayActivity with the order and itemPrice, the last price passed to updateBuyButton.
            case 109:
                commonPopUp.dismiss();

                if (ordersUnionResponse.isFree) {
                    PayManager.getInstance().setOutTradeNo(recDetail.itemType + "_" + recDetail.itemId);
                    PayManager.getInstance().notifyBought();
                    CommonUtils.trackPurchase(ordersUnionResponse.itemType, ordersUnionResponse.title);
                    T.showShort(this, "报名成功");
                } else {
                    Intent intent = new Intent(this, PayActivity.class);
                    intent.putExtra("order", ordersUnionResponse);
                    intent.putExtra("itemType", ordersUnionResponse.itemType);
                    intent.putExtra("itemPrice", itemPrice);
                    intent.putExtra("itemId", ordersUnionResponse.itemId);
                    intent.putExtra("title", ordersUnionResponse.title);
                    intent.putExtra("teacherName", ordersUnionResponse.author);
                    // Only album orders carry albumType. It comes from albumDetail, which has been
                    // loaded by the time an album's buy button can be tapped.
                    if ("ALBUM".equals(ordersUnionResponse.itemType)) {
                        intent.putExtra("albumType", albumDetail.type);
                    }
                    startActivity(intent);
                }
                break;
            case 110:
                commonPopUp.dismiss();
                T.showShort(this, (String) msg.obj);
                break;
            // Sent after the featured comments load and after a delete. An empty list shows the
            // empty-state section instead of a list with only its footer.
            case 111:
                if (courseStarComments.list.size() > 0) {
                    showComments();
                } else {
                    showEmptyComments();
                }
                break;
            case 112:
                showNetError();
                break;
            case 113:
                // The like was confirmed. The count from the server replaces the local one and the
                // row at the same index is redrawn. This relies on the list not having been
                // rebuilt in the meantime.
                Bundle bundle = msg.getData();
                int position = bundle.getInt("position");
                int likecount = bundle.getInt("likecount");
                GetAlbumCommentData.AlbumCommentData.DataBean dataBean = courseStarComments.list.get(position);
                dataBean.hasLiked = true;
                dataBean.likeCount = likecount;
                bindCommentLike(dataBean, commentsContainer.getChildAt(position), position);
                break;
            // The mirror of 113 for a confirmed unlike: hasLiked goes back to false and the server
            // count is applied.
            case 115:
                bundle = msg.getData();
                position = bundle.getInt("position");
                likecount = bundle.getInt("likecount");
                dataBean = courseStarComments.list.get(position);
                dataBean.hasLiked = false;
                dataBean.likeCount = likecount;
                bindCommentLike(dataBean, commentsContainer.getChildAt(position), position);
                break;
            // Like, unlike and delete failures. msg.obj always holds text here, because each
            // sender falls back to a default message.
            case 114:
            case 116:
            case 117:
                T.showShort(this, (String) msg.obj);
                break;
            case 119:
                updateCommentState();
                break;
            default:
                break;
        }
    }


    /**
     * Listens for purchase, account change and comment-bar updates sent elsewhere in the app. It
     * is registered in registerRefreshReceiver and unregistered in unregisterRefreshReceiver.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        /**
         * A refreshbought broadcast is matched against the linked item: the id is read from an
         * extra whose key is the item type. A match marks the cached detail as bought at once and
         * reloads it, and the reload redraws the buy bar. A changeuser broadcast reloads the whole
         * page. A commentlabelrefresh for this recId replaces the comment-bar state and reloads
         * the featured comments.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welrovex.danke.refreshbought".equals(intent.getAction()) && recDetail != null) {
                // Example: for an album recommendation this reads the long extra named "ALBUM". A
                // broadcast for another item type has no such key and yields -1, which matches no
                // real item id.
                long boughtId = intent.getLongExtra(recDetail.itemType, -1);

                if (recDetail.itemId == boughtId) {
                    // The cached detail is flagged as bought before the reload so the page
                    // reflects the purchase without waiting. The reload then confirms it and
                    // redraws the buy bar.
                    if ("ALBUM".equalsIgnoreCase(recDetail.itemType)) {
                        if (albumDetail != null) {
                            albumDetail.hasBought = true;
                        }
                        loadAlbumDetail(boughtId);
                    } else if ("PACKAGE".equalsIgnoreCase(recDetail.itemType)) {
                        if (packageDetail != null) {
                            packageDetail.hasBought = true;
                        }
                        loadPackageDetail(boughtId);
                    } else if ("VIDEO".equalsIgnoreCase(recDetail.itemType)) {
                        if (videoDetail != null) {
                            videoDetail.hasBought = true;
                        }
                        loadVideoDetail(boughtId);
                    } else if ("LIVE".equalsIgnoreCase(recDetail.itemType)) {
                        if (liveDetail != null) {
                            liveDetail.hasBought = true;
                        }
                        loadLiveDetail(boughtId);
                    }
                } else if (boughtId > 0 && "BOOKVIP".equalsIgnoreCase(recDetail.itemType)) {
                    // Membership has no item id to match against. Any positive id in the "BOOKVIP"
                    // extra reloads the membership state.
                    loadBookVip();
                }
            } else if ("com.welrovex.danke.changeuser".equals(intent.getAction())) {
                // A different account may own different items and comments, so the whole detail is
                // requested again. loadDetail also reloads the linked item's detail.
                loadDetail();
            } else if ("com.welrovex.danke.commentlabelrefresh".equals(intent.getAction())) {
                // The record id arrives under the "albumId" key. Only broadcasts for this page's
                // recId with non-empty data are applied.
                GetLeaveMessageData.LeaveMessageData leaveMessageData = (GetLeaveMessageData.LeaveMessageData) intent.getSerializableExtra("leaveMessageData");
                long recordId = intent.getLongExtra("albumId", -1);
                if (recordId == recId && EmptyUtils.isNotEmpty(leaveMessageData)) {
                    RecommendActivity.this.leaveMessageData = leaveMessageData;
                    updateCommentState();
                    loadCommentStars();
                }
            }
        }
    }

    /**
     * The channel codes come from the footer buttons: 0, 1, 10001 and 10002. ShareHelper receives
     * the recommendation's share URL, title, description and id along with the fixed type value
     * 11.
     */
    public void onShareClick(int type) {
        ShareHelper shareHelper = new ShareHelper(this, 11, recDetail.shareUrl, recDetail.shareTitle,
                recDetail.id, recDetail.shareDesc, recDetail.title, "");
        shareHelper.setCategory("推荐页");
        shareHelper.shareToChannel(type);
    }

    /**
     * super.onClick runs first for any handling in the base class. The cases read recDetail
     * directly, and these controls can be pressed once the content is showing.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Opens the full comment page for this recommendation and records the content-bar
            // click.
            case R.id.ar_liuyan_all:
                PunchActivity.startPunchActivityRecommend(this, recId, recDetail.title, recDetail.title);
                AnalyticsTracker.trackClickContentBar("全部留言", recDetail.title, null);
                break;
            case R.id.ar_liuyan_share:
                ShareHelper shareHelper = new ShareHelper(this, 11, recDetail.shareUrl, recDetail.shareTitle,
                        recDetail.id, recDetail.shareDesc, recDetail.title, "");
                shareHelper.setCategory("推荐页");
                shareHelper.showSharePopup();
                AnalyticsTracker.trackClickContentBar("分享", recDetail.title, null);
                break;
            // Collecting needs an account, so a logged-out user is sent to login and nothing else
            // happens.
            case R.id.ar_liuyan_shoucang:
                if (!UserSessionManager.isLoggedIn()) {
                    LoginFirstActivity.startLoginFirstActivity(this);
                    return;
                }
                if (leaveMessageData != null) {
                    // The flag is flipped before the request, and refreshCommentLabel passes the
                    // new state on. The comment bar therefore updates at once; the request follows
                    // in addCollect or removeCollect.
                    leaveMessageData.hasCollected = !leaveMessageData.hasCollected;
                    PunchActivity.refreshCommentLabel(recId, recId, leaveMessageData);
                    if (leaveMessageData.hasCollected) {
                        addCollect();
                    } else {
                        removeCollect();
                    }
                }
                AnalyticsTracker.trackClickContentBar("收藏", recDetail.title, null);
                break;
            // A new dialog is created on each tap. It receives the shared picture list and the
            // saved draft, so text and pictures from an earlier unsent attempt are shown again.
            case R.id.ar_write_liuyan_root:
                leaveMessageDialog = new SubmitDialog(this, picturePaths, submitContent, 1);
                leaveMessageDialog.show();
                AnalyticsTracker.trackClickContentBar("写留言", recDetail.title, null);
                break;
            case R.id.title_right:
                ShareHelper shareHelper1 = new ShareHelper(this, 11, recDetail.shareUrl, recDetail.shareTitle,
                        recDetail.id, recDetail.shareDesc, recDetail.title, "");
                shareHelper1.setCategory("推荐页");
                shareHelper1.showSharePopup();
                AnalyticsTracker.trackClickContentBar("分享", recDetail.title, null);
                break;
            default:
                break;
        }
    }

    /**
     * Posts {"type":"REC","recId":...}. On code 0 the collect list is told to refresh, and the
     * toast is posted through the handler so it runs on the handler's thread instead of inside the
     * network callback.
     */
    private void addCollect() {
        BaseJsonRequestData requestData = new BaseJsonRequestData() {
            @Override
            public Class<?> getResponseDataClass() {
                return BaseResponseData.class;
            }
        };
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "REC");
            jsonObject.put("recId", recId);
            requestData.jsonObject = jsonObject;
            RequestApi.getInstance().postCollect(requestData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<BaseResponseData> response) {
                    if (code == 0) {
                        CollectListActivity.onCollectChanged();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                PunchActivity.showSubmitToast(RecommendActivity.this, "已添加到我的收藏", true);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same body as addCollect sent to the cancel endpoint. A success refreshes the collect
     * list and shows the removal toast. Other codes show nothing.
     */
    private void removeCollect() {
        BaseJsonRequestData requestData = new BaseJsonRequestData() {
            @Override
            public Class<?> getResponseDataClass() {
                return BaseResponseData.class;
            }
        };

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "REC");
            jsonObject.put("recId", recId);
            requestData.jsonObject = jsonObject;
            RequestApi.getInstance().postCollectCancel(requestData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<BaseResponseData> response) {
                    if (code == 0) {
                        CollectListActivity.onCollectChanged();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                PunchActivity.showSubmitToast(RecommendActivity.this, "已取消收藏", false);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the vertical position is tracked here. Every event, including ACTION_DOWN and
     * ACTION_MOVE, still goes to super, so the scroll view and buttons keep receiving touches.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchY =  ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            handleTouchMove(ev.getY());
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Direction is reported only after the finger travels more than the touch slop since the last
     * report. Example: with a 24px slop, moving from 500 to 530 is 30px downward, so onScrollDown
     * runs and 530 becomes the new reference.
     */
    private void handleTouchMove(float y) {
        int mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        if (Math.abs(touchY - y) > mTouchSlop) {
            if (touchY < y) {
                onScrollDown();
            } else if (touchY > y) {
                onScrollUp();
            }
            touchY = y;
        }
    }

    /**
     * Any failure code 108 lands here and replaces the content with the error state, whose refresh
     * button calls loadDetail again.
     */
    public void onLoadFailed(Message msg) {
        if (stateView != null) {
            stateView.showErrorState();
        }
    }

    /**
     * Content views are built first. The bottom area then depends on the detail: a linked item
     * keeps a 54dp buy bar; with no item, comments enabled give a 44dp comment bar and load the
     * featured comments; otherwise the bar is hidden and the content runs to the bottom edge.
     */
    public void onLoadSuccess(Message msg) {
        if (stateView != null) {
            stateView.showContent();
        }
        buildContentViews();
        if (!TextUtils.isEmpty(recDetail.title)) {
            titleText.setText(recDetail.title);
        }
        // The comment-bar state is requested on every successful load, whichever bottom layout is
        // chosen.
        loadLeaveMessage();
        if (!TextUtils.isEmpty(recDetail.itemType)) {
            // For a linked item the bar stays visible and updateBuyButton fills it in when the
            // item detail arrives.
            minMargins[1] = CommonUtils.dpToPx(54);
            layoutPlayWindow();
        } else {
            if (recDetail.enableComment) {
                loadCommentStars();
                minMargins[1] = CommonUtils.dpToPx(44);
                layoutPlayWindow();
                findViewById(R.id.shadow_bottom).setVisibility(View.GONE);
                ((FrameLayout.LayoutParams) findViewById(R.id.ar_fl_recycler).getLayoutParams()).bottomMargin = CommonUtils.dpToPx(44);
            } else {
                // With neither an item nor comments, the bar is removed and the bottom margins go
                // to zero so nothing leaves empty space under the content.
                bottomLayout.setVisibility(View.GONE);
                minMargins[1] = 0;
                layoutPlayWindow();
                findViewById(R.id.shadow_bottom).setVisibility(View.GONE);
                ((FrameLayout.LayoutParams) findViewById(R.id.ar_fl_recycler).getLayoutParams()).bottomMargin = 0;
            }
        }
    }

    /**
     * Result 2001 comes back with picked pictures under "selects", which are appended to the
     * pending list. Result 1001 comes back with the position of a picture to remove, which is
     * checked against the list bounds. Either way the open dialog is given the updated list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getStringArrayListExtra("selects") != null) {
                ArrayList<String> pics = data.getStringArrayListExtra("selects");
                picturePaths.addAll(pics);
                if (EmptyUtils.isNotEmpty(leaveMessageDialog)) {
                    leaveMessageDialog.setImages(picturePaths);
                }
            }
        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            int index = data.getIntExtra("position", -1);
            if (index >= 0 && index < picturePaths.size()) {
                picturePaths.remove(index);
                if (EmptyUtils.isNotEmpty(leaveMessageDialog)) {
                    leaveMessageDialog.setImages(picturePaths);
                }
            }
        }
    }


    /**
     * Rebuilds the whole content column from items, in order, after removing the previous views
     * and scrolling to the top. The caller must have filled items first. Item types with no branch
     * here add nothing.
     */
    private void buildContentViews() {

        contentLayout.removeAllViews();
        scrollView.scrollTo(0, 0);
        for (int i = 0; i < items.size(); i++) {
            BaseItem baseItem = items.get(i);
            if ("advanced_video".equalsIgnoreCase(baseItem.type)) {
                final VideoItem videoItem = (VideoItem) baseItem;
                AliDetailVideoPlayer aliDetailVideoPlayer = new AliDetailVideoPlayer(this);
                // The video is as wide as the screen and 16:9 tall. On a 1080px screen that is
                // 1080*9/16, or 607px after integer division.
                LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(CommonUtils.getScreenSize()[0], CommonUtils.getScreenSize()[0] * 9 / 16);
                aliDetailVideoPlayer.setLayoutParams(videoParams);
                contentLayout.addView(aliDetailVideoPlayer, videoParams);
                aliDetailVideoPlayer.setVideoInfo(this, videoItem.videoId, videoItem.preview_url, videoItem.title);
            } else if ("image".equalsIgnoreCase(baseItem.type)
                    || "img_link".equalsIgnoreCase(baseItem.type)
                    || "free_learning".equalsIgnoreCase(baseItem.type)) {
                // All three image types share one ImageView setup. Only img_link and free_learning
                // get click handlers.
                final ImageItem imageItem = (ImageItem) baseItem;
                ImageView image = new ImageView(this);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(CommonUtils.getScreenSize()[0], ViewGroup.LayoutParams.WRAP_CONTENT);
                // The height keeps the image's aspect ratio at screen width. For example, 750x500
                // on a 1080px screen gives 500*1080/750 = 720px. A width of 0 keeps wrap_content
                // to avoid dividing by zero.
                if (imageItem.width > 0) {
                    imageParams.height = imageItem.height * imageParams.width / imageItem.width;
                }
                image.setLayoutParams(imageParams);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setTag(null);
                if (imageItem.url.endsWith(".gif") || imageItem.url.split("/?")[0].endsWith(".gif")) {
                    Glide.with(image.getContext()).load(imageItem.url).into(image);
                } else {
                    Glide.with(image.getContext()).load(imageItem.url).into(image);
                }
                // An img_link tap records the ad click and then navigates through navigateByType
                // using the item's target id, type and name.
                if ("img_link".equalsIgnoreCase(baseItem.type)) {
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsTracker.trackClickByType("clickRecommendAds", imageItem.targetType, imageItem.targetName);
                            HashMap<String, Object> extras = new HashMap<String, Object>();
                            extras.put("title", "");
                            extras.put("targetName", imageItem.targetName);
                            CommonUtils.navigateByType(RecommendActivity.this, imageItem.targetId, imageItem.targetType, extras);
                        }
                    });
                } else if ("free_learning".equalsIgnoreCase(baseItem.type)) {
                    // Free-learning targets require login. The extras depend on the target: both
                    // content types send the course and lesson fields with a page type; URL
                    // targets send their name and a title.
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!UserSessionManager.getInstance().isLoggedIn()) {
                                LoginFirstActivity.startLoginFirstActivity(RecommendActivity.this);
                                return;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("album_name", imageItem.albumName);
                                jsonObject.put("lesson_name", imageItem.lessonName);
                                jsonObject.put("type", imageItem.targetType.equalsIgnoreCase("BOOK_CONTENT") ? "课程" : "听好书");
                                SensorsDataAPI.sharedInstance().track("clickRecommendFree", jsonObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            HashMap<String, Object> extras = new HashMap<String, Object>();
                            if ("BOOK_CONTENT".equalsIgnoreCase(imageItem.targetType)) {
                                extras.put("courseId", imageItem.courseId);
                                extras.put("albumName", imageItem.albumName);
                                extras.put("lessonName", imageItem.lessonName);
                                extras.put("sensorsContent", "免费学习");
                                extras.put("pageType", "freeBook");
                                extras.put("type", "普通课");
                            } else if ("COURSE_CONTENT".equalsIgnoreCase(imageItem.targetType)) {
                                extras.put("courseId", imageItem.courseId);
                                extras.put("albumName", imageItem.albumName);
                                extras.put("lessonName", imageItem.lessonName);
                                extras.put("sensorsContent", "免费学习");
                                extras.put("pageType", "openClass");
                                extras.put("type", "普通课");
                            } else if ("URL".equalsIgnoreCase(imageItem.targetType)) {
                                extras.put("targetName", imageItem.targetName);
                                extras.put("title", imageItem.lessonName);
                            }
                            CommonUtils.navigateByType(RecommendActivity.this, imageItem.targetId, imageItem.targetType, extras);
                        }
                    });
                }
                contentLayout.addView(image, imageParams);
            } else if ("advanced_audio".equalsIgnoreCase(baseItem.type)) {
                final AudioItem audioItem = (AudioItem) baseItem;
                AudioDetailView audioDetailLayout = new AudioDetailView(this);
                // Each audio view gets its own track plus the full page playlist, so playback can
                // continue through every audio item on the page.
                audioDetailLayout.bindData(audioItem.getMusicInfo(), musicInfos);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = CommonUtils.dpToPx(20);
                params.setMargins(margin, margin, margin, margin);
                audioDetailLayout.setLayoutParams(params);
                contentLayout.addView(audioDetailLayout, params);
            } else if ("composing".equalsIgnoreCase(baseItem.type)) {
                // A composing item hands its whole JSON object to a component view that lays it
                // out, with 20dp margins on the sides.
                final TextItem textItem = (TextItem) baseItem;
                RecommendComposeCompoentView recommendComposeCompoentView = new RecommendComposeCompoentView(this);
                recommendComposeCompoentView.setWidgetJson(textItem.jsonObject, 0, -1, null, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = CommonUtils.dpToPx(20);
                params.setMargins(margin, 0, margin, 0);
                recommendComposeCompoentView.setLayoutParams(params);
                contentLayout.addView(recommendComposeCompoentView, params);
            } else if ("text".equalsIgnoreCase(baseItem.type)) {
                final TextItem textItem = (TextItem) baseItem;
                final RecommendTextCompoentView componentView = new RecommendTextCompoentView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = CommonUtils.dpToPx(20);
                params.setMargins(margin, 0, margin, 0);
                componentView.setLayoutParams(params);

                // One text fragment becomes one view. loadDetail splits a text item's "data" array
                // into separate items, which is why consecutive text views occur.
                CompoentViewUtils.setUpTextView(componentView, textItem.jsonObject);
                contentLayout.addView(componentView, params);
                // Consecutive text blocks get a spacer of 0.8 times a blended size. For example, a
                // multiplier of 16 and a next font size of 20 average to 18, giving 18*0.8 = 14px.
                // When the next size is not positive, the multiplier alone is used.
                if (i < items.size() - 1 && "text".equalsIgnoreCase(items.get(i + 1).type)) {
                    float nextFontSize = CompoentViewUtils.getTextFragmentFontsize(((TextItem) items.get(i + 1)).jsonObject);

                    float multiplier = componentView.getMultiplier();
                    if (nextFontSize > 0) {
                        multiplier = (nextFontSize + multiplier) / 2;
                    }
                    View divider = new View(this);
                    FrameLayout.LayoutParams verticalParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (multiplier * 0.8F));
                    divider.setLayoutParams(verticalParams);
                    contentLayout.addView(divider, verticalParams);
                }
            } else if ("android_footer".equalsIgnoreCase(baseItem.type)) {
                // The footer always comes last. Each of its four buttons shares to a fixed channel
                // code through onShareClick.
                View footer = LayoutInflater.from(this).inflate(R.layout.footer_recommen_list, null);
                footer.findViewById(R.id.frl_tv_share_friends).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onShareClick(0);
                    }
                });
                footer.findViewById(R.id.frl_tv_share_moment).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onShareClick(1);
                    }
                });
                footer.findViewById(R.id.frl_tv_share_qq).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onShareClick(10001);
                    }
                });
                footer.findViewById(R.id.frl_tv_share_weibo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onShareClick(10002);
                    }
                });
                contentLayout.addView(footer);
            }
        }
    }

    /**
     * Requests the recommendation. On code 0 it builds the full item list in a local list, swaps
     * it into items, starts loading the linked item's detail, and sends 107 so the views are
     * built. Any other code sends 108.
     */
    private void loadDetail() {
        GetRecommendDetailData data = new GetRecommendDetailData();
        data.recId = recId;
        addRequest(RequestApi.getInstance().getRecommendDetail(data, new BaseRequest.BaseResponseListener<RecommendDetailResponse>() {

            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<RecommendDetailResponse> response) {
                if (code == 0) {
                    // The visit event fires here only for the first successful load, because
                    // recDetail is still null then. Later visits are tracked in onResume.
                    if (recDetail == null) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("album_name", response.data.title);
                            SensorsDataAPI.sharedInstance().track("visitRecommend", jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    recDetail = response.data;
                    // Items are collected in a separate list and copied into items only when
                    // complete, so items is cleared and refilled in one step.
                    ArrayList<BaseItem> bases = new ArrayList<BaseItem>();
                    musicInfos.clear();
                    // Any cover type other than VIDEO becomes the first image. A VIDEO cover
                    // becomes a video item that uses coverUrl as its video id and thumbUrl as its
                    // preview.
                    if (!"VIDEO".equals(recDetail.coverType)) {
                        ImageItem imageItem = new ImageItem();
                        imageItem.url = response.data.coverUrl;
                        imageItem.type = "image";
                        // The cover size comes from the w and h query parameters of its URL. For
                        // example, ?w=750&h=420 gives 750x420. A missing value fails parseInt and
                        // a zero is replaced, so either case falls back to 375x250.
                        Uri uri = Uri.parse(recDetail.coverUrl);
                        String sw = uri.getQueryParameter("w");
                        String sh = uri.getQueryParameter("h");
                        int iw = 0, ih = 0;
                        try {
                            iw = Integer.parseInt(sw);
                            ih = Integer.parseInt(sh);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (iw == 0 || ih == 0) {
                            iw = 375;
                            ih = 250;
                        }
                        imageItem.width = iw;
                        imageItem.height = ih;
                        bases.add(imageItem);
                    } else {
                        VideoItem videoItem = new VideoItem();
                        videoItem.type = "advanced_video";
                        videoItem.preview_url = recDetail.thumbUrl;
                        videoItem.videoId = recDetail.coverUrl;
                        videoItem.title = recDetail.title;
                        bases.add(videoItem);
                    }
                    // Each item's content field is a JSON string parsed per item. An exception
                    // skips just that item, and the loop continues with the rest.
                    for (RecommendItem recommendItem : response.data.items) {
                        try {
                            JSONObject jsonObject = new JSONObject(recommendItem.content);
                            if ("image".equalsIgnoreCase(recommendItem.type)) {
                                ImageItem imageItem = new ImageItem();
                                imageItem.url = jsonObject.optString("img_url");
                                // image and img_link read cut_data without checking for it, so an
                                // entry without cut_data throws and the catch below leaves it out.
                                // free_learning checks with has() and keeps a zero size instead.
                                JSONObject cutData = jsonObject.optJSONObject("cut_data");
                                imageItem.width = cutData.optInt("width");
                                imageItem.height = cutData.optInt("height");
                                imageItem.type = recommendItem.type;
                                bases.add(imageItem);
                            } else if ("img_link".equalsIgnoreCase(recommendItem.type)) {
                                ImageItem imageItem = new ImageItem();
                                imageItem.url = jsonObject.optString("url");
                                imageItem.targetType = jsonObject.optString("targetType");
                                imageItem.targetId = jsonObject.optLong("targetId");
                                if (jsonObject.has("targetName")) {
                                    imageItem.targetName = jsonObject.optString("targetName");
                                }
                                if (jsonObject.has("courseId")) {
                                    imageItem.courseId = jsonObject.optLong("courseId");
                                }
                                JSONObject cutData = jsonObject.optJSONObject("cut_data");
                                imageItem.width = cutData.optInt("width");
                                imageItem.height = cutData.optInt("height");
                                imageItem.type = recommendItem.type;
                                bases.add(imageItem);
                            } else if ("free_learning".equalsIgnoreCase(recommendItem.type)) {
                                ImageItem imageItem = new ImageItem();
                                imageItem.targetType = jsonObject.optString("targetType");
                                imageItem.targetId = jsonObject.optLong("targetId");
                                if (jsonObject.has("courseId")) {
                                    imageItem.courseId = jsonObject.optLong("courseId");
                                }
                                imageItem.url = jsonObject.optString("bg_url");
                                if (jsonObject.has("albumName")) {
                                    imageItem.albumName = jsonObject.optString("albumName");
                                }
                                if (jsonObject.has("lessonName")) {
                                    imageItem.lessonName = jsonObject.optString("lessonName");
                                }
                                if (jsonObject.has("targetName")) {
                                    imageItem.targetName = jsonObject.optString("targetName");
                                }
                                if (jsonObject.has("cut_data")) {
                                    JSONObject cutData = jsonObject.optJSONObject("cut_data");
                                    imageItem.width = cutData.optInt("width");
                                    imageItem.height = cutData.optInt("height");
                                }
                                imageItem.type = recommendItem.type;
                                bases.add(imageItem);
                            } else if ("advanced_audio".equalsIgnoreCase(recommendItem.type)) {
                                // Besides the display item, each audio entry adds a MusicInfo
                                // labelled with this recommendation's id and title to the page
                                // playlist.
                                AudioItem audioItem = new AudioItem();
                                audioItem.url = jsonObject.optString("url");
                                audioItem.cover_url = jsonObject.optString("cover_url");
                                audioItem.title = jsonObject.optString("title");
                                audioItem.duration = jsonObject.optInt("duration");
                                audioItem.size = jsonObject.optInt("size");
                                audioItem.type = recommendItem.type;
                                bases.add(audioItem);
                                musicInfos.add(audioItem.createMusicInfo(response.data.id, response.data.title));
                            } else if ("advanced_video".equalsIgnoreCase(recommendItem.type)) {
                                VideoItem videoItem = new VideoItem();
                                videoItem.bid = jsonObject.optString("bid");
                                videoItem.preview_url = jsonObject.optString("preview_url");
                                videoItem.videoId = jsonObject.optString("videoId");
                                videoItem.title = response.data.title;
                                videoItem.type = recommendItem.type;
                                bases.add(videoItem);
                            } else if ("composing".equalsIgnoreCase(recommendItem.type)
                                    || "text".equalsIgnoreCase(recommendItem.type)) {
                                // A text entry holds a "data" array and each element becomes its
                                // own TextItem. A composing entry stays a single item holding the
                                // whole object.
                                if ("text".equalsIgnoreCase(recommendItem.type)) {
                                    JSONArray array = jsonObject.optJSONArray("data");
                                    if (array != null) {
                                        for (int j = 0; j < array.length(); j++) {
                                            TextItem textItem = new TextItem();
                                            textItem.jsonObject = array.optJSONObject(j);
                                            textItem.type = recommendItem.type;
                                            bases.add(textItem);
                                        }
                                    }
                                } else {
                                    TextItem textItem = new TextItem();
                                    textItem.jsonObject = jsonObject;
                                    textItem.type = recommendItem.type;
                                    bases.add(textItem);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A marker item with type android_footer ends the list, and buildContentViews
                    // draws it as the share footer.
                    BaseItem base = new BaseItem();
                    base.type = "android_footer";
                    bases.add(base);
                    items.clear();
                    items.addAll(bases);
                    // Exactly one loader runs for a known item type; its answer arrives later as
                    // code 101 to 105. With no item type, no buy data is requested.
                    if ("ALBUM".equalsIgnoreCase(recDetail.itemType)) {
                        loadAlbumDetail(response.data.itemId);
                    } else if ("PACKAGE".equalsIgnoreCase(recDetail.itemType)) {
                        loadPackageDetail(response.data.itemId);
                    } else if ("VIDEO".equalsIgnoreCase(recDetail.itemType)) {
                        loadVideoDetail(response.data.itemId);
                    } else if ("LIVE".equalsIgnoreCase(recDetail.itemType)) {
                        loadLiveDetail(response.data.itemId);
                    } else if ("BOOKVIP".equalsIgnoreCase(recDetail.itemType)) {
                        // Membership state needs an account. A logged-out user gets the not-owned
                        // button right away, posted to the handler.
                        if (UserSessionManager.getInstance().isLoggedIn()) {
                            loadBookVip();
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateBuyButton(false, 0, 0, 0, false, "", 0, false);
                                }
                            });
                        }
                    }
                    // 107 is sent before the item-detail answers return, so the content appears
                    // first and the buy bar fills in afterwards.
                    handler.sendEmptyMessage(107);
                } else {
                    handler.sendEmptyMessage(108);
                }
            }
        }));
        // Sent as soon as the detail request is queued, without waiting for its answer.
        uploadStudyRecord();
    }

    /**
     * Loads the featured comments. On success they are stored and 111 redraws the comments
     * section; on failure 112 shows the network-error section. This request is sent without
     * addRequest.
     */
    private void loadCommentStars() {
        GetRecCommentStarData starData = new GetRecCommentStarData();
        starData.recId = recId;
        RequestApi.getInstance().getRecCommentStars(starData, new BaseRequest.BaseResponseListener<GetCoursesCommentData.CourseStarCommentData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<GetCoursesCommentData.CourseStarCommentData> response) {
                if (code == 0) {
                    courseStarComments = response.data;
                    handler.sendEmptyMessage(111);
                } else {
                    handler.sendEmptyMessage(112);
                }
            }
        });
    }


    /**
     * Loads the comment-bar state with type 2 for this recommendation. Success updates the bar
     * through 119. Failure sends 108, which switches the whole page to the error state.
     */
    private void loadLeaveMessage() {
        GetLeaveMessageData messageData = new GetLeaveMessageData();
        messageData.type = 2;
        messageData.recId = recId;
        addRequest(RequestApi.getInstance().getRecLeaveMessages(messageData, new BaseRequest.BaseResponseListener<GetLeaveMessageData.LeaveMessageData>() {

            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<GetLeaveMessageData.LeaveMessageData> response) {
                if (code == 0) {
                    leaveMessageData = response.data;
                    handler.sendEmptyMessage(119);
                } else {
                    handler.sendEmptyMessage(108);
                }
            }
        }));
    }

    /**
     * Replaces any previous comments section at the end of the content with a network-error panel.
     * The comment list is hidden and the reload text is shown.
     */
    private void showNetError() {
        if (commentsView != null) {
            contentLayout.removeView(commentsView);
        }
        LinearLayout.LayoutParams params;
        commentsView = LayoutInflater.from(this).inflate(R.layout.layout_rec_comments, null);
        commentsContainer = (LinearLayout) commentsView.findViewById(R.id.lrc_ll_comments);
        LinearLayout netError = (LinearLayout) commentsView.findViewById(R.id.lrc_net_error);
        ImageView netImage = (ImageView) commentsView.findViewById(R.id.lrc_iv_net_image);
        TextView netText = (TextView) commentsView.findViewById(R.id.lrc_tv_net_text);
        TextView reload = (TextView) commentsView.findViewById(R.id.lrc_tv_reload);

        commentsContainer.setVisibility(View.GONE);
        netError.setVisibility(View.VISIBLE);
        netText.setText("啊哦，网络不太顺畅");
        netImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.player_net_error));
        reload.setVisibility(View.VISIBLE);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(commentsView, params);
    }

    /**
     * Stores the draft text that submitComments sends. A successful post resets it to an empty
     * string.
     */
    public void setSubmitContent(String text) {
        submitContent = text;
    }

    /**
     * The loading dialog shows first. Old uploaded URLs are cleared so an earlier attempt's
     * results are not reused. Pictures are uploaded before posting; without pictures the comment
     * is posted directly.
     */
    public void submitAction() {
        commonPopUp.showLoadingText("正在留言...");
        uploadedUrls.clear();
        if (picturePaths.size() > 0) {
            uploadPictures();
        } else {
            submitComments();
        }
    }

    private void uploadPictures() {
        // A task that is still running is cancelled so two upload chains do not advance
        // uploadIndex and fill uploadedUrls at the same time.
        if (!EmptyUtils.isEmpty(uploadTask) && !uploadTask.isCancelled()) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
        uploadTask = new UploadTask(picturePaths);
        uploadTask.execute();
    }

    /**
     * Uploads the picked pictures one after another. uploadNext takes the picture at uploadIndex;
     * the token list is fetched once for the whole batch; each picture is compressed and then
     * uploaded; each success advances the index and calls uploadNext again. Past the last picture,
     * code 0 triggers the comment post. Any failure sends code -1 and stops the chain.
     */
    private class UploadTask extends BackgroundTask {

        private UploadManager qiniuUploader;
        private final ArrayList<String> picturePaths;
        private GetUploadTokenData tokenRequestData;
        private ArrayList<ListBean> uploadTokens;
        /**
         * The position in picturePaths and, by the same index, in uploadTokens. It advances only
         * after a picture is stored or skipped.
         */
        private int uploadIndex = 0;

        /**
         * One token is requested per picture, so the token at index i pairs with the picture at
         * index i.
         */
        public UploadTask(ArrayList<String> picturePaths) {
            this.picturePaths = picturePaths;
            if (qiniuUploader == null) {
                qiniuUploader = new UploadManager(UserSessionManager.uploadConfiguration());
            }
            if (tokenRequestData == null) {
                tokenRequestData = new GetUploadTokenData();
                tokenRequestData.type = "IMAGE";
                tokenRequestData.total = this.picturePaths.size();
            }
        }

        @Override
        protected Object doInBackground() {
            return runUpload();
        }

        /**
         * Stops quietly once the task is cancelled. Empty paths are skipped by moving the index
         * forward. The token list is fetched the first time a non-empty picture is reached and
         * reused for the rest.
         */
        private void uploadNext() {
            if (isCancelled()) {
                return;
            }
            // Every picture is handled, so code 0 tells handleMessage to post the comment with the
            // collected URLs.
            if (uploadIndex >= picturePaths.size()) {
                handler.sendEmptyMessage(MSG_AVATAR_UPLOAD_PROGRESS);
                return;
            }
            final String path = picturePaths.get(uploadIndex);
            if (EmptyUtils.isEmpty(path)) {
                uploadIndex++;
                uploadNext();
            } else {
                if (EmptyUtils.isNotEmpty(uploadTokens)) {
                    uploadPicture(uploadTokens.get(uploadIndex), path);
                } else {
                    RequestApi.getInstance().getResToken(tokenRequestData, new BaseRequest.BaseResponseListener<UploadTokenData>() {
                        @Override
                        public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<UploadTokenData> response) {
                            if (code == 0) {
                                // The tokens are stored before the first upload, so later
                                // uploadNext calls take the branch that uses them directly.
                                uploadTokens = response.data.list;
                                uploadPicture(uploadTokens.get(uploadIndex), path);
                            } else {
                                handler.sendEmptyMessage(MSG_AVATAR_UPLOAD_FAILED);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Handles one picture on a new background task. A path starting with "http" is already
         * remote: it maps to itself and the chain moves on. A local file that does not exist fails
         * the whole submission.
         */
        private void uploadPicture(final ListBean tokenBean, final String filePath) {
            new BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return compressImage();
                }

                protected Void compressImage() {
                    if (filePath.startsWith("http")) {
                        uploadedUrls.put(filePath, filePath);
                        uploadIndex++;
                        uploadNext();
                        return null;
                    }
                    try {
                        File file = new File(filePath);
                        if (!EmptyUtils.isNotEmpty(file) || !file.exists()) {
                            handler.sendEmptyMessage(MSG_AVATAR_UPLOAD_FAILED);
                            return null;
                        }
                        // Pictures under 100 KB are left as they are. Compressed files go to the
                        // app's compress folder, named by the MD5 of their source path. GIF files
                        // are filtered out so they keep their animation.
                        Luban.with(RecommendActivity.this)
                                .load(filePath)
                                .ignoreBy(100)
                                .setTargetDir(FileStorage.getCompressDir().getAbsolutePath())
                                .setFocusAlpha(false)
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String path) {
                                        if (EmptyUtils.isEmpty(path)) {
                                            return false;
                                        }
                                        if (path.toLowerCase().endsWith(".gif")) {
                                            return false;
                                        }
                                        return true;
                                    }
                                }).setRenameListener(new OnRenameListener() {
                            @Override
                            public String rename(String filePath) {
                                String name = CommonUtils.md5(filePath);
                                if (EmptyUtils.isEmpty(name)) {
                                    name = "";
                                }
                                return name;
                            }
                        }).setCompressListener(new OnCompressListener() {
                            @Override
                            public void onSuccess(File file) {
                                // The compressed copy is uploaded, but the result is stored under
                                // the original path so submitComments can find it by the picked
                                // path.
                                uploadToQiniu(file.getAbsolutePath(), tokenBean, filePath);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // When compression fails, the original file is uploaded instead of
                                // failing the submission.
                                uploadToQiniu(filePath, tokenBean, filePath);
                            }

                            @Override
                            public void onStart() {
                            }
                        }).launch();
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(MSG_AVATAR_UPLOAD_FAILED);
                    }
                    return null;
                }
            }.execute();
        }

        /**
         * The file is decoded to read its pixel size. The upload succeeds only when the server
         * reports OK and the bitmap could be decoded; otherwise code -1 ends the submission.
         */
        private void uploadToQiniu(final String filePath, final ListBean tokenBean, final String originalPath) {
            File file = new File(filePath);
            UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String s, double v) {
                }
            }, null);

            final Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            qiniuUploader.put(file, null, tokenBean.token, new UpCompletionHandler() {
                @Override
                public void complete(String s, ResponseInfo info, JSONObject res) {
                    if (info.isOK() && bitmap != null) {
                        try {
                            String key = "https://img3.media.example/" + res.getString("key");
                            // The image size travels with the URL as ?WIDTHxHEIGHT
                            key = key + "?" + bitmap.getWidth() + "x" + bitmap.getHeight();
                            // Example: a 1200x900 picture stored under key k becomes the base URL
                            // plus k followed by ?1200x900. submitComments splits off that suffix
                            // again.
                            uploadedUrls.put(originalPath, key);
                            uploadIndex++;
                            uploadNext();
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(MSG_AVATAR_UPLOAD_FAILED);
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_AVATAR_UPLOAD_FAILED);
                    }
                }
            }, uploadOptions);
        }

        /**
         * Starts the chain from the current uploadIndex. Later steps continue inside the token,
         * compression and upload callbacks.
         */
        protected Void runUpload() {
            uploadNext();
            return null;
        }

    }

    /**
     * Builds a JSON object with an optional "text" and a "pictures" array in picked order. Each
     * picture becomes width, height and url, taken from its stored ?WIDTHxHEIGHT suffix. Entries
     * with no URL, or whose suffix does not parse as two integers, are left out.
     */
    private void submitComments() {
        ClockData clockData = new ClockData();
        clockData.recId = recId;
        JSONObject jsonObject = new JSONObject();
        try {
            if (EmptyUtils.isNotEmpty(submitContent)) {
                jsonObject.put("text", submitContent);
            }
            if (uploadedUrls.size() > 0) {
                String url;
                JSONArray picArray = new JSONArray();
                for (int i = 0; i < picturePaths.size(); i++) {
                    if (uploadedUrls.get(picturePaths.get(i)) == null || uploadedUrls.get(picturePaths.get(i)).length() <= 0) {
                        continue;
                    }
                    url = uploadedUrls.get(picturePaths.get(i));
                    // Split "url?WIDTHxHEIGHT" into the plain URL and its size
                    int qmarkIndex = url.lastIndexOf("?");
                    // Example: "u?1200x900" splits into "u" and "1200x900", then into 1200 and
                    // 900. A "?" that is the last character fails this check, and that entry is
                    // skipped.
                    if (qmarkIndex >= 0 && qmarkIndex < url.length() - 1) {
                        String size = url.substring(qmarkIndex + 1);
                        LogUtils.log(url);
                        url = url.substring(0, qmarkIndex);
                        String[] sizeArray = size.split("x");
                        LogUtils.log(url + " " + size);
                        if (sizeArray.length >= 2) {
                            try {
                                int width = Integer.parseInt(sizeArray[0]);
                                int height = Integer.parseInt(sizeArray[1]);
                                JSONObject picObject = new JSONObject();
                                picObject.put("width", width);
                                picObject.put("height", height);
                                picObject.put("url", url);
                                picArray.put(picObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                jsonObject.put("pictures", picArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.log(jsonObject.toString());
        // The JSON is converted into the typed request content and then into parameters before
        // being posted as a JSON request.
        clockData.content = JSONHelper.parseObject(jsonObject.toString(), ClockData.ClockDataBean.class);
        clockData.toParams();
        addJsonRequest(RequestApi.getInstance().postRecComment(clockData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<BaseResponseData> response) {
                // Code 0 sends 1 (posted). Code 3 sends -2 with the server message as given. Other
                // failures send -3, with a default text when the message is empty. Each case
                // dismisses the loading dialog.
                if (code == 0) {
                    handler.sendEmptyMessage(MSG_AVATAR_UPLOAD_SUCCESS);
                } else if (code == 3) {
                    Message msgLoginError = handler.obtainMessage();
                    msgLoginError.what = MSG_FETCH_COMMENT_ERROR;
                    msgLoginError.obj = message;
                    handler.sendMessage(msgLoginError);
                } else {
                    Message msgError = handler.obtainMessage();
                    msgError.what = MSG_SEND_COMMENT_FAILED;
                    msgError.obj = (message == null || message.length() <= 0) ? "留言失败" : message;
                    handler.sendMessage(msgError);
                }
            }
        }));
    }

    /**
     * Like showNetError, but the panel tells the user there are no featured comments yet, and the
     * reload text is hidden.
     */
    private void showEmptyComments() {
        if (commentsView != null) {
            contentLayout.removeView(commentsView);
        }
        LinearLayout.LayoutParams params;
        commentsView = LayoutInflater.from(this).inflate(R.layout.layout_rec_comments, null);
        commentsContainer = (LinearLayout) commentsView.findViewById(R.id.lrc_ll_comments);
        LinearLayout netError = (LinearLayout) commentsView.findViewById(R.id.lrc_net_error);
        ImageView netImage = (ImageView) commentsView.findViewById(R.id.lrc_iv_net_image);
        TextView netText = (TextView) commentsView.findViewById(R.id.lrc_tv_net_text);
        TextView reload = (TextView) commentsView.findViewById(R.id.lrc_tv_reload);
        commentsContainer.setVisibility(View.GONE);
        netError.setVisibility(View.VISIBLE);
        netText.setText("暂无留言，留言将由作者筛选后显示");
        netImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.order_empty_icon));
        reload.setVisibility(View.GONE);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(commentsView, params);
    }

    /**
     * The flag changes and the row is redrawn before the request goes out, so the icon responds at
     * once. The server's like count arrives later through 113 or 115. index must match both
     * courseStarComments.list and commentsContainer.
     */
    public void onPunchLikeSelect(boolean isChecked, int index, long commentId) {
        if (isChecked) {
            GetAlbumCommentData.AlbumCommentData.DataBean dataBean = courseStarComments.list.get(index);
            dataBean.hasLiked = true;
            bindCommentLike(dataBean, commentsContainer.getChildAt(index), index);
            likeComment(index, commentId);
        } else {
            GetAlbumCommentData.AlbumCommentData.DataBean dataBean = courseStarComments.list.get(index);
            dataBean.hasLiked = false;
            bindCommentLike(dataBean, commentsContainer.getChildAt(index), index);
            cancelCommentLike(index, commentId);
        }
    }

    /**
     * Rebuilds the comments section. Any previous one is removed, then a punch_item row is
     * inflated for each featured comment in list order, and a footer is placed after the last row.
     * Rows come first, so child i of commentsContainer is comment i, which the like handlers rely
     * on.
     */
    private void showComments() {
        if (commentsView != null) {
            contentLayout.removeView(commentsView);
        }
        LinearLayout.LayoutParams params;
        commentsView = LayoutInflater.from(this).inflate(R.layout.layout_rec_comments, null);
        commentsContainer = (LinearLayout) commentsView.findViewById(R.id.lrc_ll_comments);
        View bottomDixian;
        for (int i = 0; i < courseStarComments.list.size(); i++) {
            final GetAlbumCommentData.AlbumCommentData.DataBean comment = courseStarComments.list.get(i);
            View view = LayoutInflater.from(this).inflate(R.layout.punch_item, null);
            LinearLayout top = (LinearLayout) view.findViewById(R.id.pi_ll_title);
            LinearLayout topContent = (LinearLayout) view.findViewById(R.id.pi_ll_replay);
            ImageView iv_start = (ImageView) view.findViewById(R.id.iv_start);
            CircleImageView avatar = (CircleImageView) view.findViewById(R.id.pi_avatar);
            TextView tv_name = (TextView) view.findViewById(R.id.pi_tv_name);
            TextView tv_content = (TextView) view.findViewById(R.id.pi_tv_content);
            TextView tv_date = (TextView) view.findViewById(R.id.pi_tv_date);
            ImageView iv_like_icon = (ImageView) view.findViewById(R.id.pi_iv_like_icon);
            TextView tv_like_text = (TextView) view.findViewById(R.id.pi_tv_like_text);
            TextView teacher_replay = (TextView) view.findViewById(R.id.pi_tv_teacher_replay);
            TextView removeText = (TextView) view.findViewById(R.id.pi_tv_remove);
            final MultiImageView multiImageView = (MultiImageView) view.findViewById(R.id.multiImagView);

            top.setVisibility(View.GONE);

            ((RequestBuilder) Glide.with(RecommendActivity.this).load(comment.avatar)
                    .dontAnimate()).into(avatar);
            if (EmptyUtils.isEmpty(comment.getContent())) {
                tv_content.setVisibility(View.GONE);
            } else {
                tv_content.setVisibility(View.VISIBLE);
                tv_content.setText(comment.getContent());
            }

            // Own comments get a delete link. The confirm dialog needs the comment label from
            // leaveMessageData, so no dialog opens before the bar state has loaded.
            if (comment.isEditable) {
                removeText.setVisibility(View.VISIBLE);
                removeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (leaveMessageData != null) {
                            NetStorageDialog2 storageDialog = new NetStorageDialog2(RecommendActivity.this, leaveMessageData.commentLabel);
                            storageDialog.setListener(new NetStorageDialog2.Listener() {
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onConfirm() {
                                    deleteComment(comment);
                                }
                            });
                            storageDialog.show();
                        }
                    }
                });
            } else {
                removeText.setVisibility(View.GONE);
            }
            final long commentId = comment.id;
            tv_date.setText(DateUtils.formatTimeAgo(comment.createTime));

            // Like taps require login. The captured index and comment id let onPunchLikeSelect
            // update this row after the request.
            if (comment.hasLiked) {
                iv_like_icon.setImageResource(R.drawable.punch_like);
                final int index = i;
                iv_like_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UserSessionManager.isLoggedIn()) {
                            onPunchLikeSelect(false, index, commentId);
                        } else {
                            LoginFirstActivity.startLoginFirstActivity(RecommendActivity.this);
                        }
                    }
                });
            } else {
                iv_like_icon.setImageResource(R.drawable.punch_unlike);
                final int index = i;
                iv_like_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UserSessionManager.isLoggedIn()) {
                            onPunchLikeSelect(true, index, commentId);
                        } else {
                            LoginFirstActivity.startLoginFirstActivity(RecommendActivity.this);
                        }
                    }
                });
            }
            if (comment.isStar) {
                iv_start.setVisibility(View.GONE);
            } else {
                iv_start.setVisibility(View.GONE);
            }
            // The picture grid is shown only when the comment has pictures. A tap opens the pager
            // at that picture with the comment's URL list.
            List<PhotoInfo> list = comment.getPicturesInfo();
            if (EmptyUtils.isEmpty(list)) {
                multiImageView.setVisibility(View.GONE);
            } else {
                final List<String> picUrl = comment.getPicUrl();
                multiImageView.setVisibility(View.VISIBLE);
                multiImageView.setList(list);
                multiImageView.setOnItemClickListener(new MultiImageView.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        ImagePagerActivity.startImagePagerActivity(view.getContext(), picUrl, position, multiImageView);
                    }
                });
            }
            tv_like_text.setText(comment.likeCount + "赞");
            tv_name.setText(comment.nick);

            // The reply block shows only when the comment has a non-empty reply.
            if (EmptyUtils.isEmpty(comment.reply)) {
                topContent.setVisibility(View.GONE);
                teacher_replay.setVisibility(View.GONE);
            } else {
                topContent.setVisibility(View.VISIBLE);
                teacher_replay.setVisibility(View.VISIBLE);
                teacher_replay.setText(comment.reply);
            }
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            commentsContainer.addView(view, params);
        }
        // The footer goes after the rows inside the same container, so row indexes stay 0 to n-1.
        bottomDixian = LayoutInflater.from(this).inflate(R.layout.bottom_dixian_footer, null);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomDixian.setLayoutParams(params);
        commentsContainer.addView(bottomDixian, params);
        contentLayout.addView(commentsView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    }

    /**
     * Deletes after the user confirms. Success removes the bean from the list by equality and
     * sends 111 to redraw the section, or the empty state if nothing is left. Failure shows the
     * server text or a default.
     */
    private void deleteComment(final GetAlbumCommentData.AlbumCommentData.DataBean comment) {
        PostCommentRemoveData commentRemoveData = new PostCommentRemoveData();
        commentRemoveData.commentId = comment.id;
        commentRemoveData.toParams();
        if (EmptyUtils.isNotEmpty(deleteRequest)) {
            deleteRequest.destory();
        }
        deleteRequest = RequestApi.getInstance().removeRecComment(commentRemoveData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<BaseResponseData> response) {
                if (code == 0) {
                    courseStarComments.list.remove(comment);
                    handler.sendEmptyMessage(111);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 117;
                    msg.obj = (message == null || message.length() <= 0) ? "删除失败" : message;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Sends an unlike for the comment. Code 0 sends 115 with the row index and the server count;
     * any other code sends 116 with text. A pending unlike is destroyed first.
     */
    private void cancelCommentLike(final int index, long commentId) {
        PostCommentLikeData likeData = new PostCommentLikeData();
        likeData.commentId = commentId;
        likeData.toParams();
        if (EmptyUtils.isNotEmpty(unlikeRequest)) {
            unlikeRequest.destory();
        }
        unlikeRequest = RequestApi.getInstance().unlikeCourseComment(likeData, new BaseRequest.BaseResponseListener<PostCommentLikeData.CommentLikeData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<PostCommentLikeData.CommentLikeData> response) {
                Message msg = handler.obtainMessage();
                if (code == 0) {
                    PostCommentLikeData.CommentLikeData commentLikeData = response.data;
                    msg.what = 115;
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", index);
                    bundle.putInt("likecount", commentLikeData.likeCount);
                    msg.setData(bundle);
                } else {
                    msg.what = 116;
                    msg.obj = (message == null || message.length() <= 0) ? "取消点赞失败" : message;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The like counterpart of cancelCommentLike: 113 with index and count on success, 114 with
     * text on failure.
     */
    private void likeComment(final int index, final long commentId) {
        PostCommentLikeData likeData = new PostCommentLikeData();
        likeData.commentId = commentId;
        likeData.toParams();
        if (EmptyUtils.isNotEmpty(likeRequest)) {
            likeRequest.destory();
        }
        likeRequest = RequestApi.getInstance().likeCourseComment(likeData, new BaseRequest.BaseResponseListener<PostCommentLikeData.CommentLikeData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<PostCommentLikeData.CommentLikeData> response) {
                Message msg = handler.obtainMessage();
                if (code == 0) {
                    PostCommentLikeData.CommentLikeData commentLikeData = response.data;
                    msg.what = 113;
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", index);
                    bundle.putInt("likecount", commentLikeData.likeCount);
                    msg.setData(bundle);
                } else {
                    msg.what = 114;
                    msg.obj = (message == null || message.length() <= 0) ? "点赞失败" : message;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Redraws only the like icon, its listener and the count on an existing row, so the rest of
     * the row stays as it is. The new listener flips the state the other way for the next tap.
     */
    private void bindCommentLike(GetAlbumCommentData.AlbumCommentData.DataBean data, View v, final int index) {
        ImageView iv_like_icon = (ImageView) v.findViewById(R.id.pi_iv_like_icon);
        TextView tv_like_text = (TextView) v.findViewById(R.id.pi_tv_like_text);
        final long commentId = data.id;
        if (data.hasLiked) {
            iv_like_icon.setImageResource(R.drawable.punch_like);
            iv_like_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPunchLikeSelect(false, index, commentId);
                }
            });
        } else {
            iv_like_icon.setImageResource(R.drawable.punch_unlike);
            iv_like_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPunchLikeSelect(true, index, commentId);
                }
            });
        }
        tv_like_text.setText(data.likeCount + "赞");
    }

    /**
     * Returns the shared array itself, so changes made in onLoadSuccess are visible to later
     * readers.
     */
    @Override
    public int[] getMinMargins() {
        return minMargins;
    }

    /**
     * The price last passed to updateBuyButton, in cents judging by formatCentsToYuan. Case 109
     * sends it to PayActivity.
     */
    private int itemPrice = 0;

    /**
     * Loads the linked album. On the first success only, while albumDetail is still null, a coupon
     * prompt is scheduled ten seconds later if the album is priced, has coupons and is not bought.
     * Success sends 101; failure sends 106 with text.
     */
    private void loadAlbumDetail(long albumId) {
        GetAlbumDetailData data = new GetAlbumDetailData();
        data.albumId = albumId;
        addRequest(RequestApi.getInstance().getAlbumDetail(data, new BaseRequest.BaseResponseListener<AlbumDetailResponse>() {

            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, final BaseResponse<AlbumDetailResponse> response) {
                if (code == 0 && response.data != null) {
                    if (albumDetail == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                couponPromotView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The condition is checked when the ten seconds are up,
                                        // but against this first answer, not against any later
                                        // reload.
                                        if (response.data.price > 0 && response.data.couponCount > 0 && !response.data.hasBought) {
                                            couponPromotView.setCouponCount(response.data.couponCount);
                                            couponPromotView.showAnimated();
                                        }
                                    }
                                }, 10000);
                            }
                        });
                    }
                    albumDetail = response.data;
                    handler.sendEmptyMessage(101);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.obj = message;
                    if (message == null || message.length() <= 0) {
                        msg.obj = "加载失败";
                    }
                    msg.what = 106;
                    handler.sendMessage(msg);
                }
            }
        }));
    }

    /**
     * Album prices, counts and the sellout flag go to the shared buy-bar builder together with the
     * special-price fields.
     */
    private void refreshAlbumPrice() {
        updateBuyButton(albumDetail.hasBought, albumDetail.price, albumDetail.originalPrice, albumDetail.boughtCount,
                albumDetail.specialPriceCountdown, albumDetail.specialPriceDesc, albumDetail.specialPriceEndTime, albumDetail.isSellout);
    }

    /**
     * The same pattern as loadAlbumDetail for a linked video: a coupon prompt after the first
     * success, then 102.
     */
    private void loadVideoDetail(long itemId) {
        GetVideoIntroduceData videoIntroduceData = new GetVideoIntroduceData();
        videoIntroduceData.videoId = itemId;
        addRequest(RequestApi.getInstance().getVideoIntroduce(videoIntroduceData, new BaseRequest.BaseResponseListener<VideoIntorduceResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, final BaseResponse<VideoIntorduceResponse> response) {
                if (code == 0 && response.data != null) {
                    if (videoDetail == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                couponPromotView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (response.data.price > 0 && response.data.couponCount > 0 && !response.data.hasBought) {
                                            couponPromotView.setCouponCount(response.data.couponCount);
                                            couponPromotView.showAnimated();
                                        }
                                    }
                                }, 10000);
                            }
                        });
                    }
                    videoDetail = response.data;
                    handler.sendEmptyMessage(102);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.obj = message;
                    if (message == null || message.length() <= 0) {
                        msg.obj = "加载失败";
                    }
                    msg.what = 106;
                    handler.sendMessage(msg);
                }
            }
        }));
    }

    /**
     * Videos have special prices, but the sellout flag is always false.
     */
    private void refreshVideoPrice() {
        updateBuyButton(videoDetail.hasBought, videoDetail.price, videoDetail.originalPrice, videoDetail.boughtCount,
                videoDetail.specialPriceCountdown, videoDetail.specialPriceDesc, videoDetail.specialPriceEndTime, false);
    }

    /**
     * The same pattern for a linked package: a coupon prompt after the first success, then 103.
     * Failure sends 106 without text.
     */
    private void loadPackageDetail(long itemId) {
        GetPackageDetailData detailData = new GetPackageDetailData();
        detailData.packageId = itemId;
        addRequest(RequestApi.getInstance().getPackageDetail(detailData, new BaseRequest.BaseResponseListener<PackageDetailResponse>() {

            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, final BaseResponse<PackageDetailResponse> response) {
                if (code == 0) {
                    if (packageDetail == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                couponPromotView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (response.data.price > 0 && response.data.couponCount > 0 && !response.data.hasBought) {
                                            couponPromotView.setCouponCount(response.data.couponCount);
                                            couponPromotView.showAnimated();
                                        }
                                    }
                                }, 10000);
                            }
                        });
                    }
                    packageDetail = response.data;
                    handler.sendEmptyMessage(103);
                } else {
                    handler.sendEmptyMessage(106);
                }
            }
        }));
    }

    /**
     * Packages take no special-price fields, so no countdown starts for them.
     */
    private void refreshPackagePrice() {
        updateBuyButton(packageDetail.hasBought, packageDetail.price, packageDetail.originalPrice, packageDetail.boughtCount,
                false, "", 0, false);
    }

    /**
     * The same pattern for a linked live: a coupon prompt after the first success, then 104.
     */
    private void loadLiveDetail(long itemId) {
        GetLiveDetailData detailData = new GetLiveDetailData();
        detailData.liveId = itemId;
        addRequest(RequestApi.getInstance().getLiveDetail(detailData, new BaseRequest.BaseResponseListener<LiveDetail>() {

            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, final BaseResponse<GetLiveDetailData.LiveDetail> response) {
                if (code == 0) {
                    if (liveDetail == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                couponPromotView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (response.data.price > 0 && response.data.couponCount > 0 && !response.data.hasBought) {
                                            couponPromotView.setCouponCount(response.data.couponCount);
                                            couponPromotView.showAnimated();
                                        }
                                    }
                                }, 10000);
                            }
                        });
                    }
                    liveDetail = response.data;
                    handler.sendEmptyMessage(104);
                } else {
                    handler.sendEmptyMessage(106);
                }
            }
        }));
    }

    private void refreshLivePrice() {
        updateBuyButton(liveDetail.hasBought, liveDetail.price, liveDetail.originalPrice, liveDetail.boughtCount,
                liveDetail.specialPriceCountdown, liveDetail.specialPriceDesc, liveDetail.specialPriceEndTime, false);
    }

    /**
     * Loads the current user's book membership. This request does not use the recommendation's
     * item id. Success sends 105; failure sends 106.
     */
    private void loadBookVip() {
        GetMyBookVipData vipData = new GetMyBookVipData();
        addRequest(RequestApi.getInstance().getMyBookVip(vipData, new BaseRequest.BaseResponseListener<BookVip>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<BookVip> response) {
                if (code == 0 && response.data != null) {
                    bookVip = response.data;
                    handler.sendEmptyMessage(105);
                } else {
                    handler.sendEmptyMessage(106);
                }
            }
        }));
    }

    /**
     * A membership that has not expired counts as bought. The price arguments are zero because
     * this layout shows no price.
     */
    private void refreshBookVipButton() {
        updateBuyButton(!bookVip.hasExpired, 0, 0, 0, false, "", 0, false);
    }

    /**
     * Draws the bottom buy bar with one of three layouts. Membership gets a full-width enter or
     * subscribe button. A package gets a full-width study or buy button. An album, video or live
     * gets a sold-out state, a study button, or a price summary with a 152dp sign-up button.
     * Countdown views are hidden first and shown again only when needed.
     */
    private void updateBuyButton(boolean hasBought, final int price, final int originalPrice, int boughtCount,
                                 boolean specialPriceCountdown, String special_price_desc, long specialPriceEndTime, boolean isSellout) {
        // Until the detail is loaded nothing is drawn, because the layout and the button targets
        // depend on recDetail.itemType.
        if (recDetail != null) {
            countDownText.setVisibility(View.GONE);
            specialImage.setVisibility(View.GONE);
            itemPrice = price;
            bottomLayout.setVisibility(View.VISIBLE);
            // Owned items hide the coupon prompt whatever the layout.
            if (hasBought) {
                couponPromotView.setVisibility(View.GONE);
            }
            if ("BOOKVIP".equalsIgnoreCase(recDetail.itemType)) {
                priceText.setVisibility(View.GONE);
                signCountText.setVisibility(View.GONE);
                buyButton.getLayoutParams().width =  ViewGroup.LayoutParams.MATCH_PARENT;
                if (hasBought) {
                    buyButton.setBackgroundColor(Color.parseColor("#ff6600"));
                    buyButton.setText("进入「听好书」");
                    buyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BookIndexActivity.startBookIndexActivity(RecommendActivity.this);
                        }
                    });
                } else {
                    buyButton.setBackgroundColor(Color.parseColor("#ff6600"));
                    buyButton.setText("开通「听好书」会员");
                    buyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The membership dialog needs both an account and the loaded
                            // membership data. A user who is not logged in goes to login with
                            // extra arguments.
                            if (!UserSessionManager.getInstance().isLoggedIn()) {
                                LoginFirstActivity.startLoginFirstActivity(RecommendActivity.this, false, 1);
                                return;
                            }
                            if (EmptyUtils.isNotEmpty(bookVip)) {
                                new BookVipPayDialog(RecommendActivity.this, bookVip).show();
                            }
                        }
                    });
                }
            } else if ("PACKAGE".equalsIgnoreCase(recDetail.itemType)) {
                priceText.setVisibility(View.GONE);
                signCountText.setVisibility(View.GONE);
                buyButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (hasBought) {
                    buyButton.setBackgroundColor(Color.parseColor("#FFAF0A"));
                    buyButton.setText("立即学习");
                    buyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A bought package sends the user to the main screen's page 2 and
                            // closes the other activities.
                            MainActivity.translateToPage(2);
                            ActivityStackManager.getInstance().finishAllExceptMain();
                        }
                    });
                } else {
                    buyButton.setBackgroundColor(Color.parseColor("#ff6600"));
                    if (price > 0) {
                        // The saving is the percentage off the original price, truncated. For
                        // example, 6900 and 9900 give 100 - 69.69, truncated to 30%. An original
                        // price of 0 makes the division infinite, the cast turns it into a large
                        // negative number, and no saving suffix is shown.
                        long discount = (int)(100 - price * 100f / originalPrice);
                        String discountStr = discount > 0 ? " 节省" + discount + "%" : "";
                        buyButton.setText("¥" + CommonUtils.formatCentsToYuan(price) + "一键购买" + discountStr);
                    } else {
                        buyButton.setText("免费");
                    }
                    buyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!UserSessionManager.getInstance().isLoggedIn()) {
                                LoginFirstActivity.startLoginFirstActivity(RecommendActivity.this);
                                return;
                            }
                            // The package's albums, videos and lives are counted first to size one
                            // array, which is then filled in that order. The purchase dialog opens
                            // only when the array is not empty.
                            int count = 0;

                            if (packageDetail.albums != null) {
                                count += packageDetail.albums.size();
                            }
                            if (packageDetail.videos != null) {
                                count += packageDetail.videos.size();
                            }
                            if (packageDetail.lives != null) {
                                count += packageDetail.lives.size();
                            }
                            Object[] items = new Object[count];
                            count = 0;
                            if (packageDetail.albums != null) {
                                for (AlbumDetailResponse album : packageDetail.albums) {
                                    items[count] = album;
                                    count++;
                                }
                            }
                            if (packageDetail.videos != null) {
                                for (VideoDetail video : packageDetail.videos) {
                                    items[count] = video;
                                    count++;
                                }
                            }
                            if (packageDetail.lives != null) {
                                for (LiveDetail live : packageDetail.lives) {
                                    items[count] = live;
                                    count++;
                                }
                            }
                            if (items.length > 0 && items[0] != null) {
                                new RecommendPurchaseDialog(RecommendActivity.this, recDetail, items, price, originalPrice, "").showDialog();
                            }
                        }
                    });
                }
            } else {
                buyButton.setBackgroundColor(Color.parseColor("#ff6600"));
                // Sold out overrides everything else: a grey full-width label that is not
                // clickable, with no price or count.
                if (isSellout) {
                    priceText.setVisibility(View.GONE);
                    signCountText.setVisibility(View.GONE);
                    buyButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    buyButton.setText("已售罄");
                    buyButton.setClickable(false);
                    buyButton.setVisibility(View.VISIBLE);
                    buyButton.setBackgroundColor(Color.parseColor("#999999"));
                } else if (hasBought) {
                    // Owned items open their study screen. An album before its start date opens
                    // the course detail instead. After the start date, text and audio albums open
                    // their own study screens, and other album types do nothing.
                    priceText.setVisibility(View.GONE);
                    signCountText.setVisibility(View.GONE);
                    buyButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    buyButton.setText("立即学习");
                    buyButton.setBackgroundColor(Color.parseColor("#FFAF0A"));
                    buyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if ("LIVE".equals(recDetail.itemType)) {
                                LiveDetailActivity.startLiveDetailActivity(RecommendActivity.this, recDetail.itemId);
                            } else if ("VIDEO".equals(recDetail.itemType)) {
                                VideoDetailV2Activity.startVideoDetailV2Activity(RecommendActivity.this, recDetail.itemId);
                            } else if ("ALBUM".equals(recDetail.itemType)) {
                                long currentTime = DateUtils.getCorrectedTime();
                                if (currentTime < albumDetail.startDate) {
                                    CourseDetailActivity.startCourseDetailActivity(RecommendActivity.this, albumDetail.id);
                                } else {
                                    if ("TEXT".equalsIgnoreCase(albumDetail.type)) {
                                        StudyActivity.startStudyActivity(RecommendActivity.this, albumDetail.index, albumDetail.id, false);
                                    } else if ("AUDIO".equalsIgnoreCase(albumDetail.type)) {
                                        StudyAudioActivity.startStudyAudioActivity(RecommendActivity.this, albumDetail.id);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // The summary reads: optional description, then the price in 20sp followed by
                    // the unit, or a free label in 18sp, then the struck-through grey original
                    // price when a description exists.
                    priceText.setVisibility(View.VISIBLE);
                    signCountText.setVisibility(View.VISIBLE);
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    if (EmptyUtils.isNotEmpty(special_price_desc)) {
                        ssb.append(special_price_desc);
                        ssb.append(" ");
                    }
                    if (price <= 0) {
                        int startIndex = ssb.length();
                        ssb.append("免费");
                        ssb.setSpan(new AbsoluteSizeSpan(18, true), startIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        int startIndex = ssb.length();
                        ssb.append(CommonUtils.formatCentsToYuan(price));
                        ssb.setSpan(new AbsoluteSizeSpan(20, true), startIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.append("元");
                    }
                    if (EmptyUtils.isNotEmpty(special_price_desc)) {
                        ssb.append(" ");
                        int startIndex = ssb.length();
                        ssb.append(CommonUtils.formatCentsToYuan(originalPrice) + "元");
                        ssb.setSpan(new StrikethroughSpan(), startIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), startIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The countdown appears only for a discounted price flagged as counting
                        // down. Its end time drives startCountDown.
                        if (specialPriceCountdown) {
                            countDownText.setVisibility(View.VISIBLE);
                            specialImage.setVisibility(View.VISIBLE);
                            startCountDown(specialPriceEndTime, special_price_desc);
                        } else {
                            specialImage.setVisibility(View.GONE);
                            countDownText.setVisibility(View.GONE);
                        }
                    }
                    priceText.setText(ssb);
                    signCountText.setText("已有" + boughtCount + "位学员报名");
                    // A fixed 152dp width leaves room for the price and sign-up count to its left.
                    buyButton.getLayoutParams().width = CommonUtils.dpToPx(152);
                    buyButton.setText("立即报名");
                    buyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!UserSessionManager.getInstance().isLoggedIn()) {
                                LoginFirstActivity.startLoginFirstActivity(RecommendActivity.this);
                                return;
                            }
                            // Signing up requires login. openPresent then creates the order.
                            openPresent();
                        }
                    });
                }
            }
        }
    }

    /**
     * Counts down from the end time to now, one tick per second. When the timer ends, the linked
     * item is reloaded so the buy bar reflects the price after the offer ends. An end time already
     * past gives a zero or negative length, so onFinish runs as soon as the timer starts.
     */
    private void startCountDown(long time, final String special_price_desc) {
        long etime = time - System.currentTimeMillis();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(etime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownText.setText(special_price_desc + "距结束：" + formatCountdown(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                if ("ALBUM".equalsIgnoreCase(recDetail.itemType)) {
                    loadAlbumDetail(recDetail.itemId);
                } else if ("VIDEO".equalsIgnoreCase(recDetail.itemType)) {
                    loadVideoDetail(recDetail.itemId);
                } else if ("LIVE".equalsIgnoreCase(recDetail.itemType)) {
                    loadLiveDetail(recDetail.itemId);
                }
            }
        };
        countDownTimer.start();
    }

    /**
     * Builds the remaining time from days down to seconds. Leading zero units are left out, but
     * once a larger unit is shown, zero middle units appear as 0. Example: 90,061,500 ms gives 1
     * day, 1 hour, 1 minute, 1 second. A remainder under one second shows as 1 second, and exactly
     * zero shows as 0 seconds.
     */
    private String formatCountdown(long millisUntilFinished) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        long day = 24 * 60 * 60 * 1000L;
        long time = millisUntilFinished;
        long part = time / day;
        if (part > 0) {
            ssb.append(part + "天");
            time = time % day;
        }
        long hour = 60 * 60 * 1000L;
        part = time / hour;
        if (part > 0) {
            ssb.append(part + "小时");
            time = time % hour;
        } else if (ssb.length() > 0) {
            ssb.append("0小时");
        }
        long minute = 60 * 1000L;
        part = time / minute;
        if (part > 0) {
            ssb.append(part + "分钟");
            time = time % minute;
        } else if (ssb.length() > 0) {
            ssb.append("0分钟");
        }
        long second = 1000L;
        part = time / second;
        if (part > 0) {
            ssb.append(part + "秒");
            time = time % second;
        } else {
            // A remainder under one second but above zero rounds up to 1 second, so the display
            // does not read 0 while time remains.
            if (time % second > 0) {
                ssb.append("1秒");
            } else {
                ssb.append("0秒");
            }
        }
        return ssb.toString();
    }

    /**
     * Creates the loading dialog if needed and shows it, then requests an order for the linked
     * item. Success stores the response and sends 109; failure sends 110 with the server text or a
     * default. Both cases dismiss the dialog in handleMessage.
     */
    private void openPresent() {
        if (commonPopUp == null) {
            commonPopUp = new LoadingDialog(this);
        }
        commonPopUp.showLoading();
        OrdersUnionData data = new OrdersUnionData();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("itemId", recDetail.itemId);
            jsonObject.put("itemType", recDetail.itemType);
            data.jsonObject = jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestApi.getInstance().unionOrder(data, new BaseRequest.BaseResponseListener<OrdersUnionResponse>() {

            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<OrdersUnionResponse> response) {
                if (code == 0 && response.data != null) {
                    ordersUnionResponse = response.data;
                    Message msg = handler.obtainMessage();
                    msg.what = 109;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    if (message == null || message.length() <= 0) {
                        msg.obj = "获取订单失败";
                    } else {
                        msg.obj = message;
                    }
                    msg.what = 110;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Used once the bar is mostly white: dark back and share icons without the round backgrounds,
     * a visible title and the light shadow. From API 23 the light-status-bar flag turns the status
     * icons dark.
     */
    private void showDarkTitle() {
        shadowTopFull.setVisibility(View.GONE);
        shadowTop.setVisibility(View.VISIBLE);
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back));
        backButton.setBackgroundDrawable(null);
        titleText.setVisibility(View.VISIBLE);
        shareButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_share_black));
        shareButton.setAlpha(0.6f);
        shareButton.setBackgroundDrawable(null);
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Used while the header image shows through: white icons on the translucent round backgrounds,
     * a hidden title and the darker full shadow. From API 23 the status icons are white again.
     */
    private void showLightTitle() {
        shadowTopFull.setVisibility(View.VISIBLE);
        shadowTop.setVisibility(View.GONE);
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back_white));
        backButton.setBackgroundDrawable(roundDrawable);
        titleText.setVisibility(View.INVISIBLE);
        shareButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.share_white));
        shareButton.setAlpha(1.0f);
        shareButton.setBackgroundDrawable(roundDrawable);
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * From Lollipop the app draws a transparent status bar and lays out under it. On KitKat the
     * status bar is made translucent and a transparent view of the status bar height is added to
     * the content frame. Both paths set fitsSystemWindows on the first content child when one
     * exists.
     */
    private void setupStatusBar() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // 设置状态栏显示
            View decorView = window.getDecorView();
            int mUIFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(mUIFlags);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // A transparent status bar shows the header content behind it. The title bar is made
            // taller in onCreate to leave room for it.
            window.setStatusBarColor(Color.TRANSPARENT);

            View rootView = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            if (rootView != null) {
                rootView.setFitsSystemWindows(true);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // KitKat cannot set a status bar color, so the translucent flag is used and a
            // placeholder view as tall as the status bar is added.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content);
            View rootChild = rootView.getChildAt(0);
            if (rootChild != null) {
                rootChild.setFitsSystemWindows(true);
            }

            View fakeStatusBarView = new View(this);
            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
            fakeStatusBarView.setLayoutParams(layoutParams);
            fakeStatusBarView.setBackgroundColor(Color.TRANSPARENT);
            rootView.addView(fakeStatusBarView);
        }
    }
}
