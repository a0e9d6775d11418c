/*
 * Shows one video album: it loads the album detail, builds the lesson list page, drives the
 * embedded player and shows either a buy bar or a post-purchase popup. Network callbacks never
 * touch views directly; they store results in fields and send message codes through uiHandler, and
 * handleMessage does the UI work on the main thread. The codes come in pairs: 100/-100 for the
 * detail load, 200/-200 for a purchase-status refresh, 103/104 for order creation, and 105/106 for
 * the sales-feature load. Download progress, broadcasts from elsewhere in the app, and player
 * callbacks set up in updateListBean feed the same shared fields, chiefly videoDetail,
 * salesFeature and downloadingMap.
 */
package com.welrovex.danke.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.PagerAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.UpdateCompleteBean;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.core.DownloadManager;
import com.welrovex.danke.core.DownloadStateNotifier;
import com.welrovex.danke.core.SignUpManager;
import com.welrovex.danke.fragment.VideoItemsFragment;
import com.welrovex.danke.global.AccountManager;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.DownloadDialog;
import com.welrovex.danke.global.GrouponDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.WorkSelector;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.util.AudioStatHelper;
import com.welrovex.danke.util.StatusBarUtils;
import com.welrovex.danke.util.TargetRouter;
import com.welrovex.danke.widget.BusinessView;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.danke.widget.alivideo.PlaybackTracker;
import com.welrovex.danke.widget.alivideo.VideoAllCallback;
import com.welrovex.danke.widget.alivideo.listener.CompleteUiListener;
import com.welrovex.danke.widget.alivideo.listener.LockClickListener;
import com.welrovex.danke.widget.alivideo.listener.SelectWorkListener;
import com.welrovex.danke.widget.alivideo.orientation.OrientationHelper;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.NotchUtil;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.bumptech.glide.Glide;
import com.github.florent37.expectanim.ExpectAnim;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class VideoDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener, MessageHandlerCallback, DownloadStateNotifier.ActionListener {
    /**
     * Album id taken from the launching intent. It is -1 when the extra is absent, and it is
     * replaced in onNewIntent when a different album is opened in this same instance.
     */
    private long videoId;
    private EmptyView emptyView;
    private VideoDetailReceiver receiver;
    private GetVideoDetailData.VideoDetail videoDetail;
    private AliDemandVideoPlayer player;

    private ImageView thumbImage;
    private ImageView notBoughtBackImage;
    private ImageView shareImage;
    public VideoItemsFragment videoItemsFragment;

    private View.OnClickListener buyClickListener;
    private RelativeLayout notBoughtCoverLayout;
    private TextView buyButton;
    private TextView videoDetailView;
    private TextView downloadManageView;
    private TextView downloadingCountView;

    private GetOrderSalesFeatureData.OrderSalesFeatureBean salesFeature;
    private OrdersUnionData.OrdersUnionResponse ordersUnionResponse;

    /**
     * Holds this activity as its callback, so every sendEmptyMessage/sendMessage below ends up in
     * handleMessage on the main thread.
     */
    private HandlerHolder.WeakHandler uiHandler = new HandlerHolder.WeakHandler(this);

    /**
     * Created on the first tap of the download-manage button and kept afterwards; later taps call
     * reshow on the same instance, and a purchase broadcast refreshes it.
     */
    private DownloadDialog downloadDialog;
    private ExpectAnim popupHideAnim;
    private ExpectAnim popupShowAnim;

    private ArrayList<Fragment> fragments = new ArrayList<>();
    private FrameLayout activityPopupLayout;
    private ImageView activityPopupImage;
    private TextView activityPopupText;
    private ImageView activityPopupBadge;
    private BusinessView businessView;

    private ViewPager viewPager;
    private int currentPage = 0;
    private LinearLayout tryContentLayout;
    private TextView trySignButton;
    private View shaderView;
    private FrameLayout tryLayout;
    /**
     * Set by the first onResume. loadVideoDetail reads it to tell whether the first resume has
     * already passed without any detail to report.
     */
    private boolean hasResumed = false;
    private OrientationHelper orientationHelper;
    /**
     * True while the player's lock control is on. enableOrientationHelper checks it so that a
     * newly prepared lesson does not re-enable rotation while the screen is locked.
     */
    private boolean isLocked;

    /**
     * Zero-based index of the lesson being played, stored by updateListBean; trackCourseStart
     * reports it plus one, so 0 is sent as day 1.
     */
    private int currentDay;

    /**
     * Lesson ids of this album that are downloading right now. Only true values are ever stored,
     * so size() is the count shown in the badge; an entry is removed once its download is no
     * longer in progress.
     */
    private HashMap<String, Boolean> downloadingMap = new HashMap<>();

    /**
     * One request object reused by both loadVideoDetail and refreshPurchaseStatus, so it always
     * carries the current videoId; onNewIntent updates it in place.
     */
    private GetVideoDetailData videoDetailRequest;

    /**
     * Single entry point that sets the "videoId" extra, which onCreate and onNewIntent both read
     * back.
     */
    public static void startVideoDetailActivity(Context context, long videoId) {
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra("videoId", videoId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);

        // Missing extra gives -1, and that value is still sent in the detail request.
        videoId = getIntent().getLongExtra("videoId", -1);
        player = (AliDemandVideoPlayer) findViewById(R.id.ali_videoview);
        viewPager = (ViewPager) findViewById(R.id.as_content_vp);
        tryContentLayout = (LinearLayout) findViewById(R.id.asa_try_content);
        GradientDrawable contentDrawable = TargetRouter.createRoundRect("#FFFFFF", 8.0f);
        contentDrawable.setStroke(TargetRouter.dp2px(0.5f), Color.parseColor("#eeeeee"));
        ViewCompat.setBackground(tryContentLayout, contentDrawable);
        trySignButton = (TextView) findViewById(R.id.asa_try_sign);
        trySignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        shaderView = findViewById(R.id.asa_shader_drawable);
        RoundCornerDrawable shaderDrawable = new RoundCornerDrawable(0);
        shaderDrawable.setCorner(TargetRouter.dp2px(8f));
        shaderDrawable.setType(0);
        shaderDrawable.setShaderWidth(TargetRouter.dp2px(10f));
        ViewCompat.setBackground(shaderView, shaderDrawable);
        tryLayout = (FrameLayout) findViewById(R.id.asa_try_root);

        videoDetailRequest = new GetVideoDetailData();
        videoDetailRequest.videoId = videoId;

        emptyView = new EmptyView(this);
        emptyView.attachTo(findViewById(android.R.id.content));
        // Only the refresh area of the empty view reacts; tapping it repeats the whole detail
        // load.
        emptyView.setEmptyViewClickListener(new EmptyView.EmptyViewClickListener() {
            @Override
            public void onViewClick(View v) {
                switch (v.getId()) {
                    case R.id.empty_ll_refresh_layout:
                        loadVideoDetail();
                        break;
                }
            }
        });

        notBoughtCoverLayout = (RelativeLayout) findViewById(R.id.rl_not_bought_cover);
        notBoughtCoverLayout.setOnClickListener(this);
        thumbImage = (ImageView) findViewById(R.id.thumbdetail);
        notBoughtBackImage = (ImageView) findViewById(R.id.iv_not_bought_back);
        notBoughtBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        shareImage = (ImageView) findViewById(R.id.iv_share);
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        buyButton = (TextView) findViewById(R.id.tv_not_bought_icon);

        GradientDrawable buyDrawable = TargetRouter.createRoundRect("#ff5a32", 30.0f);
        buyButton.setBackgroundDrawable(buyDrawable);

        // Shared by the bottom buy button. When the sales feature says the user has already joined
        // a groupon, a GrouponDialog is shown first and the order is only created after
        // confirmation; both paths call createOrder(false).
        buyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (salesFeature != null && salesFeature.groupon != null && salesFeature.groupon.hasJoined) {
                    new GrouponDialog(VideoDetailActivity.this, new GrouponDialog.GrouponCallback() {
                        @Override
                        public void onConfirm() {
                            createOrder(false);
                        }
                    }, salesFeature.groupon.grouponId).show();
                } else {
                    //普通购买
                    createOrder(false);
                }
            }
        };

        activityPopupLayout = (FrameLayout) findViewById(R.id.avd_fl_activity_popup);
        activityPopupImage = (ImageView) findViewById(R.id.avd_iv_activity_popup);
        activityPopupBadge = (ImageView) findViewById(R.id.avd_iv_activity_popup_point);
        activityPopupText = (TextView) findViewById(R.id.avd_tv_activity_popup);
        businessView = (BusinessView) findViewById(R.id.avd_businessview);
        downloadManageView = (TextView) findViewById(R.id.avd_tv_download_manage);
        videoDetailView = (TextView) findViewById(R.id.avd_tv_video_detail);
        downloadingCountView = (TextView) findViewById(R.id.avd_tv_downloading_count);

        // Does nothing until showContent has run, because the dialog needs the loaded lesson list.
        downloadManageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoItemsFragment == null || videoDetail == null) {
                    return;
                }
                if (downloadDialog == null) {
                    downloadDialog = new DownloadDialog(VideoDetailActivity.this, videoDetail);
                    downloadDialog.setList(videoDetail.list);
                    downloadDialog.show();
                } else {
                    downloadDialog.reshow();
                }
            }
        });

        videoDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoIntroduceActivity.startVideoIntroduceActivity(VideoDetailActivity.this, videoId);
            }
        });

        // The first load starts before the download listener and receiver are registered;
        // onDestroy undoes the listener and receiver registrations.
        loadVideoDetail();
        DownloadManager.getInstance().addDownloadListener(this);
        receiver = new VideoDetailReceiver();
        registerReceivers();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        long id = intent.getLongExtra("videoId", -1);
        // The same id leaves the screen as it is; a different id reloads in place, and showContent
        // then rebuilds the pager.
        if (videoId != id) {
            videoId = id;
            videoDetailRequest.videoId = id;
            loadVideoDetail();
        }
    }

    /**
     * Silent until the detail has loaded, because the share data comes from videoDetail.
     */
    private void share() {
        if (videoDetail != null) {
            new ShareHelper(VideoDetailActivity.this, 5, videoDetail.coverUrl, videoDetail.shareTitle, videoDetail.id, videoDetail.shareDesc).show();
        }
    }

    //注册广播
    private void registerReceivers() {
        // Only the refreshbought and changeuser actions have branches in
        // VideoDetailReceiver.onReceive; any other received action falls through both checks.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.refreshbought");
        intentFilter.addAction("com.welrovex.danke.changeuser");
        intentFilter.addAction("com.welrovex.danke.sharesuccess");
        registerReceiver(receiver, intentFilter);
    }

    //注销广播
    private void unregisterReceivers() {
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        // Reverses what onCreate and playback set up: the receiver, the orientation helper, the
        // playback trackers and the download listener registration.
        super.onDestroy();
        unregisterReceivers();
        destroyOrientationHelper();
        PlaybackTracker.releaseAll();
        DownloadManager.getInstance().removeDownloadListener(this);
    }

    private void loadVideoDetail() {
        // The empty view goes to state 3 while loading; handleMessage moves it to 2 on success
        // (100) or 4 on failure (-100).
        emptyView.setState(3);
        addRequest(RequestApi.getInstance().getVideoDetail(videoDetailRequest, new BaseRequest.BaseResponseListener<GetVideoDetailData.VideoDetail>() {
            @Override
            public void onResponse(BaseRequestData request, int error,
                                   String errMsg, final BaseResponse<GetVideoDetailData.VideoDetail> response) {
                if (error == 0) {
                    // onResume tracks visitLive only when videoDetail is already set. So if the
                    // first resume happened before any detail arrived, the event is sent here
                    // once, on the first successful load; reloads after that skip it because
                    // videoDetail is no longer null.
                    if (hasResumed && videoDetail == null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("live_name", response.data.title);
                                    SensorsDataAPI.sharedInstance().track("visitLive", jsonObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // Assigned before message 100 is sent, so showContent always reads the newly
                    // loaded detail.
                    videoDetail = response.data;
                    uiHandler.sendEmptyMessage(100);
                } else {
                    uiHandler.sendEmptyMessage(-100);
                }
            }
        }));
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the main thread for codes sent by the request callbacks; each case reads the
        // fields those callbacks filled in beforehand.
        switch (msg.what) {
            // A failed purchase refresh (-200) is handled the same way as a failed first load
            // (-100): the loading popup closes and the empty view switches to state 4.
            case -200:
            case -100:
                commonPopUp.dismiss();
                emptyView.setState(4);
                break;
            case 100:
                showContent();
                emptyView.setState(2);
                break;
            // msg.obj is the boxed isGroupon flag set in createOrder, and ordersUnionResponse was
            // stored just before this message was sent.
            case 103:
                commonPopUp.dismiss();
                boolean isGroupon = (boolean) msg.obj;
                // Free orders need no payment: the album is recorded in SignUpManager under
                // "VIDEO_<id>", with a "_GROUPON" suffix for groupon orders, so album 42 gives
                // "VIDEO_42". Only the non-groupon path shows the toast and calls afterSignUp.
                if (ordersUnionResponse.isFree) {
                    if (isGroupon) {
                        SignUpManager.getInstance().addSignedUp("VIDEO_" + videoId + "_GROUPON");
                        SignUpManager.getInstance().notifyChanged();
                    } else {
                        SignUpManager.getInstance().addSignedUp("VIDEO_" + videoId);
                        SignUpManager.getInstance().notifyChanged();
                        T.showShort(VideoDetailActivity.this, "报名成功");
                        TargetRouter.afterSignUp("VIDEO", ordersUnionResponse.title);
                    }
                } else {
                    Intent toPayIntent = new Intent(this, PayActivity.class);
                    toPayIntent.putExtra("order", ordersUnionResponse);
                    toPayIntent.putExtra("itemType", "VIDEO");
                    // Groupon orders are charged the groupon price from salesFeature; all others
                    // are charged the album price from videoDetail.
                    toPayIntent.putExtra("itemPrice", isGroupon ? salesFeature.groupon.price : videoDetail.price);
                    toPayIntent.putExtra("itemId", videoDetail.id);
                    toPayIntent.putExtra("title", videoDetail.title);
                    toPayIntent.putExtra("teacherName", "");
                    toPayIntent.putExtra("groupon", isGroupon);
                    startActivity(toPayIntent);
                }
                break;
            case 104:
                commonPopUp.dismiss();
                break;
            case 105:
            case 106:
                updateBottomBar();
                break;
            // Reached after refreshPurchaseStatus reloads videoDetail. It passes the new bought
            // state to the lesson list and shows the gift popup only when present has a title, an
            // icon and a url all non-empty.
            case 200://刷新购买状态成功
                videoItemsFragment.updateHasBought(videoDetail);
                commonPopUp.dismiss();
                if (salesFeature == null || salesFeature.present == null || TextUtils.isEmpty(salesFeature.present.title)
                        || TextUtils.isEmpty(salesFeature.present.icon) || TextUtils.isEmpty(salesFeature.present.url)) {
                    activityPopupLayout.setVisibility(View.GONE);
                } else {
                    activityPopupLayout.setVisibility(View.VISIBLE);
                    activityPopupText.setText(salesFeature.present.title);
                    Glide.with(this).load(salesFeature.present.icon).into(activityPopupImage);
                    if (salesFeature.present.badge) {
                        activityPopupBadge.setVisibility(View.VISIBLE);
                    } else {
                        activityPopupBadge.setVisibility(View.GONE);
                    }
                    activityPopupLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AccountManager.getInstance().isLoggedIn()) {
                                CommonBrowseActivity.startCommonBrowseActivity(VideoDetailActivity.this, salesFeature.present.url, "赠送好友");
                            } else {
                                LoginFirstActivity.startLoginFirstActivity(VideoDetailActivity.this);
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * False for a missing detail or an empty list; otherwise true as soon as any lesson is flagged
     * isFreeIndex.
     */
    private boolean hasFreeLesson() {
        if (!EmptyUtils.isNotEmpty(videoDetail) || !EmptyUtils.isNotEmpty(videoDetail.list)) {
            return false;
        }
        for (int i = 0; i < videoDetail.list.size(); i++) {
            if (videoDetail.list.get(i).isFreeIndex) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDownloadStateUpdate(VideoDownloadInfo videoDownloadInfo) {
        // Only updates for this album with album type 5 change the badge. A lesson that reports
        // downloading is added; a lesson that reports anything else is removed only if it was
        // present, so the badge is redrawn only when the count really changes.
        if (videoDownloadInfo.getAlbumType() == 5 && videoDownloadInfo.getAlbumId() == videoId) {
            if (videoDownloadInfo.isDownloading()) {
                downloadingMap.put(videoDownloadInfo.getVideoId(), true);
                updateDownloadCount();
            } else {
                if (downloadingMap.get(videoDownloadInfo.getVideoId()) != null
                        && downloadingMap.get(videoDownloadInfo.getVideoId()).booleanValue() == true) {
                    downloadingMap.remove(videoDownloadInfo.getVideoId());
                    updateDownloadCount();
                }
            }
        }
        // The lesson list is refreshed for every update, including updates from other albums, so
        // per-lesson download states stay current.
        if (videoItemsFragment != null) {
            videoItemsFragment.notifyDataChange();
        }
    }

    private void showContent() {
        // Both branches request the sales feature again; the flag only chooses reply code 106 or
        // 105, and both of those end in updateBottomBar.
        if (salesFeature == null && !videoDetail.hasBought) {
            loadOrderFeature(false);
        } else {
            loadOrderFeature(true);
        }
        // Try mode is on only for an unbought album that has at least one free lesson; the same
        // flag goes to the fragment so it can mark what is playable.
        boolean isTry = hasFreeLesson() && !videoDetail.hasBought;
        if (isTry) {
            tryLayout.setVisibility(View.VISIBLE);
        } else {
            tryLayout.setVisibility(View.GONE);
        }

        // Each successful load replaces the single lesson-list fragment and sets a new adapter, so
        // a reload after a user change or a new intent starts from fresh data.
        if (!fragments.isEmpty()) {
            fragments.clear();
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("videoAlbumBean", videoDetail);
        bundle.putBoolean("isTry", isTry);
        videoItemsFragment = new VideoItemsFragment();
        videoItemsFragment.setArguments(bundle);
        fragments.add(videoItemsFragment);

        PagerAdapter coursePagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments);
        // With the one fragment this limit is min(1, 3) = 1.
        viewPager.setOffscreenPageLimit(Math.min(fragments.size(), 3));
        viewPager.setAdapter(coursePagerAdapter);
        viewPager.addOnPageChangeListener(this);
        updateBottomBar();

        // Seeds the map with lessons already downloading before this screen opened, so the badge
        // is right before any state update arrives.
        for (GetVideoDetailData.VideoDetail.ListBean listBean : videoDetail.list) {
            if (DownloadManager.getInstance().isDownloading(listBean.videoId)) {
                downloadingMap.put(listBean.videoId, true);
            }
        }

        updateDownloadCount();
    }

    private void updateDownloadCount() {
        // An empty map hides the badge but keeps its layout space (INVISIBLE). Otherwise the badge
        // shows the count, and the right margin depends on how wide the text is once 6dp of
        // padding is added.
        if (downloadingMap.size() <= 0) {
            downloadingCountView.setVisibility(View.INVISIBLE);
        } else {
            String count = String.valueOf(downloadingMap.size());
            downloadingCountView.setText(count);
            int width = (int) downloadingCountView.getPaint().measureText(count);
            // If dp2px(6) is 12 and dp2px(12) is 24, a text width of 10 gives 22 <= 24, so the
            // margin is dp2px(14). A width of 20 gives 32, so the margin is dp2px(20) - 16, which
            // keeps the wider badge's centre at a fixed offset.
            if (width + TargetRouter.dp2px(6f) <= TargetRouter.dp2px(12f)) {
                ((FrameLayout.LayoutParams) downloadingCountView.getLayoutParams()).rightMargin = TargetRouter.dp2px(14f);
            } else {
                ((FrameLayout.LayoutParams) downloadingCountView.getLayoutParams()).rightMargin = TargetRouter.dp2px(20f) - (width + TargetRouter.dp2px(6f)) / 2;
            }
            downloadingCountView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScrollUp() {
        super.onScrollUp();
        // The gift popup only exists for a bought album with a complete present, so it slides away
        // on scroll-up only in that case and only while it is visible.
        if (videoDetail.hasBought && salesFeature != null && salesFeature.present != null && !TextUtils.isEmpty(salesFeature.present.title)
                && !TextUtils.isEmpty(salesFeature.present.icon) && !TextUtils.isEmpty(salesFeature.present.url)
                && activityPopupLayout.getVisibility() == View.VISIBLE) {
            hideActivityPopup();
        }
    }

    @Override
    public void onScrollDown() {
        super.onScrollDown();
        // Requires GONE, which hideActivityPopup sets only when its animation ends, so the popup
        // is never shown again halfway through a hide.
        if (videoDetail.hasBought && salesFeature != null && salesFeature.present != null && !TextUtils.isEmpty(salesFeature.present.title)
                && !TextUtils.isEmpty(salesFeature.present.icon) && !TextUtils.isEmpty(salesFeature.present.url)
                && activityPopupLayout.getVisibility() == View.GONE) {
            showActivityPopup();
        }
    }

    private void hideActivityPopup() {
        // A new hide animation starts only if none exists or the previous one has stopped, so
        // repeated scroll events do not restart it.
        if (!EmptyUtils.isNotEmpty(popupHideAnim) || !popupHideAnim.isPlaying()) {
            activityPopupLayout.clearAnimation();
            popupHideAnim = new ExpectAnim().expect(activityPopupLayout)
                    .toBe(com.github.florent37.expectanim.core.Expectations.outOfScreen(new int[]{3}))
                    .toAnimation()
                    .setDuration(300L)
                    .addEndListener(new com.github.florent37.expectanim.listener.AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(ExpectAnim expectAnim) {
                            // When the slide-out ends the popup becomes GONE, which the
                            // scroll-down check relies on, and the shared popup-state flags are
                            // reset.
                            activityPopupLayout.setVisibility(View.GONE);
                            AccountManager.presentPopupState = 0;
                            isBookVerifySuccessStatus = false;
                        }
                    }).start();
        }
    }

    private void showActivityPopup() {
        // Moves the popup back to where it was laid out; the start listener makes it visible
        // first, otherwise the animation would run on a GONE view.
        if (!EmptyUtils.isNotEmpty(popupShowAnim) || !popupShowAnim.isPlaying()) {
            popupShowAnim = new ExpectAnim().expect(activityPopupLayout)
                    .toBe(com.github.florent37.expectanim.core.Expectations.atItsOriginalPosition())
                    .toAnimation()
                    .setDuration(300L)
                    .addStartListener(new com.github.florent37.expectanim.listener.AnimationStartListener() {
                        @Override
                        public void onAnimationStarted(ExpectAnim expectAnim) {
                            if (activityPopupLayout.getVisibility() != View.VISIBLE) {
                                activityPopupLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }).start();
        }
    }

    private void updateBottomBar() {
        if (videoDetail == null) {
            return;
        }
        // Does nothing before the detail loads. A bought album only shows or hides the gift popup;
        // an unbought album sets the buy text, the buy handler and the cover image.
        if (videoDetail.hasBought) {
            //已经购买底部菜单
            if (salesFeature == null || salesFeature.present == null || TextUtils.isEmpty(salesFeature.present.title)
                    || TextUtils.isEmpty(salesFeature.present.icon) || TextUtils.isEmpty(salesFeature.present.url)) {
                activityPopupLayout.setVisibility(View.GONE);
            } else {
                activityPopupLayout.setVisibility(View.VISIBLE);
                activityPopupText.setText(salesFeature.present.title);
                Glide.with(this).load(salesFeature.present.icon).into(activityPopupImage);
                if (salesFeature.present.badge) {
                    activityPopupBadge.setVisibility(View.VISIBLE);
                } else {
                    activityPopupBadge.setVisibility(View.GONE);
                }
                activityPopupLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AccountManager.getInstance().isLoggedIn()) {
                            CommonBrowseActivity.startCommonBrowseActivity(VideoDetailActivity.this, salesFeature.present.url, "赠送好友");
                        } else {
                            LoginFirstActivity.startLoginFirstActivity(VideoDetailActivity.this);
                        }
                    }
                });
            }
        } else { //没有购买底部菜单
            // A price of zero or less turns the button into a sign-up action; createOrder is still
            // used, and handleMessage takes the free path when the returned order isFree.
            if (videoDetail.price <= 0) {
                buyButton.setText("立即报名");
            } else {
                buyButton.setText("¥" + TargetRouter.formatPrice((double) videoDetail.price) + " 购买课程");
            }
            buyButton.setOnClickListener(buyClickListener);
            Glide.with(this).load(videoDetail.topUrl).dontAnimate().into(thumbImage);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused as the activity pauses and resumed in onResume, so it does not keep
        // running in the background.
        PlaybackTracker.pauseAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlaybackTracker.resumeAll();
        // Set after resumeAll and before the visitLive tracking. Once set, a later first load no
        // longer sends its own visitLive event.
        hasResumed = true;
        if (videoDetail != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("live_name", videoDetail.title);
                SensorsDataAPI.sharedInstance().track("visitLive", jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards rotation only while the inherited isResume flag is set, and only to the player
        // returned by getCurrentPlayer.
        if (isResume) {
            AliDemandVideoPlayer currentPlayer = (AliDemandVideoPlayer) player.getCurrentPlayer();
            if (EmptyUtils.isNotEmpty(currentPlayer)) {
                currentPlayer.handleConfigurationChanged(this, newConfig);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Returns to portrait first. If PlaybackTracker.handleBack reports the back press as
        // handled, the activity stays open.
        disableOrientationHelper();
        if (!PlaybackTracker.handleBack((Context) this)) {
            super.onBackPressed();
        }
    }

    private void setupOrientationHelper(final AliDemandVideoPlayer aliPlayer) {
        // A null player leaves the helper unchanged. The new helper starts disabled and allows
        // rotation only while the player is in a playing state; vertical videos get screen type 1
        // and others 0.
        if (EmptyUtils.isNotEmpty(aliPlayer)) {
            orientationHelper = new OrientationHelper(this, aliPlayer);
            orientationHelper.setCondition(new OrientationHelper.OrientationCondition() {
                @Override
                public boolean isAllowed() {
                    return aliPlayer.isInPlayingState();
                }
            });
            // Kept disabled here so that enableOrientationHelper, which checks the lock, decides
            // whether rotation is turned on.
            orientationHelper.setEnabled(false);
            orientationHelper.setScreenType(aliPlayer.isVerticalVideo() ? 1 : 0);
        }
    }

    private void destroyOrientationHelper() {
        if (orientationHelper != null) {
            orientationHelper.setEnabled(false);
            orientationHelper.release();
            orientationHelper = null;
        }
    }

    private void enableOrientationHelper() {
        // A locked screen keeps rotation off until the lock is released or fullscreen is left.
        if (orientationHelper != null && !isLocked) {
            orientationHelper.setEnabled(true);
        }
    }

    private void disableOrientationHelper() {
        if (orientationHelper != null) {
            // Only requests portrait; the helper stays alive until destroyOrientationHelper
            // releases it.
            orientationHelper.backToPortrait();
        }
    }

    private void loadOrderFeature(final boolean isGroupon) {
        // The request targets the current album as item type VIDEO. Replies without data are
        // ignored and salesFeature keeps its previous value.
        GetOrderSalesFeatureData getOrderSalesFeatureData = new GetOrderSalesFeatureData();
        getOrderSalesFeatureData.itemType = "VIDEO";
        getOrderSalesFeatureData.itemId = videoId;
        RequestApi.getInstance().getOrderSalesFeature(getOrderSalesFeatureData, new BaseRequest.BaseResponseListener<GetOrderSalesFeatureData.OrderSalesFeatureBean>() {
            @Override
            public void onResponse(BaseRequestData request, int error,
                                   String errMsg, BaseResponse<GetOrderSalesFeatureData.OrderSalesFeatureBean> response) {
                if (response == null || response.data == null) {
                    return;
                }
                salesFeature = response.data;
                // Both codes end in updateBottomBar; the flag only decides which code is sent.
                if (isGroupon) {
                    uiHandler.sendEmptyMessage(106);
                } else {
                    uiHandler.sendEmptyMessage(105);
                }
            }
        });
    }

    /**
     * 创建订单
     */
    private void createOrder(final boolean isGroupon) {
        // The cancelable loading popup stays up until handleMessage receives 103 or 104. If the
        // JSON build throws, the order data is sent without a JSON object.
        commonPopUp.showLoadingCancelable(true);
        OrdersUnionData ordersUnionData = new OrdersUnionData();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("itemId", videoId);
            jsonObject.put("itemType", "VIDEO");
            if (isGroupon) {
                jsonObject.put("grouponId", 0);
            }
            ordersUnionData.jsonObject = jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        addJsonRequest(RequestApi.getInstance().unionOrder(ordersUnionData,
                new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {
                    @Override
                    public void onResponse(BaseRequestData request,
                                           int error,
                                           String errMsg,
                                           BaseResponse<OrdersUnionData.OrdersUnionResponse> response) {
                        // Any error code or empty payload becomes message 104, which only closes
                        // the loading popup; errMsg is attached to it but not read by
                        // handleMessage.
                        if (error != 0 || response.data == null) {
                            Message message = uiHandler.obtainMessage();
                            message.obj = errMsg;
                            message.what = 104;
                            uiHandler.sendMessage(message);
                            return;
                        }

                        ordersUnionResponse = response.data;
                        Message message = uiHandler.obtainMessage();
                        message.what = 103;
                        // The groupon flag goes into the message so that 103 can pick the sign-up
                        // key and the price.
                        message.obj = isGroupon;
                        uiHandler.sendMessage(message);
                    }
                }));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Loads one lesson into the current player and sets up all of its listeners; nothing happens
     * before the detail is loaded. isRestart controls whether playback starts at once, and
     * currentDay is kept for tracking.
     */
    public void updateListBean(GetVideoDetailData.VideoDetail.ListBean listBean, boolean isRestart, int currentDay) {
        if (EmptyUtils.isEmpty(videoDetail)) {
            return;
        }
        this.currentDay = currentDay;
        // targetUrl is chosen from the lesson's playUrls before setupCover, which switches on
        // whether a usable URL exists.
        listBean.targetUrl = TargetRouter.choosePlayUrl(listBean.playUrls);
        final AliDemandVideoPlayer currentPlayer = (AliDemandVideoPlayer) player.getCurrentPlayer();
        TargetRouter.setupCover(currentPlayer, EmptyUtils.isNotEmpty(listBean.targetUrl), videoDetail.topUrl, videoDetail.coverUrl);

        currentPlayer.setUp(listBean, true);
        currentPlayer.setAliUpdateCompleteUiListener(new CompleteUiListener() {
            @Override
            public UpdateCompleteBean getCompleteBean() {
                // The completion screen takes its data from the lesson list and then adds the
                // bought flag and the current buy-button label, so it shows the same price or
                // sign-up text.
                UpdateCompleteBean bean = videoItemsFragment.updateCompleteUi();
                bean.isHasBought = videoDetail.hasBought;
                bean.textContent = buyButton.getText().toString();
                return bean;
            }

            @Override
            public void onBuyClick() {
                // Same decision as buyClickListener, repeated for the buy action on the player's
                // completion screen.
                if (salesFeature != null && salesFeature.groupon != null && salesFeature.groupon.hasJoined) {
                    new GrouponDialog(VideoDetailActivity.this, new GrouponDialog.GrouponCallback() {
                        @Override
                        public void onConfirm() {
                            createOrder(false);
                        }
                    }, salesFeature.groupon.grouponId).show();
                } else {
                    //普通购买
                    createOrder(false);
                }
            }

            @Override
            public void onNextClick() {
                videoItemsFragment.goToNext();
            }

            @Override
            public void onShareClick() {
                share();
            }
        });
        currentPlayer.setVideoAllCallBack(new VideoAllCallback() {
            @Override
            public void onPrepared(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                super.onPrepared(listBean, objects);
                // objects[0] is the prepared player. A new helper is created for each prepared
                // lesson and is enabled unless the screen is locked.
                setupOrientationHelper((AliDemandVideoPlayer) objects[0]);
                enableOrientationHelper();
            }

            @Override
            public void onStartPlaying(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                super.onStartPlaying(listBean, objects);
                // Marks the list item at the adapter's current index as viewed, which is not
                // necessarily the listBean passed to this callback.
                final GetVideoDetailData.VideoDetail.ListBean markedBean = videoItemsFragment.studyVideoAdapter.getListBean(videoItemsFragment.studyVideoAdapter.currentIndex);
                if (EmptyUtils.isNotEmpty(markedBean)) {
                    markedBean.hasMarked = true;
                }
                businessView.setDataBean(listBean.ads);
                // Reports START with the day index stored by updateListBean; this call sends
                // currentDay as it is, without adding one.
                PlaybackTracker.trackLesson(videoId, VideoDetailActivity.this.currentDay, "START");
            }

            @Override
            public void onResumed(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                super.onResumed(listBean, objects);
                if (EmptyUtils.isNotEmpty(videoDetail)) {
                    AudioStatHelper.trackPlay(true, "视频", videoDetail.title, listBean.title);
                }
            }

            @Override
            public void onResumedFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                super.onResumedFullscreen(listBean, objects);
                if (EmptyUtils.isNotEmpty(videoDetail)) {
                    AudioStatHelper.trackPlay(true, "视频", videoDetail.title, listBean.title);
                }
            }

            @Override
            public void onPaused(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                if (EmptyUtils.isNotEmpty(videoDetail)) {
                    AudioStatHelper.trackPlay(false, "视频", videoDetail.title, listBean.title);
                }
            }

            @Override
            public void onPausedFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                if (EmptyUtils.isNotEmpty(videoDetail)) {
                    AudioStatHelper.trackPlay(false, "视频", videoDetail.title, listBean.title);
                }
            }

            @Override
            public void onStopped(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                destroyOrientationHelper();
                if (EmptyUtils.isNotEmpty(videoDetail)) {
                    AudioStatHelper.trackPlay(false, "视频", videoDetail.title, listBean.title);
                }
            }

            @Override
            public void onError(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                destroyOrientationHelper();
                if (EmptyUtils.isNotEmpty(videoDetail)) {
                    AudioStatHelper.trackPlay(false, "视频", videoDetail.title, listBean.title);
                }
            }

            @Override
            public void onCompleted(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                super.onCompleted(listBean, objects);
                destroyOrientationHelper();
                if (EmptyUtils.isNotEmpty(videoDetail)) {
                    AudioStatHelper.trackPlay(false, "视频", videoDetail.title, listBean.title);
                }
            }

            @Override
            public void onSeek(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                super.onSeek(listBean, objects);
                // objects[1] is the position before the seek and objects[2] the target. For
                // example 30 to 60 is reported as 快进, while an equal or smaller target is reported
                // as 回退.
                int progress = (Integer) objects[1];
                int seekPro = (Integer) objects[2];
                if (EmptyUtils.isNotEmpty(videoDetail)) {
                    AudioStatHelper.trackSeek("视频", videoDetail.title, listBean.title, progress, seekPro > progress ? "快进" : "回退");
                }
            }

            @Override
            public void onSeekFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                super.onSeekFullscreen(listBean, objects);
                int progress = (Integer) objects[1];
                int seekPro = (Integer) objects[2];
                if (EmptyUtils.isNotEmpty(videoDetail)) {
                    AudioStatHelper.trackSeek("视频", videoDetail.title, listBean.title, progress, seekPro > progress ? "快进" : "回退");
                }
            }

            @Override
            public void onStartClicked(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                trackCourseStart(listBean);
            }

            @Override
            public void onQuitFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                super.onQuitFullscreen(listBean, objects);
                // Leaving fullscreen clears the lock and turns rotation back on, so the lock only
                // lasts for that fullscreen session.
                if (isLocked) {
                    isLocked = false;
                    if (orientationHelper != null) {
                        orientationHelper.setEnabled(true);
                    }
                }
            }
        });
        currentPlayer.setAliSelectWorkListener(new SelectWorkListener() {
            @Override
            public void showSelector() {
                new WorkSelector(VideoDetailActivity.this, currentPlayer, videoDetail.hasBought).show();
            }

            @Override
            public void dismissSelector() {
                WorkSelector.dismiss();
            }

            @Override
            public boolean isSelectorShowing() {
                return WorkSelector.isShowing();
            }
        });

        currentPlayer.setLockClickListener(new LockClickListener() {
            @Override
            public void onLockClick(View view, boolean isLocked) {
                // Keeps the activity's lock flag in step with the player, so
                // enableOrientationHelper respects the lock for later lessons.
                VideoDetailActivity.this.isLocked = isLocked;
                if (orientationHelper != null) {
                    orientationHelper.setEnabled(!isLocked);
                }
            }
        });

        // Without isRestart the player is only set up and waits for the user to start it.
        if (isRestart) {
            currentPlayer.startPlayback(false);
        }
    }

    private void trackCourseStart(final GetVideoDetailData.VideoDetail.ListBean listBean) {
        try {
            if (EmptyUtils.isNotEmpty(videoDetail)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("liveId", videoId);
                // Day is reported as one-based, so currentDay 2 is sent as 3.
                jsonObject.put("day", currentDay + 1);
                jsonObject.put("liveName", videoDetail.title);
                // A bought album logs learnCourse, a free lesson of an unbought album logs
                // tryToLearnCourse, and other lessons log neither; the play and lesson-start stats
                // below are sent in every case.
                if (videoDetail.hasBought) {
                    SensorsDataAPI.sharedInstance().track("learnCourse", jsonObject);
                } else if (listBean.isFreeIndex) {
                    SensorsDataAPI.sharedInstance().track("tryToLearnCourse", jsonObject);
                }
                AudioStatHelper.trackPlay(true, "视频", videoDetail.title, listBean.title);
                AudioStatHelper.trackLessonStart("视频", videoDetail.title, listBean.title);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTopCover(boolean isPlaying) {
        if (isPlaying) {
            // True makes the cover layout VISIBLE; false makes it INVISIBLE, so it keeps its space
            // in the layout.
            notBoughtCoverLayout.setVisibility(View.VISIBLE);
        } else {
            notBoughtCoverLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void initStatusBar() {
        // Screens without a notch get a transparent status bar; notched screens get a solid black
        // one.
        if (!NotchUtil.isNotchScreen(this)) {
            StatusBarUtils.setTransparent(this);
        } else {
            StatusBarUtils.setColor(this, "#000000");
        }
    }

    private class VideoDetailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast whose "VIDEO" extra equals this album id is handled. A groupon
            // purchase only reloads the sales feature, while any other purchase reloads the whole
            // detail; an open download dialog is refreshed in both cases.
            if ("com.welrovex.danke.refreshbought".equals(intent.getAction())) {
                long videoId = intent.getLongExtra("VIDEO", -1);
                if (VideoDetailActivity.this.videoId == videoId) {
                    boolean isGroupon = intent.getBooleanExtra("groupon", false);
                    if (isGroupon) {
                        loadOrderFeature(true);
                    } else {
                        refreshPurchaseStatus();
                    }
                    if (downloadDialog != null) {
                        downloadDialog.refresh();
                    }
                }
            } else if ("com.welrovex.danke.changeuser".equals(intent.getAction())) {
                // A user change reloads the detail, because the bought state and price returned
                // depend on the account.
                loadVideoDetail();
            }
        }
    }

    /**
     * Unlike loadVideoDetail, this shows the loading popup instead of the empty view and answers
     * with 200/-200, which updates the bought state without rebuilding the pager.
     */
    private void refreshPurchaseStatus() {
        commonPopUp.showLoadingCancelable(true);
        addRequest(RequestApi.getInstance().getVideoDetail(videoDetailRequest, new BaseRequest.BaseResponseListener<GetVideoDetailData.VideoDetail>() {
            @Override
            public void onResponse(BaseRequestData request, int error,
                                   String errMsg, final BaseResponse<GetVideoDetailData.VideoDetail> response) {
                if (error == 0) {
                    videoDetail = response.data;
                    uiHandler.sendEmptyMessage(200);
                } else {
                    uiHandler.sendEmptyMessage(-200);
                }
            }
        }));
    }

    /**
     * Passes the lesson's bought state to the current player, which is expected to be an
     * AliDemandVideoPlayer because of the cast.
     */
    public void updateHasBought(GetVideoDetailData.VideoDetail.ListBean listBean) {
        ((AliDemandVideoPlayer) player.getCurrentPlayer()).updateBoughtState(listBean);
    }
}
