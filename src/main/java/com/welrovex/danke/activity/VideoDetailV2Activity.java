/*
 * Shows one video course: a horizontal row of lessons, a player that switches between video and
 * audio of the same lesson, the current lesson's PPT pages, purchase and sales entries, download
 * counts and picture-in-picture. onCreate builds the views and calls loadDetail; network callbacks
 * post result codes to mHandler, and handleMessage runs the UI steps, with code 100 leading to
 * onDetailLoaded and buildPlayList. buildPlayList fills the lookup tables (beanById, indexById,
 * courseIds, musicInfoArrayList) that nearly every later method reads through selectCourseId and
 * playMode. Video playback goes videoModePlayLogic, then a content request, then code 102, which
 * configures the player; audio playback goes through AudioServiceClient, and base-class audio
 * callbacks come back through refreshAudioState. Sales features, then share and PDF lists, load
 * after the detail and end in code 107, which builds the bottom bar.
 */
package com.welrovex.danke.activity;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovex.danke.PlaybackListener;
import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.adapter.StudyVideoAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.UpdateCompleteBean;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.bean.VideoPlayerSettingBean;
import com.welrovex.danke.database.AudioDownloadDao;
import com.welrovex.danke.fragment.VideoPPTFragment;
import com.welrovex.danke.global.GroupOnDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.InviteFriendDialog;
import com.welrovex.danke.global.OrderLockTipDialog;
import com.welrovex.danke.global.PdfListDialog;
import com.welrovex.danke.global.PlaylistSideDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.global.VideoDownloadDialog;
import com.welrovex.danke.global.WxBindDialog;
import com.welrovex.danke.manager.BaseDownloadManager;
import com.welrovex.danke.manager.MusicDownloadManager;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.net.BaseJsonRequest;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetAlbumPDFListData;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData;
import com.welrovex.danke.net.data.GetShareListData;
import com.welrovex.danke.net.data.GetStudyRecordUploadData;
import com.welrovex.danke.net.data.GetVideoContentData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.net.data.GetVideoMarkData;
import com.welrovex.danke.net.data.GetVideoPDFListData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.util.StatusBarUtils;
import com.welrovex.danke.widget.AliLaoYuVideoPlayer;
import com.welrovex.danke.widget.BetterRecyclerView;
import com.welrovex.danke.widget.BusinessView;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.alivideo.AliVideoFullController;
import com.welrovex.danke.widget.alivideo.NoOpVideoListener;
import com.welrovex.danke.widget.alivideo.helper.LockTipHelper;
import com.welrovex.danke.widget.alivideo.listener.AliAudioVideoModeUiListener;
import com.welrovex.danke.widget.alivideo.listener.LockClickListener;
import com.welrovex.danke.widget.alivideo.listener.PiPListener;
import com.welrovex.danke.widget.alivideo.listener.PlayerCompletionListener;
import com.welrovex.danke.widget.alivideo.listener.SelectWorkListener;
import com.welrovex.danke.widget.alivideo.listener.VideoProgressListener;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.NotchUtil;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableLayout;
import com.bumptech.glide.RequestBuilder;
import com.github.florent37.expectanim.ExpectAnim;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides clicks, it takes audio download events through update, preStart and blockCompleteUpdate,
 * and video download events through onDownloadStateUpdate, so the download badge and dialog stay
 * current for both kinds.
 */
public class VideoDetailV2Activity extends BaseLoadListActivity implements View.OnClickListener, MusicDownloadManager.DownloadUpdateListener, BaseDownloadManager.DownloadStateListener {
    /**
     * Read from the "videoId" intent extra, -1 when absent; serves as the album id in every
     * request and as the filter for broadcasts about other albums.
     */
    private long videoId;
    /**
     * Null until the first successful detail response; onDetailLoaded and most helpers after it
     * assume it is set, and reloadDetail replaces it wholesale.
     */
    public GetVideoDetailData.VideoDetail data;
    /**
     * Reused for every per-lesson content request; videoModePlayLogic and audioModeAds overwrite
     * videoId and index before each send.
     */
    private GetVideoContentData contentRequestData;
    private GetVideoDetailData detailRequestData;
    private StudyVideoAdapter adapter;
    private BetterRecyclerView videoList;
    /**
     * The lesson whose content was last requested; the content response writes playAuth and ads
     * into it, and codes 102 and 103 plus uploadStudyRecord read it.
     */
    private GetVideoDetailData.VideoDetail.ListBean currentBean;

    private ImageView tabVideoIcon;
    private TextView tabVideoText;
    private ImageView tabAudioIcon;
    private TextView tabAudioText;
    private LinearLayout tabRoot;
    public AliLaoYuVideoPlayer ali_videoview;
    private FrameLayout videoContainer;
    private TextView trySignButton;
    private LinearLayout tryRoot;
    private ViewPager pptPager;
    private TextView pptCount;
    private ImageView pptPrev;
    private ImageView pptNext;
    private ImageView lastStudyBack;
    private ImageView shareIcon;
    private LinearLayout pptIndicator;
    private ScrollableLayout scrollableLayout;
    private BusinessView businessView;
    private RelativeLayout notBoughtCover;
    private TextView notBoughtButton;
    private View.OnClickListener bottomClickListener;
    private ImageView thumbImage;
    private ImageView notBoughtBack;

    private GetAlbumPDFListData.GetAlbumPDFListMode pdfList;
    private GetOrderSalesFeatureData.OrderSalesFeatureBean salesFeature;
    private OrdersUnionData.OrdersUnionResponse ordersUnion;
    /**
     * hasPresent, hasGroup and hasPdf are set by updateBottomBar and read by the scroll handlers
     * to decide whether the floating entry should slide in or out.
     */
    private boolean hasPresent;
    private boolean hasPdf;
    private boolean hasGroup;
    private boolean hasInviteFriend;
    /**
     * Lesson id to share entry, built by loadShareList by pairing lessons and shares by position;
     * itemShareLogic uses a non-empty shareHash here to pick the hashed share path.
     */
    private HashMap<Long, GetShareListData.ShareListBean> shareMap;
    /**
     * Taken from the first share entry; when true, itemShareLogic attaches the lesson's audio url
     * to the generic share.
     */
    private boolean shareFree;
    private ArrayList<GetVideoDetailData.VideoDetail.ListBean> shareBeans;

    private EmptyView emptyView;
    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper; the audio play button in bindPlayerListeners posts code 5
     * through it rather than through mHandler.
     */
    private HandlerHolder.WeakHandler messageHandler;

    private FrameLayout activityPopup;
    private ImageView popupIcon;
    private ImageView popupPoint;
    private TextView popupText;
    private LinearLayout bottomRoot;
    private FrameLayout maizengLayout;
    private ImageView maizengIcon;
    private LinearLayout groupLayout;
    private LinearLayout pdfLayout;
    private LinearLayout introduceLayout;
    private FrameLayout downloadLayout;
    private TextView downloadCount;
    private LinearLayout inviteLayout;

    /**
     * True when at least one lesson is free and the album is not bought; controls the try banner
     * and is passed to each PPT page.
     */
    public boolean isTry;
    public long packageId;
    public long seriesId;
    /* ================= Playback mode =================
     * 0=video mode, playing video fragment /
     * 1=audio mode, playing audio */
    public int playMode;
    private LinearLayout tabAudioLayout;
    private LinearLayout tabVideoLayout;
    /**
     * Audio downloads of this album read from AudioDownloadDao at load time; buildPlayList turns
     * each into an entry of audioDownloadingInfos so the badge counts them before any new download
     * event arrives.
     */
    private ArrayList<MusicInfo> cachedMusic;
    /* ================= Download dialog ================= */
    private VideoDownloadDialog downloadDialog;
    /* ================= Playback position tracking ================= */
    /*  Course id of the item currently selected/playing  */
    public long selectCourseId = -1;
    /*  Cached MusicInfo list for background audio playback */
    public ArrayList<MusicInfo> musicInfoArrayList = new ArrayList<>();
    /*  Course ids of all items, in list order */
    public ArrayList<Long> arrayListSparseArray = new ArrayList<>();
    /*  All items of the course list */
    public ArrayList<GetVideoDetailData.VideoDetail.ListBean> LaoYuSelectFullList = new ArrayList<>();
    /* ================= PiP support ================= */
    private PictureInPictureParams.Builder pipParamsBuilder;
    /**
     * Mirrors the system PiP state from onPictureInPictureModeChanged; updatePipActions does
     * nothing while it is false, and the player callbacks finish the activity on error, stop or
     * completion only while it is true.
     */
    private boolean inPip;
    /*  Audio download id -> file size of audio downloads in progress  */
    public HashMap<String, Long> audioDownloadingInfos = new HashMap<>();
    /**
     * Exists only between entering fullscreen (setupLockTip) and releaseLockTip, which runs on
     * completion, error, stop and destroy.
     */
    private LockTipHelper lockTipHelper;
    /**
     * Last lock state reported by the player's lock button; showLockTip refuses to show the tip
     * while it is true, and leaving fullscreen clears it.
     */
    private boolean isLocked;
    /**
     * Lets loadDetail send the visit analytics event for the first response, because onResume only
     * sends it once data is non-null.
     */
    private boolean hasResumed = false;
    /**
     * Position of the selected or marked lesson in the full list; used for scrolling and for the
     * back-to-last-study button's visibility test.
     */
    private int selectedPosition;
    /**
     * Holds only lessons that pass isFakerUnLock, so a lookup of a locked lesson id gives null;
     * entries are overwritten, not cleared, on each buildPlayList.
     */
    private final LongSparseArray<GetVideoDetailData.VideoDetail.ListBean> beanById = new LongSparseArray<>();
    /**
     * Index in data.list for every lesson, locked or not; used for content requests, study
     * records, share index and the PPT title.
     */
    private final LongSparseArray<Integer> indexById = new LongSparseArray<>();
    /**
     * Ids of playable lessons in list order; next-lesson lookup, the last-lesson test and
     * isAudioForThisVideo depend on this order and membership.
     */
    private final ArrayList<Long> courseIds = new ArrayList<>();
    /**
     * False when the user returns to video while the same audio was not playing; the next video
     * then starts paused, and a later switch to audio locks the audio service in preparing.
     */
    private boolean isAudioReady = true;
    /**
     * Progress bar inside the visible list item of the selected lesson, found by
     * updateProgressBarTarget; null when that item is off screen.
     */
    private ProgressBar progressBar;
    /**
     * progressHandler and playerCallback are registered with AudioServiceClient by
     * refreshAudioState and removed in onDestroy; both reach the activity only through a
     * WeakReference.
     */
    private final ProgressHandler progressHandler = new ProgressHandler(this);
    private final PlayerCallback playerCallback = new PlayerCallback(this);
    /**
     * Last offset reported by scrollableLayout; comparing the next offset with it gives the scroll
     * direction.
     */
    private int scrollY = 0;

    /**
     * The only extra the activity reads from its intent is "videoId", so this is the full launch
     * contract.
     */
    public static void startVideoDetailV2Activity(Context context, long videoId) {
        Intent intent = new Intent(context, VideoDetailV2Activity.class);
        intent.putExtra("videoId", videoId);
        context.startActivity(intent);
    }

    private final ArrayList<GetVideoDetailData.VideoDetail.ListBean> playableList = new ArrayList<>();
    /**
     * Returned by getMinMargins; updateBottomBar sets index 1 to 49dp once the bottom bar is shown
     * for a bought course, and index 0 is never changed here.
     */
    private final int[] minMargins = new int[]{0, 0};
    /**
     * Each animation is kept so a second request while it is still playing is ignored instead of
     * restarting it.
     */
    private ExpectAnim popupHideAnim;
    private ExpectAnim popupShowAnim;
    private ExpectAnim bottomHideAnim;
    private ExpectAnim bottomShowAnim;
    /**
     * Set when the unlock mark is sent and cleared only when that request fails, so after a
     * success no more unlock requests are sent for the life of this activity.
     */
    private BaseJsonRequest unlockRequest;
    /**
     * Registered when PiP starts and unregistered when it ends or in resetPipState, so play/pause
     * actions reach the player only while the PiP window exists.
     */
    private SupportBroadcastReceiver mediaControlReceiver;
    /**
     * Video id to file size for this album's video downloads in progress; together with
     * audioDownloadingInfos it drives the download badge and the dialog's storage text.
     */
    private final HashMap<String, Long> downloadingSizes = new HashMap<>();
    /**
     * The latest per-lesson content request; it is destroyed before a new one is sent, so a slow
     * response for an earlier lesson does not post its message.
     */
    private BaseRequest<BaseResponseData> audioAdsRequest;
    /**
     * Set on automatic completion and cleared by the next stop callback, so only the stop that
     * follows a completion is spared from finishing the PiP page.
     */
    private boolean playCompleted;
    private final StudyBroadcastReceiver starReceiver = new StudyBroadcastReceiver();
    /**
     * True until the first onDetailLoaded ends, so refreshAudioState updates the cover, progress
     * target and ads on first load even when AudioServiceClient.canPlay() is false.
     */
    private boolean firstLoad = true;

