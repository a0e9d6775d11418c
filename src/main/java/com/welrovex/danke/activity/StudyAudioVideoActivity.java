/*
 * Runs the study page for one album of mixed video and audio courses. It loads the album detail,
 * builds the grouped course list, and plays the selected course either as video in the embedded
 * player or as audio through AudioServiceClient, moving playback between the two when the user
 * changes mode. Network callbacks hand results to the UI as message codes on mHandler: a
 * successful detail load leads to bindAlbumDetail, which starts the sales-feature, share-list and
 * PDF requests before the bottom buttons are built. Shared state such as selectCourseId, playMode,
 * courseMap and the two download-size maps ties together the list, the player, the download panel
 * and the broadcast receivers. The page also drives the TuiJian recommendation strip,
 * picture-in-picture, download badges and sharing.
 */
package com.welrovex.danke.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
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
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Rational;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovex.danke.PlaybackListener;
import com.welrovex.danke.ProgressListener;
import com.welrovex.danke.R;
import com.welrovex.danke.adapter.CourseGroupAdapter;
import com.welrovex.danke.adapter.LaoYuTuiJianAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.UpdateCompleteBean;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.bean.VideoPlayerSettingBean;
import com.welrovex.danke.database.AudioDownloadDao;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.InviteFriendDialog;
import com.welrovex.danke.global.PdfListDialog;
import com.welrovex.danke.global.PlaylistDialog;
import com.welrovex.danke.global.RecommendDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.StudyDownloadDialog;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.global.WxBindDialog;
import com.welrovex.danke.manager.BaseDownloadManager;
import com.welrovex.danke.manager.MusicDownloadManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetAlbumPDFListData;
import com.welrovex.danke.net.data.GetLaoYuTuiJianData;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData;
import com.welrovex.danke.net.data.GetShareListData;
import com.welrovex.danke.net.data.GetStudyRecordUploadData;
import com.welrovex.danke.net.data.GetVideoAudioDetailData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.net.data.GetVideoPlayAuthRequest;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.util.StatusBarUtils;
import com.welrovex.danke.widget.AliLaoYuVideoPlayer;
import com.welrovex.danke.widget.AudioVideoListview;
import com.welrovex.danke.widget.BetterRecyclerView;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.alivideo.AliVideoFullController;
import com.welrovex.danke.widget.alivideo.NoOpVideoListener;
import com.welrovex.danke.widget.alivideo.helper.LockTipHelper;
import com.welrovex.danke.widget.alivideo.listener.AliAudioVideoModeUiListener;
import com.welrovex.danke.widget.alivideo.listener.LaoYuRecommendListener;
import com.welrovex.danke.widget.alivideo.listener.LockClickListener;
import com.welrovex.danke.widget.alivideo.listener.PiPListener;
import com.welrovex.danke.widget.alivideo.listener.PlayerCompletionListener;
import com.welrovex.danke.widget.alivideo.listener.SelectWorkListener;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.danke.widget.expandablelayout.ExpandableLayout;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.NotchUtil;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.bumptech.glide.Glide;
import com.github.florent37.expectanim.ExpectAnim;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * The page registers itself with VideoDownloadManager and MusicDownloadManager in onCreate, which
 * makes these download callbacks arrive here. onDestroy removes both registrations.
 */
public class StudyAudioVideoActivity extends BaseLoadListActivity implements View.OnClickListener,
        MusicDownloadManager.DownloadUpdateListener, BaseDownloadManager.DownloadStateListener {
    /**
     * The picture-in-picture play and pause buttons send broadcasts with this action and extra.
     * The receiver registered while in PiP filters on the action and reads the control type from
     * the extra.
     */
    public static final String ACTION_MEDIA_CONTROL = "media_control";
    public static final String EXTRA_CONTROL_TYPE = "control_type";
    /**
     * The two PiP PendingIntents use different request codes. PendingIntent matching ignores
     * extras, so with one shared code the pause intent could reuse the play intent's extras.
     */
    public static final int REQUEST_PLAY = 1;
    public static final int REQUEST_PAUSE = 2;
    /**
     * These values go into EXTRA_CONTROL_TYPE. The PiP receiver switches on them and ignores any
     * other value, including the default of 0.
     */
    public static final int CONTROL_TYPE_PLAY = 1;
    public static final int CONTROL_TYPE_PAUSE = 2;

    private View shadowTop;
    private TextView tryButton, titleText;
    private LinearLayout tryRoot;

    private FrameLayout popupLayout;               //推荐赠送
    private ImageView popupImage;
    private TextView popupText;
    private ImageView popupPointImage;

    private LinearLayout bottomRoot;               //底部

    private FrameLayout maizengLayout;             //赠送
    private ImageView maizengImage;

    private LinearLayout groupLayout;
    private LinearLayout pdfLayout;
    private LinearLayout introduceLayout;
    private LinearLayout inviteLayout;
    private LinearLayout classworkLayout;          //智能作业
    private ImageView classworkPoint;
    private TextView classworkCorrected;
    private FrameLayout downloadLayout;
    private TextView downloadCount;

    /**
     * updateBottomButtons sets these flags from the sales feature, the detail and the PDF data.
     * The scroll handlers and checkFooterVisible read them to decide whether a popup or a bottom
     * bar should be animated. The code only ever sets them to true, so a later call keeps any
     * earlier true value.
     */
    private boolean hasPresent;
    private boolean hasGroup;
    private boolean hasPdf;
    private boolean hasClasswork;
    private boolean hasInvite;
    private GetVideoPlayAuthRequest playAuthRequest;
    private LockTipHelper lockHelper;
    /**
     * True while the user has locked the fullscreen player with its lock button. While it is true,
     * enableAudioLock leaves the lock tip helper off. onQuitFullscreen clears it again.
     */
    private boolean isLockedByUser;

    //赠送弹窗动画
    private ExpectAnim popupAnimIn;
    private ExpectAnim popupAnimOut;
    //底部动画
    private ExpectAnim bottomAnimIn;
    private ExpectAnim bottomAnimOut;

    /**
     * Null until loadSalesFeature gets a successful response. updateBottomButtons null-checks it
     * before reading present, homework or inviteFriendToLearn.
     */
    private GetOrderSalesFeatureData.OrderSalesFeatureBean salesFeature;   //推荐赠送、智能作业
    private GetAlbumPDFListData.GetAlbumPDFListMode pdfListData;                       //课程资料
    /**
     * Filled by loadShareList and keyed by course id. itemShareLogic chooses its share path by
     * whether the course has an entry with a non-empty shareHash. The map stays null when the
     * share list never loads.
     */
    private HashMap<Long, GetShareListData.ShareListBean> shareListMap;        //赠送
    private ArrayList<GetVideoAudioDetailData.AudioVideoCourse> shareCourses;  //赠送

    /**
     * Copied from the first entry of the share list. When it is set, the generic share path in
     * itemShareLogic also attaches the course audio URL.
     */
    private boolean firstShareFree;//第一节课是否免费

    /**
     * Audio downloads already stored for this album, read when the detail response arrives.
     * initCourseGroups uses them to seed audioDownloadingInfos so the download badge counts them
     * from the start.
     */
    private ArrayList<MusicInfo> savedMusicInfos;
    /**
     * reloadTuiJian creates these four animators on first use. All of them animate the
     * "TuiJianHeight" property between 0 and either tuiJianHeight (full) or peekHeight (peek).
     */
    private ObjectAnimator tuiJianExpandAnim, tuiJianPeekAnim, tuiJianCollapseAnim, tuiJianPeekCollapseAnim;
    private Animator.AnimatorListener tuiJianAnimListener;
    private FrameLayout progressLayout, scrollbarLayout;
    private ImageView progressCertImage;
    private LinearLayout progressTextRoot;
    private TextView progressText;
    private ProgressBar progressBar;
    private PictureInPictureParams.Builder pipParamsBuilder;
    /**
     * inPipMode mirrors the platform picture-in-picture state from onPictureInPictureModeChanged.
     * pipClosing marks a stop that follows normal completion so onPlayStopped does not finish the
     * page.
     */
    private boolean inPipMode, pipClosing;
    private SupportBroadcastReceiver pipControlReceiver;

    /**
     * Created on the first tap of the bottom download button and kept afterwards. The download
     * callbacks and onResume push size maps and refreshes into it only when it is non-null.
     */
    private StudyDownloadDialog downloadPanel;

    //top play_mode_video
    public LinearLayout asav_ll_change_play_mode;
    private TextView playModeText;
    private ImageView playModeImage;
    private FrameLayout videoContainer;
    public AliLaoYuVideoPlayer top_laoyu_video_mode;
    private EmptyView emptyView;
    private BetterRecyclerView tuiJianRecycler;
    private View scrollbarThumb;
    private LinearLayout backToStudyLayout, tuiJianRoot;
    /**
     * Group and row positions of the selected or marked course in the full course list, locked
     * courses included. The back-to-study scroll uses them. savedCourseIndex holds the row while
     * that group is collapsed.
     */
    private int selectGroupIndex, selectCourseIndex, savedCourseIndex;
    /**
     * Stays -1 until initCourseGroups picks a course. After that, expandCurrentGroup and the
     * player's current item change it.
     */
    public long selectCourseId = -1;
    /**
     * Read from the launch intent, defaulting to 0. Here they are passed only to AnalyticsTracker
     * when the start icon is clicked.
     */
    public long packageId, seriesId;
    public boolean isTry;

    private long albumId;
    /**
     * 0 shows and plays video in the embedded player, and 1 plays audio through
     * AudioServiceClient. This follows from how switchPlayMode calls setAudioMode.
     */
    public int playMode;

    /**
     * Built once with albumId and reused for every retry from the empty view. detailData holds the
     * last successful response and stays null until then.
     */
    private GetVideoAudioDetailData detailRequest;
    private GetVideoAudioDetailData.GetVideoAudioDetailResponse detailData;
    private CourseGroupAdapter adapter;
    /**
     * Kept so that videoModePlayLogic can cancel an unfinished auth request before starting
     * another. A late response for an earlier course therefore cannot overwrite the new one.
     */
    private BaseRequest<BaseResponseData> playAuthCall;
    /**
     * The course whose video is loading or playing. Case 102 of handleMessage, the player
     * callbacks and uploadStudyRecord all read it.
     */
    private GetVideoAudioDetailData.AudioVideoCourse currentCourse;

    /**
     * Audio items of the unlocked courses, in the same order as courseIds. getPlayPos looks up
     * positions in this list to start audio at a given course.
     */
    public ArrayList<MusicInfo> musicInfoArrayList = new ArrayList<>();
    /**
     * Maps a group index to the ids of all its courses, locked ones included. Positions in each
     * list therefore match the rows shown in that group, which updateBackToStudyButton depends on.
     */
    public SparseArray<ArrayList<Long>> arrayListSparseArray = new SparseArray<>();
    /**
     * Every course of every group, locked or not. updateMarkItem counts marked courses over this
     * list.
     */
    public ArrayList<GetVideoAudioDetailData.AudioVideoCourse> LaoYuSelectFullList = new ArrayList<>();
    /**
     * Holds only unlocked courses, so a lookup for a locked or unknown id returns null. Most
     * callers check the result with EmptyUtils before using it.
     */
    private final LongSparseArray<GetVideoAudioDetailData.AudioVideoCourse> courseMap = new LongSparseArray<>();
    /**
     * Built on laoYuThread's looper together with this activity. The audio play click posts
     * message 5 through it.
     */
    private HandlerHolder.WeakHandler uiHandler;
    private HandlerThread laoYuThread;

    /**
     * Full height of the TuiJian strip, used when its scrollbar is visible. peekHeight is used
     * otherwise.
     */
    private final int tuiJianHeight = CommonUtils.dpToPx(57f);
    private final ArrayList<Long> courseIds = new ArrayList<>();
    private final ArrayList<GetVideoAudioDetailData.AudioVideoCourse> allCourses = new ArrayList<>();

    /**
     * Records whether playback should continue after a mode switch. switchToVideoPlayback sets it
     * from whether the audio service plays a downloaded file. The video prepare and resume
     * callbacks set it back to true.
     */
    private boolean needResume = true;
    /**
     * The two audio callbacks are held as fields so that the same instances registered in
     * refreshCurrentMusic can be removed in onDestroy.
     */
    private final AudioProgressCallback audioProgressListener = new AudioProgressCallback(this);
    private final PlayerControlCallback audioStateListener = new PlayerControlCallback(this);

    /**
     * Index 1 becomes 49dp once the album is bought, keeping the play window above the bottom bar.
     * getMinMargins returns this same array.
     */
    private final int[] minMargins = new int[]{0, 0};
    /**
     * Keyed by video id, holding file sizes of this album's videos that are still downloading. Its
     * size adds to the bottom download badge.
     */
    private final HashMap<String, Long> downloadingFileSizes = new HashMap<>();
    /**
     * Keyed by the FileDownloader id, as a decimal string, of each audio file still downloading.
     * initCourseGroups and update compute the same key from URL and path, so their entries match.
     */
    public HashMap<String, Long> audioDownloadingInfos = new HashMap<>();
    /**
     * Listens for the start-study and download-removal broadcasts. It is registered in onCreate
     * and unregistered in onDestroy.
     */
    private final StudyActionReceiver receiver = new StudyActionReceiver();
    /**
     * Height of the TuiJian strip in its peek state, used when the scrollbar is hidden.
     */
    private final int peekHeight = CommonUtils.dpToPx(48f);
    /**
     * Recommendation responses keyed by course id. A course whose strip was loaded once is shown
     * again without a new request.
     */
    public HashMap<Long, GetLaoYuTuiJianData.GetLaoYuTuiJianResponse> laoYuTuiJianDataCache = new HashMap<>();

    /**
     * Only albumId is passed, so packageId and seriesId are read as 0 in onCreate.
     */
    public static void startStudyAudioVideoActivity(Context context, long albumId) {
        Intent intent = new Intent(context, StudyAudioVideoActivity.class);
        intent.putExtra("albumId", albumId);
        context.startActivity(intent);
    }

    /**
     * Also passes packageId and seriesId, which end up only in the course learn-or-try analytics
     * event.
     */
    public static void startStudyAudioVideoActivityUseSensors(Context context, long albumId, long packageId, long seriesId) {
        Intent intent = new Intent(context, StudyAudioVideoActivity.class);
        intent.putExtra("albumId", albumId);
        intent.putExtra("packageId", packageId);
        intent.putExtra("seriesId", seriesId);
        context.startActivity(intent);
    }

    /**
     * Registered for the page's lifetime; unregisterActionReceiver in onDestroy unregisters it.
     */
    private void registerActionReceiver() {
        // Listens for three actions. Share success has no branch in StudyActionReceiver, which
        // handles only start-study and download removal.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.sharesuccess");
        intentFilter.addAction("com.welrovex.danke.startstudy");
        intentFilter.addAction("com.welrovex.danke.downloadmanagerremove");
        registerReceiver(receiver, intentFilter);
    }

    /**
     * The receiver field is final and set at construction, so this always unregisters it. It is
     * called from onDestroy.
     */
    private void unregisterActionReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_audio_video);
        Intent intent = getIntent();
        // Without an albumId extra the page uses -1, which is then sent with every album request.
        albumId = intent.getLongExtra("albumId", -1);
        packageId = intent.getLongExtra("packageId", 0);
        seriesId = intent.getLongExtra("seriesId", 0);
        shadowTop = findViewById(R.id.shadow_top);
        ShaderDrawable drawable = new ShaderDrawable(Color.parseColor("#0615213C"),
                Color.parseColor("#0015213C"), 0);
        shadowTop.setBackgroundDrawable(drawable);
        // initListView comes from the base class. The cast requires the layout's list to be an
        // AudioVideoListview, whose swipe callbacks drive the popup and bottom-bar animations.
        initListView();
        ((AudioVideoListview) listView).setAudioVideoUpDownListener(new AudioVideoListview.UpDownListener() {
            @Override
            public void onSwipeUp() {
                StudyAudioVideoActivity.this.onScrollUp();
            }

            @Override
            public void onSwipeDown() {
                StudyAudioVideoActivity.this.onScrollDown();
            }
        });
        adapter = new CourseGroupAdapter();
        listView.setAdapter(adapter);

        asav_ll_change_play_mode = (LinearLayout) findViewById(R.id.asav_ll_change_play_mode);
        playModeText = (TextView) findViewById(R.id.asav_tv_change_play_mode);
        playModeImage = (ImageView) findViewById(R.id.asav_iv_change_play_mode);
        asav_ll_change_play_mode.setOnClickListener(this);

        top_laoyu_video_mode = (AliLaoYuVideoPlayer) findViewById(R.id.top_laoyu_video_mode);
        videoContainer = (FrameLayout) findViewById(R.id.video_container);
        // The video container gets the screen width and a 16:9 height; a 1440px width gives 1440 *
        // 9 / 16 = 810px. onPictureInPictureModeChanged restores the same size when PiP ends.
        LinearLayout.LayoutParams videoContainerLp = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        videoContainerLp.width = CommonUtils.getScreenSize()[0];
        videoContainerLp.height = (int) (CommonUtils.getScreenSize()[0] * 9 / 16 + 0.5f);
        videoContainer.setLayoutParams(videoContainerLp);

        titleText = (TextView) findViewById(R.id.tv_tab_root_name);

        tryButton = (TextView) findViewById(R.id.asa_try_sign);
        GradientDrawable tryBg = CommonUtils.createCornerDrawable("#FFFF6600", 30f);
        tryButton.setBackgroundDrawable(tryBg);
        tryButton.setOnClickListener(this);
        tryRoot = (LinearLayout) findViewById(R.id.asa_try_root);

        popupLayout = (FrameLayout) findViewById(R.id.ald_fl_activity_popup);
        popupImage = (ImageView) findViewById(R.id.ald_iv_activity_popup);
        popupPointImage = (ImageView) findViewById(R.id.ald_iv_activity_popup_point);
        popupText = (TextView) findViewById(R.id.ald_tv_activity_popup);

        bottomRoot = (LinearLayout) findViewById(R.id.study_bottom_root);
        maizengLayout = (FrameLayout) findViewById(R.id.study_bottom_maizeng_layout);
        groupLayout = (LinearLayout) findViewById(R.id.study_bottom_group_layout);
        pdfLayout = (LinearLayout) findViewById(R.id.study_bottom_pdffile_layout);
        introduceLayout = (LinearLayout) findViewById(R.id.study_bottom_inroduce_layout);
        downloadLayout = (FrameLayout) findViewById(R.id.study_bottom_download_layout);
        downloadCount = (TextView) findViewById(R.id.study_bottom_download_count);
        maizengImage = (ImageView) findViewById(R.id.study_bottom_maizeng_iv);
        inviteLayout = (LinearLayout) findViewById(R.id.study_bottom_invite_layout);
        classworkLayout = (LinearLayout) findViewById(R.id.study_bottom_classwork_layout);
        classworkPoint = (ImageView) findViewById(R.id.study_bottom_classwork_point);
        classworkCorrected = (TextView) findViewById(R.id.study_bottom_classwork_corrected);

        backToStudyLayout = (LinearLayout) findViewById(R.id.last_study_back_root);
        GradientDrawable backToStudyBackDrawable = CommonUtils.createCornerDrawable("#FFFFFF", 0f);
        backToStudyBackDrawable.setCornerRadii(
                new float[]{CommonUtils.dpToPx(30), CommonUtils.dpToPx(30), 0, 0, 0, 0, CommonUtils.dpToPx(30), CommonUtils.dpToPx(30)});
        backToStudyBackDrawable.setStroke(CommonUtils.dpToPx(0.5f), Color.parseColor("#FFDDDDDD"));
        backToStudyLayout.setBackgroundDrawable(backToStudyBackDrawable);
        backToStudyLayout.setOnClickListener(this);
        tuiJianRoot = (LinearLayout) findViewById(R.id.laoyu_tuijian_root);
        // Posted so the layout params exist once the view is attached. The strip is forced to
        // screen width while its height is animated separately.
        tuiJianRoot.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tuiJianRoot.getLayoutParams();
                layoutParams.width = CommonUtils.getScreenSize()[0];
                tuiJianRoot.setLayoutParams(layoutParams);
            }
        });
        tuiJianRecycler = (BetterRecyclerView) findViewById(R.id.laoyu_tuijian_data);
        scrollbarThumb = findViewById(R.id.vba_scrollbar);
        scrollbarLayout = (FrameLayout) findViewById(R.id.vba_fl_scrollbar);
        RoundCornerDrawable scrollbarLayoutBg = new RoundCornerDrawable(Color.parseColor("#4DFFFFFF"));
        RoundCornerDrawable scrollbarBg = new RoundCornerDrawable(Color.parseColor("#B3FFFFFF"));
        scrollbarLayout.setBackground(scrollbarLayoutBg);
        scrollbarThumb.setBackground(scrollbarBg);

        progressLayout = (FrameLayout) findViewById(R.id.study_progress_root);
        progressCertImage = (ImageView) findViewById(R.id.study_progress_zhengshu);
        progressTextRoot = (LinearLayout) findViewById(R.id.study_progress_tv_root);
        progressText = (TextView) findViewById(R.id.study_progress_tv);
        progressBar = (ProgressBar) findViewById(R.id.study_progress_progress);
        progressCertImage.setOnClickListener(this);

        // Both requests carry the albumId from the start. Later calls only change
        // playAuthRequest.videoId per course.
        detailRequest = new GetVideoAudioDetailData();
        detailRequest.albumId = albumId;
        playAuthRequest = new GetVideoPlayAuthRequest();
        playAuthRequest.albumId = albumId;
        // A background-priority thread whose looper backs uiHandler. onDestroy quits it.
        laoYuThread = new HandlerThread("laoyulession", Process.THREAD_PRIORITY_BACKGROUND);
        laoYuThread.start();
        uiHandler = new HandlerHolder.WeakHandler(laoYuThread.getLooper(), this);
        // The empty view wraps the whole content view. Its refresh button runs loadAlbumDetail
        // again, which is the only retry path after a failed detail load.
        emptyView = new EmptyView(this);
        emptyView.wrapView(findViewById(android.R.id.content));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View emptyView) {
                if (emptyView.getId() == R.id.empty_ll_refresh_layout) {
                    loadAlbumDetail();
                }
            }
        });

        // Starts the chain of loads that fills the page. The download and broadcast registrations
        // made here are undone in onDestroy.
        loadAlbumDetail();
        VideoDownloadManager.getInstance().addStateListener(this);
        MusicDownloadManager.getInstance().addListener(this);
        registerActionReceiver();
    }

    /**
     * Each time the base class opens the current music, the TuiJian strip is collapsed and
     * reloaded for the now-selected course.
     */
    @Override
    public void openCurrentMusic() {
        super.openCurrentMusic();
        reloadTuiJian();
    }

    /**
     * Creates the strip animators on first use, or ends any that are still running, then posts a
     * collapse-and-reload. When a collapse animation ends, loadTuiJianData runs through the shared
     * listener. When the strip is already at height 0, the data loads at once.
     */
    private void reloadTuiJian() {
        if (EmptyUtils.isEmpty(tuiJianExpandAnim)) {
            // ObjectAnimator sets "TuiJianHeight" by reflection through setTuiJianHeight, so that
            // method must stay public with exactly that name. The expand waits 2000ms before it
            // starts.
            tuiJianExpandAnim = ObjectAnimator.ofInt(StudyAudioVideoActivity.this, "TuiJianHeight", 0, tuiJianHeight);
            tuiJianExpandAnim.setDuration(300);
            tuiJianExpandAnim.setStartDelay(2000);
        } else {
            // Ending a running animator jumps it to its final value. The collapse posted below
            // therefore starts from a settled height.
            if (tuiJianExpandAnim.isRunning()) {
                tuiJianExpandAnim.end();
            }
        }
        if (EmptyUtils.isEmpty(tuiJianCollapseAnim)) {
            // One listener is shared by both collapse animators. Collapsing from either full or
            // peek height ends in a reload for the current course.
            tuiJianAnimListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    loadTuiJianData();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
            tuiJianCollapseAnim = ObjectAnimator.ofInt(StudyAudioVideoActivity.this, "TuiJianHeight", tuiJianHeight, 0);
            tuiJianCollapseAnim.setDuration(300);
            tuiJianCollapseAnim.addListener(tuiJianAnimListener);
        } else {
            if (tuiJianCollapseAnim.isRunning()) {
                tuiJianCollapseAnim.end();
            }
        }
        if (EmptyUtils.isEmpty(tuiJianPeekAnim)) {
            tuiJianPeekAnim = ObjectAnimator.ofInt(StudyAudioVideoActivity.this, "TuiJianHeight", 0, peekHeight);
            tuiJianPeekAnim.setDuration(300);
            tuiJianPeekAnim.setStartDelay(2000);
        } else {
            if (tuiJianPeekAnim.isRunning()) {
                tuiJianPeekAnim.end();
            }
        }
        if (EmptyUtils.isEmpty(tuiJianPeekCollapseAnim)) {
            tuiJianPeekCollapseAnim = ObjectAnimator.ofInt(StudyAudioVideoActivity.this, "TuiJianHeight", peekHeight, 0);
            tuiJianPeekCollapseAnim.setDuration(300);
            tuiJianPeekCollapseAnim.addListener(tuiJianAnimListener);
        } else {
            if (tuiJianPeekCollapseAnim.isRunning()) {
                tuiJianPeekCollapseAnim.end();
            }
        }
        // Posted so the strip's measured height is known. The player's recommend listener is
        // cleared first so the recommend dialog cannot open with stale data during the reload.
        tuiJianRoot.post(new Runnable() {
            @Override
            public void run() {
                ((AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer()).setLaoYuTuijianListener(null);
                if (tuiJianRoot.getHeight() == 0) {
                    loadTuiJianData();
                } else if (scrollbarLayout.isShown()) {
                    tuiJianCollapseAnim.start();
                } else {
                    tuiJianPeekCollapseAnim.start();
                }
            }
        });
    }

    /**
     * Serves from laoYuTuiJianDataCache when the selected course is cached; otherwise it requests
     * the banner list for selectCourseId.
     */
    private void loadTuiJianData() {
        if (laoYuTuiJianDataCache.containsKey(selectCourseId)) {
            showTuiJianData(laoYuTuiJianDataCache.get(selectCourseId));
        } else {
            GetLaoYuTuiJianData getLaoYuTuiJianData = new GetLaoYuTuiJianData();
            getLaoYuTuiJianData.courseId = selectCourseId;
            addRequest(RequestApi.getInstance().getRecommendBanner(getLaoYuTuiJianData, new BaseRequest.BaseResponseListener<GetLaoYuTuiJianData
                    .GetLaoYuTuiJianResponse>() {
                @Override
                public void onResponse(BaseRequestData request, int result, String errorMsg, BaseResponse<GetLaoYuTuiJianData
                        .GetLaoYuTuiJianResponse> response) {
                    if (result == 0) {
                        // A response is used only when it is for the course still selected. A
                        // reply for a course the user has moved away from is neither cached nor
                        // shown.
                        if (((GetLaoYuTuiJianData) request).courseId == selectCourseId) {
                            final GetLaoYuTuiJianData.GetLaoYuTuiJianResponse resp = response.data;
                            laoYuTuiJianDataCache.put(selectCourseId, resp);
                            // The strip is built on mHandler, not inside the response callback.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTuiJianData(resp);
                                }
                            });
                        }
                    }
                }
            }));
        }
    }

    /**
     * Fills the horizontal strip with the recommendations, wires item clicks and the scrollbar,
     * then expands the strip to full or peek height after layout. It also gives the player a
     * listener that opens the recommend dialog.
     */
    private void showTuiJianData(GetLaoYuTuiJianData.GetLaoYuTuiJianResponse resp) {
        // With no response or an empty list nothing is built, and the strip stays collapsed from
        // the earlier reload.
        if (EmptyUtils.isEmpty(resp) || EmptyUtils.isEmpty(resp.list)) {
            return;
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        tuiJianRecycler.setLayoutManager(gridLayoutManager);
        final LaoYuTuiJianAdapter laoYuTuiJianAdapter = new LaoYuTuiJianAdapter(0);
        tuiJianRecycler.setAdapter(laoYuTuiJianAdapter);
        laoYuTuiJianAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, long id) {
                // In video mode, when the player's current state is 2, the mode button is clicked
                // first, which moves to audio before navigating. Other states navigate directly.
                if (playMode == 0) {
                    if (EmptyUtils.isNotEmpty(top_laoyu_video_mode.getCurrentPlayer()) && 2 == top_laoyu_video_mode.getCurrentPlayer().getCurrentState()) {
                        asav_ll_change_play_mode.performClick();
                    }
                }
                GetLaoYuTuiJianData.GetLaoYuTuiJianResponse.LaoYuTuiJianBean bean = (GetLaoYuTuiJianData.GetLaoYuTuiJianResponse
                        .LaoYuTuiJianBean) laoYuTuiJianAdapter.getItem(position);
                HashMap<String, Object> map = new HashMap<>();
                map.put("targetName", bean.targetName);
                map.put("title", bean.title);
                CommonUtils.navigateByType(StudyAudioVideoActivity.this, bean.targetId, bean.targetType, map);
            }
        });
        laoYuTuiJianAdapter.setItems(resp.list);
        tuiJianRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateTuiJianScrollbar();
            }
        });
        // Posted so the recycler has laid out its items and its scroll range is known. The
        // scrollbar visibility then decides between the full expand and the peek expand.
        tuiJianRecycler.post(new Runnable() {
            @Override
            public void run() {
                updateTuiJianScrollbar();
                if (scrollbarLayout.isShown()) {
                    tuiJianExpandAnim.start();
                } else {
                    tuiJianPeekAnim.start();
                }
            }
        });
        ((AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer()).setLaoYuTuijianListener(new LaoYuRecommendListener() {
            @Override
            public void showRecommendDialog() {
                //打开相关推荐弹窗
                new RecommendDialog(StudyAudioVideoActivity.this, (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer())
                        .showRecommend();
            }

            @Override
            public void dismissRecommendDialog() {
                RecommendDialog.dismissDialog();
            }

            @Override
            public boolean isRecommendDialogShowing() {
                return RecommendDialog.isDialogShowing();
            }
        });
    }

    /**
     * The strip animators call this setter by reflection with each animated height.
     */
    public void setTuiJianHeight(int height) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tuiJianRoot.getLayoutParams();
        layoutParams.height = height;
        tuiJianRoot.setLayoutParams(layoutParams);
    }

    /**
     * Sizes and places the thumb inside a 48dp track in proportion to the recycler's scroll. With
     * a 144px track, range 1000, extent 400 and offset 300, the thumb is 57px wide at a 43px left
     * margin. The track is hidden when everything fits.
     */
    private void updateTuiJianScrollbar() {
        int totalWidth = CommonUtils.dpToPx(48f);
        int scrollRange = tuiJianRecycler.computeHorizontalScrollRange();
        // Before layout the range is 0; returning here avoids dividing by zero below.
        if (scrollRange == 0) {
            return;
        }
        int extent = tuiJianRecycler.computeHorizontalScrollExtent();
        if (scrollRange == extent) {
            scrollbarLayout.setVisibility(View.GONE);
        } else {
            scrollbarLayout.setVisibility(View.VISIBLE);
        }
        int offset = tuiJianRecycler.computeHorizontalScrollOffset();
        int width = totalWidth * extent / scrollRange;
        int left = totalWidth * offset / scrollRange;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) scrollbarThumb.getLayoutParams();
        layoutParams.width = width;
        layoutParams.leftMargin = left;
        scrollbarThumb.setLayoutParams(layoutParams);
    }

    /**
     * Keeps downloadingFileSizes and the badge in step with video download state changes for this
     * album. A finished or stopped download is removed, then either the panel and list refresh, or
     * the panel's buttons are reset.
     */
    @Override
    public void onDownloadStateUpdate(VideoDownloadInfo downloadInfo) {
        // Only events with album type 10 that belong to this album are handled. Anything else is
        // ignored.
        if (downloadInfo.getAlbumType() == 10 && downloadInfo.getAlbumId() == albumId) {
            VideoDownloadInfo.DownloadState downloadState = downloadInfo.getDownloadState();
            if (downloadInfo.isInDownloadingList()) {
                downloadingFileSizes.put(downloadInfo.getVideoId(), downloadInfo.getFileSize());
                onDownloadingInfosUpdate();
                if (downloadPanel != null) {
                    downloadPanel.setStorageText(downloadingFileSizes, audioDownloadingInfos);
                }
            } else if (downloadingFileSizes.get(downloadInfo.getVideoId()) != null && downloadingFileSizes
                    .get(downloadInfo.getVideoId()) > 0) {
                downloadingFileSizes.remove(downloadInfo.getVideoId());
                onDownloadingInfosUpdate();
                if (downloadPanel != null) {
                    downloadPanel.setStorageText(downloadingFileSizes, audioDownloadingInfos);
                }
                if (VideoDownloadInfo.DownloadState.COMPLETED == downloadState) {
                    if (downloadPanel != null) {
                        downloadPanel.refresh(true);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (downloadPanel != null) {
                        downloadPanel.updateButtons(2);
                    }
                }
            }
            // The panel's data is refreshed for every matching event, whichever branch ran above.
            if (downloadPanel != null) {
                downloadPanel.notifyDataChanged();
            }
        }
    }

    /**
     * Puts the empty view into its loading state, then requests the album detail. Success sends
     * message 100 to bind the page and failure sends -100 to show the error state.
     */
    private void loadAlbumDetail() {
        emptyView.setState(3);
        addRequest(RequestApi.getInstance().getVideoAudioDetail(detailRequest,
                new BaseRequest.BaseResponseListener<GetVideoAudioDetailData.GetVideoAudioDetailResponse>() {
                    @Override
                    public void onResponse(BaseRequestData request, int result, String errorMsg,
                                           BaseResponse<GetVideoAudioDetailData.GetVideoAudioDetailResponse> response) {
                        if (result == 0) {
                            detailData = response.data;
                            // The stored audio downloads are read before message 100 is sent, so
                            // initCourseGroups sees them when it seeds the badge counts.
                            savedMusicInfos = AudioDownloadDao.getInstance().getPrestartByAlbum(albumId);
                            mHandler.sendEmptyMessage(100);
                        } else {
                            mHandler.sendEmptyMessage(-100);
                        }
                    }
                }));
    }

    /**
     * Pairs the share list with courses by position across all groups, locked courses included,
     * and maps only unlocked courses. With courses A (unlocked), B (locked), C (unlocked) and two
     * shares, A gets share 0, B is skipped but uses index 1, and C at index 2 gets none.
     */
    private void loadShareList() {
        GetShareListData shareListData = new GetShareListData();
        shareListData.albumId = albumId;
        shareListData.shareType = "MIXED";
        addRequest(RequestApi.getInstance().getShareList(shareListData, new BaseRequest.BaseResponseListener<GetShareListData
                .ShareListResponse>() {

            @Override
            public void onResponse(BaseRequestData request, int result, String errorMsg, BaseResponse<GetShareListData
                    .ShareListResponse> response) {
                if (result == 0 && response != null && response.data != null && response.data.shares != null) {
                    shareCourses = new ArrayList<>();
                    shareListMap = new HashMap<>();
                    if (EmptyUtils.isNotEmpty(response.data.shares)) {
                        firstShareFree = response.data.shares.get(0).isFree;
                    }
                    // Reads detailData.groups. This is safe here because the request is only
                    // started from loadSalesFeature, which runs after a detail response has been
                    // bound.
                    int size = detailData.groups.size();
                    int index = 0;
                    for (int i = 0; i < size; i++) {
                        ArrayList<GetVideoAudioDetailData.AudioVideoCourse> courses = detailData.groups.get(i).courses;
                        for (GetVideoAudioDetailData.AudioVideoCourse course : courses) {
                            if (index < response.data.shares.size() && !course.isLocked) {
                                shareCourses.add(course);
                                shareListMap.put(course.id, response.data.shares.get(index));
                            }
                            index++;
                        }
                    }
                }
            }
        }));
    }

    @SensorsDataInstrumented
    @Override
    public void onClick(View v) {
        // The ids are tested in a nested chain: the try button goes back, the mode button toggles
        // playMode, the back-to-study button scrolls, and the certificate image opens the progress
        // share page.
        int i = v.getId();
        if (i != R.id.asa_try_sign) {
            if (i != R.id.asav_ll_change_play_mode) {
                if (i != R.id.last_study_back_root) {
                    if (i == R.id.study_progress_zhengshu) {
                        ShareStudyProgressActivity.startShareStudyProgressActivity(this, albumId);
                    }
                } else {
                    // Scrolls the selected group to the top with a negative offset of the row
                    // index times 80dp. For course index 3 the group starts 240dp above the top,
                    // which brings that row into view.
                    listView.smoothScrollToPositionFromTop(selectGroupIndex, -selectCourseIndex * CommonUtils.dpToPx(80f), 300);
                    // The smooth scroll lasts 300ms. If the list has not reached the group 350ms
                    // later, it jumps there directly.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listView.getFirstVisiblePosition() != selectGroupIndex) {
                                listView.setSelectionFromTop(selectGroupIndex, -selectCourseIndex * CommonUtils.dpToPx(80f));
                            }
                        }
                    }, 350);
                }
            } else {
                if (playMode == 0) {
                    switchPlayMode(1, true);
                } else {
                    switchPlayMode(0, true);
                }
            }
        } else {
            // The try-study button only leaves the page, through the same path as the system back
            // key.
            onBackPressed();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Sets playMode, updates the label through message 101 and tells the player whether it is in
     * audio mode. When the user asked for the switch, playback also moves between video and the
     * audio service. A user request for the mode already active does nothing.
     */
    private void switchPlayMode(final int mode, boolean fromUser) {
        if (playMode == mode && fromUser) {
            return;
        }
        playMode = mode;
        mHandler.sendEmptyMessage(101);
        AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
        if (playMode == 1) {
            if (EmptyUtils.isNotEmpty(laoYuVideoPlayer)) {
                laoYuVideoPlayer.setAudioMode(true, false);
            }
        } else if (playMode == 0) {
            if (EmptyUtils.isNotEmpty(laoYuVideoPlayer)) {
                laoYuVideoPlayer.setAudioMode(false, false);
            }
        }
        // Calls with fromUser false, as from bindAlbumDetail, only sync the player and label
        // without moving playback.
        if (fromUser) {
            if (playMode == 1) {
                switchToAudioPlayback();
            } else if (playMode == 0) {
                switchToVideoPlayback();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Acts only when the audio service's current item is the selected course. If that audio is
     * playing, the video takes over with autoPlay set to !needResume. Otherwise the audio is
     * stopped and needResume is reset to true.
     */
    private void switchToVideoPlayback() {
        final GetVideoAudioDetailData.AudioVideoCourse course = courseMap.get(selectCourseId);
        if (EmptyUtils.isNotEmpty(course)) {
            MusicInfo currentData = AudioServiceClient.getCurrentMusicInfo();
            if (EmptyUtils.isNotEmpty(currentData) && currentData.courseId == course.id) {
                // needResume becomes true when the audio service plays a downloaded file.
                // videoModePlayLogic then gets autoPlay false, and case 102 sets
                // setStartAfterPrepared(true).
                needResume = AudioServiceClient.isPlayingDownloadedFile();
                if (CommonUtils.isCurrentAudioPlaying(course.audio.url, course.audio.courseId)) {
                    videoModePlayLogic(course, !needResume);
                } else {
                    stopAudioPlayback();
                    needResume = true;
                }
            }
        }
    }

    /**
     * Acts only when the player still holds the selected course's video. It releases the
     * fullscreen controller, clears the player's audio info and starts the unlocked-course audio
     * list at this course.
     */
    private void switchToAudioPlayback() {
        final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
        final GetVideoAudioDetailData.AudioVideoCourse course = courseMap.get(selectCourseId);
        if (CommonUtils.isSameVideo(laoYuVideoPlayer, course.videoId, course.id)) {
            final int currentState = laoYuVideoPlayer.getCurrentState();
            AliVideoFullController.cancelTimer();
            AliVideoFullController.release();
            laoYuVideoPlayer.clearAudioInfo();
            // When the player's state was 5, or playback was not meant to resume, the audio
            // service is told to lock while preparing instead of playing at once.
            if (5 == currentState || !needResume) {
                AudioServiceClient.setPreparingLocked(true);
            }
            AudioServiceClient.playList(musicInfoArrayList, getPlayPos(musicInfoArrayList, selectCourseId));
        }
    }

    /**
     * Called from handleMessage for message 101. Any playMode other than 0 or 1 leaves the icon
     * and text unchanged.
     */
    private void updatePlayModeView() {
        if (playMode == 1) {
            playModeImage.setImageResource(R.drawable.icon_av_tab_video_select);
            playModeText.setText("返回视频模式");
        } else if (playMode == 0) {
            playModeImage.setImageResource(R.drawable.icon_av_tab_audio_select);
            playModeText.setText("切换音频模式");
        }
    }

    /**
     * The badge shows the sum of tracked video and audio downloads; two videos and one audio show
     * "3". When both maps are empty, the badge turns INVISIBLE and keeps its space.
     */
    public void onDownloadingInfosUpdate() {
        if (downloadingFileSizes.size() > 0 || audioDownloadingInfos.size() > 0) {
            String countStr = String.valueOf(downloadingFileSizes.size() + audioDownloadingInfos.size());
            downloadCount.setText(countStr);
            downloadCount.setVisibility(View.VISIBLE);
        } else {
            downloadCount.setVisibility(View.INVISIBLE);
        }
        if (downloadPanel != null) {
            downloadPanel.updateCounts(audioDownloadingInfos.size(), downloadingFileSizes.size());
        }
    }

    /**
     * Replays the selected course in the current mode. Audio restarts the unlocked-course list at
     * this course, and video reloads its play auth without auto play.
     */
    private void replayCurrentCourse() {
        GetVideoAudioDetailData.AudioVideoCourse course = courseMap.get(selectCourseId);
        if (EmptyUtils.isNotEmpty(course)) {
            if (playMode == 1) {
                AudioServiceClient.playList(musicInfoArrayList, getPlayPos(musicInfoArrayList, selectCourseId));
            } else if (playMode == 0) {
                videoModePlayLogic(course, false);
            }
        }
    }

    /**
     * Runs on message 100 after a detail load succeeds. It sets the title and try bar, adds the
     * bottom-line footer, builds the course indexes, prepares the player, fills the list, applies
     * the chosen mode and starts the sales-feature chain.
     */
    private void bindAlbumDetail() {
        if (EmptyUtils.isEmpty(detailData)) {
            return;
        }
        isTry = detailData.showFreeTip;
        if (isTry) {
            titleText.setText("试学课程");
            tryRoot.setVisibility(View.VISIBLE);
        } else {
            titleText.setText("课程列表");
            tryRoot.setVisibility(View.GONE);
        }
        View footerView = View.inflate(StudyAudioVideoActivity.this, R.layout.bottom_dixian_footer, null);
        final TextView dxLine = (TextView) footerView.findViewById(R.id.saff_tv_footer);
        listView.addFooterView(footerView);
        dxLine.setMaxWidth(CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(120f));
        if (EmptyUtils.isEmpty(detailData.showTip)) {
            // A default bottom-line text is used when the detail has no showTip.
            dxLine.setText("我是有底线的");
        } else {
            dxLine.setText(detailData.showTip);
        }

        // Must run before the player setup below, which needs courseMap and selectCourseId.
        initCourseGroups();

        final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
        if (EmptyUtils.isNotEmpty(laoYuVideoPlayer)) {
            final GetVideoAudioDetailData.AudioVideoCourse course = courseMap.get(selectCourseId);
            VideoPlayerSettingBean settingBean = new VideoPlayerSettingBean();
            settingBean.url = detailData.coverUrl;
            // With no selected course, for example when the first course is locked, the player
            // cover falls back to the album's shareUrl.
            settingBean.cover = EmptyUtils.isEmpty(course) ? detailData.shareUrl : course.audio.cover;
            settingBean.haveAudioFile = true;
            settingBean.isTouchWiget = true;
            settingBean.isTouchWigetFull = true;
            CommonUtils.applyPlayerSetting(laoYuVideoPlayer, settingBean);
            GetVideoAudioDetailData.AudioVideoCourse markedCourse = courseMap.get(detailData.markedCourseId);
            if (EmptyUtils.isNotEmpty(markedCourse)) {
                laoYuVideoPlayer.setLastResumeText(markedCourse.title);
            }
            laoYuVideoPlayer.setVideoBean(null, false);
            bindAudioVideoModeListener(laoYuVideoPlayer);
            laoYuVideoPlayer.setAliUpdateCompleteUiListener(new PlayerCompletionListener() {

                @Override
                public UpdateCompleteBean getCompleteBean() {
                    return null;
                }

                @Override
                public void onBuyClick() {

                }

                @Override
                public void onPlayNext() {

                }

                @Override
                public void onShareClick() {
                    shareCurrentCourse();
                }

                @Override
                public void onComplete() {

                }
            });
            laoYuVideoPlayer.setVideoAllCallBack(new NoOpVideoListener() {
                @Override
                public void onReplayClick(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                    super.onReplayClick(listBean, objects);
                    replayCurrentCourse();
                }
            });
        }
        adapter.setResponse(detailData);
        adapter.setExpandable(detailData.groups.size() > 1);
        adapter.replaceAllItems(detailData.groups);
        // Delayed 300ms so the list has laid out the new groups before it jumps to the selected
        // group and row. The row offset is 80dp per course, as in onClick.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelectionFromTop(selectGroupIndex, -selectCourseIndex * CommonUtils.dpToPx(80f));
            }
        }, 300);
        // Re-applies the mode that initCourseGroups chose, which is 1 when the audio service
        // already plays a course of this album, without moving playback.
        switchPlayMode(playMode, false);
        refreshCurrentMusic();
        // The strip is loaded here only in audio mode. In video mode, onVideoChanged reloads it
        // once a video is set.
        if (playMode == 1) {
            reloadTuiJian();
        }
        // Fetches the sales feature, share list and PDF list. The bottom buttons are built when
        // the PDF request finishes.
        loadSalesFeature();
    }

    /**
     * Message codes used in this class: 100 binds the detail, -100 shows load failure, 101 updates
     * the mode label, 102 loads the current course into the player, 107 builds the bottom buttons,
     * 5 plays or toggles audio for the selected course, and 108 refreshes marked counts.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                bindAlbumDetail();
                break;
            case 101:
                updatePlayModeView();
                break;
            case 102:
                //videoModePlayLogic
                if (EmptyUtils.isNotEmpty(currentCourse)) {
                    final boolean autoPlay = (boolean) msg.obj;
                    // Copies the course's video id, play auth, titles and audio URL into the bean
                    // the player uses. The lastOp fields describe this album for the player.
                    GetVideoDetailData.VideoDetail.ListBean detail = new GetVideoDetailData.VideoDetail.ListBean();
                    detail.videoId = currentCourse.videoId;
                    detail.playAuth = currentCourse.playAuth;
                    detail.audioCourseId = currentCourse.id;
                    detail.audioLaoYualbumTitle = currentCourse.audio.albumTitle;
                    detail.audioLaoYucourseTitle = currentCourse.audio.courseTitle;
                    detail.lastOpSubTitle = currentCourse.audio.albumTitle;
                    detail.lastOpTitle = currentCourse.audio.courseTitle;
                    detail.audioLaoYuUrl = currentCourse.audio.url;
                    detail.lastOpType = "VIDEOAUDIO";
                    detail.lastOpCover = detailData.shareUrl;
                    detail.lastOpId = albumId;

                    final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
                    if (EmptyUtils.isNotEmpty(laoYuVideoPlayer)) {
                        VideoPlayerSettingBean settingBean = new VideoPlayerSettingBean();
                        settingBean.url = detailData.coverUrl;
                        settingBean.cover = currentCourse.audio.cover;
                        settingBean.haveAudioFile = true;
                        settingBean.isTouchWiget = true;
                        settingBean.isTouchWigetFull = true;
                        CommonUtils.applyPlayerSetting(laoYuVideoPlayer, settingBean);
                        // The player starts after preparing when autoPlay is false, and waits when
                        // it is true.
                        laoYuVideoPlayer.setStartAfterPrepared(!autoPlay);
                        laoYuVideoPlayer.setVideoBean(detail, true);
                        bindAudioVideoModeListener(laoYuVideoPlayer);
                        laoYuVideoPlayer.setAliUpdateCompleteUiListener(new PlayerCompletionListener() {

                            @Override
                            public UpdateCompleteBean getCompleteBean() {
                                // The finish check uses the position after the selected id in
                                // courseIds. With ids [11, 12, 13] and 13 selected, index 3 is not
                                // below size 3, so this is the last course.
                                int index = courseIds.indexOf(selectCourseId) + 1;
                                boolean isFinish = index >= courseIds.size();
                                UpdateCompleteBean updateCompleteBean = new UpdateCompleteBean();
                                updateCompleteBean.isLastIndex = isFinish;
                                updateCompleteBean.isHasBought = true;
                                return updateCompleteBean;
                            }

                            @Override
                            public void onBuyClick() {

                            }

                            @Override
                            public void onPlayNext() {
                                // Plays the course whose id follows the selected one in courseIds,
                                // the unlocked courses in list order, without auto play.
                                int index = courseIds.indexOf(selectCourseId) + 1;
                                GetVideoAudioDetailData.AudioVideoCourse nextCourse = courseMap.get(courseIds.get(index));
                                if (EmptyUtils.isNotEmpty(nextCourse)) {
                                    videoModePlayLogic(nextCourse, false);
                                }
                            }

                            @Override
                            public void onShareClick() {
                                shareCurrentCourse();
                            }

                            @Override
                            public void onComplete() {
                                // When the video completes in PiP, the page finishes instead of
                                // showing completion UI.
                                if (inPipMode) {
                                    finish();
                                }
                            }
                        });
                        laoYuVideoPlayer.setAliPiPListener(new PiPListener() {
                            @Override
                            public void onRequestPiP() {
                                startFloatWindow();
                            }
                        });
                        laoYuVideoPlayer.setVideoAllCallBack(new NoOpVideoListener() {

                            // Each video change refreshes the list highlight and reloads the
                            // TuiJian strip for the new course.
                            @Override
                            public void onVideoChanged(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                refreshCourseList();
                                reloadTuiJian();
                            }

                            @Override
                            public void onEnterFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onEnterFullscreen(listBean, objects);
                                // objects[0] is the player instance used for fullscreen, and the
                                // lock tip helper is built on it. The helper is turned on unless
                                // the user has locked the player.
                                setupVideoLockHelper((AliLaoYuVideoPlayer) objects[0]);
                                enableAudioLock();
                            }

                            @Override
                            public void onPrepared(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                // Also broadcasts the start-study action with this course and
                                // album. StudyActionReceiver on this page receives it and moves
                                // the marked course to the one now playing.
                                needResume = true;
                                refreshCourseList();
                                UserSessionManager.getInstance().postLaoYuMixedMark(currentCourse.id, "START");
                                Intent intent_start_study = new Intent();
                                intent_start_study.setAction("com.welrovex.danke.startstudy");
                                intent_start_study.putExtra("type", "LAOYU");
                                intent_start_study.putExtra("courseId", currentCourse.id);
                                intent_start_study.putExtra("albumId", albumId);
                                sendBroadcast(intent_start_study);
                            }

                            @Override
                            public void onClickPause(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                refreshCourseList();
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoPlayTime(false, "视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                }
                            }

                            @Override
                            public void onClickPauseFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                refreshCourseList();
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoPlayTime(false, "视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                }
                            }

                            @Override
                            public void onClickResume(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                needResume = true;
                                refreshCourseList();
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoPlayTime(true, "视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                }
                                // Each resume, normal or fullscreen, uploads a study record for
                                // currentCourse.
                                uploadStudyRecord();
                            }

                            @Override
                            public void onClickResumeFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                needResume = true;
                                refreshCourseList();
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoPlayTime(true, "视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                }
                                uploadStudyRecord();
                            }

                            @Override
                            public void onAutoComplete(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                releaseAudioLock();
                                refreshCourseList();
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoPlayTime(false, "视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                    AnalyticsTracker.trackVideoEnd("视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                }
                                // Marks the release that follows as part of normal completion, so
                                // onPlayStopped does not finish the page while in PiP.
                                // onPlayStopped clears the mark again.
                                pipClosing = true;
                            }

                            @Override
                            public void onPlayError(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                releaseAudioLock();
                                refreshCourseList();
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoPlayTime(false, "视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                }
                                if (inPipMode) {
                                    finish();
                                }
                            }

                            @Override
                            public void onPlayStopped(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onPlayStopped(listBean, objects);
                                releaseAudioLock();
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoPlayTime(false, "视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                }
                                if (inPipMode && !pipClosing) {
                                    finish();
                                }
                                pipClosing = false;
                            }

                            @Override
                            public void onStateChanged(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onStateChanged(listBean, objects);
                                // Every player state change rebuilds the PiP action, so its button
                                // swaps between play and pause. updatePipActions returns at once
                                // outside PiP.
                                updatePipActions();
                            }

                            @Override
                            public void onSeek(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onSeek(listBean, objects);
                                // objects[1] and objects[2] are the seek start and end positions.
                                // A seek from 30000 to 90000 is tracked as forward, and equal
                                // positions count as backward.
                                int from = (int) objects[1];
                                int to = (int) objects[2];
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoFastForward("视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle,
                                            from, to > from ? "快进" : "回退");
                                }
                            }

                            @Override
                            public void onSeekFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onSeekFullscreen(listBean, objects);
                                int from = (int) objects[1];
                                int to = (int) objects[2];
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackVideoFastForward("视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle,
                                            from, to > from ? "快进" : "回退");
                                }
                            }

                            @Override
                            public void onClickStartIcon(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onClickStartIcon(listBean, objects);
                                if (EmptyUtils.isNotEmpty(listBean)) {
                                    AnalyticsTracker.trackCourseLearnOrTry(albumId, seriesId, packageId, listBean.audioCourseId, listBean.audioLaoYualbumTitle, isTry);
                                    AnalyticsTracker.trackVideoPlayTime(true, "视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                    AnalyticsTracker.trackVideoPlay("视频", listBean.audioLaoYualbumTitle, listBean.audioLaoYucourseTitle);
                                }
                            }

                            @Override
                            public void onReplayClick(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onReplayClick(listBean, objects);
                                // A replay with a list bean is left to the player. Without one,
                                // the selected course is loaded again in the current mode.
                                if (EmptyUtils.isEmpty(listBean)) {
                                    replayCurrentCourse();
                                }
                            }

                            @Override
                            public void onQuitFullscreen(GetVideoDetailData.VideoDetail.ListBean listBean, Object... objects) {
                                super.onQuitFullscreen(listBean, objects);
                                // Leaving fullscreen drops the user's lock, and the lock tip
                                // helper is turned back on.
                                if (isLockedByUser) {
                                    isLockedByUser = false;
                                    if (lockHelper != null) {
                                        lockHelper.setEnabled(true);
                                    }
                                }
                            }
                        });
                        laoYuVideoPlayer.setAliSelectWorkListener(new SelectWorkListener() {
                            @Override
                            public void showPlaylist() {
                                new PlaylistDialog(StudyAudioVideoActivity.this, (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer())
                                        .showPlaylist();
                            }

                            @Override
                            public void dismissPlaylist() {
                                PlaylistDialog.dismissDialog();
                            }

                            @Override
                            public boolean isPlaylistShowing() {
                                return PlaylistDialog.isDialogShowing();
                            }
                        });
                        laoYuVideoPlayer.setLockClickListener(new LockClickListener() {
                            @Override
                            public void onLockClick(View view, boolean nextState) {
                                // The lock tip helper runs only while the player is unlocked, so
                                // it is off as soon as the user locks.
                                isLockedByUser = nextState;
                                if (lockHelper != null) {
                                    lockHelper.setEnabled(!nextState);
                                }
                            }
                        });
                        laoYuVideoPlayer.onNeedLoginCheck(false);
                    }
                }
                break;
            // Sent once the PDF request finishes, successful or not. The buttons are built and the
            // empty view leaves its loading state.
            case 107:
                updateBottomButtons();
                emptyView.setState(2);
                break;
            // The detail request failed. The empty view shows its error state, and its refresh
            // button retries.
            case -100:
                emptyView.setState(4);
                break;
            // The code that onAudioPlayClick sends. If the selected course's audio is current,
            // playback is toggled when the queue has items; otherwise the unlocked audio list is
            // started at this course.
            case 5:
                final GetVideoAudioDetailData.AudioVideoCourse course = courseMap.get(selectCourseId);
                if (EmptyUtils.isNotEmpty(course)) {
                    if (CommonUtils.isCurrentAudioPlaying(course.audio.url, course.audio.courseId)) {
                        if (AudioServiceClient.getQueueSize() != 0) {
                            AudioServiceClient.togglePlayback();
                        }
                    } else {
                        if (EmptyUtils.isNotEmpty(musicInfoArrayList)) {
                            AudioServiceClient.playList(musicInfoArrayList, getPlayPos(musicInfoArrayList, selectCourseId));
                        }
                    }
                }
                break;
            case 108:
                refreshMarkedCount(0, true);
                break;
            default:
                break;
        }
    }

    private void refreshMarkedCount(int offset, boolean changeAll) {
    }


    /**
     * Uploads a MIXED study record for this album. courseId is set only when a course is loading
     * or playing.
     */
    private void uploadStudyRecord() {
        GetStudyRecordUploadData uploadData = new GetStudyRecordUploadData();
        uploadData.targetType = "MIXED";
        uploadData.albumId = albumId;
        if (EmptyUtils.isNotEmpty(currentCourse)) {
            uploadData.courseId = currentCourse.id;
        }
        UserSessionManager.getInstance().uploadStudyRecord(uploadData);
    }

    /**
     * Builds the course indexes from detailData.groups and picks the initial selection. Unlocked
     * courses go into courseMap, courseIds, allCourses and musicInfoArrayList; every course goes
     * into the per-group id lists and LaoYuSelectFullList. Ends by refreshing the download badge.
     */
    private void initCourseGroups() {
        ArrayList<GetVideoAudioDetailData.CourseGroup> groups = detailData.groups;
        if (EmptyUtils.isEmpty(groups)) {
            return;
        }

        // Uses the same id FileDownloader derives from URL and target path, so these keys match
        // the ones update adds and removes.
        if (EmptyUtils.isNotEmpty(savedMusicInfos)) {
            for (int i = 0; i < savedMusicInfos.size(); i++) {
                MusicInfo musicInfo = savedMusicInfos.get(i);
                File file = FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId);
                final int downloadID = FileDownloadUtils.generateId(musicInfo.url, file.getAbsolutePath());
                audioDownloadingInfos.put(String.valueOf(downloadID), new Long(musicInfo.size));
            }
        }

        boolean hasSelectedCourse = false;
        for (int i = 0; i < groups.size(); i++) {
            GetVideoAudioDetailData.CourseGroup group = groups.get(i);
            ArrayList<GetVideoAudioDetailData.AudioVideoCourse> courses = group.courses;
            if (EmptyUtils.isEmpty(courses)) {
                continue;
            }
            ArrayList<Long> list = new ArrayList<>();
            for (int j = 0; j < courses.size(); j++) {
                final GetVideoAudioDetailData.AudioVideoCourse course = courses.get(j);
                // Locked courses get no group or course index and are left out of the playable
                // lists and courseMap.
                if (!course.isLocked) {
                    course.groupIndex = i;
                    course.groupTitle = group.title;
                    course.courseIndex = j;
                    musicInfoArrayList.add(course.audio);

                    courseMap.put(course.id, course);
                    courseIds.add(course.id);
                    allCourses.add(course);
                    // Videos of this album that are already downloading are counted at once with
                    // the size VideoDownloadManager holds.
                    if (VideoDownloadManager.getInstance().isVideoDownloading(course.videoId)) {
                        downloadingFileSizes.put(course.videoId, VideoDownloadManager.getInstance().downloadingInfos.get(course.videoId).getFileSize());
                    }
                }
                // These audio flags are set on every course, locked ones included.
                course.audio.isOnlyAudio = detailData.onlyVideo;
                course.audio.albumType = "LAOYU";
                list.add(course.id);
                LaoYuSelectFullList.add(course);
                // First choice is the unlocked course whose audio (same URL, case-insensitive, and
                // same course id) is the audio service's current item. It also switches the page
                // to audio mode.
                if (!hasSelectedCourse && AudioServiceClient.getQueueSize() != 0 && EmptyUtils.isNotEmpty(AudioServiceClient.getCurrentMusicInfo())
                        && !course.isLocked) {
                    if (EmptyUtils.isNotEmpty(course.audio)
                            && AudioServiceClient.getCurrentMusicInfo().url.equalsIgnoreCase(course.audio.url)
                            && AudioServiceClient.getCurrentMusicInfo().courseId == course.audio.courseId
                    ) {
                        playMode = 1;
                        selectCourseId = course.id;
                        group.isExpand = true;
                        selectGroupIndex = i;
                        selectCourseIndex = j;
                        hasSelectedCourse = true;
                        // Once the playing course is chosen, the marked-course check below is
                        // skipped for it.
                        continue;
                    }
                }
                // Second choice is the server's marked course, if unlocked, and only when no
                // playing course was found before it in list order.
                if (!hasSelectedCourse && course.id == detailData.markedCourseId && !course.isLocked) {
                    selectCourseId = course.id;
                    group.isExpand = true;
                    selectGroupIndex = i;
                    selectCourseIndex = j;
                    hasSelectedCourse = true;
                }
            }
            arrayListSparseArray.put(i, list);
        }

        // With neither match, the first course of the first group is selected if it is unlocked.
        // When it is locked, selectCourseId stays -1.
        if (!hasSelectedCourse) {
            final GetVideoAudioDetailData.CourseGroup group = groups.get(0);
            final ArrayList<GetVideoAudioDetailData.AudioVideoCourse> courses = group.courses;
            if (EmptyUtils.isNotEmpty(courses)) {
                GetVideoAudioDetailData.AudioVideoCourse course = courses.get(0);
                if (!course.isLocked) {
                    selectCourseId = course.id;
                    group.isExpand = true;
                    selectGroupIndex = 0;
                    selectCourseIndex = 0;
                }
            }
        }
        onDownloadingInfosUpdate();
    }

    /**
     * Hides every bottom element, works out which features exist, and then shows either a single
     * popup (not bought) or the full bottom bar (bought). It runs on message 107 after the sales
     * and PDF loads.
     */
    private void updateBottomButtons() {
        popupLayout.setVisibility(View.GONE);
        bottomRoot.setVisibility(View.GONE);
        maizengLayout.setVisibility(View.GONE);
        groupLayout.setVisibility(View.GONE);
        pdfLayout.setVisibility(View.GONE);
        inviteLayout.setVisibility(View.GONE);
        classworkLayout.setVisibility(View.GONE);

        // The present counts only when its title, icon and URL are all non-empty. Its badge then
        // drives the red point on the bottom gift button.
        if (salesFeature != null && salesFeature.present != null && !TextUtils.isEmpty(salesFeature.present.title)
                && !TextUtils.isEmpty(salesFeature.present.icon) && !TextUtils.isEmpty(salesFeature.present.url)) {
            hasPresent = true;
            if (salesFeature.present.badge) {
                maizengImage.setVisibility(View.VISIBLE);
            } else {
                maizengImage.setVisibility(View.GONE);
            }
        }

        if (EmptyUtils.isNotEmpty(detailData.serviceGroupURL)) {
            hasGroup = true;
        }

        if (EmptyUtils.isNotEmpty(pdfListData) && EmptyUtils.isNotEmpty(pdfListData.list)) {
            hasPdf = true;
        }

        hasClasswork = salesFeature != null && salesFeature.homework != null;

        hasInvite = salesFeature != null && salesFeature.inviteFriendToLearn;

        // Before purchase only one popup is shown, chosen in this order: present, then class
        // group, then PDF list. With none of them, no popup appears.
        if (!detailData.hasBought) {
            if (hasPresent) {
                popupText.setText(salesFeature.present.title);
                Glide.with(this).load(salesFeature.present.icon).into(popupImage);
                if (salesFeature.present.badge) {
                    popupPointImage.setVisibility(View.VISIBLE);
                } else {
                    popupPointImage.setVisibility(View.GONE);
                }
                popupLayout.setOnClickListener(new View.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(View v) {
                        showInviteFriend();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
                popupLayout.setVisibility(View.VISIBLE);
            } else if (hasGroup) {
                popupText.setText("班级群");
                popupImage.setImageResource(R.drawable.study_bottom_group);
                popupLayout.setOnClickListener(new View.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(View v) {
                        showGroupChat();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
                popupLayout.setVisibility(View.VISIBLE);
            } else if (hasPdf) {
                popupText.setText("课程资料");
                popupImage.setImageResource(R.drawable.study_bottom_pdffile);
                popupLayout.setOnClickListener(new View.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(View v) {
                        showPdfList();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
                popupLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // After purchase the play window keeps a 49dp bottom margin so the bar does not cover
            // it, and layoutPlayWindow applies the new margins.
            minMargins[1] = CommonUtils.dpToPx(49f);
            layoutPlayWindow();
            if (hasPresent) {
                maizengLayout.setVisibility(View.VISIBLE);
                maizengLayout.setOnClickListener(new View.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(View v) {
                        showInviteFriend();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }
            if (hasGroup) {
                groupLayout.setVisibility(View.VISIBLE);
                groupLayout.setOnClickListener(new View.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(View v) {
                        showGroupChat();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }
            if (hasPdf) {
                pdfLayout.setVisibility(View.VISIBLE);
                pdfLayout.setOnClickListener(new View.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(View v) {
                        showPdfList();
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }

            if (hasInvite) {
                inviteLayout.setVisibility(View.VISIBLE);
                inviteLayout.setOnClickListener(new View.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(View v) {
                        // The invite dialog needs the share list. Until loadShareList succeeds, a
                        // tap only records the click.
                        if (shareListMap != null && shareCourses != null) {
                            //邀朋友免费学弹窗
                            InviteFriendDialog inviteFriendDialog =
                                    new InviteFriendDialog<>(StudyAudioVideoActivity.this, shareCourses, shareListMap, detailData.markedCourseId,
                                            detailData.shareUrl, albumId, detailData.title, playMode == 0 ? "VIDEO" : "AUDIO");
                            inviteFriendDialog.show();
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }

            if (hasClasswork) {
                classworkLayout.setVisibility(View.VISIBLE);
                classworkPoint.setVisibility(View.GONE);
                if (salesFeature != null && salesFeature.homework != null && salesFeature.homework.badge) {
                    classworkCorrected.setVisibility(View.VISIBLE);
                } else {
                    classworkCorrected.setVisibility(View.INVISIBLE);
                }
                classworkLayout.setOnClickListener(new View.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(View v) {
                        ClassworkListActivity.actionToClassworkListActivity(StudyAudioVideoActivity.this, albumId);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }

            // The first tap creates the panel with the unlocked courses and their audio. Later
            // taps reopen it. Each tap selects the tab for the current mode and updates the
            // storage text.
            downloadLayout.setOnClickListener(new View.OnClickListener() {
                @SensorsDataInstrumented
                @Override
                public void onClick(View v) {
                    if (downloadPanel == null) {
                        StudyDownloadDialog.CourseShareInfo courseShareInfo = new StudyDownloadDialog.CourseShareInfo(detailData);
                        downloadPanel = new StudyDownloadDialog(StudyAudioVideoActivity.this, courseShareInfo);
                        downloadPanel.setData(allCourses, musicInfoArrayList);
                        downloadPanel.createDialog();
                    } else {
                        downloadPanel.show();
                    }
                    downloadPanel.selectTab(playMode);
                    downloadPanel.setStorageText(downloadingFileSizes, audioDownloadingInfos);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });

            // The course introduction button is hidden only when all five other feature buttons
            // are shown.
            if (hasClasswork && hasGroup && hasPresent && hasPdf && hasInvite) {
                introduceLayout.setVisibility(View.GONE);
            } else {
                introduceLayout.setVisibility(View.VISIBLE);
                introduceLayout.setOnClickListener(new View.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(View v) {
                        CourseDetailActivity.startCourseDetailActivity(StudyAudioVideoActivity.this, albumId);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }

            bottomRoot.setVisibility(View.VISIBLE);
            // Adds a spacer footer so the last rows of the list can scroll clear of the bottom
            // bar.
            addSpaceFooter();
        }
    }

    /**
     * Scrolling up hides the bottom bar once the detail shows the album bought. Before purchase it
     * hides the popup when any popup feature exists.
     */
    @Override
    public void onScrollUp() {
        super.onScrollUp();
        if (detailData == null || detailData.hasBought) {
            //bottom
            if (detailData != null) {
                hideBottomAnimated();
            }
        } else {
            //present
            if (hasPresent || hasGroup || hasPdf) {
                hidePopupAnimated();
            }
        }
    }

    /**
     * Scrolling down shows the bottom bar when bought. Before purchase the popup returns only when
     * a present exists.
     */
    @Override
    public void onScrollDown() {
        super.onScrollDown();
        if (detailData == null || !hasPresent || detailData.hasBought) {
            //bottom
            if (detailData != null && detailData.hasBought) {
                showBottomAnimated();
            }
        } else {
            //present
            if (hasPresent || hasGroup || hasPdf) {
                showPopupAnimated();
            }
        }
    }

    /**
     * Slides the popup off screen and then sets it GONE. It returns when the popup is already
     * GONE, or while the animation kept in popupAnimIn still runs, so repeated scroll events do
     * not restart it.
     */
    private void hidePopupAnimated() {
        if ((EmptyUtils.isNotEmpty(popupAnimIn) && popupAnimIn.isPlaying())
                || popupLayout.getVisibility() == View.GONE) {
            return;
        }
        popupLayout.clearAnimation();
        popupAnimIn = new ExpectAnim()
                .expect(popupLayout)
                .toBe(com.github.florent37.expectanim.core.Expectations.outOfScreen(new int[]{3}))
                .toAnimation()
                .setDuration(300)
                .addEndListener(new com.github.florent37.expectanim.listener.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(ExpectAnim expectAnim) {
                        popupLayout.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * Makes the popup visible at the start of the animation and slides it back to its original
     * position. It returns when the popup is already visible or the animation in popupAnimOut is
     * running.
     */
    private void showPopupAnimated() {
        if ((EmptyUtils.isNotEmpty(popupAnimOut) && popupAnimOut.isPlaying())
                || popupLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        popupAnimOut = new ExpectAnim()
                .expect(popupLayout)
                .toBe(com.github.florent37.expectanim.core.Expectations.atItsOriginalPosition())
                .toAnimation()
                .setDuration(300)
                .addStartListener(new com.github.florent37.expectanim.listener.AnimationStartListener() {
                    @Override
                    public void onAnimationStarted(ExpectAnim expectAnim) {
                        if (popupLayout.getVisibility() != View.VISIBLE) {
                            popupLayout.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .start();
    }

    /**
     * Moves the bottom bar below the content view. A second call while the animation still runs is
     * ignored.
     */
    private void hideBottomAnimated() {
        if (EmptyUtils.isNotEmpty(bottomAnimIn) && bottomAnimIn.isPlaying()) {
            return;
        }
        bottomAnimIn = new ExpectAnim()
                .expect(bottomRoot)
                .toBe(com.github.florent37.expectanim.core.Expectations.belowOf(findViewById(android.R.id.content)))
                .toAnimation()
                .setDuration(300)
                .start();
    }

    /**
     * Returns the bottom bar to its laid-out position and skips calls while that animation still
     * runs.
     */
    private void showBottomAnimated() {
        if (EmptyUtils.isNotEmpty(bottomAnimOut) && bottomAnimOut.isPlaying()) {
            return;
        }
        bottomAnimOut = new ExpectAnim()
                .expect(bottomRoot)
                .toBe(com.github.florent37.expectanim.core.Expectations.atItsOriginalPosition())
                .toAnimation()
                .setDuration(300)
                .start();
    }

    /**
     * Returns the live array, so the 49dp bottom margin set after purchase is seen by the caller.
     */
    @Override
    public int[] getMinMargins() {
        return minMargins;
    }

    /**
     * Only reached from buttons shown when hasPdf is set, which means pdfListData and its list are
     * non-empty.
     */
    private void showPdfList() {
        new PdfListDialog(this, pdfListData.list).showPdfList();
    }

    /**
     * Users without a stored WeChat union id under "last_login" get the bind dialog. Others open
     * the group URL in the in-app browser.
     */
    private void showGroupChat() {
        if (EmptyUtils.isEmpty(SharedPrefsStore.getInstance().getString("last_login", "wxUnionId", ""))) {
            new WxBindDialog(this).show();
        } else {
            CommonBrowseActivity.startCommonBrowseActivity(StudyAudioVideoActivity.this,
                    detailData.serviceGroupURL, "课程班级群");
        }
    }

    /**
     * Logged-in users have the click tracked and then open the present URL. Everyone else is sent
     * to login first.
     */
    private void showInviteFriend() {
        if (UserSessionManager.getInstance().isLoggedIn()) {
            AnalyticsTracker.trackClickBuyGift("课程列表页", detailData.title);
            CommonBrowseActivity.startCommonBrowseActivity(StudyAudioVideoActivity.this, salesFeature.present.url, "赠送好友");
        } else {
            LoginFirstActivity.startLoginFirstActivity(StudyAudioVideoActivity.this);
        }
    }

    /**
     * Connects the player's audio-mode controls to this page: mode buttons call switchPlayMode,
     * the play button posts message 5, and the seek bar drives AudioServiceClient. Seek handling
     * applies only when isCurrentAlbumPlaying holds.
     */
    private void bindAudioVideoModeListener(final AliLaoYuVideoPlayer laoYuVideoPlayer) {
        laoYuVideoPlayer.setAliAudioVideoModeUiListener(new AliAudioVideoModeUiListener() {
            @Override
            public void onSwitchToAudio() {
                switchPlayMode(1, true);
            }

            @Override
            public void onSwitchToVideo() {
                switchPlayMode(0, true);
            }

            @Override
            public void onAudioPlayClick() {
                // Posted through uiHandler, whose looper belongs to laoYuThread, not the main
                // thread.
                uiHandler.sendEmptyMessage(5);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && isCurrentAlbumPlaying(AudioServiceClient.getCurrentMusicInfo())) {
                    int duration = (int) AudioServiceClient.getDuration();
                    // Seek-bar progress is a percentage of the audio duration; progress 40 of a
                    // 250000ms track previews 100000ms. The result is capped at the duration.
                    int newPosition = progress * duration / 100;
                    if (newPosition > duration) {
                        newPosition = duration;
                    }
                    String timeStr = Util.stringForTime(newPosition);
                    String lastStr = Util.stringForTime(duration);
                    laoYuVideoPlayer.getVideoCurrentTextView().setText(timeStr);
                    laoYuVideoPlayer.showProgressDialog(0, timeStr, newPosition, lastStr, duration, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (isCurrentAlbumPlaying(AudioServiceClient.getCurrentMusicInfo())) {
                    // Progress updates from the service stop during the drag so they do not move
                    // the bar under the user's finger.
                    AudioServiceClient.stopUpdates();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isCurrentAlbumPlaying(AudioServiceClient.getCurrentMusicInfo())) {
                    // The seek uses long arithmetic: progress 40 on a 250000ms track seeks to
                    // 100000ms. Progress updates resume afterwards.
                    AudioServiceClient.seekTo(seekBar.getProgress() * AudioServiceClient.getDuration() / 100L);
                    AudioServiceClient.startUpdates();
                } else {
                    // When this album is not the one playing, the bar snaps back to 0 instead of
                    // seeking some other audio.
                    seekBar.setProgress(0);
                }
                laoYuVideoPlayer.dismissProgressDialog();
            }
        });
    }

    /**
     * Builds a new lock tip helper on each fullscreen entry. It starts disabled and matches the
     * player's audio or video mode; its lock state comes from the player.
     */
    private void setupVideoLockHelper(final AliLaoYuVideoPlayer player) {
        if (EmptyUtils.isNotEmpty(player)) {
            lockHelper = new LockTipHelper(this, player);
            lockHelper.setLockListener(new LockTipHelper.LockStateListener() {
                @Override
                public boolean isLocked() {
                    return player.isLockedNow();
                }
            });
            lockHelper.setEnabled(false);
            lockHelper.setLockMode(player.isAudioMode() ? 1 : 0);
        }
    }

    /**
     * Disables, destroys and drops the helper. Completion, error, stop and onDestroy all call it,
     * and a later fullscreen entry builds a new one.
     */
    private void releaseAudioLock() {
        if (lockHelper != null) {
            lockHelper.setEnabled(false);
            lockHelper.destroy();
            lockHelper = null;
        }
    }

    /**
     * Turns the helper on only when one exists and the user has not locked the player.
     */
    private void enableAudioLock() {
        if (lockHelper != null && !isLockedByUser) {
            lockHelper.setEnabled(true);
        }
    }

    private void pauseLockHelper() {
        if (lockHelper != null) {
            lockHelper.pause();
        }
    }

    /**
     * Rotation handling is passed to the player only while the page is resumed, as tracked by the
     * base class's isResume flag.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isResume) {
            return;
        }
        final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
        if (EmptyUtils.isNotEmpty(laoYuVideoPlayer)) {
            laoYuVideoPlayer.onConfigurationChanged(this, newConfig);
        }
    }

    /**
     * Back first pauses the lock tip helper, then leaves fullscreen if it is showing. Otherwise
     * startFloatWindow either enters PiP or falls back to the normal back behaviour.
     */
    @Override
    public void onBackPressed() {
        pauseLockHelper();
        if (AliVideoFullController.exitFullscreenIfShowing(this)) {
            return;
        }
        startFloatWindow();
    }

    /**
     * Outside PiP it returns at once. Inside, it sets one action: pause while the player's state
     * is 1, 2 or 3, and play in any other state, each as a broadcast with its own request code.
     */
    private void updatePipActions() {
        if (!inPipMode) {
            return;
        }
        final ArrayList<RemoteAction> actions = new ArrayList<>();
        final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
        final int currentState = laoYuVideoPlayer.getCurrentState();
        if (1 != currentState && 2 != currentState && 3 != currentState) {
            final Intent intent = new Intent(ACTION_MEDIA_CONTROL)
                    .putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_PLAY);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, REQUEST_PLAY, intent, 0);

            final Icon icon = Icon.createWithResource(this, R.drawable.ic_action_play_arrow);
            actions.add(new RemoteAction(icon, "播放", "播放", pendingIntent));
        } else {
            final Intent intent = new Intent(ACTION_MEDIA_CONTROL)
                    .putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_PAUSE);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, REQUEST_PAUSE, intent, 0);
            final Icon icon = Icon.createWithResource(this, R.drawable.ic_action_pause);
            actions.add(new RemoteAction(icon, "暂停", "暂停", pendingIntent));
        }
        pipParamsBuilder.setActions(actions);
        StudyAudioVideoActivity.this.setPictureInPictureParams(pipParamsBuilder.build());
    }

    /**
     * Opens a course from the list. In video mode with PiP support on both player and platform, it
     * enters 16:9 PiP and broadcasts the course and audio list. Without platform PiP it switches
     * mode and opens the audio browse page, and outside video mode it goes to the browse page
     * directly.
     */
    public void adapterStartFloatWindow(GetVideoAudioDetailData.AudioVideoCourse course) {
        final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
        if (playMode == 0 && EmptyUtils.isNotEmpty(laoYuVideoPlayer) && laoYuVideoPlayer.supportsPip()) {
            if (CommonUtils.isPictureInPictureSupported()) {
                final Rational aspectRatio = new Rational(16, 9);
                if (EmptyUtils.isEmpty(pipParamsBuilder)) {
                    pipParamsBuilder = new PictureInPictureParams.Builder();
                }
                pipParamsBuilder.setAspectRatio(aspectRatio).build();
                enterPictureInPictureMode(pipParamsBuilder.build());
                Intent intent = new Intent("com.welrovex.danke.adapter_float_action");
                intent.putExtra("audioVideoCourse", course);
                intent.putExtra("musicInfoArrayList", musicInfoArrayList);
                StudyAudioVideoActivity.this.sendBroadcast(intent);
            } else {
                asav_ll_change_play_mode.performClick();
                BrowseActivity.audioStartBrowseActivity(this, course.id, course.audio.albumId, course.audio.albumTitle,
                        course.title, BrowseActivity.genSensorsContentByAlbumType("LAOYU"),
                        BrowseActivity.genSensorsTypeByAlbumType("LAOYU"), "LAOYU", musicInfoArrayList);
            }
        } else {
            BrowseActivity.audioStartBrowseActivity(this, course.id, course.audio.albumId, course.audio.albumTitle,
                    course.title, BrowseActivity.genSensorsContentByAlbumType("LAOYU"),
                    BrowseActivity.genSensorsTypeByAlbumType("LAOYU"), "LAOYU", musicInfoArrayList);
        }
    }

    /**
     * Enters 16:9 picture-in-picture only when the platform supports it, the page is in video mode
     * and the player allows it. In every other case it performs the normal back behaviour.
     */
    public void startFloatWindow() {
        final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
        if (CommonUtils.isPictureInPictureSupported() && playMode == 0 && EmptyUtils.isNotEmpty(laoYuVideoPlayer)
                && laoYuVideoPlayer.canEnterPip()) {
            final Rational aspectRatio = new Rational(16, 9);
            if (EmptyUtils.isEmpty(pipParamsBuilder)) {
                pipParamsBuilder = new PictureInPictureParams.Builder();
            }
            pipParamsBuilder.setAspectRatio(aspectRatio).build();
            enterPictureInPictureMode(pipParamsBuilder.build());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Records the new PiP state, updates the PiP action and tells the player. In PiP the video
     * container fills the small window and a receiver for the play and pause buttons is
     * registered; on leaving PiP the 16:9 size returns and that receiver is removed.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPictureInPictureMode, newConfig);
        inPipMode = inPictureInPictureMode;
        updatePipActions();
        LinearLayout.LayoutParams videoContainerLp = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
        if (EmptyUtils.isNotEmpty(laoYuVideoPlayer)) {
            laoYuVideoPlayer.setInPictureInPictureMode(inPictureInPictureMode);
        }
        if (inPictureInPictureMode) {
            videoContainerLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoContainerLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            hidePlayerWindow(false);
            // A fresh receiver is registered on each PiP entry. PiP exit and clearPipReceiver
            // unregister it and drop the reference, so at most one stays registered.
            pipControlReceiver = new SupportBroadcastReceiver();
            pipControlReceiver.setCallback(new SupportBroadcastReceiver.ReceiverCallback() {
                @Override
                public void onReceive(Context context, Intent intent) throws JSONException {
                    if (intent == null) {
                        return;
                    }
                    if (ACTION_MEDIA_CONTROL.equals(intent.getAction())) {
                        switch (intent.getIntExtra(EXTRA_CONTROL_TYPE, 0)) {
                            case CONTROL_TYPE_PLAY:
                                laoYuVideoPlayer.onNeedLoginCheck(false);
                                break;
                            case CONTROL_TYPE_PAUSE:
                                laoYuVideoPlayer.onNeedLoginCheck(false);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_MEDIA_CONTROL);
            registerReceiver(pipControlReceiver, intentFilter);
        } else {
            videoContainerLp.width = CommonUtils.getScreenSize()[0];
            videoContainerLp.height = (int) (CommonUtils.getScreenSize()[0] * 9 / 16 + 0.5f);
            if (pipControlReceiver != null) {
                unregisterReceiver(pipControlReceiver);
                pipControlReceiver = null;
            }
        }
        videoContainer.setLayoutParams(videoContainerLp);
    }

    /**
     * Called from onDestroy so a receiver left registered from PiP is removed with the page.
     */
    private void clearPipReceiver() {
        inPipMode = false;
        if (pipControlReceiver != null) {
            unregisterReceiver(pipControlReceiver);
            pipControlReceiver = null;
        }
    }

    /**
     * When the download panel is showing on return, its data, storage text and list are refreshed,
     * because downloads may have changed while the page was away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (downloadPanel != null && StudyDownloadDialog.isShowing()) {
            downloadPanel.notifyDataChanged();
            downloadPanel.setStorageText(downloadingFileSizes, audioDownloadingInfos);
            downloadPanel.refresh(false);
            if (EmptyUtils.isNotEmpty(adapter)) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer()).onHostStart();
    }

    /**
     * Passes the stop to the player. It finishes the page when inPipMode is still set but the
     * platform no longer reports PiP mode.
     */
    @Override
    protected void onStop() {
        super.onStop();
        ((AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer()).onHostStop(false);
        if (CommonUtils.isPictureInPictureSupported() && inPipMode && !isInPictureInPictureMode()) {
            finish();
        }
    }

    /**
     * Each audio track change refreshes the player's music info and the list highlight.
     */
    @Override
    public synchronized void updatMetaChange() {
        super.updatMetaChange();
        refreshCurrentMusic();
    }

    /**
     * Shows the audio buffer percentage as the player's secondary progress, but only while this
     * album plays in audio mode.
     */
    @Override
    public void updateBuffer(int percent) {
        super.updateBuffer(percent);
        if (isCurrentAlbumPlaying(AudioServiceClient.getCurrentMusicInfo())) {
            final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
            if (EmptyUtils.isNotEmpty(laoYuVideoPlayer)) {
                laoYuVideoPlayer.setAudioSecondaryProgress(percent);
            }
        }
    }

    /**
     * Resets the player's audio progress while the service prepares a track of this album in audio
     * mode.
     */
    @Override
    public void preparedIng(boolean ing) {
        super.preparedIng(ing);
        if (isCurrentAlbumPlaying(AudioServiceClient.getCurrentMusicInfo())) {
            final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
            if (EmptyUtils.isNotEmpty(laoYuVideoPlayer)) {
                laoYuVideoPlayer.resetAudioProgress(ing);
            }
        }
    }

    /**
     * Tells the player its audio finished when the completed item belongs to this album in audio
     * mode.
     */
    @Override
    public void audioCompletion() {
        super.audioCompletion();
        if (isCurrentAlbumPlaying(AudioServiceClient.getCurrentMusicInfo())) {
            final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
            if (EmptyUtils.isNotEmpty(laoYuVideoPlayer)) {
                laoYuVideoPlayer.onAudioFinished();
            }
        }
    }

    /**
     * When this album's audio is playing, it expands the group of that course, shows its info in
     * the player, registers the progress and state callbacks and refreshes the list.
     */
    private void refreshCurrentMusic() {
        final MusicInfo musicInfo = AudioServiceClient.getCurrentMusicInfo();
        if (isCurrentAlbumPlaying(musicInfo)) {
            expandCurrentGroup();
            final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
            if (EmptyUtils.isNotEmpty(laoYuVideoPlayer)) {
                laoYuVideoPlayer.showMusicInfo(musicInfo);
            }
            AudioServiceClient.addCallback(audioStateListener);
            AudioServiceClient.addListener(audioProgressListener);
            if (EmptyUtils.isNotEmpty(adapter)) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only in audio mode with a non-empty queue, when the given item's course id belongs to
     * an unlocked course of this album. In video mode it is always false.
     */
    private boolean isCurrentAlbumPlaying(MusicInfo currentData) {
        return AudioServiceClient.getQueueSize() != 0
                && EmptyUtils.isNotEmpty(currentData)
                && EmptyUtils.isNotEmpty(courseIds)
                && courseIds.contains(currentData.courseId)
                && playMode == 1;
    }

    /**
     * Releases the player before removing the audio callbacks and calling super. It then clears
     * the receivers, stops the background thread, destroys the lock helper, drops the download
     * listeners and closes the dialogs.
     */
    @Override
    protected void onDestroy() {
        final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
        if (laoYuVideoPlayer.isPlayerCreated()) {
            laoYuVideoPlayer.releasePlayer();
        }
        AudioServiceClient.removeCallback(audioStateListener);
        AudioServiceClient.removeListener(audioProgressListener);
        super.onDestroy();
        clearPipReceiver();
        unregisterActionReceiver();
        // quitSafely lets messages already due run before the looper stops. Older platforms only
        // have quit, which drops pending messages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            laoYuThread.quitSafely();
        } else {
            laoYuThread.quit();
        }
        releaseAudioLock();
        VideoDownloadManager.getInstance().removeStateListener(this);
        MusicDownloadManager.getInstance().removeListener(this);
        PdfListDialog.dismissDialog();
        StudyDownloadDialog.dismissAndClear();
    }

    /**
     * Sets selectCourseId from the audio service's current item in audio mode, or from the
     * player's bean in video mode. It expands every group whose id list contains that course;
     * other groups keep their state.
     */
    private void expandCurrentGroup() {
        if (EmptyUtils.isEmpty(adapter)) {
            return;
        }
        final List<GetVideoAudioDetailData.CourseGroup> list = adapter.getItems();
        if (playMode == 1) {
            if (EmptyUtils.isNotEmpty(AudioServiceClient.getMusicInfoList())
                    && EmptyUtils.isNotEmpty(AudioServiceClient.getCurrentMusicInfo())) {
                final MusicInfo currentData = AudioServiceClient.getCurrentMusicInfo();
                selectCourseId = currentData.courseId;
                for (int i = 0; i < list.size(); i++) {
                    final GetVideoAudioDetailData.CourseGroup group = list.get(i);
                    ArrayList<Long> list2 = arrayListSparseArray.get(i);
                    if (EmptyUtils.isNotEmpty(list2) && list2.contains(currentData.courseId)) {
                        group.isExpand = true;
                    }
                }
            }
        } else if (playMode == 0) {
            final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) top_laoyu_video_mode.getCurrentPlayer();
            if (EmptyUtils.isNotEmpty(laoYuVideoPlayer) && EmptyUtils.isNotEmpty(laoYuVideoPlayer.getListBean())) {
                final GetVideoDetailData.VideoDetail.ListBean bean = laoYuVideoPlayer.getListBean();
                selectCourseId = bean.audioCourseId;
                for (int i = 0; i < list.size(); i++) {
                    final GetVideoAudioDetailData.CourseGroup group = list.get(i);
                    ArrayList<Long> list2 = arrayListSparseArray.get(i);
                    if (EmptyUtils.isNotEmpty(list2) && list2.contains(bean.audioCourseId)) {
                        group.isExpand = true;
                    }
                }
            }
        }
    }

    /**
     * Marks the course and counts marked courses across every course, locked ones included. The
     * count goes to refreshMarkedCount.
     */
    public void updateMarkItem(long courseId) {
        final GetVideoAudioDetailData.AudioVideoCourse course = courseMap.get(courseId);
        if (EmptyUtils.isNotEmpty(course)) {
            course.hasMarked = true;
        }
        int offset = 0;
        for (int i = 0; i < LaoYuSelectFullList.size(); i++) {
            if (LaoYuSelectFullList.get(i).hasMarked) {
                offset++;
            }
        }
        refreshMarkedCount(offset, false);
    }

    /**
     * Makes the course current, cancels any earlier auth request, stops the audio service and
     * requests play auth for the course's video. On success the auth is stored on the course and
     * message 102 loads it into the player with the given autoPlay.
     */
    public void videoModePlayLogic(final GetVideoAudioDetailData.AudioVideoCourse audioVideoCourse, final boolean autoPlay) {
        currentCourse = audioVideoCourse;
        playAuthRequest.videoId = currentCourse.videoId;
        if (EmptyUtils.isNotEmpty(playAuthCall)) {
            playAuthCall.destory();
        }
        stopAudioPlayback();
        playAuthCall = RequestApi.getInstance().getAudioMixedPlayAuth(playAuthRequest, new BaseRequest
                .BaseResponseListener<GetVideoPlayAuthRequest.GetVideoPlayAuthResponse>() {

            @Override
            public void onResponse(BaseRequestData request, int result, String errorMsg,
                                   BaseResponse<GetVideoPlayAuthRequest.GetVideoPlayAuthResponse> response) {
                if (result == 0) {
                    currentCourse.playAuth = response.data.playAuth;
                    Message msg = Message.obtain();
                    msg.what = 102;
                    msg.obj = autoPlay;
                    mHandler.sendMessage(msg);
                }
            }
        });
        addRequest(playAuthCall);
        // The study record is uploaded as soon as the course is chosen, before the auth response.
        uploadStudyRecord();
    }

    /**
     * On success it keeps the sales feature and loads the share list. The PDF list is requested
     * either way, so the bottom buttons are still built when this request fails.
     */
    private void loadSalesFeature() {
        GetOrderSalesFeatureData request = new GetOrderSalesFeatureData();
        request.itemType = "ALBUM";
        request.itemId = albumId;
        addRequest(RequestApi.getInstance().getOrderSalesFeature(request, new BaseRequest.BaseResponseListener<GetOrderSalesFeatureData
                .OrderSalesFeatureBean>() {
            @Override
            public void onResponse(BaseRequestData request, int result, String errorMsg, BaseResponse<GetOrderSalesFeatureData
                    .OrderSalesFeatureBean> response) {
                if (result == 0 && response != null && response.data != null) {
                    salesFeature = response.data;
                    loadShareList();
                }
                loadPdfList();
            }
        }));
    }

    /**
     * On success it keeps the PDF list. Message 107 is sent either way, which is what moves the
     * empty view out of its loading state after a good detail load.
     */
    private void loadPdfList() {
        GetAlbumPDFListData request = new GetAlbumPDFListData();
        request.albumId = albumId;
        addRequest(RequestApi.getInstance().getAlbumPdfList(request, new BaseRequest.BaseResponseListener<GetAlbumPDFListData
                .GetAlbumPDFListMode>() {

            @Override
            public void onResponse(BaseRequestData request, int result, String errorMsg, BaseResponse<GetAlbumPDFListData
                    .GetAlbumPDFListMode> response) {
                if (result == 0 && response != null && response.data != null) {
                    pdfListData = response.data;
                }
                mHandler.sendEmptyMessage(107);
            }
        }));
    }

    /**
     * Only acts when the audio service has a queue: it cancels the sleep timer, clears the
     * playlist and lets the base class close its audio UI.
     */
    private void stopAudioPlayback() {
        if (AudioServiceClient.getQueueSize() != 0) {
            AudioServiceClient.stopSleepTimer();
            AudioServiceClient.clearPlaylist();
            onCloseClick();
        }
    }

    /**
     * Only in video mode does it expand the playing course's group and redraw the list. In audio
     * mode, refreshCurrentMusic handles that.
     */
    private void refreshCourseList() {
        if (EmptyUtils.isNotEmpty(adapter)) {
            if (playMode == 0) {
                expandCurrentGroup();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the position of the first item with this course id, or 0 when none matches. With
     * course ids [11, 12, 13], id 12 gives 1 and id 99 gives 0.
     */
    public int getPlayPos(ArrayList<MusicInfo> musicInfoArrayList, long courseId) {
        int index = 0;
        for (int i = 0; i < musicInfoArrayList.size(); i++) {
            if (musicInfoArrayList.get(i).courseId == courseId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Shares the selected course. itemShareLogic returns when the id is not in courseMap.
     */
    private void shareCurrentCourse() {
        itemShareLogic(courseMap.get(selectCourseId));
    }

    /**
     * Static and holding the page weakly, so the audio service's listener list does not keep a
     * destroyed activity alive. Progress goes to the player's time text.
     */
    private static class AudioProgressCallback extends ProgressListener.Callback {
        private final WeakReference<StudyAudioVideoActivity> activityRef;

        public AudioProgressCallback(StudyAudioVideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onProgressUpdate(long position) {
            StudyAudioVideoActivity activity = activityRef.get();
            if (activity != null) {
                final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) activity.top_laoyu_video_mode.getCurrentPlayer();
                if (EmptyUtils.isNotEmpty(laoYuVideoPlayer)) {
                    laoYuVideoPlayer.setProgressText(position);
                }
            }
        }
    }

    /**
     * Also static with a weak reference. It forwards play progress to the player and asks it to
     * update its UI when playback stops.
     */
    private static class PlayerControlCallback extends PlaybackListener.Callback {
        private final WeakReference<StudyAudioVideoActivity> activityRef;

        public PlayerControlCallback(StudyAudioVideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPlayProgress(long position) {
            StudyAudioVideoActivity activity = activityRef.get();
            if (activity != null) {
                final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) activity.top_laoyu_video_mode.getCurrentPlayer();
                if (EmptyUtils.isNotEmpty(laoYuVideoPlayer)) {
                    laoYuVideoPlayer.updateAudioProgress(position);
                }
            }
        }

        @Override
        public void onPlayerStop() {
            StudyAudioVideoActivity activity = activityRef.get();
            if (activity != null) {
                final AliLaoYuVideoPlayer laoYuVideoPlayer = (AliLaoYuVideoPlayer) activity.top_laoyu_video_mode.getCurrentPlayer();
                if (EmptyUtils.isNotEmpty(laoYuVideoPlayer)) {
                    laoYuVideoPlayer.postUiUpdate();
                }
            }
        }

    }

    /**
     * Handles start-study broadcasts, including the one this page sends from onPrepared, and
     * download-removal broadcasts for this album.
     */
    private class StudyActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welrovex.danke.startstudy".equals(intent.getAction())) {
                String type = intent.getStringExtra("type");
                long currentAlbumId = intent.getLongExtra("albumId", -1);
                long courseId = intent.getLongExtra("courseId", -1);
                // Only this album's LAOYU events with a course id of 0 or more, received after the
                // detail has loaded, move the marked course and its list position.
                if ("LAOYU".equals(type) && currentAlbumId == albumId) {
                    if (courseId >= 0 && detailData != null) {
                        detailData.markedCourseId = courseId;
                        locateMarkedCourse();
                        updateMarkItem(courseId);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.welrovex.danke.downloadmanagerremove".equalsIgnoreCase(intent.getAction())) {
                long currentAlbumId = intent.getLongExtra("albumId", 0);
                if (albumId == currentAlbumId) {
                    String videoId = intent.getStringExtra("downloadKey");
                    audioDownloadingInfos.remove(videoId);
                    downloadingFileSizes.remove(videoId);
                    onDownloadingInfosUpdate();
                }
            }
        }
    }

    /**
     * Points selectGroupIndex and selectCourseIndex at the marked course, using its position in
     * its group's full id list.
     */
    private void locateMarkedCourse() {
        if (EmptyUtils.isEmpty(adapter)) {
            return;
        }
        if (EmptyUtils.isEmpty(detailData) || detailData.markedCourseId <= 0) {
            return;
        }
        List<GetVideoAudioDetailData.CourseGroup> list = adapter.getItems();
        for (int i = 0; i < list.size(); i++) {
            ArrayList<Long> list2 = arrayListSparseArray.get(i);
            if (EmptyUtils.isNotEmpty(list2) && list2.contains(detailData.markedCourseId)) {
                selectGroupIndex = i;
                selectCourseIndex = list2.indexOf(detailData.markedCourseId);
                break;
            }
        }
    }

    /**
     * When the group holding the marked course collapses, its row index is saved and set to 0 so
     * back-to-study scrolls to the group header. On expand the saved row returns: row 4 becomes 0
     * on collapse and 4 again on expand.
     */
    public void updateSelectOffset(int position, boolean isExpand) {
        ArrayList<Long> list2 = arrayListSparseArray.get(position);
        if (EmptyUtils.isNotEmpty(list2) && list2.contains(detailData.markedCourseId)) {
            if (!isExpand) {
                savedCourseIndex = selectCourseIndex;
                selectCourseIndex = 0;
            } else {
                selectCourseIndex = savedCourseIndex;
            }
        }
    }

    /**
     * Each call inflates and adds another spacer footer. footerView keeps the latest one for
     * checkFooterVisible.
     */
    private void addSpaceFooter() {
        footerView = View.inflate(StudyAudioVideoActivity.this, R.layout.study_audio_fragment_space_footer, null);
        listView.addFooterView(footerView);
    }

    View footerView;

    /**
     * When the list shows its last item and the footer's bottom lies within the list height, it
     * shows the bottom bar 350ms later for a bought album.
     */
    private void checkFooterVisible(AbsListView absListView) {
        if (EmptyUtils.isEmpty(absListView)) {
            return;
        }
        if (absListView.getLastVisiblePosition() == absListView.getCount() - 1 && footerView != null) {
            if (footerView.getBottom() <= absListView.getHeight()) {
                if (detailData == null || !hasPresent || detailData.hasBought) {
                    //bottom
                    if (detailData != null && detailData.hasBought) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showBottomAnimated();
                            }
                        }, 350);
                    }
                }
            }
        }
    }

    /**
     * Without a notch the status bar gets the light style; with one it is painted solid black.
     */
    @Override
    public void initStatusBar() {
        if (!NotchUtil.isNotch(this)) {
            StatusBarUtils.setLightStatusBar(this);
        } else {
            StatusBarUtils.setStatusBarColor(StudyAudioVideoActivity.this, "#000000");
        }
    }

    /**
     * Hides the top shadow only when the first row sits exactly at the top. It then checks the
     * footer and the back-to-study button on every scroll event.
     */
    @Override
    public synchronized void dispatchListViewOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                                      int totalItemCount) {
        super.dispatchListViewOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        final View firstVisiableView = view.getChildAt(0);
        if (firstVisibleItem == 0 && EmptyUtils.isNotEmpty(firstVisiableView) && firstVisiableView.getTop() == 0) {
            shadowTop.setVisibility(View.INVISIBLE);
        } else {
            shadowTop.setVisibility(View.VISIBLE);
        }
        checkFooterVisible(view);
        updateBackToStudyButton();
    }

    /**
     * Shows the back-to-study button when the marked course is off screen and hides it when any
     * part of its row is visible. It is posted so that it reads the list after the scroll has laid
     * out.
     */
    private void updateBackToStudyButton() {
        if (EmptyUtils.isEmpty(detailData) || detailData.markedCourseId <= 0) {
            return;
        }
        listView.post(new Runnable() {
            @Override
            public void run() {
                int firstVisible = listView.getFirstVisiblePosition();
                int lastVisible = listView.getLastVisiblePosition();
                //该组不可见时，显示按钮
                if (selectGroupIndex < firstVisible || selectGroupIndex > lastVisible) {
                    backToStudyLayout.setVisibility(View.VISIBLE);
                    return;
                }
                //该组部分可见时，若课程不可见，则显示按钮
                for (int i = 0; i < lastVisible - firstVisible + 1; i++) {
                    View childLayout = listView.getChildAt(i);
                    if (EmptyUtils.isNotEmpty(childLayout)) {
                        int groupPosition = listView.getPositionForView(childLayout);
                        ArrayList<Long> list2 = arrayListSparseArray.get(groupPosition);
                        if (EmptyUtils.isNotEmpty(list2) && list2.contains(detailData.markedCourseId)) {
                            // A collapsed group hides its courses, so the button is hidden rather
                            // than pointing into a closed group.
                            final ExpandableLayout expandableLayout = (ExpandableLayout) childLayout.findViewById(R.id.expansionLayout);
                            if (EmptyUtils.isNotEmpty(expandableLayout)) {
                                if (!expandableLayout.isExpanded()) {
                                    backToStudyLayout.setVisibility(View.GONE);
                                } else {
                                    RecyclerView recyclerView = (RecyclerView) childLayout.findViewById(R.id.lii_container);
                                    if (EmptyUtils.isNotEmpty(recyclerView)) {
                                        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                                        final int firstItem = layoutManager.findFirstVisibleItemPosition();
                                        final int lastItem = layoutManager.findLastVisibleItemPosition();
                                        for (int j = firstItem; j <= lastItem; j++) {
                                            View itemView = layoutManager.findViewByPosition(j);
                                            if (EmptyUtils.isNotEmpty(itemView)) {
                                                // j is a row position in the group's recycler, which
                                                // matches the id list because that list keeps locked
                                                // courses too.
                                                long courseId = list2.get(j);
                                                if (courseId == detailData.markedCourseId) {
                                                    if (CommonUtils.getVisibleRatio(itemView) > 0f) {
                                                        backToStudyLayout.setVisibility(View.GONE);
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                        backToStudyLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            return;
                        }
                    }
                }
                backToStudyLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Handles FileDownloader progress for audio downloads, keyed the same way as initCourseGroups.
     * Statuses 1, 6 and 2 add the file, statuses -1, -4 and -3 remove it, and -2 keeps it while
     * the panel's buttons reset. Every task is then passed to the panel.
     */
    @Override
    public void update(final BaseDownloadTask task) {
        final MusicInfo musicInfo = (MusicInfo) task.getTag(0);
        byte status = task.getStatus();
        if (EmptyUtils.isNotEmpty(musicInfo)) {
            File file = FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId);
            final int downloadID = FileDownloadUtils.generateId(musicInfo.url, file.getAbsolutePath());
            if (1 == status || 6 == status || 2 == status) {
                audioDownloadingInfos.put(String.valueOf(downloadID), new Long(musicInfo.size));
                if (downloadPanel != null) {
                    downloadPanel.setStorageText(downloadingFileSizes, audioDownloadingInfos);
                }
                onDownloadingInfosUpdate();
            } else if (-1 == status || -4 == status || -3 == status || -2 == status) {
                if (-2 != status) {
                    audioDownloadingInfos.remove(String.valueOf(downloadID));
                    if (downloadPanel != null) {
                        downloadPanel.setStorageText(downloadingFileSizes, audioDownloadingInfos);
                    }
                    onDownloadingInfosUpdate();
                }
                // Status -3 refreshes the panel and the course list like a finished video. The
                // other removal statuses only reset the panel's buttons.
                if (-3 == status) {
                    if (downloadPanel != null) {
                        downloadPanel.refresh(true);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (downloadPanel != null) {
                        downloadPanel.updateButtons(2);
                    }
                }
            }
        }
        if (downloadPanel != null) {
            downloadPanel.onTaskUpdate(task);
        }
    }

    @Override
    public void blockCompleteUpdate(BaseDownloadTask task) {
    }

    /**
     * Refreshes the open download panel before a download starts.
     */
    @Override
    public void preStart() {
        if (downloadPanel != null) {
            downloadPanel.notifyDataChanged();
        }
    }

    /**
     * Without a share entry holding a hash for the course, it shows a generic share built from the
     * course's share title and description, with the entry's description as text when one exists.
     * Otherwise it shares the entry's link fields and hash. Both paths label the current mode as
     * VIDEO or AUDIO.
     */
    public void itemShareLogic(final GetVideoAudioDetailData.AudioVideoCourse course) {
        if (EmptyUtils.isEmpty(detailData) || EmptyUtils.isEmpty(course)) {
            return;
        }
        if (shareListMap == null || shareListMap.get(course.id) == null || EmptyUtils.isEmpty(shareListMap.get(course.id).shareHash)) {
            final ShareHelper shareHelper = new ShareHelper(StudyAudioVideoActivity.this,
                    10, detailData.shareUrl, course.shareTitle, detailData.id, course.shareDesc, detailData.title,
                    course.title);
            shareHelper.setCategory("视频内容");
            shareHelper.setMode(playMode == 0 ? "VIDEO" : "AUDIO");
            if (shareListMap != null && shareListMap.get(course.id) != null && shareListMap.get(course.id).shareDesc != null) {
                shareHelper.setShareText(shareListMap.get(course.id).shareDesc);
            }
            shareHelper.setSourceId(2);
            if (firstShareFree) {
                shareHelper.setAudioUrl(course.audio.url);
            }
            shareHelper.showSharePopup();
        } else {
            final GetShareListData.ShareListBean shareLinkBean = shareListMap.get(course.id);
            ShareHelper shareHelper = new ShareHelper(
                    StudyAudioVideoActivity.this, 12, detailData.shareUrl,
                    shareLinkBean.shareTitle, course.id, shareLinkBean.shareSubTitle, detailData.title, course.title);
            shareHelper.setShareParams(shareLinkBean.shareDesc, shareLinkBean.shareHash, "MIXED", playMode == 0
                    ? "VIDEO" : "AUDIO", albumId);
            shareHelper.setSourceId(1);
            shareHelper.setCategory("视频内容");
            shareHelper.showSharePopup();
        }
    }
}