    /**
     * The five actions are broadcast within this app, and onPrepared in this same class sends the
     * startstudy one that moves the study mark.
     */
    private void registerStudyReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.sharesuccess");
        filter.addAction("com.welrovex.danke.startstudy");
        filter.addAction("com.welrovex.danke.downloadmanagerremove");
        filter.addAction("com.welrovex.danke.unlockcourseaction");
        filter.addAction("com.welrovex.danke.refreshbought");
        // From API 33 a runtime receiver must declare whether it is exported. NOT_EXPORTED limits
        // delivery to broadcasts from this app, which is where all five actions come from.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(starReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(starReceiver, filter);
        }
    }

    /**
     * Must pair with registerStudyReceiver in onCreate; onDestroy calls it exactly once.
     */
    private void unregisterStudyReceiver() {
        if (starReceiver != null) {
            unregisterReceiver(starReceiver);
        }
    }

    /**
     * Keeps the page in step with broadcasts: a lesson that started playing becomes the mark, a
     * purchase reloads data, a removed download leaves the badge, and an unlocked lesson loses its
     * order lock.
     */
    private class StudyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent by onPrepared with type, courseId and albumId; only a VIDEO event for this
            // album with a valid id and loaded data moves the mark.
            if ("com.welrovex.danke.startstudy".equals(intent.getAction())) {

                String type = intent.getStringExtra("type");
                long albumId = intent.getLongExtra("albumId", -1);
                long courseId = intent.getLongExtra("courseId", -1);
                if ("VIDEO".equals(type) && albumId == videoId && courseId >= 0 && data != null) {
                    data.markedCourseId = courseId;
                    // markedIndex is found by scanning the whole list for the id; if none matches,
                    // the old index stays while markedCourseId changes.
                    if (data.list != null) {
                        for (int i = 0; i < data.list.size(); i++) {
                            if (data.list.get(i).id == courseId) {
                                data.markedIndex = i;
                                break;
                            }
                        }
                    }
                    // updateMarkedPosition recomputes selectedPosition from the new id, and
                    // updateMarkItem flags the lesson so the adapter can draw it as studied.
                    updateMarkedPosition();
                    updateMarkItem(courseId);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.welrovex.danke.refreshbought".equals(intent.getAction())) {

                // The album id travels under the key "VIDEO"; a groupon purchase only reloads
                // sales features, any other purchase reloads the detail through code 200.
                long liveId = intent.getLongExtra("VIDEO", -1);
                if (videoId == liveId) {
                    if (intent.getBooleanExtra("groupon", false)) {
                        loadSalesFeature();
                    } else {
                        reloadDetail();
                    }
                }
            } else if ("com.welrovex.danke.downloadmanagerremove".equalsIgnoreCase(intent.getAction())) {
                long albumId = intent.getLongExtra("albumId", 0);
                if (videoId == albumId) {
                    String downloadKey = intent.getStringExtra("downloadKey");
                    audioDownloadingInfos.remove(downloadKey);
                    downloadingSizes.remove(downloadKey);
                    onDownloadingInfosUpdate();
                }
            } else if ("com.welrovex.danke.unlockcourseaction".equalsIgnoreCase(intent.getAction())) {

                String type = intent.getStringExtra("type");
                if ("video".equalsIgnoreCase(type)) {
                    long id = intent.getLongExtra("videoId", -1);
                    int index = intent.getIntExtra("index", -1);
                    if (id == videoId && index >= 0) {
                        // An index past the end, as sent after the last lesson, changes nothing.
                        if (index < adapter.getDataCount()) {
                            GetVideoDetailData.VideoDetail.ListBean bean = (GetVideoDetailData.VideoDetail.ListBean) adapter.getItem(index);
                            bean.isOrderLocked = false;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters: views and request objects are created before loadDetail, because its response
     * handler uses the adapter, the player and the request data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        videoId = getIntent().getLongExtra("videoId", -1);
        videoList = (BetterRecyclerView) findViewById(R.id.brv_video);
        // One span in horizontal orientation makes the lesson list a single scrolling row.
        GridLayoutManager mManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        videoList.setLayoutManager(mManager);
        adapter = new StudyVideoAdapter(0);
        videoList.setAdapter(adapter);
        // Clicks are filtered in order: not unlocked (not bought and not free), then order-locked,
        // then played according to playMode.
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos, long id) {
                if (pos >= 0 && pos <= adapter.getDataCount() - 1) {
                    GetVideoDetailData.VideoDetail.ListBean bean = (GetVideoDetailData.VideoDetail.ListBean) adapter.getItem(pos);
                    if (!VideoDetailV2Activity.this.isFakerUnLock(bean)) {
                        T.showShort(VideoDetailV2Activity.this, "请先购买视频课");
                    } else if (bean.isOrderLocked) {
                        T.showShort(VideoDetailV2Activity.this, "本课程为逐节学习模式，您需要依次学习完每一节课程。");
                    } else {
                        if (playMode == 1) {
                            // Clicking the lesson whose audio is already current toggles
                            // play/pause; any other lesson starts the whole playable audio list at
                            // that lesson's position.
                            if (CommonUtils.isCurrentAudioPlaying(bean.audio.url, bean.audio.courseId)) {
                                // Only acts while getQueueSize() is non-zero, the same guard
                                // used by isAudioForThisVideo and stopAudioPlayer.
                                if (com.welrovex.danke.widget.audio.AudioServiceClient.getQueueSize() != 0) {
                                    com.welrovex.danke.widget.audio.AudioServiceClient.togglePlayback();
                                }
                            } else {
                                AnalyticsTracker.trackCourseLearnOrTry(bean.audio.albumId, 0L, 0L, bean.id, bean.audio.albumTitle, isTry);
                                // getPlayPos falls back to 0, so a lesson without audio in
                                // musicInfoArrayList starts from the first audio.
                                com.welrovex.danke.widget.audio.AudioServiceClient.playList(musicInfoArrayList, getPlayPos(musicInfoArrayList, bean.id));
                            }
                        } else if (playMode == 0) {
                            AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
                            // The same lesson toggles the player; another lesson loads through
                            // videoModePlayLogic, which requests fresh play data and stops audio.
                            if (CommonUtils.isSameVideo(player, bean.videoId, bean.id)) {
                                player.togglePlay(false);
                            } else {
                                videoModePlayLogic(bean, false);
                            }
                        }
                    }
                }
            }
        });
        // Idle scroll re-finds the selected item's progress bar because list items are recycled;
        // every scroll step re-checks whether the last-study item is on screen.
        videoList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateProgressBarTarget();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateBackButton();
            }
        });
        // Initialize play-mode tab buttons (audio / video)
        tabVideoLayout = (LinearLayout) findViewById(R.id.asav_ll_tab_video);
        tabAudioLayout = (LinearLayout) findViewById(R.id.asav_ll_tab_audio);
        tabVideoLayout.setOnClickListener(this);
        tabAudioLayout.setOnClickListener(this);
        tabVideoIcon = (ImageView) findViewById(R.id.asav_iv_tab_video);
        tabAudioIcon = (ImageView) findViewById(R.id.asav_iv_tab_audio);
        tabVideoText = (TextView) findViewById(R.id.asav_tv_tab_video);
        tabAudioText = (TextView) findViewById(R.id.asav_tv_tab_audio);
        tabRoot = (LinearLayout) findViewById(R.id.tab_root);
        // Top tab bar background
        GradientDrawable tabDrawable = CommonUtils.createCornerDrawable("#F5F5F5", 4.0f);
        tabDrawable.setStroke(1, Color.parseColor("#E3E4E7"));
        tabRoot.setBackgroundDrawable(tabDrawable);
        // Video player container
        ali_videoview = (AliLaoYuVideoPlayer) findViewById(R.id.ali_videoview);
        videoContainer = (FrameLayout) findViewById(R.id.video_container);
        LinearLayout.LayoutParams videoLayoutParams = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        videoLayoutParams.width = CommonUtils.getScreenSize()[0];
        // Width from CommonUtils.getScreenSize, height 9/16 of it in integer math then rounded: a
        // 1080 px width gives 9720/16 = 607, plus 0.5, cast to 607 px.
        videoLayoutParams.height = (int) (CommonUtils.getScreenSize()[0] * 9 / 16 + 0.5f);
        videoContainer.setLayoutParams(videoLayoutParams);
        trySignButton = (TextView) findViewById(R.id.asa_try_sign);
        GradientDrawable trySignDrawable = CommonUtils.createCornerDrawable("#FFFF6600", 30.0f);
        trySignButton.setBackgroundDrawable(trySignDrawable);
        trySignButton.setOnClickListener(this);
        tryRoot = (LinearLayout) findViewById(R.id.asa_try_root);
        pptPager = (ViewPager) findViewById(R.id.vp_ppt);
        pptCount = (TextView) findViewById(R.id.tv_ppt_count);
        pptPrev = (ImageView) findViewById(R.id.iv_ppt_pre);
        pptNext = (ImageView) findViewById(R.id.iv_ppt_next);
        pptIndicator = (LinearLayout) findViewById(R.id.ppt_idtcator);
        scrollableLayout = (ScrollableLayout) findViewById(R.id.fvi_scrollable);
        businessView = (BusinessView) findViewById(R.id.avd_businessview);
        notBoughtCover = (RelativeLayout) findViewById(R.id.rl_not_bought_cover);
        notBoughtCover.setOnClickListener(this);
        notBoughtButton = (TextView) findViewById(R.id.tv_not_bought_icon);
        GradientDrawable boughtButtonDrawable = CommonUtils.createCornerDrawable("#ff5a32", 30.0f);
        notBoughtButton.setBackgroundDrawable(boughtButtonDrawable);

        // Attached to the buy button only by refreshPurchaseView for unbought courses; it goes
        // through onBuyClicked so an active groupon gets its dialog first.
        bottomClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBuyClicked();
            }
        };
        thumbImage = (ImageView) findViewById(R.id.thumbdetail);
        notBoughtBack = (ImageView) findViewById(R.id.iv_not_bought_back);
        notBoughtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        shareIcon = (ImageView) findViewById(R.id.iv_share);
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareCurrent();
            }
        });
        lastStudyBack = (ImageView) findViewById(R.id.last_study_back_root);
        lastStudyBack.setOnClickListener(this);
        // Only a change of offset counts: going from 120 to 80 calls onScrollDown and stores 80,
        // and an unchanged offset triggers nothing.
        scrollableLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {

            @Override
            public void onScroll(int currentY, int maxY) {
                if (scrollY > currentY) {
                    onScrollDown();
                    scrollY = currentY;
                } else if (scrollY < currentY) {
                    onScrollUp();
                    scrollY = currentY;
                }
            }
        });
        activityPopup = (FrameLayout) findViewById(R.id.ald_fl_activity_popup);
        popupIcon = (ImageView) findViewById(R.id.ald_iv_activity_popup);
        popupPoint = (ImageView) findViewById(R.id.ald_iv_activity_popup_point);
        popupText = (TextView) findViewById(R.id.ald_tv_activity_popup);
        bottomRoot = (LinearLayout) findViewById(R.id.study_bottom_root);
        maizengLayout = (FrameLayout) findViewById(R.id.study_bottom_maizeng_layout);
        groupLayout = (LinearLayout) findViewById(R.id.study_bottom_group_layout);
        pdfLayout = (LinearLayout) findViewById(R.id.study_bottom_pdffile_layout);
        introduceLayout = (LinearLayout) findViewById(R.id.study_bottom_inroduce_layout);
        downloadLayout = (FrameLayout) findViewById(R.id.study_bottom_download_layout);
        downloadCount = (TextView) findViewById(R.id.study_bottom_download_count);
        maizengIcon = (ImageView) findViewById(R.id.study_bottom_maizeng_iv);
        inviteLayout = (LinearLayout) findViewById(R.id.study_bottom_invite_layout);
        // Both request objects carry videoId from here on; the content request's index is filled
        // per lesson.
        detailRequestData = new GetVideoDetailData();
        detailRequestData.videoId = videoId;
        contentRequestData = new GetVideoContentData();
        contentRequestData.videoId = videoId;
        // A background-priority thread; it is quit in onDestroy, with quitSafely from API 18 so
        // already queued messages still run.
        handlerThread = new HandlerThread("videolession", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        messageHandler = new HandlerHolder.WeakHandler(handlerThread.getLooper(), this);
        emptyView = new EmptyView(this);
        emptyView.wrapView(findViewById(android.R.id.content));
        // The refresh area of the empty view retries the detail load, which resets it to the
        // loading state.
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                if (view.getId() == R.id.empty_ll_refresh_layout) {
                    loadDetail();
                }
            }
        });
        loadDetail();
        VideoDownloadManager.getInstance().addStateListener(this);
        MusicDownloadManager.getInstance().addListener(this);
        registerStudyReceiver();
    }

    /**
     * On success stores data, reads this album's cached audio downloads and posts code 100 for
     * onDetailLoaded; on failure posts -100, which shows the error state.
     */
    private void loadDetail() {
        emptyView.setState(3);
        addRequest(RequestApi.getInstance().getVideoDetail(detailRequestData, new BaseRequest.BaseResponseListener<GetVideoDetailData.VideoDetail>() {
            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String resultMsg, BaseResponse<GetVideoDetailData.VideoDetail> bean) {
                if (resultCode == 0) {
                    // data == null marks the first response; a later reload must not send the
                    // visit event twice, and onResume already sent one when data existed.
                    if (VideoDetailV2Activity.this.hasResumed && data == null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject properties = new JSONObject();
                                    properties.put("live_name", bean.data.title);
                                    SensorsDataAPI.sharedInstance().track("visitVideoContent", properties);
                                } catch (Exception e) {
                                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                                }
                            }
                        });
                    }
                    data = bean.data;
                    cachedMusic = AudioDownloadDao.getInstance().getDownloadingByAlbum(videoId);
                    mHandler.sendEmptyMessage(100);
                } else {
                    mHandler.sendEmptyMessage(-100);
                }
            }
        }));
    }

    /**
     * Used after a purchase: shows a cancelable loading popup and posts 200 (rebuild lists and
     * dismiss) or -200 (dismiss and show error).
     */
    private void reloadDetail() {
        commonPopUp.showLoadingCancelable(true);
        addRequest(RequestApi.getInstance().getVideoDetail(detailRequestData, new BaseRequest.BaseResponseListener<GetVideoDetailData.VideoDetail>() {
            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String resultMsg, BaseResponse<GetVideoDetailData.VideoDetail> bean) {
                if (resultCode == 0) {
                    data = bean.data;
                    mHandler.sendEmptyMessage(200);
                } else {
                    mHandler.sendEmptyMessage(-200);
                }
            }
        }));
    }

    /**
     * selectedPosition becomes the index of markedCourseId in the full id list, or -1 if it is not
     * there; nothing changes while no mark exists.
     */
    private void updateMarkedPosition() {
        if (EmptyUtils.isEmpty(adapter)) {
            return;
        }
        if (EmptyUtils.isEmpty(data) || data.markedCourseId <= 0)
            return;
        selectedPosition = arrayListSparseArray.indexOf(data.markedCourseId);
        updateBackButton();
    }

    /**
     * Posted to the list so the layout manager reports positions after layout; the button shows
     * only when selectedPosition lies outside the visible range, e.g. visible 3 to 6 with 9
     * selected makes it VISIBLE.
     */
    private void updateBackButton() {
        if (EmptyUtils.isEmpty(data) || data.markedCourseId <= 0)
            return;
        videoList.post(new Runnable() {
            @Override
            public void run() {
                GridLayoutManager manager = (GridLayoutManager) videoList.getLayoutManager();
                int firstVisibleItemPosition = manager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = manager.findLastVisibleItemPosition();
                if (selectedPosition >= firstVisibleItemPosition && selectedPosition <= lastVisibleItemPosition) {
                    lastStudyBack.setVisibility(View.GONE);
                } else {
                    lastStudyBack.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Handles only album type 5 with this album id. A task still in the downloading list records
     * its size; one that leaves the list and was tracked with a size above 0 is removed, then
     * COMPLETED refreshes the dialog and lesson list while any other end state updates the
     * dialog's download button with 2.
     */
    @Override
    public void onDownloadStateUpdate(VideoDownloadInfo info) {
        if (info.getAlbumType() == 5 && info.getAlbumId() == videoId) {
            VideoDownloadInfo.DownloadState state = info.getDownloadState();
            if (info.isInDownloadingList()) {
                downloadingSizes.put(info.getVideoId(), info.getFileSize());
                onDownloadingInfosUpdate();
                if (downloadDialog != null) {
                    downloadDialog.updateStorageText(downloadingSizes, audioDownloadingInfos);
                }
            } else if (downloadingSizes.get(info.getVideoId()) != null && downloadingSizes.get(info.getVideoId()) > 0) {
                downloadingSizes.remove(info.getVideoId());
                onDownloadingInfosUpdate();
                if (downloadDialog != null) {
                    downloadDialog.updateStorageText(downloadingSizes, audioDownloadingInfos);
                }
                if (VideoDownloadInfo.DownloadState.COMPLETED == state) {
                    if (downloadDialog != null) {
                        downloadDialog.refreshDelayed(true);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (downloadDialog != null) {
                    downloadDialog.updateDownloadButton(2);
                }
            }
            if (downloadDialog != null) {
                downloadDialog.notifyAdapter();
            }
        }
    }

    /**
     * Only for unbought courses: a price of 0 or less gets the sign-up label, otherwise the label
     * shows the price passed through CommonUtils.formatCentsToYuan; the cover image fills the
     * not-bought overlay.
     */
    private void refreshPurchaseView() {
        if (!data.hasBought) {
            if (data.price <= 0) {
                notBoughtButton.setText("立即报名");
            } else {
                notBoughtButton.setText("¥" + CommonUtils.formatCentsToYuan((double) data.price) + " 购买课程");
            }
            notBoughtButton.setOnClickListener(bottomClickListener);
            ((RequestBuilder) com.bumptech.glide.Glide.with(this).load(data.topUrl).dontAnimate()).into(thumbImage);
        }
    }

    /**
     * The try banner's button runs the back logic, which may open PiP; the tabs always count as
     * user clicks.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.asa_try_sign:
                onBackPressed();
                break;
            case R.id.last_study_back_root:
                videoList.smoothScrollToPosition(selectedPosition);
                break;
            case R.id.asav_ll_tab_audio:
                switchPlayMode(1, true);
                break;
            case R.id.asav_ll_tab_video:
                switchPlayMode(0, true);
                break;
        }
    }

    /**
     * Switch between video and audio play modes.
     * Handles player state when switching.
     */
    private void switchPlayMode(final int mode, final boolean userClicked) {
        if (playMode == mode && userClicked) return;
        playMode = mode;
        mHandler.sendEmptyMessage(101);
        AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
        if (playMode == 1) {
            if (EmptyUtils.isNotEmpty(player)) {
                player.setAudioMode(true, false);
            }
        } else if (playMode == 0) {
            if (EmptyUtils.isNotEmpty(player)) {
                player.setAudioMode(false, false);
            }
        }
        if (userClicked) {
            if (playMode == 1) {
                pauseVideoForAudio();
            } else if (playMode == 0) {
                resumeAudioIfPlaying();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only acts when the player holds the selected lesson. The state is read before release
     * because release changes it; a state of 5 or audio not ready locks the audio service in
     * preparing before the list starts at the selected lesson.
     */
    private void pauseVideoForAudio() {
        AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
        GetVideoDetailData.VideoDetail.ListBean bean = beanById.get(selectCourseId);
        if (CommonUtils.isSameVideo(player, bean.videoId, bean.id)) {
            int state = player.getCurrentState();
            AliVideoFullController.cancelTimer();
            AliVideoFullController.release();
            player.releaseVideo();
            if (5 == state || !isAudioReady) {
                com.welrovex.danke.widget.audio.AudioServiceClient.setPreparingLocked(true);
            }
            com.welrovex.danke.widget.audio.AudioServiceClient.playList(musicInfoArrayList, getPlayPos(musicInfoArrayList, selectCourseId));
        }
    }

    private void applyPlayModeTabs() {
        if (playMode == 1) {
            setAudioTabSelected(true);
            setVideoTabSelected(false);
        } else if (playMode == 0) {
            setAudioTabSelected(false);
            setVideoTabSelected(true);
        }
    }

    /**
     * Only when the audio service is on the selected lesson: if that audio is current, the video
     * starts and stays paused unless audio was playing; otherwise the audio is stopped and
     * isAudioReady reset.
     */
    private void resumeAudioIfPlaying() {
        GetVideoDetailData.VideoDetail.ListBean bean = beanById.get(selectCourseId);
        if (EmptyUtils.isNotEmpty(bean)) {
            MusicInfo currentMusic = com.welrovex.danke.widget.audio.AudioServiceClient.getCurrentMusicInfo();
            if (EmptyUtils.isNotEmpty(currentMusic) && currentMusic.courseId == bean.id) {
                isAudioReady = com.welrovex.danke.widget.audio.AudioServiceClient.isPlaying();
                if (CommonUtils.isCurrentAudioPlaying(bean.audio.url, bean.audio.courseId)) {
                    videoModePlayLogic(bean, !isAudioReady);
                } else {
                    stopAudioPlayer();
                    isAudioReady = true;
                }
            }
        }
    }

    /**
     * Selected and unselected tabs differ in background, icon alpha (1.0 vs 0.4), icon and text
     * colour; applyPlayModeTabs always sets one of each.
     */
    private void setAudioTabSelected(boolean selected) {
        if (selected) {
            GradientDrawable selectedDrawable = CommonUtils.createCornerDrawable("#FFAF0A", 2.0f);
            tabAudioLayout.setBackgroundDrawable(selectedDrawable);
            tabAudioIcon.setAlpha(1.0f);
            tabAudioIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_av_tab_audio_select));
            tabAudioText.setTextColor(Color.WHITE);
        } else {
            tabAudioLayout.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            tabAudioIcon.setAlpha(0.40f);
            tabAudioIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_av_tab_audio_unselect));
            tabAudioText.setTextColor(Color.parseColor("#666666"));
        }
    }

    private void setVideoTabSelected(boolean selected) {
        if (selected) {
            GradientDrawable selectedDrawable = CommonUtils.createCornerDrawable("#FFAF0A", 2.0f);
            tabVideoLayout.setBackgroundDrawable(selectedDrawable);
            tabVideoIcon.setAlpha(1.0f);
            tabVideoIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_av_tab_video_select));
            tabVideoText.setTextColor(Color.WHITE);
        } else {
            tabVideoLayout.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            tabVideoIcon.setAlpha(0.40f);
            tabVideoIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_av_tab_video_unselect));
            tabVideoText.setTextColor(Color.parseColor("#666666"));
        }
    }

    /**
     * Restarts playback of the selected item in the current play mode.
     */
    private void replayCurrentBean() {
        GetVideoDetailData.VideoDetail.ListBean bean = beanById.get(selectCourseId);
        if (EmptyUtils.isNotEmpty(bean)) {
            if (playMode == 1) {
                com.welrovex.danke.widget.audio.AudioServiceClient.playList(musicInfoArrayList, getPlayPos(musicInfoArrayList, selectCourseId));
            } else if (playMode == 0) {
                videoModePlayLogic(bean, false);
            }
        }
    }

    /**
     * The badge shows video plus audio downloads, e.g. 2 videos and 1 audio show "3"; at zero it
     * becomes INVISIBLE, which keeps its layout space, and the dialog gets the split counts.
     */
    public void onDownloadingInfosUpdate() {
        if (downloadingSizes.size() <= 0 && audioDownloadingInfos.size() <= 0) {
            downloadCount.setVisibility(View.INVISIBLE);
        } else {
            String counts = String.valueOf(downloadingSizes.size() + audioDownloadingInfos.size());
            downloadCount.setText(counts);
            downloadCount.setVisibility(View.VISIBLE);
        }
        if (downloadDialog != null) {
            downloadDialog.updateCounts(audioDownloadingInfos.size(), downloadingSizes.size());
        }
    }

    /**
     * Runs on code 100. Sets try state and purchase view, builds lookup tables, configures an
     * empty player, fills the list, re-applies the mode, and starts the sales-feature chain;
     * buildPlayList must come before the player setup because that reads beanById and
     * selectCourseId.
     */
    private void onDetailLoaded() {
        if (EmptyUtils.isEmpty(data)) {
            return;
        }
        isTry = hasFreeIndex() && !data.hasBought;
        if (isTry) {
            tryRoot.setVisibility(View.VISIBLE);
        } else {
            tryRoot.setVisibility(View.GONE);
        }
        refreshPurchaseView();
        buildPlayList();
        // The tip shows at most once per install: the pref defaults to true and is set false once
        // the dialog shows for a course with an order-locked lesson.
        if (SharedPrefsStore.getInstance().getBoolean("last_login", "show_order_unlock_tip", true)) {
            boolean hasOrderLockedVideo = false;
            for (GetVideoDetailData.VideoDetail.ListBean bean : data.list) {
                if (bean.isOrderLocked) {
                    hasOrderLockedVideo = true;
                    break;
                }
            }
            if (hasOrderLockedVideo) {
                OrderLockTipDialog dialog = new OrderLockTipDialog(this);
                dialog.showOrderLockDialog();
                SharedPrefsStore.getInstance().putBoolean("last_login", "show_order_unlock_tip", false);
            }
        }
        // Apply track / video source to video player
        AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
        if (EmptyUtils.isNotEmpty(player)) {
            GetVideoDetailData.VideoDetail.ListBean bean = beanById.get(selectCourseId);
            VideoPlayerSettingBean settingBean = new VideoPlayerSettingBean();
            settingBean.url = data.topUrl;
            settingBean.cover = data.audioCoverUrl;
            // Audio tabs appear only when the selected playable lesson has an audio url; with no
            // playable selection they stay hidden.
            settingBean.haveAudioFile = EmptyUtils.isNotEmpty(bean) && EmptyUtils.isNotEmpty(bean.audio.url);
            setHaveAudioVisibility(settingBean.haveAudioFile);
            settingBean.isTouchWiget = true;
            settingBean.isTouchWigetFull = true;
            CommonUtils.applyPlayerSetting(player, settingBean);
            // resumeBean is null when the marked lesson is locked, and then no resume text is set.
            GetVideoDetailData.VideoDetail.ListBean resumeBean = beanById.get(data.markedCourseId);
            if (EmptyUtils.isNotEmpty(resumeBean)) {
                player.setLastResumeText(resumeBean.title);
            }
            // No lesson is loaded yet; code 102 later sets the real bean and replaces this
            // completion listener with one whose next and complete actions do something.
            player.setVideoBean(null, false);
            // Set up cross-mode progress synchronization and UI callbacks
            bindPlayerListeners(player);
            // End-of-video completion callback
            player.setAliUpdateCompleteUiListener(new PlayerCompletionListener() {
                @Override
                public UpdateCompleteBean getCompleteBean() {
                    UpdateCompleteBean updateCompleteBean = new UpdateCompleteBean();
                    int currentIndex = courseIds.indexOf(selectCourseId);
                    // Example: with 5 playable ids and the selected one at index 4, 4 + 1 >= 5
                    // makes it the last; an id not in the list gives index -1 and is last only
                    // when the list is empty.
                    updateCompleteBean.isLastIndex = (currentIndex + 1 >= courseIds.size());
                    updateCompleteBean.isHasBought = data.hasBought;
                    updateCompleteBean.nextIsFree = true;
                    updateCompleteBean.textContent = notBoughtButton.getText().toString();
                    return updateCompleteBean;
                }
                @Override
                public void onBuyClick() {
                    onBuyClicked();
                }
                @Override
                public void onPlayNext() {

                }
                @Override
                public void onShareClick() {
                    shareCurrent();
                }
                @Override
                public void onComplete() {

                }
            });
            // Before any lesson is loaded, replay starts the selected lesson in the current mode.
            player.setVideoAllCallBack(new NoOpVideoListener() {
                @Override public void onReplayClick(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                    super.onReplayClick(listBean,objects);
                    replayCurrentBean();
                }
            });
        }
        adapter.setItems(data.list);
        // Posted so the scroll runs after the adapter has laid out the new items.
        videoList.post(new Runnable() {
            @Override
            public void run() {
                videoList.smoothScrollToPosition(selectedPosition);
            }
        });
        // playMode may already be 1 here, when buildPlayList found this album's audio playing; no
        // playback handoff happens because userClicked is false.
        switchPlayMode(playMode, false);
        refreshPlayerUi();
        refreshAudioState();
        // Starts the chain sales features, then share list and PDF list, then code 107 for the
        // bottom bar.
        loadSalesFeature();
        firstLoad = false;
    }

    /**
     * A user who has joined a groupon sees the groupon dialog first; both paths then place a
     * normal order.
     */
    private void onBuyClicked() {
        if (salesFeature != null && salesFeature.groupon != null && salesFeature.groupon.hasJoined) {
            new GroupOnDialog(this, new GroupOnDialog.BuyListener() {
                @Override
                public void onBuy() {
                    requestOrder(false);
                }
            }, salesFeature.groupon.grouponId).show();
        } else {
            requestOrder(false);
        }
    }

    /**
     * The order body names this album as a VIDEO item and adds grouponId 0 for groupon orders. A
     * good response posts 105 with the groupon flag; any failure posts 104, which only closes the
     * loading popup.
     */
    private void requestOrder(final boolean groupon) {
        commonPopUp.showLoadingCancelable(true);
        OrdersUnionData mData = new OrdersUnionData();
        try {
            JSONObject object = new JSONObject();
            object.put("itemId", videoId);
            object.put("itemType", "VIDEO");
            if (groupon) {
                object.put("grouponId", 0);
            }
            mData.jsonObject = object;
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        addJsonRequest(RequestApi.getInstance().unionOrder(mData, new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {

            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String resultMsg, BaseResponse<OrdersUnionData.OrdersUnionResponse> bean) {
                if (resultCode == 0 && bean.data != null) {
                    ordersUnion = bean.data;
                    Message msg = mHandler.obtainMessage();
                    msg.what = 105;
                    msg.obj = groupon;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = mHandler.obtainMessage();
                    msg.obj = resultMsg;
                    msg.what = 104;
                    mHandler.sendMessage(msg);
                }
            }
        }));
    }

    /**
     * Scans every lesson and stops at the first free one; an empty or missing list gives false.
     */
    private boolean hasFreeIndex() {
        if (EmptyUtils.isEmpty(data) || EmptyUtils.isEmpty(data.list)) {
            return false;
        }
        for (int i = 0, len = data.list.size(); i < len; i++) {
            if (data.list.get(i).isFreeIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * The local request object hides the data field here. indexId comes from the current lesson's
     * list index and stays unset when no lesson has been requested.
     */
    private void uploadStudyRecord() {
        GetStudyRecordUploadData data = new GetStudyRecordUploadData();
        data.targetType = "VIDEO";
        data.liveId = videoId;
        if (EmptyUtils.isNotEmpty(currentBean)) {
            data.indexId = indexById.get(currentBean.id);
        }
        UserSessionManager.getInstance().uploadStudyRecord(data);
    }

    /**
     * Rebuilds the list and PPT pages after the purchase state changed.
     */
    public void updateHasBought() {
        if (EmptyUtils.isEmpty(data)) {
            return;
        }
        buildPlayList();
        bindPptPages();

        adapter.setItems(data.list);
        updateVideoPlayerHasBought();
    }

    /**
     * Sync current hasBought state into the video player.
     */
    public void updateVideoPlayerHasBought() {
        AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
        player.onCompleteStateCheck();
    }

    /**
     * Codes posted by this class: 100/-100 first load, 200/-200 reload, 101 tabs, 102 start a
     * lesson, 103 audio-mode ads, 104/105 order result, 5 audio play button, 107 bottom bar.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                onDetailLoaded();
                break;
            case 200:
                updateHasBought();
                commonPopUp.dismiss();
                break;
            case 101:
                applyPlayModeTabs();
                break;
            case 102:
                // Runs once the lesson's play data has arrived. The lesson is stamped with its
                // audio titles and url and the last-operation fields, then the player is
                // configured, every listener is attached, and playback starts; startPaused is
                // inverted into setStartAfterPrepared.
                if (EmptyUtils.isNotEmpty(currentBean)) {
                    boolean startPaused = (Boolean) msg.obj;
                    currentBean.audioCourseId = currentBean.id;
                    currentBean.audioLaoYualbumTitle = currentBean.audio.albumTitle;
                    currentBean.audioLaoYucourseTitle = currentBean.audio.courseTitle;
                    currentBean.lastOpSubTitle = currentBean.audio.albumTitle;
                    currentBean.lastOpTitle = currentBean.audio.courseTitle;
                    currentBean.audioLaoYuUrl = currentBean.audio.url;
                    currentBean.lastOpType = "VIDEO";
                    currentBean.lastOpCover = data.coverUrl;
                    currentBean.lastOpId = videoId;

                    AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
                    if (EmptyUtils.isNotEmpty(player)) {
                        VideoPlayerSettingBean settingBean = new VideoPlayerSettingBean();
                        settingBean.url = data.topUrl;
                        settingBean.cover = data.audioCoverUrl;
                        settingBean.haveAudioFile = EmptyUtils.isNotEmpty(currentBean.audioLaoYuUrl);
                        setHaveAudioVisibility(settingBean.haveAudioFile);
                        settingBean.isTouchWiget = true;
                        settingBean.isTouchWigetFull = true;
                        CommonUtils.applyPlayerSetting(player, settingBean);
                        player.setStartAfterPrepared(!startPaused);
                        player.setVideoBean(currentBean, true);
                        bindPlayerListeners(player);
                        // Besides moving the list's progress bar, reaching 90% sends one UNLOCK
                        // mark for this lesson; success broadcasts the next index so
                        // StudyBroadcastReceiver clears its order lock, and failure clears
                        // unlockRequest so a later progress tick retries.
                        player.setAliVideoProgressListener(new VideoProgressListener() {
                            @Override
                            public void onProgress(int percent, int currentTimeMs, int cachePosition, int totalDurationInt) {
                                setCurrentProgressText(percent);
                                if (percent >= 90) {
                                    if (unlockRequest == null)
                                    {
                                        GetVideoMarkData data = new GetVideoMarkData();
                                        data.index = currentBean.audio.videoIndex;
                                        data.videoId = videoId;
                                        data.type = "UNLOCK";
                                        data.toParams();

                                        unlockRequest = RequestApi.getInstance().postVideoMark(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {

                                            @Override
                                            public void onResponse(BaseRequestData requestData, int resultCode, String resultMsg, BaseResponse<BaseResponseData> bean) {
                                                if (resultCode == 0) {
                                                    Intent intent = new Intent();
                                                    intent.setAction("com.welrovex.danke.unlockcourseaction");
                                                    intent.putExtra("type", "video");
                                                    intent.putExtra("videoId", videoId);
                                                    intent.putExtra("index", currentBean.audio.videoIndex + 1);
                                                    sendBroadcast(intent);
                                                } else {
                                                    unlockRequest = null;
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        // End-of-video completion callback
                        player.setAliUpdateCompleteUiListener(new PlayerCompletionListener() {
                            @Override
                            public UpdateCompleteBean getCompleteBean() {
                                UpdateCompleteBean updateCompleteBean = new UpdateCompleteBean();
                                int currentIndex = courseIds.indexOf(selectCourseId);
                                updateCompleteBean.isLastIndex = (currentIndex + 1 >= courseIds.size());
                                updateCompleteBean.isHasBought = data.hasBought;
                                updateCompleteBean.nextIsFree = true;
                                updateCompleteBean.textContent = notBoughtButton.getText().toString();
                                return updateCompleteBean;
                            }
                            @Override public void onBuyClick() {
                                onBuyClicked();
                            }
                            // Looks up the id after the current one in courseIds, so it steps over
                            // locked lessons; videoModePlayLogic only runs when a playable lesson
                            // is found.
                            @Override public void onPlayNext()
                            {
                                int currentIndex = courseIds.indexOf(selectCourseId);
                                GetVideoDetailData.VideoDetail.ListBean nextBean = beanById.get(courseIds.get(currentIndex+1));
                                if (EmptyUtils.isNotEmpty(nextBean)) {
                                    videoModePlayLogic(nextBean, false);
                                }
                            }
                            @Override public void onShareClick() {
                                shareCurrent();
                            }
                            @Override
                            public void onComplete() {
                                // In PiP the page closes when the player reports completion.
                                if (inPip) {
                                    finish();
                                }
                            }
                        });
                        // PiP button: enter picture-in-picture
                        player.setAliPiPListener(new PiPListener() {
                            @Override
                            public void onRequestPiP() {
                                startFloatWindow();
                            }
                        });
                        // ========================== Video player state callback ==========================
                        player.setVideoAllCallBack(new NoOpVideoListener() {
                            @Override public void onVideoChanged(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                refreshPlayerUi();
                            }
                            @Override public void onEnterFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onEnterFullscreen(listBean,objects);
                                setupLockTip((AliLaoYuVideoPlayer) objects[0]);
                                showLockTip();
                            }
                            // Marks START for the lesson and broadcasts startstudy, which this
                            // activity's own receiver turns into the new study mark.
                            @Override public void onPrepared(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                isAudioReady = true;
                                refreshPlayerUi();
                                updateTopCover();
                                updateProgressBarTarget();
                                bindAds(listBean);
                                AliVideoFullController.sendVideoMark(videoId,indexById.get(listBean.id),"START");
                                Intent intent = new Intent();
                                intent.setAction("com.welrovex.danke.startstudy");
                                intent.putExtra("type","VIDEO");
                                intent.putExtra("courseId",currentBean.id);
                                intent.putExtra("albumId",videoId);
                                sendBroadcast(intent);
                            }
                            @Override public void onClickPause(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                refreshPlayerUi();
                                if (EmptyUtils.isNotEmpty(listBean))
                                    AnalyticsTracker.trackVideoPlayTime(false, "视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                            }
                            @Override public void onClickPauseFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                refreshPlayerUi();
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoPlayTime(false, "视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                }
                            }
                            // Resuming video means audio is no longer the source, so isAudioReady
                            // is restored and a study record is uploaded; both resume callbacks do
                            // the same.
                            @Override public void onClickResume(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                isAudioReady = true;
                                refreshPlayerUi();
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoPlayTime(true, "视频",
                                            listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                }
                                uploadStudyRecord();
                            }
                            @Override public void onClickResumeFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                isAudioReady = true;
                                refreshPlayerUi();
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoPlayTime(true, "视频",listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                }
                                uploadStudyRecord();
                            }
                            @Override
                            public void onAutoComplete(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                releaseLockTip();
                                refreshPlayerUi();
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoPlayTime(false, "视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                    AnalyticsTracker.trackVideoEnd("视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                }
                                // Remembered for onPlayStopped, which would otherwise close the PiP
                                // page right after a normal completion.
                                playCompleted = true;
                            }
                            @Override
                            public void onPlayError(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                releaseLockTip();
                                refreshPlayerUi();
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoPlayTime(false, "视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                }
                                if (inPip) {
                                    finish();
                                }
                            }
                            @Override
                            public void onPlayStopped(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onPlayStopped(listBean, objects);
                                releaseLockTip();
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoPlayTime(false, "视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                }
                                // A stop in PiP closes the page unless it directly follows an
                                // automatic completion; the flag is cleared here either way.
                                if (inPip && !playCompleted) {
                                    finish();
                                }
                                playCompleted = false;
                            }
                            @Override
                            public void onStateChanged(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onStateChanged(listBean,objects);
                                // Rebuilds the PiP play/pause action for every player state
                                // change; outside PiP this returns at once.
                                updatePipActions();
                            }
                            @Override
                            public void onSeek(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onSeek(listBean, objects);
                                // objects[1] and objects[2] are read as old and new positions; the
                                // direction label is the first one only when the new position is
                                // larger, and equal positions get the second.
                                int oldPosition = (int) objects[1];
                                int newPosition = (int) objects[2];
                                if (EmptyUtils.isNotEmpty(listBean))
                                    AnalyticsTracker.trackVideoFastForward("视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle,
                                            oldPosition, newPosition > oldPosition ? "快进" : "回退");
                            }
                            @Override
                            public void onSeekFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onSeekFullscreen(listBean, objects);
                                int oldPosition = (int) objects[1];
                                int newPosition = (int) objects[2];
                                if (EmptyUtils.isNotEmpty(listBean))
                                    AnalyticsTracker.trackVideoFastForward("视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle,
                                            oldPosition, newPosition > oldPosition ? "快进" : "回退");
                            }
                            @Override
                            public void onClickStartIcon(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onClickStartIcon(listBean, objects);
                                try {
                                    // day is the list index plus one, so lesson index 0 reports
                                    // day 1; bought courses log learnCourse, free lessons of
                                    // unbought courses log tryToLearnCourse, and the two
                                    // AnalyticsTracker calls run for any lesson.
                                    if (EmptyUtils.isNotEmpty(data) && EmptyUtils.isNotEmpty(listBean)) {
                                        JSONObject properties = new JSONObject();
                                        properties.put("liveId", videoId);
                                        properties.put("day", indexById.get(listBean.id) + 1);
                                        properties.put("liveName", data.title);
                                        if (data.hasBought) {
                                            SensorsDataAPI.sharedInstance().track("learnCourse", properties);
                                        } else if (listBean.isFreeIndex) {
                                            SensorsDataAPI.sharedInstance().track("tryToLearnCourse", properties);
                                        }
                                        AnalyticsTracker.trackVideoPlayTime(true, "视频", data.title, listBean.title);
                                        AnalyticsTracker.trackVideoPlay("视频", data.title, listBean.title);
                                    }
                                } catch (Exception e) {
                                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                                }
                            }
                            @Override
                            public void onQuitFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onQuitFullscreen(listBean, objects);
                                // Leaving fullscreen drops a lock that was still on and lets the
                                // tip show again.
                                if (isLocked) {
                                    isLocked = false;
                                    if (lockTipHelper != null) {
                                        lockTipHelper.setEnabled(true);
                                    }
                                }
                            }
                            @Override public void onReplayClick(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onReplayClick(listBean,objects);
                                // When the player passes a lesson it handles replay itself; only a
                                // replay without a lesson falls back to replayCurrentBean.
                                if (EmptyUtils.isEmpty(listBean)) {
                                    replayCurrentBean();
                                }
                            }
                        });
                        // Select-work UI listener
                        player.setAliSelectWorkListener(new SelectWorkListener() {
                            @Override
                            public void showPlaylist() {
                                // The side playlist receives the current player and purchase
                                // state; the static dismiss and showing checks refer to the dialog
                                // opened here.
                                PlaylistSideDialog dialog = new PlaylistSideDialog(VideoDetailV2Activity.this, (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer(), data.hasBought);
                                dialog.show();
                            }
                            @Override
                            public void dismissPlaylist() {
                                PlaylistSideDialog.dismissDialog();
                            }
                            @Override
                            public boolean isPlaylistShowing() {
                                return PlaylistSideDialog.isDialogShowing();
                            }
                        });
                        player.setLockClickListener(new LockClickListener() {
                            @Override
                            public void onLockClick(View v, boolean isLock) {
                                // The lock state is stored and the tip hidden while locked, shown
                                // again when unlocked.
                                isLocked = isLock;
                                if (lockTipHelper != null) {
                                    lockTipHelper.setEnabled(!isLock);
                                }
                            }
                        });
                        player.togglePlay(false);
                    }
                }
                break;
            case 103:
                if (EmptyUtils.isNotEmpty(currentBean)) {
                    bindAds(currentBean);
                }
                break;
            case 104:
                commonPopUp.dismiss();
                break;
            case 105:
                commonPopUp.dismiss();
                // The flag is the boolean requestOrder put into msg.obj.
                boolean groupon = (boolean) msg.obj;

                // Free orders are finished locally by giving PayManager a trade number built from
                // the album id, with a _GROUPON suffix for groupon; paid orders go to PayActivity
                // with the groupon or normal price.
                if (ordersUnion.isFree) {
                    if (!groupon) {
                        PayManager.getInstance().setOutTradeNo("VIDEO_" + videoId);
                        PayManager.getInstance().notifyBought();
                        T.showShort(this, "报名成功");
                        CommonUtils.trackPurchase("VIDEO", ordersUnion.title);
                    } else {
                        PayManager.getInstance().setOutTradeNo("VIDEO_" + videoId + "_GROUPON");
                        PayManager.getInstance().notifyBought();
                    }
                } else {
                    Intent intent = new Intent(this, PayActivity.class);
                    intent.putExtra("order", ordersUnion);
                    intent.putExtra("itemType", "VIDEO");
                    intent.putExtra("itemPrice", groupon ? salesFeature.groupon.price : data.price);
                    intent.putExtra("itemId", data.id);
                    intent.putExtra("title", data.title);
                    intent.putExtra("teacherName", "");
                    intent.putExtra("groupon", groupon);
                    startActivity(intent);
                }
                break;
            // Audio play button: toggles the selected lesson's audio if it is current, otherwise
            // starts the playable audio list at that lesson, but only when the list has items.
            case 5:
                GetVideoDetailData.VideoDetail.ListBean bean = beanById.get(selectCourseId);
                if (EmptyUtils.isNotEmpty(bean)) {
                    if (CommonUtils.isCurrentAudioPlaying(bean.audio.url, bean.audio.courseId)) {
                        if (com.welrovex.danke.widget.audio.AudioServiceClient.getQueueSize() != 0) {
                            com.welrovex.danke.widget.audio.AudioServiceClient.togglePlayback();
                        }
                    } else if (EmptyUtils.isNotEmpty(musicInfoArrayList)) {
                        com.welrovex.danke.widget.audio.AudioServiceClient.playList(musicInfoArrayList, getPlayPos(musicInfoArrayList, selectCourseId));
                    }
                }
                break;
            // End of the sales/PDF chain: hasPresent, hasGroup and hasPdf are now final for this
            // load, so the bottom bar and popup are built and the empty view shows content.
            case 107:
                updateBottomBar();

                emptyView.setState(2);
                break;
            case -100:
                commonPopUp.dismiss();
                emptyView.setState(4);
                break;
            case -200:
                commonPopUp.dismiss();
                emptyView.setState(4);
                break;
        }
    }

    /**
     * Without an audio file the whole video/audio tab bar is hidden, so the user cannot switch to
     * audio.
     */
    private void setHaveAudioVisibility(boolean haveAudio) {
        if (haveAudio){
            tabRoot.setVisibility(View.VISIBLE);
        } else {
            tabRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Derives all lesson tables from data.list. Every lesson gets its MusicInfo, its list index, a
     * slot in the full lists and in indexById; only unlocked lessons reach beanById, courseIds,
     * playableList, the audio list and download sizes. An empty list leaves all tables as they
     * were.
     */
    private void buildPlayList() {
        ArrayList<GetVideoDetailData.VideoDetail.ListBean> list = data.list;
        if (EmptyUtils.isEmpty(list)) {
            return;
        }
        courseIds.clear();
        playableList.clear();
        musicInfoArrayList.clear();
        LaoYuSelectFullList.clear();
        arrayListSparseArray.clear();
        if (EmptyUtils.isNotEmpty(cachedMusic)) {
            MusicInfo info;
            for (int i = 0; i < cachedMusic.size(); i++) {
                info = cachedMusic.get(i);
                // The key is the downloader's id for this url and target file, the same formula
                // update uses, so entries added here are the ones later download events remove.
                int id = com.liulishuo.filedownloader.util.FileDownloadUtils.generateId(info.url,FileStorage.getUserAudioFile(info.url, info.courseId).getAbsolutePath());
                audioDownloadingInfos.put(String.valueOf(id), new Long(info.size));
            }
        }
        GetVideoDetailData.VideoDetail.ListBean bean;
        boolean hasSet = false;
        for (int i = 0; i < list.size(); i++) {
            bean = list.get(i);
            bean.generateMusicInfo(data);
            // The audio's videoIndex is the list index; the unlock mark and its broadcast use it
            // to name the next lesson.
            bean.audio.videoIndex = i;
            if (isFakerUnLock(bean)) {
                bean.groupTitle = data.title;
                bean.courseIndex = i;
                beanById.put(bean.id, bean);
                courseIds.add(bean.id);
                playableList.add(bean);
                if (EmptyUtils.isNotEmpty(bean.audio) && EmptyUtils.isNotEmpty(bean.audio.url)) {
                    musicInfoArrayList.add(bean.audio);
                }
                if (VideoDownloadManager.getInstance().isVideoDownloading(bean.videoId)) {
                    downloadingSizes.put(bean.videoId, VideoDownloadManager.getInstance().downloadingInfos.get(bean.videoId).getFileSize());
                }
            }
            indexById.put(bean.id, i);
            LaoYuSelectFullList.add(bean);
            // Selection order: first, the first lesson whose audio is current in a non-empty audio
            // queue, which also forces audio mode; otherwise the marked index. Both branches set
            // hasSet so later lessons cannot override.
            if (!hasSet && com.welrovex.danke.widget.audio.AudioServiceClient.getQueueSize() != 0
                    && EmptyUtils.isNotEmpty(com.welrovex.danke.widget.audio.AudioServiceClient.getCurrentMusicInfo()) && EmptyUtils.isNotEmpty(bean.audio) && com.welrovex.danke.widget.audio.AudioServiceClient.getCurrentMusicInfo().url.equalsIgnoreCase(bean.audio.url) && com.welrovex.danke.widget.audio.AudioServiceClient.getCurrentMusicInfo().courseId == bean.audio.courseId) {
                playMode = 1;
                hasSet = true;
                selectCourseId = bean.id;
                selectedPosition = i;
            } else if (!hasSet && i == data.markedIndex) {
                hasSet = true;
                selectCourseId = bean.id;
                selectedPosition = i;
            }
            // markedCourseId is always re-derived from markedIndex, so a list order change moves
            // the mark with the index.
            if (i == data.markedIndex) {
                data.markedCourseId = bean.id;
            }
            arrayListSparseArray.add(bean.id);
        }
        // With neither audio nor mark found, the first lesson is selected only if unlocked;
        // otherwise selectCourseId keeps its earlier value, -1 on first load, which keeps the
        // not-bought cover visible.
        if (!hasSet) {
            bean = list.get(0);
            if (isFakerUnLock(bean)) {
                selectCourseId = bean.id;
                selectedPosition = 0;
            }
        }
        updateTopCover();
        onDownloadingInfosUpdate();
    }

    /**
     * Bought courses unlock every lesson; otherwise only free lessons. data must be loaded before
     * calling it.
     */
    public boolean isFakerUnLock(GetVideoDetailData.VideoDetail.ListBean bean) {
        return data.hasBought || bean.isFreeIndex;
    }

    /**
     * The cover hides the player while selectCourseId is 0 or less, i.e. before any lesson has
     * been chosen; visibility is only written when it changes.
     */
    public void updateTopCover() {
        if (selectCourseId <= 0) {
            if (notBoughtCover.getVisibility() != View.VISIBLE) {
                notBoughtCover.setVisibility(View.VISIBLE);
            }
        } else {
            if (notBoughtCover.getVisibility() != View.GONE) {
                notBoughtCover.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scrolling up hides the bottom bar of a bought course, or the floating entry of an unbought
     * one when it has any entry; with no data nothing happens.
     */
    @Override
    public void onScrollUp() {
        super.onScrollUp();
        if (data == null || data.hasBought == true) {
            if (data != null) {
                hideBottomBar();
            }
        } else if (data.hasBought == false) {
            if (hasPresent || hasGroup || hasPdf) {
                hidePopupEntry();
            }
        }
    }

    /**
     * Mirror of onScrollUp: scrolling down brings back the floating entry or the bottom bar.
     */
    @Override
    public void onScrollDown() {
        super.onScrollDown();
        if (data != null && !data.hasBought) {
            if (hasPresent || hasGroup || hasPdf) {
                showPopupEntry();
            }
        } else if (data != null && data.hasBought) {
            showBottomBarAnim();
        }
    }

    // Hide activity shortcut button
    private void hidePopupEntry() {
        // Skips when a hide is already running or the entry is gone; the entry slides off screen
        // and only then becomes GONE, so it stays visible during the slide.
        if ((EmptyUtils.isNotEmpty(popupHideAnim) && popupHideAnim.isPlaying())) {
            return;
        }
        if (activityPopup.getVisibility() == View.GONE) {
            return;
        }
        activityPopup.clearAnimation();
        popupHideAnim = new ExpectAnim().expect(activityPopup).toBe(com.github.florent37.expectanim.core.Expectations.outOfScreen(new int[]{3})).toAnimation().setDuration(300L).addEndListener(new com.github.florent37.expectanim.listener.AnimationEndListener() {
            @Override
            public void onAnimationEnd(ExpectAnim animation) {
                activityPopup.setVisibility(View.GONE);
            }
        }).start();
    }

    // Show activity shortcut button
    private void showPopupEntry() {
        if ((EmptyUtils.isNotEmpty(popupShowAnim) && popupShowAnim.isPlaying())) {
            return;
        }
        if (activityPopup.getVisibility() == View.VISIBLE) {
            return;
        }
        // The entry is made visible when the animation starts so it can be seen sliding back to
        // its original place.
        popupShowAnim = new ExpectAnim().expect(activityPopup).toBe(com.github.florent37.expectanim.core.Expectations.atItsOriginalPosition()).toAnimation().setDuration(300L).addStartListener(new com.github.florent37.expectanim.listener.AnimationStartListener() {
            @Override
            public void onAnimationStarted(ExpectAnim animation) {
                if (activityPopup.getVisibility() != View.VISIBLE) {
                    activityPopup.setVisibility(View.VISIBLE);
                }
            }
        }).start();

    }

    // Update bottom navigation bar
    private void updateBottomBar() {
        // Hide activity shortcut button
        activityPopup.setVisibility(View.GONE);
        bottomRoot.setVisibility(View.GONE);
        maizengLayout.setVisibility(View.GONE);
        groupLayout.setVisibility(View.GONE);
        pdfLayout.setVisibility(View.GONE);
        inviteLayout.setVisibility(View.GONE);
        // Which entries are available
        if (salesFeature != null && salesFeature.present != null && !TextUtils.isEmpty(salesFeature.present.title) && !TextUtils.isEmpty(salesFeature.present.icon) && !TextUtils.isEmpty(salesFeature.present.url)) {
            hasPresent = true;
            if (salesFeature.present.badge) {
                maizengIcon.setVisibility(View.VISIBLE);
            } else {
                maizengIcon.setVisibility(View.GONE);
            }
        }
        if (EmptyUtils.isNotEmpty(data.serviceGroupURL)) {
            hasGroup = true;
        }
        if (EmptyUtils.isNotEmpty(pdfList) && EmptyUtils.isNotEmpty(pdfList.list)) {
            hasPdf = true;
        }
        hasInviteFriend = salesFeature != null && salesFeature.inviteFriendToLearn;
        if (data.hasBought == false) {
            if (hasPresent) {
                popupText.setText(salesFeature.present.title);
                com.bumptech.glide.Glide.with(this).load(salesFeature.present.icon).into(popupIcon);
                if (salesFeature.present.badge) {
                    popupPoint.setVisibility(View.VISIBLE);
                } else {
                    popupPoint.setVisibility(View.GONE);
                }
                activityPopup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGiftShare();
                    }
                });
                activityPopup.setVisibility(View.VISIBLE);
            } else if (hasGroup) {
                popupText.setText("班级群");
                popupIcon.setImageResource(R.drawable.study_bottom_group);
                activityPopup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGroupChat();
                    }
                });
                activityPopup.setVisibility(View.VISIBLE);
            } else if (hasPdf) {
                popupText.setText("课程资料");
                popupIcon.setImageResource(R.drawable.study_bottom_pdffile);
                activityPopup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openPdfList();
                    }
                });
                activityPopup.setVisibility(View.VISIBLE);
            }
        } else {
            // Reserves 49dp at the bottom for the bar and re-lays out the play window from the
            // base class.
            minMargins[1] = CommonUtils.dpToPx(49.0f);
            layoutPlayWindow();
            if (hasPresent) {
                maizengLayout.setVisibility(View.VISIBLE);
                maizengLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGiftShare();
                    }
                });
            }

            if (hasGroup) {
                groupLayout.setVisibility(View.VISIBLE);
                groupLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGroupChat();
                    }
                });
            }
            if (hasPdf) {
                pdfLayout.setVisibility(View.VISIBLE);
                pdfLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openPdfList();
                    }
                });
            }
            if (hasInviteFriend){
                inviteLayout.setVisibility(View.VISIBLE);
                inviteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Does nothing until loadShareList has filled both the share beans and the
                        // share map.
                        if (shareMap != null && shareBeans != null) {
                            InviteFriendDialog dialog = new InviteFriendDialog<>(VideoDetailV2Activity.this, shareBeans, shareMap, data.markedIndex, data.coverUrl, videoId, data.title, "VIDEO");
                            dialog.show();
                        }
                    }
                });
            }
            introduceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoIntroduceActivity.startVideoIntroduceActivity(VideoDetailV2Activity.this, videoId);
                }
            });
            downloadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is built once from the full lesson list and the audio list, then
                    // reused; each opening syncs its tab with playMode and refreshes storage text
                    // and counts.
                    if (downloadDialog == null) {
                        downloadDialog = new VideoDownloadDialog(VideoDetailV2Activity.this, new VideoDownloadDialog.VideoInfo(data));
                        downloadDialog.setData(LaoYuSelectFullList, musicInfoArrayList);
                        downloadDialog.createDialog();
                    } else {
                        downloadDialog.show();
                    }
                    downloadDialog.onTabChanged(playMode);
                    downloadDialog.updateStorageText(downloadingSizes, audioDownloadingInfos);
                    onDownloadingInfosUpdate();
                }
            });
            bottomRoot.setVisibility(View.VISIBLE);
        }
    }

    // Hide bottom nav bar
    private void hideBottomBar() {
        if ((EmptyUtils.isNotEmpty(bottomHideAnim) && bottomHideAnim.isPlaying())) {
            return;
        }
        // The bar slides below the content view; it stays VISIBLE, so showBottomBarAnim can bring
        // it back to its original place.
        bottomHideAnim = new ExpectAnim().expect(bottomRoot).toBe(com.github.florent37.expectanim.core.Expectations.belowOf(findViewById(android.R.id.content))).toAnimation().setDuration(300L).start();
    }

    @Override
    public int[] getMinMargins() {
        return minMargins;
    }

    /**
     * Reached only through entries shown when hasPdf is true, which needs a non-empty
     * pdfList.list.
     */
    private void openPdfList() {
        new PdfListDialog(VideoDetailV2Activity.this, pdfList.list).showPdfList();
    }

    private void openGroupChat() {
        // The class group page needs a stored wx union id; with none, the bind dialog shows
        // instead.
        if (EmptyUtils.isEmpty(SharedPrefsStore.getInstance().getString("last_login", "wxUnionId", ""))) {
            new WxBindDialog(VideoDetailV2Activity.this).show();
        } else {
            CommonBrowseActivity.startCommonBrowseActivity(VideoDetailV2Activity.this, data.serviceGroupURL, "课程班级群");
        }
    }

    private void openGiftShare() {
        // Logged-in users open the gift page in the in-app browser after an analytics event;
        // others go to login.
        UserSessionManager.getInstance();
        if (UserSessionManager.isLoggedIn()) {
            AnalyticsTracker.trackClickBuyGift("课程列表页", data.title);
            CommonBrowseActivity.startCommonBrowseActivity(VideoDetailV2Activity.this, salesFeature.present.url, "赠送好友");
        } else {
            LoginFirstActivity.startLoginFirstActivity(VideoDetailV2Activity.this);
        }
    }

    /**
     * Binds the audio-mode controls of the player to the audio service.
     */
    private void bindPlayerListeners(final AliLaoYuVideoPlayer player) {
        player.setAliAudioVideoModeUiListener(new AliAudioVideoModeUiListener() {
            @Override
            public void onSwitchToAudio() { switchPlayMode(1, true); }
            @Override
            public void onSwitchToVideo() { switchPlayMode(0, true); }
            @Override
            public void onAudioPlayClick() { messageHandler.sendEmptyMessage(5); }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && isAudioForThisVideo(com.welrovex.danke.widget.audio.AudioServiceClient.getCurrentMusicInfo())) {
                    int duration = (int) com.welrovex.danke.widget.audio.AudioServiceClient.getDuration();
                    // The bar runs 0 to 100: with progress 30 and a 200000 ms duration, the
                    // preview time is 60000 ms; the value is capped at the duration.
                    int newProgress = (progress * duration) / 100;
                    if (newProgress > duration) newProgress = duration;
                    String strCstart = Util.stringForTime(newProgress);
                    String strDuration = Util.stringForTime(duration);
                    player.getVideoCurrentTextView().setText(strCstart);
                    player.showProgressDialog(0.0f, strCstart, newProgress, strDuration, duration, progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (isAudioForThisVideo(com.welrovex.danke.widget.audio.AudioServiceClient.getCurrentMusicInfo())) {
                    // Progress updates stop while dragging so service ticks do not pull the thumb
                    // back.
                    com.welrovex.danke.widget.audio.AudioServiceClient.stopUpdates();
                }
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isAudioForThisVideo(com.welrovex.danke.widget.audio.AudioServiceClient.getCurrentMusicInfo())) {
                    // The seek uses the final bar position, e.g. 30 of 200000 ms seeks to 60000
                    // ms, then updates resume; if the audio belongs elsewhere the bar snaps back
                    // to 0.
                    com.welrovex.danke.widget.audio.AudioServiceClient.seekTo(seekBar.getProgress() * com.welrovex.danke.widget.audio.AudioServiceClient.getDuration()
                            / 100L);
                    com.welrovex.danke.widget.audio.AudioServiceClient.startUpdates();
                } else {
                    seekBar.setProgress(0);
                }
                player.dismissProgressDialog();
            }
        });
    }

    /** Creates the lock tip for the given player. */
    private void setupLockTip(final AliLaoYuVideoPlayer player) {
        // The tip asks the player each time whether it is locked. It starts hidden; lock mode 1
        // is used in audio mode and 0 in video mode.
        if (EmptyUtils.isNotEmpty(player)) {
            lockTipHelper = new LockTipHelper(this, player);
            lockTipHelper.setLockListener(new LockTipHelper.LockStateListener() {
                @Override
                public boolean isLocked() { return player.isLockedNow(); }
            });
            lockTipHelper.setEnabled(false);
            lockTipHelper.setLockMode(player.isAudioMode() ? 1 : 0);
        }
    }

    /**
     * Disables before destroying so the tip is hidden first; the null reset lets setupLockTip
     * create a fresh one next fullscreen.
     */
    private void releaseLockTip() {
        if (lockTipHelper != null) {
            lockTipHelper.setEnabled(false);
            lockTipHelper.destroy();
            lockTipHelper = null;
        }
    }

    private void showLockTip() {
        // Not shown while the screen is locked. The lock click listener and onQuitFullscreen change
        // visibility as the lock toggles.
        if (lockTipHelper != null && !isLocked) {
            lockTipHelper.setEnabled(true);
        }
    }

    /**
     * Only pauses the tip; the helper stays alive because back may just leave fullscreen.
     */
    private void dismissLockTip() {
        if (lockTipHelper != null) {
            lockTipHelper.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
        player.onHostStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
        player.onHostStop(false);
        if (CommonUtils.isPictureInPictureSupported()) {
            // Being stopped while inPip is set but the system no longer reports PiP means the PiP
            // window was closed, so the page finishes.
            if (inPip && !isInPictureInPictureMode()) {
                this.finish();
            }
        }
    }

    /**
     * Shows the bottom navigation bar.
     */
    private void showBottomBarAnim() {
        // Skips when a show is already running; the bar returns to where its layout placed it.
        if ((EmptyUtils.isNotEmpty(bottomShowAnim) && bottomShowAnim.isPlaying())) {
            return;
        }
        bottomShowAnim = new ExpectAnim().expect(bottomRoot).toBe(com.github.florent37.expectanim.core.Expectations.atItsOriginalPosition()).toAnimation().setDuration(300L).start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // isResume comes from the base class; configuration changes that arrive while not resumed
        // are not passed to the player.
        if (!isResume) {
            return;
        }
        AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
        if (EmptyUtils.isNotEmpty(player)) {
            player.onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving fullscreen takes priority; otherwise the page tries PiP, which itself falls back
        // to the normal back action.
        dismissLockTip();
        if (AliVideoFullController.exitFullscreenIfShowing((Context) this)) {
            return;
        }
        startFloatWindow();
    }

    /**
     * PiP support: dynamically update RemoteAction pause/play buttons in PiP.
     */
    private void updatePipActions() {
        if (!inPip) {
            return;
        }
        ArrayList<RemoteAction> actions = new ArrayList<>();
        AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
        int state = player.getCurrentState();
        if (1 != state && 2 != state && 3 != state) {
            // Not playing: show play button
            PendingIntent startIntent = PendingIntent.getBroadcast(this, 1,
                    new Intent("media_control").putExtra("control_type", 1), 0);
            Icon startIcon = Icon.createWithResource(this, R.drawable.ic_action_play_arrow);
            actions.add(new RemoteAction(startIcon, "播放", "播放", startIntent));
        } else {
            // Currently playing: show pause button
            PendingIntent pauseIntent = PendingIntent.getBroadcast(this, 2,
                    new Intent("media_control").putExtra("control_type", 2), 0);
            Icon pauseIcon = Icon.createWithResource(this, R.drawable.ic_action_pause);
            actions.add(new RemoteAction(pauseIcon, "暂停", "暂停", pauseIntent));
        }
        pipParamsBuilder.setActions(actions);
        setPictureInPictureParams(pipParamsBuilder.build());
    }

    /**
     * PiP support: activate and enter picture-in-picture mode.
     */
    public void startFloatWindow() {
        // PiP is entered only when supported, in video mode, and the player allows it; in every
        // other case the normal back action runs, which makes this the back handler too.
        AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
        if (CommonUtils.isPictureInPictureSupported()
                && playMode == 0
                && EmptyUtils.isNotEmpty(player) && player.canEnterPip()) {
            // Activate PiP mode
            Rational rational = new Rational(16, 9);
            if (EmptyUtils.isEmpty(pipParamsBuilder)) {
                pipParamsBuilder = new PictureInPictureParams.Builder();
            }
            // The builder is created once and reused, so actions set by updatePipActions stay with
            // the 16:9 ratio.
            pipParamsBuilder.setAspectRatio(rational).build();
            enterPictureInPictureMode(pipParamsBuilder.build());
        } else {
            // Fallback if picture-in-picture mode does not meet criteria
            super.onBackPressed();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {//isInPictureInPictureMode true(PiP open)
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // inPip must be set before updatePipActions, which returns early while it is false.
        inPip = isInPictureInPictureMode;
        updatePipActions();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        final AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
        if (EmptyUtils.isNotEmpty(player)) {
            player.setInPictureInPictureMode(isInPictureInPictureMode);
        }

        // In PiP the video container fills the window and a receiver for the PiP buttons is
        // registered; leaving PiP restores the 16:9 size computed from the screen width and
        // unregisters it.
        if (isInPictureInPictureMode) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            hidePlayerWindow(false);
            // PiP support: register video playback broadcast receiver (pause/play)
            mediaControlReceiver = new SupportBroadcastReceiver();
            mediaControlReceiver.setCallback(new SupportBroadcastReceiver.ReceiverCallback() {
                @Override
                public void onReceive(Context context, Intent intent) throws JSONException {
                    if (intent == null || !"media_control".equals(intent.getAction())) {
                        return;
                    }
                    int control = intent.getIntExtra("control_type", 0);
                    switch (control) {
                        case 1:
                        case 2:
                            player.togglePlay(false);
                            break;
                        default:
                            break;
                    }
                }
            });
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("media_control");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mediaControlReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mediaControlReceiver, intentFilter);
            }
        } else {
            layoutParams.width = CommonUtils.getScreenSize()[0];
            layoutParams.height = (int) (CommonUtils.getScreenSize()[0] * 9 / 16 + 0.5f);
            if (mediaControlReceiver != null) {
                unregisterReceiver(mediaControlReceiver);
                mediaControlReceiver = null;
            }
        }
        videoContainer.setLayoutParams(layoutParams);
    }

    /**
     * PiP support: clean up PiP state and its receiver.
     */
    private void resetPipState() {
        // Called from onDestroy so a receiver left from PiP is unregistered with the activity.
        inPip = false;
        if (mediaControlReceiver != null) {
            unregisterReceiver(mediaControlReceiver);
            mediaControlReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks that onResume has run, so a detail response arriving later sends its own visit
        // event.
        hasResumed = true;
        if (data != null) {
            try {
                JSONObject properties = new JSONObject();
                properties.put("live_name", data.title);
                SensorsDataAPI.sharedInstance().track("visitVideoContent", properties);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
        // A download dialog left open while the page was hidden is refreshed, since events may
        // have been missed.
        if (downloadDialog != null && VideoDownloadDialog.isDialogShowing()) {
            downloadDialog.notifyAdapter();
            downloadDialog.updateStorageText(downloadingSizes, audioDownloadingInfos);
            downloadDialog.refreshDelayed(false);
            if (EmptyUtils.isNotEmpty(adapter)) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public synchronized void updatMetaChange() {
        super.updatMetaChange();
        refreshAudioState();
    }

    @Override
    public void updateBuffer(int value) {
        super.updateBuffer(value);
        if (isAudioForThisVideo(com.welrovex.danke.widget.audio.AudioServiceClient.getCurrentMusicInfo())) {
            AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
            if (EmptyUtils.isNotEmpty(player)) {
                player.setAudioSecondaryProgress(value);
            }
        }
    }

    @Override
    public void preparedIng(boolean isPrepareing) {
        super.preparedIng(isPrepareing);
        if (isAudioForThisVideo(com.welrovex.danke.widget.audio.AudioServiceClient.getCurrentMusicInfo())) {
            AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
            if (EmptyUtils.isNotEmpty(player)) {
                player.resetAudioProgress(isPrepareing);
            }
        }
    }

    @Override
    public void audioCompletion() {
        super.audioCompletion();
        if (isAudioForThisVideo(com.welrovex.danke.widget.audio.AudioServiceClient.getCurrentMusicInfo())) {
            AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
            if (EmptyUtils.isNotEmpty(player)) {
                player.onAudioFinished();
            }
        }
    }

    /**
     * Syncs the page with the audio currently played by the audio service.
     */
    private void refreshAudioState() {
        MusicInfo mi = com.welrovex.danke.widget.audio.AudioServiceClient.getCurrentMusicInfo();
        if (isAudioForThisVideo(mi)) {
            syncSelectedCourse();
            bindPptPages();
            if (com.welrovex.danke.widget.audio.AudioServiceClient.canPlay() || firstLoad) {
                updateTopCover();
                updateProgressBarTarget();
                audioModeAds(beanById.get(mi.courseId));
            }

            AliLaoYuVideoPlayer currentPlayer = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
            if (EmptyUtils.isNotEmpty(currentPlayer)) {
                currentPlayer.showMusicInfo(mi);
            }

            com.welrovex.danke.widget.audio.AudioServiceClient.addCallback(playerCallback);
            com.welrovex.danke.widget.audio.AudioServiceClient.addCallback(progressHandler);

            if (EmptyUtils.isNotEmpty(adapter)) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Whether the current audio belongs to this video page while audio mode is active.
     */
    private boolean isAudioForThisVideo(MusicInfo mi) {
        return com.welrovex.danke.widget.audio.AudioServiceClient.getQueueSize() != 0
                && EmptyUtils.isNotEmpty(mi)
                && EmptyUtils.isNotEmpty(courseIds)
                && courseIds.contains(mi.courseId) && playMode == 1;
    }

    @Override
    protected void onDestroy() {
        // The player and audio callbacks are released before super.onDestroy; receivers, the
        // handler thread, the lock tip, download listeners and dialogs follow.
        AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
        if (player.isPlayerCreated()) {
            player.release();
        }
        com.welrovex.danke.widget.audio.AudioServiceClient.removeCallback(playerCallback);
        com.welrovex.danke.widget.audio.AudioServiceClient.removeCallback(progressHandler);
        super.onDestroy();
        resetPipState();
        unregisterStudyReceiver();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handlerThread.quitSafely();
        } else {
            handlerThread.quit();
        }
        releaseLockTip();
        VideoDownloadManager.getInstance().removeStateListener(this);
        MusicDownloadManager.getInstance().removeListener(this);
        PdfListDialog.dismissDialog();
        VideoDownloadDialog.dismissAndClear();
    }

    /**
     * Audio-mode counterpart of videoModePlayLogic: it requests the lesson's play data and ads
     * without touching audio playback, and code 103 binds the ads.
     */
    public void audioModeAds(GetVideoDetailData.VideoDetail.ListBean listBean) {
        if (EmptyUtils.isEmpty(listBean)) {
            return;
        }
        currentBean = listBean;
        contentRequestData.videoId = videoId;
        contentRequestData.index = indexById.get(listBean.id);
        if (EmptyUtils.isNotEmpty(audioAdsRequest)) {
            audioAdsRequest.destory();
        }
        audioAdsRequest = RequestApi.getInstance().getVideoContent(contentRequestData, new BaseRequest.BaseResponseListener<GetVideoDetailData.VideoDetail.ListBean>() {

            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String resultMsg, BaseResponse<GetVideoDetailData.VideoDetail.ListBean> bean) {
                if (resultCode == 0) {
                    GetVideoDetailData.VideoDetail.ListBean m = bean.data;
                    // The response writes into currentBean, whatever it is at that moment, not
                    // into the lesson the request was sent for.
                    currentBean.playAuth = m.playAuth;
                    currentBean.ads = m.ads;

                    Message msg = Message.obtain();
                    msg.what = 103;
                    mHandler.sendMessage(msg);
                }
            }
        });
        addRequest(audioAdsRequest);
    }

    /**
     * Stops any audio, requests the lesson's play data, and posts 102 with startPaused so the
     * player starts or stays paused; a study record for this lesson is uploaded at once.
     */
    public void videoModePlayLogic(GetVideoDetailData.VideoDetail.ListBean listBean, final boolean startPaused) {
        if (EmptyUtils.isEmpty(listBean)) {
            return;
        }
        currentBean = listBean;
        contentRequestData.videoId = videoId;
        contentRequestData.index = indexById.get(listBean.id);

        if (EmptyUtils.isNotEmpty(audioAdsRequest)) {
            audioAdsRequest.destory();
        }
        stopAudioPlayer();
        audioAdsRequest = RequestApi.getInstance().getVideoContent(contentRequestData, new BaseRequest.BaseResponseListener<GetVideoDetailData.VideoDetail.ListBean>() {

            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String resultMsg, BaseResponse<GetVideoDetailData.VideoDetail.ListBean> bean) {
                if (resultCode == 0) {
                    GetVideoDetailData.VideoDetail.ListBean m = bean.data;
                    currentBean.playAuth = m.playAuth;
                    currentBean.ads = m.ads;

                    Message msg = Message.obtain();
                    msg.what = 102;
                    msg.obj = startPaused;
                    mHandler.sendMessage(msg);
                }
            }
        });
        addRequest(audioAdsRequest);
        uploadStudyRecord();
    }

    /**
     * Audio mode takes the selection from the service's current track, video mode from the
     * player's loaded lesson; with neither, selectCourseId keeps its value.
     */
    private void syncSelectedCourse() {
        if (EmptyUtils.isEmpty(adapter)) {
            return;
        }
        if (playMode == 1) {
            if (EmptyUtils.isNotEmpty(com.welrovex.danke.widget.audio.AudioServiceClient.getCurrentPath()) && EmptyUtils.isNotEmpty(com.welrovex.danke.widget.audio.AudioServiceClient.getCurrentMusicInfo())) {
                selectCourseId = com.welrovex.danke.widget.audio.AudioServiceClient.getCurrentMusicInfo().courseId;
            }
        } else if (playMode == 0) {
            AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ali_videoview.getCurrentPlayer();
            if (EmptyUtils.isNotEmpty(player) && EmptyUtils.isNotEmpty(player.getListBean())) {
                selectCourseId = player.getListBean().audioCourseId;
            }
        }
    }

    /**
     * The audio service keeps this callback; the WeakReference lets the activity be collected, and
     * events arriving after that are dropped.
     */
    private static class PlayerCallback extends PlaybackListener.PlayerEventCallback {

        private final WeakReference<VideoDetailV2Activity> activityRef;

        public PlayerCallback(VideoDetailV2Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void setPlayerProgress(long oldProgress) {
            VideoDetailV2Activity activity = activityRef.get();
            if (activity != null) {
                AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) activity.ali_videoview.getCurrentPlayer();
                if (EmptyUtils.isNotEmpty(player)) {
                    player.updateAudioProgress(oldProgress);
                }
            }
        }

        @Override
        public void onStateChanged() {
            VideoDetailV2Activity activity = activityRef.get();
            if (activity != null) {
                AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) activity.ali_videoview.getCurrentPlayer();
                if (EmptyUtils.isNotEmpty(player)) {
                    player.postUiUpdate();
                }
            }
        }
    }

    public void updateMarkItem(long courseId) {
        // Only playable lessons are found; a locked id changes nothing.
        GetVideoDetailData.VideoDetail.ListBean bean = beanById.get(courseId);
        if (EmptyUtils.isNotEmpty(bean)) {
            bean.hasMarked = true;
        }
    }

    /**
     * Posts 107 whatever the result, so the bottom bar is built even when the PDF list fails;
     * pdfList keeps its old value then.
     */
    private void loadPdfList() {
        GetVideoPDFListData data = new GetVideoPDFListData();
        data.videoId = videoId;
        addRequest(RequestApi.getInstance().getVideoPdfList(data, new BaseRequest.BaseResponseListener<GetAlbumPDFListData.GetAlbumPDFListMode>() {
            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String resultMsg, BaseResponse<GetAlbumPDFListData.GetAlbumPDFListMode> bean) {
                if (resultCode == 0 && bean != null && bean.data != null) {
                    pdfList = bean.data;
                }
                mHandler.sendEmptyMessage(107);
            }
        }));
    }

    private void stopAudioPlayer() {
        // Clears the audio service only when getQueueSize() is non-zero, then runs the base
        // class close handling.
        if (com.welrovex.danke.widget.audio.AudioServiceClient.getQueueSize() != 0) {
            com.welrovex.danke.widget.audio.AudioServiceClient.stopSleepTimer();
            com.welrovex.danke.widget.audio.AudioServiceClient.clearPlaylist();
            onCloseClick();
        }
    }

    /**
     * Only in video mode: re-selects from the player, rebuilds PPT pages for it and redraws the
     * list.
     */
    private void refreshPlayerUi() {
        if (EmptyUtils.isNotEmpty(adapter) && playMode == 0) {
            syncSelectedCourse();
            bindPptPages();
            adapter.notifyDataSetChanged();
        }
    }

    private void hidePptSection() {
        // Scrolled to the top and disabled so the header cannot be dragged while no PPT is shown.
        scrollableLayout.scrollTo(0, 0);
        scrollableLayout.setEnabled(false);
        pptIndicator.setVisibility(View.GONE);
        pptPager.setVisibility(View.GONE);
    }

    private void showPptSection() {
        scrollableLayout.setEnabled(true);
        pptIndicator.setVisibility(View.VISIBLE);
        pptPager.setVisibility(View.VISIBLE);
    }

    private void updatePptTitle(int firstPos, int pos, int pptCountNumber) {
        // Example: lesson index 2, page 0 of 5 shows lesson 3 and page 1/5.
        pptCount.setText("第" + (firstPos + 1) + "节PPT（" + (pos + 1) + "/" + pptCountNumber + "）");
    }

    /**
     * The pager's tag holds the course id it was last built for, so a call for the same course
     * returns at once. Otherwise it builds one fragment per PPT page, keeps the scrollable
     * container in step with the visible page and wires prev/next; a locked or missing lesson
     * hides the section.
     */
    private void bindPptPages() {
        Object object = pptPager.getTag();
        if (EmptyUtils.isNotEmpty(object) && selectCourseId == (Long) object) {
            return;
        }

        final GetVideoDetailData.VideoDetail.ListBean bean = beanById.get(selectCourseId);

        if (EmptyUtils.isEmpty(bean)) {
            hidePptSection();
            return;
        }
        final int firstPos = indexById.get(selectCourseId);

        if (EmptyUtils.isNotEmpty(bean.ppt) && bean.ppt.size() > 0) {
            final int size = bean.ppt.size();
            ArrayList fragments = new ArrayList<>();
            final ArrayList scrollableContainers = new ArrayList<>();
            showPptSection();
            for (int idx = 0; idx < size; idx++) {
                VideoPPTFragment fragment = VideoPPTFragment.newInstance(bean.ppt.get(idx), isTry);
                fragments.add(fragment);
                scrollableContainers.add(fragment);
            }
            if (scrollableContainers.size() > 0) {
                scrollableLayout.getHelper().setCurrentScrollableContainer((ScrollableHelper.ScrollableContainer) scrollableContainers.get(0));
            }
            FragmentListPagerAdapter fragmentPagerAdapter = new FragmentListPagerAdapter<>(getSupportFragmentManager(), fragments);
            pptPager.setAdapter(fragmentPagerAdapter);
            pptPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    updatePptTitle(firstPos, position, bean.ppt.size());
                    scrollableLayout.getHelper().setCurrentScrollableContainer((ScrollableHelper.ScrollableContainer) scrollableContainers.get(position));
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            pptPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = pptPager.getCurrentItem() - 1;
                    // Prev clamps at the first page: from page 0 it computes -1 and stays on 0.
                    if (pos <= 0) {
                        pos = 0;
                    }
                    pptPager.setCurrentItem(pos);
                }
            });
            pptNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = pptPager.getCurrentItem() + 1;
                    // Next clamps at the last page: with 4 pages, page 3 computes 4 and stays on
                    // 3.
                    if (pos >= size) {
                        pos = size - 1;
                    }
                    pptPager.setCurrentItem(pos);
                }
            });
            pptPager.setCurrentItem(0);
            updatePptTitle(firstPos, pptPager.getCurrentItem(), bean.ppt.size());
        } else {
            hidePptSection();
        }
        // Set even when the section is hidden, so a later call for the same course skips the
        // rebuild.
        pptPager.setTag(selectCourseId);
    }

    /**
     * First entry whose courseId matches; 0 when none matches or the list is empty, so playback
     * then starts at the first audio.
     */
    public int getPlayPos(ArrayList<MusicInfo> musicInfos, long courseId) {
        for (int i = 0; i < musicInfos.size(); i++) {
            MusicInfo musicInfo = musicInfos.get(i);
            if (musicInfo.courseId == courseId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * loadShareList runs only after a good response, but loadPdfList runs in every case, so the
     * chain always reaches code 107.
     */
    private void loadSalesFeature() {
        GetOrderSalesFeatureData data = new GetOrderSalesFeatureData();
        data.itemType = "VIDEO";
        data.itemId = videoId;
        addRequest(RequestApi.getInstance().getOrderSalesFeature(data, new BaseRequest.BaseResponseListener<GetOrderSalesFeatureData.OrderSalesFeatureBean>() {
            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String resultMsg, BaseResponse<GetOrderSalesFeatureData.OrderSalesFeatureBean> bean) {
                if (resultCode == 0 && bean != null && bean.data != null) {
                    salesFeature = bean.data;
                    loadShareList();
                }
                loadPdfList();
            }
        }));
    }

    private void loadShareList() {
        GetShareListData data = new GetShareListData();
        data.liveId = videoId;
        data.shareType = "VIDEO";
        addRequest(RequestApi.getInstance().getShareList(data, new BaseRequest.BaseResponseListener<GetShareListData.ShareListResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String resultMsg, BaseResponse<GetShareListData.ShareListResponse> bean) {
                // Shares are matched by position to the first lessons: 3 shares and 10 lessons map
                // lessons 0 to 2 and leave the rest without an entry.
                if (resultCode == 0 && bean != null && bean.data != null && bean.data.shares != null) {
                    shareBeans = new ArrayList<>();
                    shareMap = new HashMap<>();
                    if (EmptyUtils.isNotEmpty(bean.data.shares)) {
                        shareFree = bean.data.shares.get(0).isFree;
                    }
                    int count = 0;
                    GetVideoDetailData.VideoDetail.ListBean listBean;
                    Iterator<GetVideoDetailData.VideoDetail.ListBean> iterator = VideoDetailV2Activity.this.data.list.iterator();
                    while (iterator.hasNext()) {
                        listBean = iterator.next();
                        if (count < bean.data.shares.size()) {
                            shareBeans.add(listBean);
                            shareMap.put(new Long(listBean.id), bean.data.shares.get(count));
                            count++;
                        } else {
                            break;
                        }
                    }
                }
            }
        }));
    }

    private void bindAds(GetVideoDetailData.VideoDetail.ListBean listBean) {
        // Ads come from the lesson's content response and are replaced each time a lesson is
        // loaded.
        businessView.setDataBean(listBean.ads);
    }

    private void updateProgressBarTarget() {
        // Posted so it runs after layout. Visible positions index LaoYuSelectFullList, which
        // follows data.list as the adapter does; the bar of the first visible unlocked lesson
        // matching selectCourseId is kept, otherwise progressBar becomes null.
        videoList.post(new Runnable() {
            @Override
            public void run() {
                GridLayoutManager manager = (GridLayoutManager) videoList.getLayoutManager();
                int firstVisibleItemPosition = manager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = manager.findLastVisibleItemPosition();
                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                    GetVideoDetailData.VideoDetail.ListBean bean = LaoYuSelectFullList.get(i);
                    if (isFakerUnLock(bean)) {
                        if (selectCourseId == bean.id) {
                            View view = manager.findViewByPosition(i);
                            progressBar = (ProgressBar) view.findViewById(R.id.video_progressbar);
                            return;
                        }
                    }
                }
                progressBar = null;
            }
        });
    }

    public void setCurrentProgressText(long progress) {

        // Posted through mHandler; a progress of 0 leaves the bar as it is, so resets do not blank
        // it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (EmptyUtils.isNotEmpty(progressBar) && progress != 0) {
                    progressBar.setProgress((int) progress);
                }
            }
        });
    }

    /**
     * Audio progress goes to both the player's time text and the list item's bar, reached through
     * a WeakReference like PlayerCallback.
     */
    private static class ProgressHandler extends PlaybackListener.ProgressListener {

        private final WeakReference<VideoDetailV2Activity> activityRef;

        public ProgressHandler(VideoDetailV2Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onProgress(long oldProgress) {
            VideoDetailV2Activity activity = activityRef.get();
            if (activity != null) {
                AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) activity.ali_videoview.getCurrentPlayer();
                if (EmptyUtils.isNotEmpty(player)) {
                    player.setProgressText(oldProgress);
                }
                activity.setCurrentProgressText(oldProgress);
            }
        }
    }

    private void shareCurrent() {
        // Shares the selected lesson; a locked lesson is not in beanById, so nothing opens.
        itemShareLogic(beanById.get(selectCourseId));
    }

    /**
     * Without a share hash for the lesson, the generic share uses the list's subtitle over the
     * lesson's own description and attaches audio when shareFree; with a hash, the hashed share
     * carries the hash, the lesson index and source 1.
     */
    public void itemShareLogic(GetVideoDetailData.VideoDetail.ListBean bean) {
        if (EmptyUtils.isEmpty(data) || EmptyUtils.isEmpty(bean)) {
            return;
        }
        if (shareMap == null || shareMap.get(bean.id) == null || EmptyUtils.isEmpty(shareMap.get(bean.id).shareHash)) {
            String shareDesc = bean.shareDesc;
            if (shareMap != null && shareMap.get(bean.id) != null) {
                if (EmptyUtils.isNotEmpty(shareMap.get(bean.id).shareSubTitle)) {
                    shareDesc = shareMap.get(bean.id).shareSubTitle;
                }
            }
            ShareHelper helper = new ShareHelper(this, 5, data.coverUrl, bean.shareTitle, data.id, shareDesc, data.title, bean.title);
            if (shareMap != null && shareMap.get(bean.id) != null && EmptyUtils.isNotEmpty(shareMap.get(bean.id).shareDesc)) {
                helper.setShareText(shareMap.get(bean.id).shareDesc);
            }
            helper.setCategory("视频内容");
            helper.setSourceId(2);
            if (shareFree) {
                String url = bean.audio.url;
                if (EmptyUtils.isNotEmpty(bean) && EmptyUtils.isNotEmpty(url)) {
                    helper.setAudioUrl(url);
                }
            }
            helper.showSharePopup();
        } else {
            GetShareListData.ShareListBean data = shareMap.get(bean.id);
            ShareHelper helper = new ShareHelper(this, 12, this.data.coverUrl, data.shareTitle, -1L, data.shareSubTitle, this.data.title, bean.title);
            helper.setShareParams(data.shareDesc, data.shareHash, "VIDEO", "VIDEO", this.data.id);
            helper.setIndex(indexById.get(bean.id));
            helper.setSourceId(1);
            helper.setCategory("视频内容");
            helper.showSharePopup();
        }
    }

    @Override
    public void initStatusBar() {
        if (!NotchUtil.isNotch(this))
            StatusBarUtils.setStatusBar(this);
        else
            StatusBarUtils.setStatusBar(this, "#000000");
    }

    @Override
    public void update(com.liulishuo.filedownloader.BaseDownloadTask task) {
        MusicInfo musicInfo = (MusicInfo) task.getTag(0);
        byte status = task.getStatus();
        if (EmptyUtils.isNotEmpty(musicInfo)) {
            int key = com.liulishuo.filedownloader.util.FileDownloadUtils.generateId(musicInfo.url, FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).getAbsolutePath());
            if (status == 1 || status == 6 || status == 2) {
                audioDownloadingInfos.put(String.valueOf(key), new Long(musicInfo.size));
                if (downloadDialog != null) {
                    downloadDialog.updateStorageText(downloadingSizes, audioDownloadingInfos);
                }
                onDownloadingInfosUpdate();
            } else if (-1 == status || -4 == status || -3 == status || -2 == status) {
                if (-2 != status) {
                    audioDownloadingInfos.remove(String.valueOf(key));
                    if (downloadDialog != null) {
                        downloadDialog.updateStorageText(downloadingSizes, audioDownloadingInfos);
                    }
                    onDownloadingInfosUpdate();
                }
                if (-3 == status) {
                    if (downloadDialog != null) {
                        downloadDialog.refreshDelayed(true);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (downloadDialog != null) {
                    downloadDialog.updateDownloadButton(2);
                }
            }
        }
        if (downloadDialog != null) {
            downloadDialog.onDownloadProgress(task);
        }
    }

    @Override
    public void preStart() {
        if (downloadDialog != null) {
            downloadDialog.notifyAdapter();
        }
    }

    @Override
    public void blockCompleteUpdate(com.liulishuo.filedownloader.BaseDownloadTask task) {
    }
    
}
