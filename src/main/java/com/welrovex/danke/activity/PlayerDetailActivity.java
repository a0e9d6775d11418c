/*
 * Shows the player detail page for the track that AudioServiceClient reports as current, and sends
 * playback commands back to it. The page also shows the cover or a spinning default disc, the seek
 * bar, the speed and sleep-timer labels, the featured comments, and the share, collect and
 * download controls. updatePlayingContent is the hub: whenever a current track exists it refreshes
 * the play buttons, and when the album or course id changes it rebuilds the page and starts the
 * album-list, share and comment requests. Work passes through two SafeHandlers that share
 * handleMessage: playHandler runs on a private HandlerThread for player commands (codes 1 to 7),
 * and mainHandler carries view updates (8, 100 to 103, 201 to 206, 101 and -101). The shared state
 * includes musicList and currentAlbumId, set by loadAlbumList, and leaveMessage, which drives the
 * comment area and cover sizing. It also includes downloadedSizes, which is fed by download
 * callbacks and app broadcasts.
 */
package com.welrovex.danke.activity;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.danke.CompleteListener;
import com.welrovex.danke.PlaybackListener;
import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.PhotoInfo;
import com.welrovex.danke.callback.PunchListener;
import com.welrovex.danke.database.AudioDownloadDao;
import com.welrovex.danke.global.MusicDownloadDialog;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.global.NetStorageDialog2;
import com.welrovex.danke.global.PlaybackSpeedDialog;
import com.welrovex.danke.global.PlayingListDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.TimeModeDialog;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.MusicDownloadManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseJsonRequest;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.BaseJsonRequestData;
import com.welrovex.danke.net.data.GetAlbumCommentData;
import com.welrovex.danke.net.data.GetAudioAlbumListData;
import com.welrovex.danke.net.data.GetCoursesCommentData;
import com.welrovex.danke.net.data.GetCoursesCommentStarData;
import com.welrovex.danke.net.data.GetFreeClassAudioListData;
import com.welrovex.danke.net.data.GetLeaveMessageData;
import com.welrovex.danke.net.data.GetRecAudioAlbumListData;
import com.welrovex.danke.net.data.GetRecCommentStarData;
import com.welrovex.danke.net.data.GetShareListData;
import com.welrovex.danke.net.data.GetVideoAudioAlbumListData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.net.data.PostCommentLikeData;
import com.welrovex.danke.net.data.PostCommentRemoveData;
import com.welrovex.danke.other.BlurTransformation;
import com.welrovex.danke.other.PressFeedbackListener;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.StatusBarUtils;
import com.welrovex.danke.widget.CustomScrollView;
import com.welrovex.danke.widget.CustomSeekBar;
import com.welrovex.danke.widget.MultiImageView;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.danke.widget.selectRound.CircleImageView;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.HandlerIMPL;
import com.welrovex.jdxkcompoents.SAHandler;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity serves as its own click listener, comment-like callback, download listener,
 * seek-bar listener and handler target, so one instance receives the events of all of these
 * sources. The handler target is HandlerIMPL.handleMessage, which both SafeHandlers deliver to.
 */
public class PlayerDetailActivity extends BaseActivity implements View.OnClickListener, PunchListener, MusicDownloadManager.DownloadUpdateListener, CustomSeekBar.SeekBarListener, HandlerIMPL {
    /**
     * Last measured height of apd_content_root in pixels; 0 means not measured yet. The global
     * layout listener compares new heights with it, so updateCoverLayout reruns only when the
     * height really changes.
     */
    int                   contentHeight           = 0;
    /**
     * Background thread whose looper backs playHandler, so player commands such as playNext,
     * seekRelative and setSpeed run off the UI thread. It is quit in onDestroy.
     */
    private HandlerThread         playThread;
    /*当前专辑的课程列表*/
    private ArrayList<MusicInfo>     musicList;
    /*已加载课程列表的专辑id*/
    private long                     currentAlbumId          = -1;
    /**
     * Course id the playlist dialog highlights as the latest marked one; -1 until an album list
     * item carries isLatestMarked or a startstudy broadcast for the current album arrives.
     */
    private long                     latestMarkedCourseId    = -1;
    /*当前播放的音乐*/
    private MusicInfo                currentMusic;
    //点赞、取消点赞、删除留言的请求
    private BaseJsonRequest<BaseResponseData> likeRequest;
    /**
     * Like and unlike each keep only their latest request; starting a new one calls destory on the
     * previous one first, so a fast double tap leaves one live request per direction.
     */
    private BaseJsonRequest<BaseResponseData> unlikeRequest;
    /**
     * Holds the latest comment-removal request, destroyed before a new removal starts.
     */
    private BaseJsonRequest                   removeRequest;
    //精选留言的请求参数与结果
    private GetCoursesCommentStarData          courseStarRequestData;
    /**
     * Featured comments currently rendered. Item k of list is always child k of commentsContainer,
     * because renderComments adds the views in list order and adds the footer last; like handling
     * depends on that index match.
     */
    private GetCoursesCommentData.CourseStarCommentData        courseStarComments;
    //留言信息与分享数据的请求
    private GetLeaveMessageData      leaveMessageRequest;
    private BaseRequest             shareRequest;
    /**
     * First entry of the share-list response, or null while a request is pending or when none came
     * back. A null value makes share clicks do nothing.
     */
    private GetShareListData.ShareListBean shareInfo;
    /**
     * Copied from shareInfo.isFree; only when true do the non-hash share paths attach the audio
     * url.
     */
    private boolean shareIsFree;
    /**
     * Comment settings for the current course or recommendation (label, count, hasCommented,
     * hasCollected). Null hides the comment block in updateCoverLayout and makes the delete and
     * collect taps do nothing.
     */
    private GetLeaveMessageData.LeaveMessageData leaveMessage;
    /**
     * Created on the first download tap and reused afterwards. Its music list is set only at
     * creation, so later taps show the list from that first tap.
     */
    private MusicDownloadDialog downloadPopup;
    private TimeModeDialog      timingPopup;
    private PlayingListDialog   playlistPopup;
    /**
     * Endless rotation of the default disc. It is non-null only while running, so the null check
     * before creating a new one keeps two animators from stacking.
     */
    protected ObjectAnimator panAnimator;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only reacts while the page
     * exists.
     */
    private MyBoradcastReceiver receiver;

    private LinearLayout    backTopLayout;
    private ImageView       blurBackground;
    //唱盘背景图
    private ImageView       panCover;
    //封面
    private RoundedImageView coverImage;
    //唱盘指针
    private RoundedImageView needleImage;
    //播放速度
    private TextView        speedText;
    private FrameLayout     speedSettingLayout;
    private LinearLayout    courseTextLayout;
    private LinearLayout    detailCourseTextLayout;
    private TextView        timingText;
    /*时间模式选择布局*/
    private FrameLayout     timingSettingLayout;
    private TextView        albumNameText;
    /*底部点评展示部分*/
    private LinearLayout            commentsLayout;
    private TextView                commentsCountText;
    private LinearLayout            allCommentsLayout;
    private TextView                allCommentsText;
    private TextView                commentsTitleText;
    private LinearLayout            commentsContainer;
    private LinearLayout            miniPlayerLayout;
    private LinearLayout            timePopupLayout;
    private TextView                timePopupText;
    private ProgressBar             playerProgress;
    private ProgressBar             detailPlayerProgress;
    /*音频下载按钮*/
    private FrameLayout     downloadLayout;
    private TextView        downloadCountText;
    /*进度条控制部分*/
    private CustomSeekBar   seekBar;
    private ImageView       backButton;
    private ImageView       lastButton;
    private ImageView       startButton;
    private ImageView       nextButton;
    private ImageView       detailLastButton;
    private ImageView       detailStartButton;
    private ImageView       detailNextButton;
    private ImageView       forwardButton;
    private LinearLayout    albumLayout;
    private ImageView       albumCover;
    private TextView                titleText;
    private TextView                authorText;
    private CustomScrollView scrollView;
    private FrameLayout             musicInfoLayout;
    private View                    topPlayerDivider;
    private FrameLayout             titleBar;
    private LinearLayout            playerLayout;
    private LinearLayout            netErrorLayout;
    private TextView                netErrorText;
    private ImageView               netErrorImage;
    private TextView                reloadText;
    private LinearLayout            collectLayout;
    private ImageView               collectIcon;
    private ImageView shareButton;
    private ImageView hideButton;
    /**
     * UI-side handler: network callbacks and playThread work send it messages or post runnables,
     * so view changes pass through this handler rather than the caller's thread.
     */
    private final SAHandler.SafeHandler mainHandler = new SAHandler.SafeHandler(this);
    /**
     * Receives playback position ticks while registered with AudioServiceClient.addCallback, and
     * forwards them to updateProgress.
     */
    private final ProgressCallback progressCallback2 = new ProgressCallback(this);
    /**
     * Receives sleep-timer ticks while registered with addPlayerListener, and forwards them to
     * updateCountdownText.
     */
    private final TimingCallback   timingCallback    = new TimingCallback(this);
    /**
     * Built with playThread's looper in onCreate; every message sent to it runs handleMessage on
     * that thread.
     */
    private SAHandler.SafeHandler    playHandler;
    //已下载的音频文件信息
    private ArrayList<MusicInfo>           downloadedMusicList;
    /**
     * Maps a FileDownloader id (as a string) to the size of an audio file of the current album
     * that is downloaded or in progress. Its entry count is the badge on the download button.
     */
    private final HashMap<String, Long> downloadedSizes = new HashMap<>();
    /**
     * Last seek bar position, capped at getDuration() in progress().
     */
    private long trackPosition;
    /*调整播放的启始位置*/
    private long trackingStartPosition;
    /*调整播放的终止位置*/
    private long trackingEndPosition;
    /*记录播放速度*/
    private float playSpeed;
    /*记录定时模式*/
    private int timeMode;
    /*上次滚动的位置*/
    private int lastScrollY = 0;

    /**
     * Opens the page only when AudioServiceClient.getQueueSize() is not 0 and a current
     * MusicInfo exists; otherwise it returns without doing anything.
     */
    public static void startPlayerDetailActivity(Context context) {
        // An empty queue or no current MusicInfo leaves nothing to show, so the activity is not
        // started at all.
        if (AudioServiceClient.getQueueSize() == 0) {
            return;
        }
        MusicInfo musicInfo = AudioServiceClient.getCurrentMusicInfo();
        if(EmptyUtils.isEmpty(musicInfo)) {
            return;
        }
        Intent intent = new Intent(context, PlayerDetailActivity.class);
        context.startActivity(intent);
        // The custom slide-in transition is applied only when the caller is an activity; other
        // contexts open the page with default animations.
        if(context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            activity.overridePendingTransition(R.anim.tran_in,R.anim.anim_no_anim);
        }
    }

    @Override
    public void initStatusBar() {
        StatusBarUtils.setStatusBar(this);
    }

    @Override
    public void updatMetaChange() {
        super.updatMetaChange();
        if (EmptyUtils.isNotEmpty(playlistPopup)) {
            playlistPopup.refreshAdapter();
        }
        updatePlayingContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_detail);

        bindViews();
        bindListeners();

        // The name and priority are passed to the HandlerThread constructor. start must run before
        // getLooper, or no looper exists yet for playHandler.
        playThread = new HandlerThread("playdetail", 10);
        playThread.start();
        // From here on, anything sent to playHandler runs on playThread, while mainHandler stays
        // on the thread that built the activity.
        playHandler = new SAHandler.SafeHandler(playThread.getLooper(), this);

        //        根据当前播放状态更新显示内容
        updatePlayingContent();

//          监听下载状态
        MusicDownloadManager.getInstance().addListener(this);

        // App-internal actions: a study start, a share success, a removal in the download manager,
        // a refresh of comment settings, and a course unlock. MyBoradcastReceiver handles all of
        // them except sharesuccess.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.startstudy");
        intentFilter.addAction("com.welrovex.danke.sharesuccess");
        intentFilter.addAction("com.welrovex.danke.downloadmanagerremove");
        intentFilter.addAction("com.welrovex.danke.commentlabelrefresh");
        intentFilter.addAction("com.welrovex.danke.unlockcourseaction");
        receiver = new MyBoradcastReceiver();
        // On Android 13 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so only
        // broadcasts sent from inside this app reach it; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The download dialog may be open while another screen changes the downloads, so on return
        // it is redrawn with the current sizes and state.
        if (downloadPopup != null && MusicDownloadDialog.isDialogShowing()) {
            downloadPopup.refreshAdapter();
            downloadPopup.updateStorageInfo(downloadedSizes);
            downloadPopup.refreshStatus(false);
        }
    }

    private void updatePlayingContent() {
        // The previously shown track is kept so the full rebuild below can be skipped when only
        // the play or pause state changed.
        MusicInfo lastMusicInfo = currentMusic;
        MusicInfo playingMusic = AudioServiceClient.getCurrentMusicInfo();
        if (EmptyUtils.isEmpty(playingMusic)) {
            return;
        }
        // While AudioServiceClient.isBusy() holds, both play buttons lose their icon and the
        // spinners show in their place. Otherwise the icon follows isPlaying().
        if(AudioServiceClient.isBusy()) {
            startButton.setImageDrawable(null);
            detailStartButton.setImageDrawable(null);
            playerProgress.setVisibility(View.VISIBLE);
            detailPlayerProgress.setVisibility(View.VISIBLE);
        } else if (AudioServiceClient.isPlaying()) {
            startButton.setImageResource(R.drawable.icon_player_pause_white);
            detailStartButton.setImageResource(R.drawable.text_audio_blue_pause);
            playerProgress.setVisibility(View.GONE);
            detailPlayerProgress.setVisibility(View.GONE);
        } else {
            startButton.setImageResource(R.drawable.icon_player_start_white);
            detailStartButton.setImageResource(R.drawable.text_audio_blue_play);
            playerProgress.setVisibility(View.GONE);
            detailPlayerProgress.setVisibility(View.GONE);
        }
        //        播放的课程发生变化时才更新整体的ui
        if (!(null != lastMusicInfo && playingMusic.albumId == lastMusicInfo.albumId && playingMusic.courseId == lastMusicInfo.courseId)) {
            // Reached on the first call (no previous track) or when the album id or course id
            // differs from the last one. From here on the page is rebuilt for the new track.
            this.currentMusic = playingMusic;
            //          改变音频内容，将点评区域清空
            commentsContainer.removeAllViews();
            //            隐藏返回顶部按钮
            backTopLayout.setVisibility(View.GONE);
            //          显示专辑名称
            albumNameText.setText(currentMusic.albumTitle);
            //          显示专辑封面
            if (EmptyUtils.isNotEmpty(currentMusic.albumCoverUrl)) {
                Glide.with(PlayerDetailActivity.this).load(this.currentMusic.albumCoverUrl).into(albumCover);
            } else {
                albumCover.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_player_cover_default));
            }

            // The maximum is the track duration times 1000, the same millisecond scale as the
            // positions given to setProgress. For example, a duration of 300 gives a bar range of
            // 300000.
            seekBar.setMaxProgress(this.currentMusic.duration * 1000);
            //        没有封面时显示默认唱盘
            if (TextUtils.isEmpty(this.currentMusic.cover)) {
                // With no track cover, the default image fills the cover view, a blurred copy
                // (radius 25) fills the background, and the disc and needle views become visible.
                Glide.with(PlayerDetailActivity.this).load(R.drawable.bg_player_cover_default).into(coverImage);
                ((com.bumptech.glide.RequestBuilder) Glide.with(PlayerDetailActivity.this).load(R.drawable.bg_player_cover_default).transform(new BlurTransformation(MyApplication.getInstance(), 25))).into(blurBackground);
                panCover.setVisibility(View.VISIBLE);
                needleImage.setVisibility(View.VISIBLE);
                // The disc spins only while playing. A running animator is cancelled and dropped
                // when paused, so the next start builds a fresh one from the current angle.
                if (AudioServiceClient.isPlaying()) {
                    if (EmptyUtils.isEmpty(panAnimator)) {
                        panAnimator = getPanObjectAnimator();
                        panAnimator.start();
                    }
                } else {
                    if (EmptyUtils.isNotEmpty(panAnimator) && panAnimator.isRunning()) {
                        panAnimator.cancel();
                        panAnimator = null;
                    }
                }
            } else {
                // With a real cover the disc and needle are hidden, and the cover plus its blurred
                // copy replace them.
                needleImage.setVisibility(View.INVISIBLE);
                panCover.setVisibility(View.INVISIBLE);
                Glide.with(PlayerDetailActivity.this).load(this.currentMusic.cover).into(coverImage);
                ((com.bumptech.glide.RequestBuilder) Glide.with(PlayerDetailActivity.this).load(this.currentMusic.cover).transform(new BlurTransformation(MyApplication.getInstance(), 25))).into(blurBackground);
            }

            titleText.setText(this.currentMusic.name);
            // Selection is turned off now and back on after 2000 ms, so any selection-driven
            // effect on the title, such as a marquee, starts over for each new course.
            titleText.setSelected(false);
            titleText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleText.setSelected(true);
                }
            }, 2000);


            // VIDEO items carry no author line, so the field is cleared instead of keeping the
            // previous track's author.
            if ("VIDEO".equalsIgnoreCase(currentMusic.albumType)) {
                authorText.setText("");
            } else {
                authorText.setText(currentMusic.author);
            }


            // Dim (0.35) text buttons mean no transcript and get no press feedback; 0.7 means a
            // transcript exists. AUDIO, FREE and LAOYU have a transcript unless isOnlyAudio is
            // set, BOOK and THEME_BOOK always have one, and every other type has none.
            if ("AUDIO".equalsIgnoreCase(currentMusic.albumType) || "FREE".equalsIgnoreCase(currentMusic.albumType) || "LAOYU".equalsIgnoreCase(currentMusic.albumType)) {
                if (currentMusic.isOnlyAudio) {
                    courseTextLayout.setAlpha(0.35f);
                    detailCourseTextLayout.setAlpha(0.35f);
                    courseTextLayout.setOnTouchListener(null);
                } else {
                    courseTextLayout.setAlpha(0.7f);
                    detailCourseTextLayout.setAlpha(0.7f);
                    courseTextLayout.setOnTouchListener(new PressFeedbackListener(0.35f, 0.7f));
                }
            } else if ("BOOK".equalsIgnoreCase(currentMusic.albumType) || "THEME_BOOK".equalsIgnoreCase(currentMusic.albumType)) {
                courseTextLayout.setAlpha(0.7f);
                detailCourseTextLayout.setAlpha(0.7f);
                courseTextLayout.setOnTouchListener(new PressFeedbackListener(0.35f, 0.7f));
            } else {
                courseTextLayout.setAlpha(0.35f);
                detailCourseTextLayout.setAlpha(0.35f);
                courseTextLayout.setOnTouchListener(null);
            }
            //          更改播放速率的显示
            updateSpeedText();
            //          更改时间模式的显示
            updateTimingText();
            // Both listeners are added on every rebuild. onDestroy removes them, and their weak
            // references let the activity be collected even if the service holds on to them.
            AudioServiceClient.addPlayerListener(timingCallback);
            // The bar is synced right away instead of waiting for the first progress tick.
            updateProgress(AudioServiceClient.getCurrentPosition());
            AudioServiceClient.addCallback(progressCallback2);
            //专辑列表已加载时直接从中取当前课程信息，否则重新请求专辑列表
            if (musicList != null && currentAlbumId >= 0 && currentMusic.albumId == currentAlbumId) {
                // The album list is already loaded for this album (currentAlbumId matches), so the
                // course details are copied from the cached entry instead of being fetched again.
                for (MusicInfo musicInfo : musicList) {
                    if (musicInfo.courseId == currentMusic.courseId) {
                        applyCourseInfo(musicInfo);
                        break;
                    }
                }
                // The share button depends on pageIds, which applyCourseInfo may have just filled,
                // so it is refreshed after the copy.
                refreshShareButton();
            } else {
                // The false flag loads the list in the background; the 101 handling then updates
                // course data but opens no playlist dialog.
                loadAlbumList(currentMusic.albumId, false);
            }
            // Recommendations use message type 2 keyed by recId (the album id). Other types except
            // THEME_RECOMMEND use type 1 keyed by course id.
            if ("RECOMMEND".equalsIgnoreCase(currentMusic.albumType)) {
                leaveMessageRequest = new GetLeaveMessageData();
                leaveMessageRequest.type = 2;
                leaveMessageRequest.recId = currentMusic.albumId;
                requestRecLeaveMessage();
            } else if (!"THEME_RECOMMEND".equalsIgnoreCase(currentMusic.albumType)) {
                // Course messages are requested with type 1 and the course id; the reply triggers
                // message 8, which may then load the featured comments.
                leaveMessageRequest = new GetLeaveMessageData();
                leaveMessageRequest.type = 1;
                leaveMessageRequest.courseId = currentMusic.courseId;
                requestLeaveMessage();
            } else {
                // THEME_RECOMMEND has no comment settings; a null leaveMessage sent through
                // message 8 makes updateCoverLayout hide the comment block.
                leaveMessage = null;
                mainHandler.sendEmptyMessage(8);
            }
        }
    }

    /**
     * Decides how the share button is filled: RECOMMEND and VIDEO never share, so the button is
     * hidden at once, and all other types ask the server for share data.
     */
    private void refreshShareButton() {
        if (EmptyUtils.isEmpty(currentMusic)) {
            return;
        }
        // Cleared before any new request, so a tap during the request or on RECOMMEND or VIDEO
        // does nothing instead of sharing the previous course.
        shareInfo = null;
        if ("RECOMMEND".equalsIgnoreCase(currentMusic.albumType) || "VIDEO".equalsIgnoreCase(currentMusic.albumType)) {
            shareButton.setVisibility(View.GONE);
        } else {
            requestShareInfo();
        }
    }

    private void applyCourseInfo(MusicInfo musicInfo) {
        currentMusic.albumCoverUrl = musicInfo.albumCoverUrl;
        currentMusic.hasCommented = musicInfo.hasCommented;
        currentMusic.pageIds = musicInfo.pageIds;
        if (EmptyUtils.isNotEmpty(musicInfo.albumCoverUrl)) {
            Glide.with(PlayerDetailActivity.this).load(currentMusic.albumCoverUrl).into(albumCover);
        } else {
            albumCover.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_player_cover_default));
        }
    }

    /**
     * Fetches share data for the current course and sets the share button's visibility from the
     * reply.
     */
    private void requestShareInfo() {
        // Only one share request is live at a time; a quick track change cancels the older one
        // before its reply can overwrite shareInfo.
        if (shareRequest != null) {
            shareRequest.cancelRequest();
        }
        GetShareListData requestData = new GetShareListData();
        // The share type follows the album type: LAOYU gives MIXED, BOOK and THEME_BOOK give BOOK,
        // and everything else gives COURSE.
        if ("LAOYU".equalsIgnoreCase(currentMusic.albumType)) {
            requestData.shareType = "MIXED";
        } else if ("BOOK".equalsIgnoreCase(currentMusic.albumType) || "THEME_BOOK".equalsIgnoreCase(currentMusic.albumType)) {
            requestData.shareType = "BOOK";
        } else {
            requestData.shareType = "COURSE";
        }
        requestData.albumId = currentMusic.albumId;
        requestData.courseId = currentMusic.courseId;
        shareRequest = RequestApi.getInstance().getShareList(requestData, new BaseRequest.BaseResponseListener<GetShareListData.ShareListResponse>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String message, BaseResponse<GetShareListData.ShareListResponse> response) {
                // Success needs error code 0 and a non-empty shares list; an empty list or any
                // error hides the button.
                if (errorCode == 0 && response.data != null && response.data.shares != null && response.data.shares.size() > 0) {
                    shareInfo = response.data.shares.get(0);
                    shareIsFree = shareInfo.isFree;
                    if (shareInfo != null) {
                        // The visibility decision is posted to mainHandler so the view change goes
                        // through that handler and not through the network callback's thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (shareInfo == null) {
                                    shareButton.setVisibility(View.GONE);
                                } else if (("AUDIO".equalsIgnoreCase(currentMusic.albumType) || "FREE".equalsIgnoreCase(currentMusic.albumType)) && currentMusic.isOnlyAudio) {
                                    shareButton.setVisibility(View.VISIBLE);
                                } else {
                                    // Without a share hash, the button stays visible only for
                                    // LAOYU or when the course has pageIds, since those are the
                                    // only no-hash paths in the click handler that can share.
                                    if (EmptyUtils.isEmpty(shareInfo.shareHash) && !"LAOYU".equalsIgnoreCase(currentMusic.albumType) && EmptyUtils.isEmpty(currentMusic.pageIds)) {
                                        shareButton.setVisibility(View.GONE);
                                    } else {
                                        shareButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                shareButton.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            shareButton.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        addRequest(shareRequest);
    }

    //请求课程的精选留言
    private void loadCourseStarComments() {
        // Uses courseStarRequestData, which case 8 fills with the current course id, so a reload
        // tap reuses the last course's request. Success stores the list and sends 205; any error
        // sends 206.
        addRequest(RequestApi.getInstance().getCoursesCommentStars(courseStarRequestData, new BaseRequest.BaseResponseListener<GetCoursesCommentData.CourseStarCommentData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String message, BaseResponse<GetCoursesCommentData.CourseStarCommentData> response) {
                if (errorCode == 0) {
                    courseStarComments = response.data;
                    mainHandler.sendEmptyMessage(205);
                } else {
                    mainHandler.sendEmptyMessage(206);
                }
            }
        }));
    }

    //请求推荐的精选留言
    private void loadRecStarComments() {
        // Recommendation comments are keyed by recId, which is the album id of a RECOMMEND track.
        GetRecCommentStarData requestData = new GetRecCommentStarData();
        requestData.recId = currentMusic.albumId;
        addRequest(RequestApi.getInstance().getRecCommentStars(requestData, new BaseRequest.BaseResponseListener<GetCoursesCommentData.CourseStarCommentData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String message, BaseResponse<GetCoursesCommentData.CourseStarCommentData> response) {
                if (errorCode == 0) {
                    courseStarComments = response.data;
                    mainHandler.sendEmptyMessage(205);
                } else {
                    mainHandler.sendEmptyMessage(206);
                }
            }
        }));
    }

    /**
     * Redraws only the like icon and count of one existing comment view. The icon's listener is
     * replaced so the next tap goes the opposite way: liked views send unlike, and unliked views
     * send like.
     */
    private void bindLikeButton(final GetAlbumCommentData.AlbumCommentData.DataBean data, View inflate, final int position) {
        ImageView pi_iv_like_icon = (ImageView) inflate.findViewById(R.id.pi_iv_like_icon);
        TextView pi_tv_like_text = (TextView) inflate.findViewById(R.id.pi_tv_like_text);
        final long commentId = data.id;
        if (data.hasLiked) {
            pi_iv_like_icon.setImageResource(R.drawable.punch_like);
            pi_iv_like_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    onPunchLikeSelect(false, position, commentId);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {
            pi_iv_like_icon.setImageResource(R.drawable.punch_unlike);
            pi_iv_like_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    onPunchLikeSelect(true, position, commentId);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        // The count is shown as a number followed by 赞, for example 12 becomes "12赞".
        pi_tv_like_text.setText(data.likeCount + "赞");
    }


    /**
     * 更新底部点评列表部分
     */
    private void renderComments() {
        // Rebuilds the whole comment list from courseStarComments: one punch_item view per comment
        // in list order, then one footer view. Callers must check that list is not empty; case 205
        // does this.
        commentsContainer.removeAllViews();
        // The loop index k becomes the position given to like handlers, and it matches the child
        // index in commentsContainer because views are added in the same order.
        for (int k = 0; k < courseStarComments.list.size(); k++) {
            final GetAlbumCommentData.AlbumCommentData.DataBean data = courseStarComments.list.get(k);
            //每一个点评内容的view部分
            View inflate = LayoutInflater.from(this).inflate(R.layout.punch_item, null);
            LinearLayout pi_ll_title = (LinearLayout) inflate.findViewById(R.id.pi_ll_title);
            LinearLayout pi_ll_replay = (LinearLayout) inflate.findViewById(R.id.pi_ll_replay);
            ImageView iv_start = (ImageView) inflate.findViewById(R.id.iv_start);
            CircleImageView pi_avatar = (CircleImageView) inflate.findViewById(R.id.pi_avatar);
            TextView pi_tv_name = (TextView) inflate.findViewById(R.id.pi_tv_name);
            TextView pi_tv_content = (TextView) inflate.findViewById(R.id.pi_tv_content);
            TextView pi_tv_date = (TextView) inflate.findViewById(R.id.pi_tv_date);
            ImageView pi_iv_like_icon = (ImageView) inflate.findViewById(R.id.pi_iv_like_icon);
            TextView pi_tv_like_text = (TextView) inflate.findViewById(R.id.pi_tv_like_text);
            TextView pi_tv_teacher_replay = (TextView) inflate.findViewById(R.id.pi_tv_teacher_replay);
            TextView pi_tv_remove = (TextView) inflate.findViewById(R.id.pi_tv_remove);
            final MultiImageView multiImageView = (MultiImageView) inflate.findViewById(R.id.multiImagView);
            // Items here never show the per-item title row.
            pi_ll_title.setVisibility(View.GONE);
//            初始化头像
            ((com.bumptech.glide.RequestBuilder) Glide.with(this).load(data.avatar).dontAnimate()).into(pi_avatar);
//            初始化跟帖内容
            if (EmptyUtils.isEmpty(data.getContent())) {
                pi_tv_content.setVisibility(View.GONE);
            } else {
                pi_tv_content.setVisibility(View.VISIBLE);
                pi_tv_content.setText(data.getContent());
            }
//            初始化点赞
            final long commentId = data.id;
            // createTime is formatted by DateUtils.formatPublishTime; the raw value is never
            // shown.
            pi_tv_date.setText(DateUtils.formatPublishTime(data.createTime));
//            根据是否已点赞设定点赞按钮
            if (data.hasLiked) {
                pi_iv_like_icon.setImageResource(R.drawable.punch_like);
                // The position is captured per item, so each listener later finds its own comment
                // by index in courseStarComments.list.
                final int position = k;
                pi_iv_like_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        // Likes require a logged-in user; otherwise the login screen opens and no
                        // like request is made.
                        if (UserSessionManager.isLoggedIn()) {
                            onPunchLikeSelect(false, position, commentId);
                        } else {
                            LoginFirstActivity.startLoginFirstActivity(PlayerDetailActivity.this);
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            } else {
                pi_iv_like_icon.setImageResource(R.drawable.punch_unlike);
                final int position = k;
                pi_iv_like_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        if (UserSessionManager.isLoggedIn()) {
                            onPunchLikeSelect(true, position, commentId);
                        } else {
                            LoginFirstActivity.startLoginFirstActivity(PlayerDetailActivity.this);
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }
            // Only comments with isEditable get a delete link; tapping it asks for confirmation in
            // a dialog that receives the current commentLabel.
            if (data.isEditable) {
                pi_tv_remove.setVisibility(View.VISIBLE);
                pi_tv_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        // With no comment settings loaded the tap is ignored, because the dialog
                        // needs leaveMessage.commentLabel.
                        if (leaveMessage != null) {
                            NetStorageDialog2 dialog2 = new NetStorageDialog2(PlayerDetailActivity.this, leaveMessage.commentLabel);
                            dialog2.setListener(new NetStorageDialog2.Listener() {
                                @Override
                                public void onConfirm() {
                                    removeComment(data);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                            dialog2.show();
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            } else {
                pi_tv_remove.setVisibility(View.GONE);
            }
            if (data.isStar) {
                //            设定课程是否为精选
                iv_start.setVisibility(View.GONE);
            } else {
                iv_start.setVisibility(View.GONE);
            }
//        初始化点评图片数据
            List<PhotoInfo> picturesInfo = data.getPicturesInfo();
            // Comments without pictures hide the image grid; otherwise the grid gets the picture
            // info, and a tap opens the full-size pager at the tapped index.
            if (EmptyUtils.isEmpty(picturesInfo)) {
                multiImageView.setVisibility(View.GONE);
            } else {
                // URLs are captured per comment so the pager gets this comment's pictures and no
                // other's.
                final List<String> picUrls = data.getPicUrl();
                multiImageView.setVisibility(View.VISIBLE);
                multiImageView.setList(picturesInfo);
                multiImageView.setOnItemClickListener(new MultiImageView.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        ImagePagerActivity.startImagePagerActivity(view.getContext(), picUrls, position, multiImageView);
                    }
                });
            }
//            初始化点赞数量
            pi_tv_like_text.setText(data.likeCount + "赞");
//            初始化点评人
            pi_tv_name.setText(data.nick);
            //            初始化老师跟帖内容
            if (EmptyUtils.isEmpty(data.reply)) {
                // The teacher reply row and its text are shown only when reply is non-empty.
                pi_ll_replay.setVisibility(View.GONE);
                pi_tv_teacher_replay.setVisibility(View.GONE);
            } else {
                pi_ll_replay.setVisibility(View.VISIBLE);
                pi_tv_teacher_replay.setVisibility(View.VISIBLE);
                pi_tv_teacher_replay.setText(data.reply);
            }
            //            添加点评item项目
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each item fills the container's width and wraps its height.
            inflate.setLayoutParams(layoutParams2);
            commentsContainer.addView(inflate, layoutParams2);
        }
        //        底部加入底线
        View inflate = LayoutInflater.from(this).inflate(R.layout.bottom_dixian_footer, null);
        // The footer goes after all comments, so it is the last child and never shifts the comment
        // indices.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inflate.setLayoutParams(layoutParams2);
        commentsContainer.addView(inflate, layoutParams2);
    }

    /**
     * Deletes one comment through the recommendation or course endpoint. On success it removes the
     * same object from courseStarComments.list and re-renders through message 205.
     */
    private void removeComment(final GetAlbumCommentData.AlbumCommentData.DataBean data) {
        PostCommentRemoveData requestData = new PostCommentRemoveData();
        requestData.commentId = data.id;
        requestData.toParams();
        // A pending delete is destroyed first, so only the latest deletion can report back.
        if (EmptyUtils.isNotEmpty(removeRequest)) {
            removeRequest.destory();
        }
        BaseRequest.BaseResponseListener<BaseResponseData> listener = new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String message, BaseResponse<BaseResponseData> response) {
                // The failure path sends this message as 206 with the error text in obj, or 删除失败
                // when the server gave no text.
                Message mmg = mainHandler.obtainMessage();
                if (errorCode == 0) {
                    // The bean is removed by object identity, so the list and the views stay in
                    // step after re-rendering.
                    courseStarComments.list.remove(data);
                    mainHandler.sendEmptyMessage(205);
                } else {
                    mmg.what = 206;
                    mmg.obj = (message == null || message.length() <= 0) ? "删除失败" : message;
                }
                mainHandler.sendMessage(mmg);
            }
        };
        // RECOMMEND comments are loaded by recommendation, so they are deleted there too.
        removeRequest = "RECOMMEND".equalsIgnoreCase(currentMusic.albumType)
                ? RequestApi.getInstance().removeRecComment(requestData, listener)
                : RequestApi.getInstance().removeCourseComment(requestData, listener);
    }

    /**
     * Builds a fresh animator for the disc without starting it. Callers start it and keep it in
     * panAnimator.
     */
    public ObjectAnimator getPanObjectAnimator() {
        // The rotation runs from the current angle to the same angle plus 360, so a restarted
        // animator continues from where a cancelled one stopped instead of jumping back to 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(panCover, "Rotation", panCover.getRotation(), 360 + panCover.getRotation());
        animator.setDuration(10000);
        // 不断重复
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        return animator;
    }

    /**
     * 重新获取播放速率更新显示
     */
    private void updateSpeedText() {
        // The label is rebuilt from the service's speed, not the local field. String.valueOf(1.5f)
        // gives "1.5", which passes through trimDecimalZeros before "x 倍速" is appended.
        playSpeed = AudioServiceClient.getSpeed();
        speedText.setText(CommonUtils.trimDecimalZeros(String.valueOf(playSpeed)) + "x 倍速");
    }

    /**
     * 更改播放速率
     */
    public void updateAudioSpeed(float speed) {
        // The speed is stored first because case 6 reads the field on playThread. Then setSpeed
        // runs there, and message 102 refreshes the label from the service.
        playSpeed = speed;
        playHandler.sendEmptyMessage(6);
    }

    /**
     * 重新更新时间模式，并且更新同步显示
     */
    private void updateTimingText() {
        // getSleepMode() is read as the timer mode: -1 means off, 1 means stop after this track,
        // and 2 to 4 show a countdown.
        timeMode = AudioServiceClient.getSleepMode();
        // The mode comes from the service, so the label shows the real state even after another
        // screen changed it.
        if (timeMode == -1) {
            timingText.setText("定时关闭");
        } else if (timeMode == 1) {
            timingText.setText("播完本集");
        } else if (timeMode == 2) {
            updateCountdownText(AudioServiceClient.getSleepTimerValue());
        } else if (timeMode == 3) {
            updateCountdownText(AudioServiceClient.getSleepTimerValue());
        } else if (timeMode == 4) {
            updateCountdownText(AudioServiceClient.getSleepTimerValue());
        }
    }

    public void updateTimeMode(int mode) {
        // Same relay as for speed: the field is set, case 7 applies it on playThread, and message
        // 103 redraws the label.
        timeMode = mode;
        playHandler.sendEmptyMessage(7);
    }

    /**
     * Shows the remaining sleep time, formatted by DateUtils.formatDurationShort. The update is
     * posted to mainHandler because TimingCallback may call in from outside the UI thread; the
     * open timer dialog also gets the same value.
     */
    private void updateCountdownText(final long millis) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                timingText.setText(DateUtils.formatDurationShort(millis));
                if (EmptyUtils.isNotEmpty(timingPopup)) {
                    timingPopup.updateRemainingMillis(millis);
                }
            }
        });
    }

    /**
     * Closes the timer dialog and re-reads the mode from the service, so the label matches the
     * service once the queue has finished.
     */
    private void resetTimingMode() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TimeModeDialog.dismissDialog();
                updateTimingText();
            }
        });
    }

    /**
     * 回调音频的缓冲进度
     */
    @Override
    public void updateBuffer(int progress) {
        // The buffered share of the track is drawn as the seek bar's cache layer.
        super.updateBuffer(progress);
        seekBar.setCacheProgress(progress);
    }

    /**
     * 准备播放时重置进度条
     */
    @Override
    public void preparedIng(boolean preparing) {
        super.preparedIng(preparing);
        // Only the start of preparing clears the bar. The end of preparing leaves it, since
        // progress updates take over.
        if (preparing) {
            seekBar.setProgress(0);
            seekBar.setCacheProgress(0);
        }
    }

    @Override
    protected void onDestroy() {
        // The service listeners and the disc animator are released before the base class tears
        // down, so no late tick or animation frame touches the views.
        AudioServiceClient.removePlayerListener(timingCallback);
        AudioServiceClient.removeCallback(progressCallback2);
        if (panAnimator != null) {
            panAnimator.cancel();
            panAnimator = null;
        }
        super.onDestroy();
        MusicDownloadManager.getInstance().removeListener(this);
        // quitSafely is used on API 18 and later so messages already due on playThread still run;
        // older versions can only quit at once.
        if (Build.VERSION.SDK_INT >= 18) {
            playThread.quitSafely();
        } else {
            playThread.quit();
        }
        // The dialogs are static and tied to this page, so each is dismissed here to avoid leaving
        // them behind after the activity is gone.
        PlayingListDialog.dismissDialog();
        PlaybackSpeedDialog.dismissDialog();
        TimeModeDialog.dismissDialog();
        MusicDownloadDialog.dismissAndReset();
        // Pairs with the registration in onCreate; skipping it would leak the receiver.
        unregisterReceiver(receiver);
    }

    /**
     * 音频播完时将进度条置满
     */
    @Override
    public void audioCompletion() {
        super.audioCompletion();
        // Setting progress to the maximum makes a finished track show a full bar even if the last
        // tick arrived before the end.
        seekBar.setProgress(seekBar.getMaxProgress());
    }

    /**
     * Connects every control to its handler. Most buttons route to onClick, while the hide, share
     * and back-to-top buttons and the scroll listener get their own inline handlers.
     */
    private void bindListeners() {
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                exitPage();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Tapping before share data arrives, or when none exists, only records the click.
                if (shareInfo == null) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    return;
                }
                // With a share hash the hash-based share is used for every type; only LAOYU is
                // marked MIXED, all others COURSE.
                if (EmptyUtils.isNotEmpty(shareInfo.shareHash)) {
                    ShareHelper shareHelper = new ShareHelper(PlayerDetailActivity.this, 12, currentMusic.cover, shareInfo.shareTitle, currentMusic.courseId, shareInfo.shareSubTitle, currentMusic.albumTitle, currentMusic.courseTitle);
                    shareHelper.setSourceId(1);
                    shareHelper.setCategory("视频内容");
                    if ("LAOYU".equalsIgnoreCase(currentMusic.albumType)) {
                        shareHelper.setShareParams(shareInfo.shareDesc, shareInfo.shareHash, "MIXED", "AUDIO", currentMusic.albumId);
                    } else {
                        shareHelper.setShareParams(shareInfo.shareDesc, shareInfo.shareHash, "COURSE", "AUDIO", currentMusic.albumId);
                    }
                    shareHelper.showSharePopup();
                } else {
                    // Without a hash: audio-only AUDIO, FREE, BOOK or THEME_BOOK tracks share the
                    // album; others of these types share the first page id, and only when it is
                    // positive; LAOYU shares the album with the description text. Other types do
                    // nothing.
                    if ("AUDIO".equalsIgnoreCase(currentMusic.albumType) || "FREE".equalsIgnoreCase(currentMusic.albumType) || "BOOK".equalsIgnoreCase(currentMusic.albumType) || "THEME_BOOK".equalsIgnoreCase(currentMusic.albumType)) {
                        if (currentMusic.isOnlyAudio) {
                            ShareHelper shareHelper = new ShareHelper(PlayerDetailActivity.this, 14, currentMusic.cover, shareInfo.shareTitle, currentMusic.albumId, shareInfo.shareSubTitle, currentMusic.albumTitle, currentMusic.courseTitle);
                            if (shareIsFree) {
                                shareHelper.setAudioUrl(currentMusic.url);
                            }
                            shareHelper.setPlayId(currentMusic.courseId);
                            shareHelper.showSharePopup();
                        } else {
                            // A first page id of 0 or less means there is nothing to share, so the
                            // tap does nothing.
                            if (EmptyUtils.isNotEmpty(currentMusic.pageIds) && null != currentMusic.pageIds && currentMusic.pageIds[0] > 0) {
                                ShareHelper shareHelper = new ShareHelper(PlayerDetailActivity.this, 13, currentMusic.cover, shareInfo.shareTitle, currentMusic.pageIds[0], shareInfo.shareSubTitle, currentMusic.albumTitle, currentMusic.courseTitle);
                                shareHelper.setCategory("");
                                shareHelper.setShareText(shareInfo.shareDesc);
                                shareHelper.setMode("AUDIO");
                                shareHelper.setSourceId(2);
                                if (shareIsFree) {
                                    shareHelper.setAudioUrl(currentMusic.url);
                                }
                                shareHelper.showSharePopup();
                            }
                        }
                    } else if ("LAOYU".equalsIgnoreCase(currentMusic.albumType)) {
                        ShareHelper shareHelper = new ShareHelper(PlayerDetailActivity.this, 10, currentMusic.cover, shareInfo.shareTitle, currentMusic.albumId, shareInfo.shareSubTitle, currentMusic.albumTitle, currentMusic.courseTitle);
                        shareHelper.setCategory("视频内容");
                        shareHelper.setShareText(shareInfo.shareDesc);
                        shareHelper.setMode("AUDIO");
                        shareHelper.setSourceId(2);
                        if (shareIsFree) {
                            shareHelper.setAudioUrl(currentMusic.url);
                        }
                        shareHelper.showSharePopup();
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Both copies of each control (the main player and the pinned mini player, the ones with
        // the apd_ prefix) go to the same onClick cases.
        findViewById(R.id.rl_menu).setOnClickListener(this);
        findViewById(R.id.apd_rl_menu).setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        startButton.setOnClickListener(this);
        detailStartButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        detailNextButton.setOnClickListener(this);
        lastButton.setOnClickListener(this);
        detailLastButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        speedSettingLayout.setOnClickListener(this);
        timingSettingLayout.setOnClickListener(this);
        courseTextLayout.setOnClickListener(this);
        detailCourseTextLayout.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        seekBar.setProgressListener(this);
        coverImage.setOnClickListener(this);
        allCommentsLayout.setOnClickListener(this);
        // Press feedback makes these buttons dim to 0.7 while pressed.
        startButton.setOnTouchListener(new PressFeedbackListener(0.7f));
        lastButton.setOnTouchListener(new PressFeedbackListener(0.7f));
        nextButton.setOnTouchListener(new PressFeedbackListener(0.7f));
        findViewById(R.id.rl_menu).setOnTouchListener(new PressFeedbackListener(0.35f, 0.7f));
        // Scrolling drives the title bar and the pinned mini player: the bar's white background
        // fades in over the first 50 dp, and once the full player scrolls under the title bar the
        // mini player and back-to-top button appear.
        scrollView.setOnScrollChangedListener(new CustomScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged2(int l, int t, int oldl, int oldt) {
                // lastScrollY changes only when t really changes, so equal offsets call neither
                // onScrollDown nor onScrollUp.
                if (lastScrollY > t) {
                    onScrollDown();
                    lastScrollY = t;
                } else if (lastScrollY < t) {
                    onScrollUp();
                    lastScrollY = t;
                }
                // The alpha grows linearly from 0 to 255 over 50 dp of scroll. For example, with
                // 50 dp equal to 150 px, t = 60 gives 60 * 255 / 150 = 102 (hex 66), so the color
                // is #66ffffff.
                int drawableY = Math.abs(t) * 255 / CommonUtils.dpToPx(50);
                if (drawableY <= 255) {
                    String hex = Integer.toHexString(drawableY);
                    // A one-digit hex value must be padded, or parseColor would get a 7-digit
                    // string with the wrong channels. For example, t = 2 gives 3, which is padded
                    // to "03".
                    if (hex.length() == 1) {
                        hex = "0" + hex;
                    }
                    titleBar.setBackgroundColor(Color.parseColor("#" + hex + "ffffff"));
                    miniPlayerLayout.setVisibility(View.GONE);
                    topPlayerDivider.setVisibility(View.GONE);
                    // Above 120 (for example t = 75 with 50 dp as 150 px gives 127) the bar is
                    // light enough to need dark text and icons; at or below 120 it keeps white
                    // ones.
                    if (drawableY > 120) {
                        applyDarkTitleBar();
                    } else {
                        applyLightTitleBar();
                    }
                } else {
                    // Past 50 dp the bar is fully opaque white, and the mini player shows only
                    // once the main player's top has reached the bar's bottom edge.
                    titleBar.setBackgroundColor(Color.WHITE);
                    applyDarkTitleBar();
                    int[] location = new int[2];
                    playerLayout.getLocationInWindow(location);
                    // The threshold is the title bar height, 44 dp plus the status bar, in window
                    // coordinates.
                    if (location[1] <= CommonUtils.dpToPx(44) + CommonUtils.getStatusBarHeight(PlayerDetailActivity.this)) {
                        miniPlayerLayout.setVisibility(View.VISIBLE);
                        backTopLayout.setVisibility(View.VISIBLE);
                        topPlayerDivider.setVisibility(View.VISIBLE);
                    } else {
                        miniPlayerLayout.setVisibility(View.GONE);
                        backTopLayout.setVisibility(View.GONE);
                        topPlayerDivider.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Scrolling smoothly to the top hides the button at once instead of waiting for the scroll
        // callbacks.
        backTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                scrollView.smoothScrollTo(0, 0);
                backTopLayout.setVisibility(View.GONE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

//        网络重新加载
        findViewById(R.id.apd_tv_reload).setOnClickListener(this);
        albumLayout.setOnClickListener(this);
    }

    /**
     * Dark mode for a mostly white bar: dark title and icons, the author line hidden, and the bar
     * shrunk to 44 dp below the status bar.
     */
    private void applyDarkTitleBar() {
        titleText.setTextColor(Color.parseColor("#333333"));
        hideButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_player_hide_detail_black));
        shareButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_share_black));
        authorText.setVisibility(View.GONE);
        // Only the layout params are changed; the new height takes effect on the next layout pass.
        titleBar.getLayoutParams().height = CommonUtils.dpToPx(44) + CommonUtils.getStatusBarHeight(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // On Android M and later the light-status-bar flag makes the system status icons dark,
            // so they stay readable on white.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Light mode for the clear bar over the blurred cover: white title and icons, the author
     * visible, and the bar restored to 53 dp.
     */
    private void applyLightTitleBar() {
        titleText.setTextColor(Color.WHITE);
        hideButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_palyer_hide_detail));
        shareButton.setImageDrawable(getResources().getDrawable(R.drawable.share_white));
        authorText.setVisibility(View.VISIBLE);
        // 53 dp matches the height set in bindViews and the cover's top margin, so the bar covers
        // the same area as at start.
        titleBar.getLayoutParams().height = CommonUtils.dpToPx(53) + CommonUtils.getStatusBarHeight(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * 请求课程的留言信息
     */
    private void requestLeaveMessage() {
        // Course messages: success stores leaveMessage and sends 8. Errors send nothing, so the
        // comment area keeps its last state.
        addRequest(RequestApi.getInstance().getLeaveMessages(leaveMessageRequest, new BaseRequest.BaseResponseListener<GetLeaveMessageData.LeaveMessageData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String message, BaseResponse<GetLeaveMessageData.LeaveMessageData> musicInfoResponse) {
                if (errorCode == 0) {
                    leaveMessage = musicInfoResponse.data;
//                    更新留言显示
                    mainHandler.sendEmptyMessage(8);
                }
            }
        }));
    }

    /**
     * 请求推荐的留言信息
     */
    private void requestRecLeaveMessage() {
        // Unlike the course version, a failure here sends 206 and shows the network error panel.
        addRequest(RequestApi.getInstance().getRecLeaveMessages(leaveMessageRequest, new BaseRequest.BaseResponseListener<GetLeaveMessageData.LeaveMessageData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String message, BaseResponse<GetLeaveMessageData.LeaveMessageData> musicInfoResponse) {
                if (errorCode == 0) {
                    leaveMessage = musicInfoResponse.data;
                    //更新留言显示
                    mainHandler.sendEmptyMessage(8);
                } else {
                    mainHandler.sendEmptyMessage(206);
                }
            }
        }));
    }

    /**
     * Loads the track list for albumId, picking the endpoint by the album type, and normalises
     * each item into the fields the player and dialogs read. On success it sets musicList,
     * downloadedMusicList and currentAlbumId and sends 101; on failure it sends -101. updateFlag
     * rides along in obj and decides whether the playlist dialog opens.
     */
    private void loadAlbumList(final long albumId, final boolean updateFlag) {
        BaseRequest request;
        // RECOMMEND and THEME_RECOMMEND both use the recommendation list, and their items are
        // marked RECOMMEND afterwards.
        if ("RECOMMEND".equalsIgnoreCase(currentMusic.albumType) || "THEME_RECOMMEND".equalsIgnoreCase(currentMusic.albumType)) {
            GetRecAudioAlbumListData requestData = new GetRecAudioAlbumListData();
            requestData.albumId = albumId;
            request = RequestApi.getInstance().getRecAudioAlbumList(requestData, new BaseRequest.BaseResponseListener<GetRecAudioAlbumListData.AudioAlbumListData>() {
                @Override
                public void onResponse(BaseRequestData request, int errorCode, String message, BaseResponse<GetRecAudioAlbumListData.AudioAlbumListData> musicInfoResponse) {
                    if (errorCode == 0) {
                        musicList = musicInfoResponse.data.list;
                        //                        遍历每一个音频，赋值courseId、albumId、albumTitle等
                        for (int i = 0; i < musicList.size(); i++) {
                            final MusicInfo musicInfo = musicList.get(i);
                            // Recommendation items get a course id derived from the hash of their
                            // url, or 0 for an empty url, so the same url always maps to the same
                            // id across loads.
                            musicInfo.courseId = (EmptyUtils.isEmpty(musicInfo.url)) ? 0 : Math.abs(musicInfo.url.hashCode());
                            musicInfo.courseTitle = musicInfo.name;
                            musicInfo.albumId = musicInfo.recId;
                            musicInfo.albumTitle = musicInfo.recTitle;
                            // The type is forced, so THEME_RECOMMEND items are treated like
                            // RECOMMEND wherever the list is used.
                            musicInfo.albumType = "RECOMMEND";
                        }
                        // The database is read for downloads of this album, so case 101 can seed
                        // downloadedSizes and the badge.
                        downloadedMusicList = AudioDownloadDao.getInstance().getDownloadedList(albumId);
                        // currentAlbumId is set only on success, so a failed load leaves the old
                        // cache marker and the next tap tries again.
                        currentAlbumId = albumId;
                        Message mmg = Message.obtain();
                        mmg.what = 101;
                        mmg.obj = updateFlag;
                        mainHandler.sendMessage(mmg);
                    } else {
                        Message mmg = Message.obtain();
                        // The failure keeps updateFlag too, so case -101 knows whether the user
                        // was waiting for the dialog.
                        mmg.what = -101;
                        mmg.obj = updateFlag;
                        mainHandler.sendMessage(mmg);
                    }
                }
            });
        } else {
            // For VIDEO the album id is the video id; each item's course id comes from
            // getVideoCourseId with the video id and name, and every item counts as audio-only.
            if ("VIDEO".equalsIgnoreCase(currentMusic.albumType)) {
                GetVideoAudioAlbumListData requestData = new GetVideoAudioAlbumListData();
                requestData.videoId = albumId;
                request = RequestApi.getInstance().getVideoAudioAlbumList(requestData, new BaseRequest.BaseResponseListener<GetVideoAudioAlbumListData.VideoAudioAlbumListData>() {
                    @Override
                    public void onResponse(BaseRequestData request, int errorCode, String message, BaseResponse<GetVideoAudioAlbumListData.VideoAudioAlbumListData> response) {
                        if (errorCode == 0) {
                            musicList = response.data.list;
                            //                          遍历每一个音频，给每个音频赋值
                            for (int i = 0; i < musicList.size(); i++) {
                                final MusicInfo musicInfo = musicList.get(i);
                                musicInfo.courseId = GetVideoDetailData.VideoDetail.ListBean.getVideoCourseId(musicInfo.videoId, musicInfo.name);
                                musicInfo.courseTitle = musicInfo.name;
                                musicInfo.isOnlyAudio = true;
                                musicInfo.albumId = musicInfo.id;
                                musicInfo.albumTitle = musicInfo.title;
                                musicInfo.albumType = "VIDEO";
                                // If several items are marked, the last one in list order wins.
                                if (musicInfo.isLatestMarked) {
                                    latestMarkedCourseId = musicInfo.courseId;
                                }
                            }
                            downloadedMusicList = AudioDownloadDao.getInstance().getDownloadedList(albumId);
                            currentAlbumId = albumId;
                            Message mmg = Message.obtain();
                            mmg.what = 101;
                            mmg.obj = updateFlag;
                            mainHandler.sendMessage(mmg);
                        } else {
                            Message mmg = Message.obtain();
                            mmg.what = -101;
                            mmg.obj = updateFlag;
                            mainHandler.sendMessage(mmg);
                        }
                    }
                });
            } else if ("FREE".equalsIgnoreCase(currentMusic.albumType)) {
                // The FREE and ordinary album branches work the same way; they differ only in
                // request type and endpoint.
                GetFreeClassAudioListData requestData = new GetFreeClassAudioListData();
                requestData.albumId = albumId;
                request = RequestApi.getInstance().getFreeAudioList(requestData, new BaseRequest.BaseResponseListener<GetRecAudioAlbumListData.AudioAlbumListData>() {
                    @Override
                    public void onResponse(BaseRequestData request, int errorCode, String message, BaseResponse<GetRecAudioAlbumListData.AudioAlbumListData> musicInfoResponse) {
                        if (errorCode == 0) {
                            musicList = musicInfoResponse.data.list;
                            //                          遍历每一个音频，给每个音频赋值
                            for (int i = 0; i < musicList.size(); i++) {
                                final MusicInfo musicInfo = musicList.get(i);
                                // The current track's audio-only flag is copied onto every item,
                                // so the playlist treats the whole album the same way.
                                if (EmptyUtils.isNotEmpty(currentMusic)) {
                                    musicInfo.isOnlyAudio = currentMusic.isOnlyAudio;
                                }
                                // One runnable per item is posted to mainHandler; each copies
                                // details into currentMusic only when the course id matches at run
                                // time, so a track change before it runs is respected.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (currentMusic.courseId == musicInfo.courseId) {
                                            applyCourseInfo(musicInfo);
                                        }
                                    }
                                });
                                if (musicInfo.isLatestMarked) {
                                    latestMarkedCourseId = musicInfo.courseId;
                                }
                            }
                            // The share button is refreshed after the per-item runnables, since
                            // mainHandler runs them in order and pageIds may just have been copied
                            // in.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshShareButton();
                                }
                            });
                            downloadedMusicList = AudioDownloadDao.getInstance().getDownloadedList(albumId);
                            currentAlbumId = albumId;
                            Message mmg = Message.obtain();
                            mmg.what = 101;
                            mmg.obj = updateFlag;
                            mainHandler.sendMessage(mmg);
                        } else {
                            Message mmg = Message.obtain();
                            mmg.what = -101;
                            mmg.obj = updateFlag;
                            mainHandler.sendMessage(mmg);
                        }
                    }
                });
            } else {
                // Any other type, including AUDIO, BOOK and LAOYU, uses the general album list
                // endpoint.
                GetAudioAlbumListData requestData = new GetAudioAlbumListData();
                requestData.albumId = albumId;
                request = RequestApi.getInstance().getAudioAlbumList(requestData, new BaseRequest.BaseResponseListener<GetAudioAlbumListData.AudioAlbumListData>() {
                    @Override
                    public void onResponse(BaseRequestData request, int errorCode, String message, BaseResponse<GetAudioAlbumListData.AudioAlbumListData> musicInfoResponse) {
                        if (errorCode == 0) {
                            musicList = musicInfoResponse.data.list;
                            //                          遍历每一个音频，给每个音频赋值
                            for (int i = 0; i < musicList.size(); i++) {
                                final MusicInfo musicInfo = musicList.get(i);
                                if (EmptyUtils.isNotEmpty(currentMusic)) {
                                    musicInfo.isOnlyAudio = currentMusic.isOnlyAudio;
                                }
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (currentMusic.courseId == musicInfo.courseId) {
                                            applyCourseInfo(musicInfo);
                                        }
                                    }
                                });
                                if (musicInfo.isLatestMarked) {
                                    latestMarkedCourseId = musicInfo.courseId;
                                }
                            }
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshShareButton();
                                }
                            });
                            downloadedMusicList = AudioDownloadDao.getInstance().getDownloadedList(albumId);
                            currentAlbumId = albumId;
                            Message mmg = Message.obtain();
                            mmg.what = 101;
                            mmg.obj = updateFlag;
                            mainHandler.sendMessage(mmg);
                        } else {
                            Message mmg = Message.obtain();
                            mmg.what = -101;
                            mmg.obj = updateFlag;
                            mainHandler.sendMessage(mmg);
                        }
                    }
                });
            }
        }
        // The request is added in every branch, because each one assigns request before reaching
        // this line.
        addRequest(request);
    }



    /**
     * 绑定所有的ui变量
     */
    private void bindViews() {
        // Looks up every view and applies the sizes that depend on the status bar height. The seek
        // bar is styled, and a layout listener is installed that resizes the cover once the
        // content height is known.
        commentsContainer = (LinearLayout) findViewById(R.id.apd_ll_comments);
        scrollView = (CustomScrollView) findViewById(R.id.apd_scrollview);
        musicInfoLayout = (FrameLayout) findViewById(R.id.apd_fl_music_info);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) musicInfoLayout.getLayoutParams();
        // The music info block starts below the 53 dp title bar plus the status bar, matching the
        // initial title bar height set below.
        layoutParams.topMargin = CommonUtils.dpToPx(53) + CommonUtils.getStatusBarHeight(this);
        coverImage = (RoundedImageView) findViewById(R.id.iv_cover);
        blurBackground = (ImageView) findViewById(R.id.iv_bg);
        GradientDrawable cornerDrawable = CommonUtils.createCornerDrawable("#F5F5F5", 5);
        coverImage.setBackgroundDrawable(cornerDrawable);
        panCover = (ImageView) findViewById(R.id.iv_default_cover_pan);
        needleImage = (RoundedImageView) findViewById(R.id.iv_default_cover_zhi);
        seekBar = (CustomSeekBar) findViewById(R.id.seekbar);
        // Placeholder range until updatePlayingContent sets the real duration in milliseconds.
        seekBar.setMaxProgress(100);
        // Both bar layers get the same height (5) so the played and buffered parts line up.
        seekBar.setProgressBarHeight(5);
        seekBar.setCacheProgressBarHeight(5);
        seekBar.setProgressBarColor(android.R.color.holo_green_light);
        seekBar.setCacheProgressBarColor(android.R.color.darker_gray);
        seekBar.setTextBgColor(android.R.color.white);
        seekBar.setTextColor(android.R.color.black);
        seekBar.setTextSize(10);

        backButton = (ImageView) findViewById(R.id.iv_player_back);
        lastButton = (ImageView) findViewById(R.id.iv_player_last);
        detailLastButton = (ImageView) findViewById(R.id.apd_iv_player_last);
        startButton = (ImageView) findViewById(R.id.iv_player_start);
        detailStartButton = (ImageView) findViewById(R.id.apd_iv_player_start);
        nextButton = (ImageView) findViewById(R.id.iv_player_next);
        detailNextButton = (ImageView) findViewById(R.id.apd_iv_player_next);
        playerLayout = (LinearLayout) findViewById(R.id.ll_player);
        forwardButton = (ImageView) findViewById(R.id.iv_player_forward);
        speedText = (TextView) findViewById(R.id.tv_current_speed);
        speedSettingLayout = (FrameLayout) findViewById(R.id.ll_speed_setting);
        courseTextLayout = (LinearLayout) findViewById(R.id.ll_course_txt);
        detailCourseTextLayout = (LinearLayout) findViewById(R.id.apd_ll_course_txt);
        timingSettingLayout = (FrameLayout) findViewById(R.id.ll_timing_setting);
        timingText = (TextView) findViewById(R.id.tv_current_timing);
        albumNameText = (TextView) findViewById(R.id.tv_album_name);
        commentsLayout = (LinearLayout) findViewById(R.id.ll_comments);
        commentsCountText = (TextView) findViewById(R.id.tv_comments_count);
        allCommentsLayout = (LinearLayout) findViewById(R.id.ll_comments_all);
        allCommentsText = (TextView) findViewById(R.id.tv_comments_all);
        commentsTitleText = (TextView) findViewById(R.id.tv_comments_title);
        downloadLayout = (FrameLayout) findViewById(R.id.ll_download);
        downloadCountText = (TextView) findViewById(R.id.tv_download_count);
        timePopupLayout = (LinearLayout) findViewById(R.id.ll_time_popup);
        timePopupText = (TextView) findViewById(R.id.tv_time_popup);
        // The drag-time bubble gets a dark rounded background.
        RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#211f1d"));
        timePopupText.setBackgroundDrawable(drawable);
        playerProgress = (ProgressBar) findViewById(R.id.iv_player_progress);
        detailPlayerProgress = (ProgressBar) findViewById(R.id.apd_iv_player_progress);
        titleBar = (FrameLayout) findViewById(R.id.title_bar);
        // The bar height includes the status bar, and the top padding keeps its content below the
        // status icons.
        titleBar.getLayoutParams().height = CommonUtils.dpToPx(53) + CommonUtils.getStatusBarHeight(this);
        titleBar.setPadding(0, CommonUtils.getStatusBarHeight(this), 0, 0);
        titleText = (TextView) findViewById(R.id.apd_tv_title);
        authorText = (TextView) findViewById(R.id.apd_tv_author);
        shareButton = (ImageView) findViewById(R.id.iv_share);
        hideButton = (ImageView) findViewById(R.id.iv_hide);
        miniPlayerLayout = (LinearLayout) findViewById(R.id.apd_ll_player);
        backTopLayout = (LinearLayout) findViewById(R.id.apd_ll_back_top);
        albumLayout = (LinearLayout) findViewById(R.id.apd_ll_album);
        albumCover = (ImageView) findViewById(R.id.iv_album_cover);
        topPlayerDivider = findViewById(R.id.apd_top_player_divider);
        RoundCornerDrawable drawable2 = new RoundCornerDrawable(Color.WHITE);
        drawable2.setStrokeWidth(CommonUtils.dpToPx(0.5f));
        drawable2.setStrokeColor(Color.parseColor("#eeeeee"));
        backTopLayout.setBackgroundDrawable(drawable2);
        // The mini player sits just under the 44 dp title bar used while scrolled.
        FrameLayout.LayoutParams miniPlayerLayoutParams = (FrameLayout.LayoutParams) miniPlayerLayout.getLayoutParams();
        miniPlayerLayoutParams.topMargin = CommonUtils.dpToPx(44) + CommonUtils.getStatusBarHeight(this);
        FrameLayout.LayoutParams topDividerLayoutParams = (FrameLayout.LayoutParams) topPlayerDivider.getLayoutParams();
        // The divider is placed 58 dp further down, below the mini player.
        topDividerLayoutParams.topMargin = CommonUtils.dpToPx(44) + CommonUtils.getStatusBarHeight(this) + CommonUtils.dpToPx(58);

        final FrameLayout contentRoot = (FrameLayout) findViewById(R.id.apd_content_root);
        View findViewById = findViewById(android.R.id.content);
        // Global layout callbacks fire often. Only a positive height different from the last one
        // stored triggers a new cover layout, so repeated passes cost nothing.
        findViewById.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int finalcontentHeight = contentRoot.getHeight();
                // A height of 0 before the first layout is ignored, so cover sizing never runs
                // with a negative budget.
                if (contentRoot.getHeight() > 0 && finalcontentHeight != contentHeight) {
                    contentHeight = finalcontentHeight;
                    updateCoverLayout();
                }
            }
        });

//        网络加载
        netErrorLayout = (LinearLayout) findViewById(R.id.apd_net_error);
        netErrorText = (TextView) findViewById(R.id.apd_tv_net_text);
        netErrorImage = (ImageView) findViewById(R.id.apd_iv_net_image);
        reloadText = (TextView) findViewById(R.id.apd_tv_reload);
        collectLayout = (LinearLayout) findViewById(R.id.ll_collect);
        collectIcon = (ImageView) findViewById(R.id.iv_collect);
    }

    /**
     * Builds the point-count badge (fields from the base class) at the bottom right of card_cover,
     * 10 dp above the bottom edge, and keeps it hidden until the base class decides to show it.
     */
    @Override
    public void initPointCountView() {
        pointCountView = LayoutInflater.from(this).inflate(R.layout.view_player_point_count, null);
        pointCountView.setId(R.id.pointCountView);
        // pointMiniWidth is 28 dp and the triangle icon is sized 16 by 16 dp.
        pointMiniWidth = CommonUtils.dpToPx(28);
        ImageView iv_player_count_trangle = (ImageView) pointCountView.findViewById(R.id.vppc_iv_image);
        ((LinearLayout.LayoutParams) iv_player_count_trangle.getLayoutParams()).width = CommonUtils.dpToPx(16);
        ((LinearLayout.LayoutParams) iv_player_count_trangle.getLayoutParams()).height = CommonUtils.dpToPx(16);
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams1.bottomMargin = Util.dip2px(10);
        pointCountView.setOnClickListener(this);
        pointCountTv = (TextView) pointCountView.findViewById(R.id.vppc_text);
        ((FrameLayout) findViewById(R.id.card_cover)).addView(pointCountView, layoutParams1);
        pointCountView.setVisibility(View.GONE);
    }

    @Override
    public void loading() {
        super.loading();
        updatePlayingContent();
    }

    /**
     * Works out how much height the cover may use, sets up the comment header, resizes or pads the
     * cover, and then reloads the cover images. It is called on layout changes, on message 8 and
     * after album list loads.
     */
    private void updateCoverLayout() {
        int maxHeight;
        // With no comment settings or a label of 0 the comment block is hidden, and its height is
        // not reserved.
        if (leaveMessage == null || leaveMessage.commentLabel == 0) {
            commentsLayout.setVisibility(View.GONE);
            // The cover budget is the content height minus the fixed blocks: the title bar (53 dp
            // plus the status bar) and 40, 102, 100, 60 and 8 dp.
            maxHeight = contentHeight - CommonUtils.dpToPx(53) - CommonUtils.getStatusBarHeight(this) - CommonUtils.dpToPx(40) - CommonUtils.dpToPx(102) - CommonUtils.dpToPx(100) - CommonUtils.dpToPx(60) - CommonUtils.dpToPx(8);
        } else {
            commentsLayout.setVisibility(View.VISIBLE);
            // With comments shown, 164 dp is reserved instead of 100 dp for the comment header.
            maxHeight = contentHeight - CommonUtils.dpToPx(53) - CommonUtils.getStatusBarHeight(this) - CommonUtils.dpToPx(40) - CommonUtils.dpToPx(102) - CommonUtils.dpToPx(164) - CommonUtils.dpToPx(60) - CommonUtils.dpToPx(8);
            if (leaveMessage.commentCount > 0) {
                // Counts above 99 are capped, so 150 shows "99+" and 7 shows "7".
                commentsCountText.setText((leaveMessage.commentCount > 99 ? "99+" : leaveMessage.commentCount) + "");
                commentsCountText.setVisibility(View.VISIBLE);
            } else {
                commentsCountText.setVisibility(View.GONE);
            }

            // hasCommented picks the button text: view all (查看全部) once the user has commented, or
            // an invitation (我要) otherwise. Label 2 uses check-in (打卡) wording and label 1 uses
            // comment (留言) wording.
            if (leaveMessage != null && leaveMessage.hasCommented) {
//          已打卡或已留言
                if (leaveMessage.commentLabel == 2) {
                    commentsTitleText.setText("精选打卡");
                    allCommentsText.setText("查看全部打卡");
               } else if (leaveMessage.commentLabel == 1) {
                    commentsTitleText.setText("精选留言");
                    allCommentsText.setText("查看全部留言");
                }
            } else {
//                未打卡或未留言
                if (leaveMessage.commentLabel == 2) {
                    allCommentsText.setText("我要打卡");
                    commentsTitleText.setText("精选打卡");
                } else if (leaveMessage.commentLabel == 1) {
                    allCommentsText.setText("我要留言");
                    commentsTitleText.setText("精选留言");
                }
            }
        }
        // The cover's preferred height is 240 dp. When the budget is smaller the cover shrinks to
        // fit; when it is larger the extra space becomes padding.
        int coverHeight = CommonUtils.dpToPx(240);
        if (coverHeight > maxHeight) {
            // The cover shrinks to a 3:4 shape and the disc and needle follow it. For example,
            // maxHeight 600 gives width 450, disc 450 * 166 / 180 = 415, needle width 415 * 116 /
            // 166 = 290, and needle height 290 * 77 / 116 = 192.
            int coverWidth = maxHeight * 3 / 4;
            coverImage.getLayoutParams().height = maxHeight;
            coverImage.getLayoutParams().width = coverWidth;

            int panSize = coverWidth * 166 / 180;
            panCover.getLayoutParams().width = panSize;
            panCover.getLayoutParams().height = panSize;

            int needleWidth = (panSize * 116 / 166);
            int needleHeight = (needleWidth * 77 / 116);
            needleImage.getLayoutParams().width = needleWidth;
            needleImage.getLayoutParams().height = needleHeight;
        } else if (coverHeight < maxHeight) {
            // The spare height is split evenly above and below, plus 20 dp each side. For example,
            // a budget of 900 px with a 720 px cover gives 90 px plus 20 dp at top and bottom.
            int paddingTopBottom = ((maxHeight - coverHeight) / 2);
            musicInfoLayout.setPadding(musicInfoLayout.getPaddingLeft(), CommonUtils.dpToPx(20) + paddingTopBottom, musicInfoLayout.getPaddingRight(), paddingTopBottom + CommonUtils.dpToPx(20));
        }

        // Sizes can be applied before any track is known, but images need currentMusic.
        if (currentMusic == null) {
            return;
        }
        // Same cover, blur and disc logic as in updatePlayingContent, repeated so the images
        // reload at the new size.
        if (TextUtils.isEmpty(currentMusic.cover)) {
            Glide.with(PlayerDetailActivity.this).load(R.drawable.bg_player_cover_default).into(coverImage);
            ((com.bumptech.glide.RequestBuilder) Glide.with(PlayerDetailActivity.this).load(R.drawable.bg_player_cover_default).transform(new BlurTransformation(MyApplication.getInstance(), 25))).into(blurBackground);
            panCover.setVisibility(View.VISIBLE);
            needleImage.setVisibility(View.VISIBLE);
            if (AudioServiceClient.isPlaying()) {
                if (EmptyUtils.isEmpty(panAnimator)) {
                    panAnimator = getPanObjectAnimator();
                    panAnimator.start();
                }
            } else {
                if (EmptyUtils.isNotEmpty(panAnimator) && panAnimator.isRunning()) {
                    panAnimator.cancel();
                    panAnimator = null;
                }
            }
        } else {
            needleImage.setVisibility(View.INVISIBLE);
            panCover.setVisibility(View.INVISIBLE);
            Glide.with(PlayerDetailActivity.this).load(currentMusic.cover).into(coverImage);
            ((com.bumptech.glide.RequestBuilder) Glide.with(PlayerDetailActivity.this).load(currentMusic.cover).transform(new BlurTransformation(MyApplication.getInstance(), 25))).into(blurBackground);
        }
    }

    /**
     * 更新已下载音频数量的显示
     */
    private void updateDownloadCount() {
        // The badge hides but keeps its space (INVISIBLE) when nothing is downloaded; otherwise it
        // shows the number of entries in downloadedSizes.
        if (downloadedSizes.size() <= 0) {
            downloadCountText.setVisibility(View.INVISIBLE);
        } else {
            String size = String.valueOf(downloadedSizes.size());
            downloadCountText.setText(size);
            downloadCountText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPunchRemove(int position, GetAlbumCommentData.AlbumCommentData.DataBean data) {

    }

    @Override
    public void onPunchLikeSelect(boolean hasLiked, int position, long commentId) {
        if (hasLiked) {
            GetAlbumCommentData.AlbumCommentData.DataBean data = courseStarComments.list.get(position);
            data.hasLiked = true;
            bindLikeButton(data, commentsContainer.getChildAt(position), position);
            //发请求
            likeComment(position, commentId);
        } else {
            GetAlbumCommentData.AlbumCommentData.DataBean data = courseStarComments.list.get(position);
            data.hasLiked = false;
            bindLikeButton(data, commentsContainer.getChildAt(position), position);
            //发请求
            cancelLike(position, commentId);
        }
    }

    /**
     * Sends an unlike for one comment. Success sends 203 with the position and the server's new
     * count in a Bundle; failure sends 204 with the server text, or 取消点赞失败 when it is empty.
     */
    private void cancelLike(final int position, long commentId) {
        PostCommentLikeData requestData = new PostCommentLikeData();
        requestData.commentId = commentId;
        requestData.toParams();
        if (EmptyUtils.isNotEmpty(unlikeRequest)) {
            unlikeRequest.destory();
        }
        unlikeRequest = RequestApi.getInstance().unlikeCourseComment(requestData, new BaseRequest.BaseResponseListener<PostCommentLikeData.CommentLikeData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String message, BaseResponse<PostCommentLikeData.CommentLikeData> response) {
                // The message is obtained before the branch, so both outcomes send one message.
                Message mmg = mainHandler.obtainMessage();
                if (errorCode == 0) {
                    PostCommentLikeData.CommentLikeData data = response.data;
                    mmg.what = 203;
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", position);
                    bundle.putInt("likecount", data.likeCount);
                    mmg.setData(bundle);
                } else {
                    mmg.what = 204;
                    mmg.obj = (message == null || message.length() <= 0) ? "取消点赞失败" : message;
                }
                mainHandler.sendMessage(mmg);
            }
        });
    }

    /**
     * Mirror of cancelLike for liking: success sends 201 with the position and count, failure
     * sends 202 with the server text or 点赞失败.
     */
    private void likeComment(final int position, long commentId) {
        PostCommentLikeData requestData = new PostCommentLikeData();
        requestData.commentId = commentId;
        requestData.toParams();
        if (EmptyUtils.isNotEmpty(likeRequest)) {
            likeRequest.destory();
        }
        likeRequest = RequestApi.getInstance().likeCourseComment(requestData, new BaseRequest.BaseResponseListener<PostCommentLikeData.CommentLikeData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String message, BaseResponse<PostCommentLikeData.CommentLikeData> response) {
                Message mmg = mainHandler.obtainMessage();
                if (errorCode == 0) {
                    PostCommentLikeData.CommentLikeData data = response.data;
                    mmg.what = 201;
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", position);
                    bundle.putInt("likecount", data.likeCount);
                    mmg.setData(bundle);
                } else {
                    mmg.what = 202;
                    mmg.obj = (message == null || message.length() <= 0) ? "点赞失败" : message;
                }
                mainHandler.sendMessage(mmg);
            }
        });
    }

    /**
     * The page closes with a slide-out animation, the reverse of the one used by
     * startPlayerDetailActivity.
     */
    private void exitPage() {
        finish();
        overridePendingTransition(R.anim.anim_no_anim, R.anim.tran_out);
    }

    /**
     * This page always asks the base class to use the point-count badge.
     */
    @Override
    public boolean pointCountNeedShow() {
        return true;
    }

    /**
     * The shared mini player from the base class is not wanted, since this page shows its own
     * controls.
     */
    @Override
    public boolean playerNeedShow() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back uses the same slide-out exit as the hide button.
        exitPage();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Runs on playThread. For AUDIO albums, the entry in getMusicInfoMap() keyed by
            // getNextTrackId() is checked first. If it is order-locked only a toast shows;
            // otherwise playNext runs.
            case 1:
//                播放下一个
                if (currentMusic != null && "AUDIO".equalsIgnoreCase(currentMusic.albumType)) {
                    MusicInfo order = AudioServiceClient.getMusicInfoMap().get(AudioServiceClient.getNextTrackId());
                    if (order != null && order.isOrderLocked) {
                        T.showShort(PlayerDetailActivity.this, "本课程为逐节学习模式，您需要依次学习完每一节课程。");
                    } else {
                        AudioServiceClient.playNext();
                    }
                } else {
                    AudioServiceClient.playNext();
                }
                break;
            // Same rule as code 1, but the entry is looked up by getPreviousTrackId() and
            // skipToPrevious is called.
            case 2:
//                播放上一个
                if (currentMusic != null && "AUDIO".equalsIgnoreCase(currentMusic.albumType)) {
                    MusicInfo order = AudioServiceClient.getMusicInfoMap().get(AudioServiceClient.getPreviousTrackId());
                    if (order != null && order.isOrderLocked) {
                        T.showShort(PlayerDetailActivity.this, "本课程为逐节学习模式，您需要依次学习完每一节课程。");
                    } else {
                        AudioServiceClient.skipToPrevious();
                    }
                } else {
                    AudioServiceClient.skipToPrevious();
                }
                break;
            case 5:
//                播放或停止播放
                if (AudioServiceClient.isQueueFinished()) {
                    // When the queue has finished, play restarts the service's list at its last
                    // index, for example index 7 for 8 items; otherwise it toggles play and pause.
                    ArrayList<MusicInfo> musicInfoList = AudioServiceClient.getMusicInfoList();
                    if (EmptyUtils.isNotEmpty(musicInfoList)) {
                        AudioServiceClient.playList(musicInfoList, musicInfoList.size() - 1);
                    }
                } else {
                    AudioServiceClient.togglePlayback();
                }
                break;
            case 3:
//                快进15秒
                AudioServiceClient.seekRelative(15000);
                // The ±15000 ms calls for codes 3 and 4 are followed by code 100 on mainHandler,
                // so startUpdates runs on the UI thread.
                mainHandler.sendEmptyMessage(100);
                break;
            case 4:
//                快退15秒
                AudioServiceClient.seekRelative(-15000);
                mainHandler.sendEmptyMessage(100);
                break;
            // Applies the speed stored by updateAudioSpeed, then asks mainHandler to redraw the
            // label.
            case 6:
                AudioServiceClient.setSpeed(playSpeed);
                mainHandler.sendEmptyMessage(102);
                break;
            // Applies the mode stored by updateTimeMode, then asks mainHandler to redraw the
            // label.
            case 7:
                AudioServiceClient.setSleepMode(timeMode);
                mainHandler.sendEmptyMessage(103);
                break;
            // Sent by codes 3 and 4 after a relative seek, so progress updates resume.
            case 100:
                AudioServiceClient.startUpdates();
                break;
            // Album list ready (or already cached when the menu was tapped). Records downloads,
            // builds the playlist, optionally opens the dialog, and refreshes course details,
            // share and layout. obj must be a Boolean.
            case 101:
                boolean updateFlag = (boolean) msg.obj;

                //              记录该专辑已下载的音频
                if (EmptyUtils.isNotEmpty(downloadedMusicList)) {
                    for (int i = 0; i < downloadedMusicList.size(); i++) {
                        MusicInfo info = downloadedMusicList.get(i);
                        // Keys are built exactly as in the download callback (url plus the user
                        // audio file path), so entries from both sources land under the same key.
                        int downloadId = FileDownloadUtils.generateId(info.url, FileStorage.getUserAudioFile(info.url, info.courseId).getAbsolutePath());
                        downloadedSizes.put(String.valueOf(downloadId), (long) info.size);
                    }
                }

                List<MusicInfo> assembleMusicList = null;
                //              更新播放列表
                if (EmptyUtils.isEmpty(musicList) && EmptyUtils.isNotEmpty(AudioServiceClient.getMusicInfoList())) {
                    // With no album list, the service's own list is shown instead.
                    assembleMusicList = AudioServiceClient.getMusicInfoList();
                } else {
                    // A shallow copy, so reversing it leaves musicList's order unchanged for the
                    // index-based unlock logic.
                    assembleMusicList = (List<MusicInfo>) musicList.clone();
                    if (("AUDIO".equalsIgnoreCase(currentMusic.albumType) || "FREE".equalsIgnoreCase(currentMusic.albumType)) && StudyAudioActivity.getAudioSort("FREE".equalsIgnoreCase(currentMusic.albumType))) {
                        //                      按排序设置倒序显示
                        Collections.reverse(assembleMusicList);
                    }
                }
                // The loading dialog from the menu tap is closed on both outcomes.
                commonPopUp.dismiss();
                // Only a menu tap passes true; background loads refresh data without a dialog.
                if (updateFlag) {
                    playlistPopup = new PlayingListDialog(PlayerDetailActivity.this, assembleMusicList, latestMarkedCourseId);
                    playlistPopup.show();
                }
                //              在musicList中找到并更新当前课程信息
                for (MusicInfo musicInfo : musicList) {
                    // Only the first entry with a matching course id is copied.
                    if (musicInfo.courseId == currentMusic.courseId) {
                        applyCourseInfo(musicInfo);
                        break;
                    }
                }
                // The share button and the cover layout both depend on the updated course details
                // and comment state.
                refreshShareButton();
                updateCoverLayout();
                break;
            // Album list failed: if the user asked for the dialog and the service has a list, that
            // list is shown instead; otherwise, including background loads, a 加载失败 toast appears.
            case -101:
                commonPopUp.dismiss();
                boolean flag = (boolean) msg.obj;
                if (EmptyUtils.isNotEmpty(AudioServiceClient.getMusicInfoList()) && flag) {
                    playlistPopup = new PlayingListDialog(PlayerDetailActivity.this, AudioServiceClient.getMusicInfoList(), latestMarkedCourseId);
                    playlistPopup.show();
                } else {
                    T.showShort(this, "加载失败");
                }
                break;
            case 102:
                updateSpeedText();
                break;
            case 103:
                updateTimingText();
                break;
            // Comment settings changed: resize the cover for the comment block, load featured
            // comments when the label is 1 or 2, and sync the collect icon.
            case 8:
                updateCoverLayout();
                // A null leaveMessage (THEME_RECOMMEND, for example) only updates the layout.
                if (leaveMessage != null) {
                    if (leaveMessage.commentLabel == 1 || leaveMessage.commentLabel == 2) {
//                        开启留言时请求精选留言
                        if ("RECOMMEND".equalsIgnoreCase(currentMusic.albumType)) {
                            loadRecStarComments();
                        } else {
                            // A new request object is built for the current course and kept, so
                            // the reload button can send it again.
                            courseStarRequestData = new GetCoursesCommentStarData();
                            courseStarRequestData.courseId = currentMusic.courseId;
                            loadCourseStarComments();
                        }
                    }
                    // The icon follows the hasCollected flag, which collect taps flip at once
                    // before the request answers.
                    if (leaveMessage.hasCollected) {
                        collectIcon.setImageResource(R.drawable.icon_collected_white);
                    } else {
                        collectIcon.setImageResource(R.drawable.icon_collect_white);
                    }
                }
                break;
            // Like confirmed: the server's count replaces the optimistic one, and the row is
            // redrawn at the same index.
            case 201:
//                点赞
                {
                    Bundle bundle = msg.getData();
                    int position = bundle.getInt("position");
                    int likecount = bundle.getInt("likecount");
                    // The position comes from the tap; it is still valid only if the list has not
                    // been re-rendered shorter in the meantime.
                    GetAlbumCommentData.AlbumCommentData.DataBean dataBean = courseStarComments.list.get(position);
                    dataBean.hasLiked = true;
                    dataBean.likeCount = likecount;
                    bindLikeButton(dataBean, commentsContainer.getChildAt(position), position);
                }
                break;
            case 202:
                String data = (String) msg.obj;
                T.showShort(PlayerDetailActivity.this, data);
                break;
            case 203:
//                取消点赞
                {
                    Bundle bundle = msg.getData();
                    int position = bundle.getInt("position");
                    int likecount = bundle.getInt("likecount");
                    GetAlbumCommentData.AlbumCommentData.DataBean dataBean = courseStarComments.list.get(position);
                    dataBean.hasLiked = false;
                    dataBean.likeCount = likecount;
                    bindLikeButton(dataBean, commentsContainer.getChildAt(position), position);
                }
                break;
            case 204:
//                取消点赞失败
                String data2 = (String) msg.obj;
                T.showShort(PlayerDetailActivity.this, data2);
                break;
            // Featured comments arrived: a non-empty list renders, and an empty one shows the
            // no-comments message without a reload link.
            case 205:
                if (courseStarComments.list.size() > 0) {
                    commentsContainer.setVisibility(View.VISIBLE);
                    netErrorLayout.setVisibility(View.GONE);
                    renderComments();
                } else {
                    commentsContainer.setVisibility(View.GONE);
                    netErrorLayout.setVisibility(View.VISIBLE);
                    netErrorText.setText("暂无留言，留言将由作者筛选后显示");
                    netErrorImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.order_empty_icon));
                    reloadText.setVisibility(View.GONE);
                }
                break;
            // Loading failed: the error panel shows with a reload link, which re-requests the
            // featured comments for the current type.
            case 206:
                commentsContainer.setVisibility(View.GONE);
                netErrorLayout.setVisibility(View.VISIBLE);
                netErrorText.setText("啊哦，网络不太顺畅");
                netErrorImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.player_net_error));
                reloadText.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 更新进度条的进度
     */
    private void updateProgress(final long progress) {
        // Runs on mainHandler and reads the position from the service instead of the argument. A
        // finished queue resets the bar and the timer label.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (AudioServiceClient.isQueueFinished()) {
//                    播放完毕将进度设为0
                    seekBar.setProgress(0);
                    resetTimingMode();
                } else {
//                    播放过程中更新进度显示
                    if (AudioServiceClient.getCurrentPosition() >= 1000) {
                        // Positions under 1000 ms leave the bar untouched, so the value set in
                        // preparedIng stays until one second has played.
                        seekBar.setProgress((int) AudioServiceClient.getCurrentPosition());
                    }
                }
                // getBufferPercent() feeds the buffered part of the bar.
                seekBar.setCacheProgress(AudioServiceClient.getBufferPercent());
            }
        });
    }

    /**
     * 点击事件的处理
     */
    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // One dispatcher for the shared clicks. Player commands go to playHandler, and dialogs and
        // navigation run here. Every path except the early return in ll_collect ends with the
        // analytics call below the switch.
        switch (v.getId()) {
            case R.id.apd_iv_player_next:
            case R.id.iv_player_next:
                playHandler.sendEmptyMessage(1);
                break;
            case R.id.apd_iv_player_start:
            case R.id.iv_player_start:
                playHandler.sendEmptyMessage(5);
                break;
            case R.id.apd_iv_player_last:
            case R.id.iv_player_last:
                playHandler.sendEmptyMessage(2);
                break;
            // The position before the jump is recorded first, since the seek on playThread changes
            // it.
            case R.id.iv_player_back:
                trackAudioSeek(AudioServiceClient.getCurrentPosition(), false);
                playHandler.sendEmptyMessage(4);
                break;
            case R.id.iv_player_forward:
                trackAudioSeek(AudioServiceClient.getCurrentPosition(), true);
                playHandler.sendEmptyMessage(3);
                break;
//            显示播放速度选择浮窗
            case R.id.ll_speed_setting:
                new PlaybackSpeedDialog(PlayerDetailActivity.this, playSpeed).show();
                break;
//            显示定时设置弹窗
            case R.id.ll_timing_setting:
                // The dialog opens with the current mode and the remaining timer value, and is
                // kept so countdown ticks can update it.
                timingPopup = new TimeModeDialog(PlayerDetailActivity.this, timeMode, AudioServiceClient.getSleepTimerValue());
                timingPopup.show();
                break;
//            显示播放列表，列表未加载时先请求
            case R.id.apd_rl_menu:
            case R.id.rl_menu:
                if (EmptyUtils.isNotEmpty(currentMusic)) {
                    // A cached list for this album opens the dialog right away through 101;
                    // otherwise a cancellable loading dialog shows while the list loads with
                    // updateFlag true.
                    if ((musicList != null) && (currentAlbumId > 0 && currentMusic.albumId == currentAlbumId)) {
                        Message mmg = Message.obtain();
                        mmg.what = 101;
                        mmg.obj = true;
                        mainHandler.sendMessage(mmg);
                    } else {
                        commonPopUp.showLoadingCancelable(true);
                        loadAlbumList(currentMusic.albumId, true);
                    }
                }
                break;
            case R.id.ll_download:
                // The download list prefers the album list and falls back to the service queue;
                // with neither, nothing opens.
                ArrayList<MusicInfo> musicDownloadList = new ArrayList<>();
                if ((musicList != null && musicList.size() > 0)) {
                    musicDownloadList.addAll(musicList);
                } else {
                    musicDownloadList.addAll(AudioServiceClient.getMusicInfoList());
                }
                if (musicDownloadList.size() > 0) {
                    // The dialog is built once with this list; later taps only show it again.
                    if (downloadPopup == null) {
                        downloadPopup = new MusicDownloadDialog(PlayerDetailActivity.this);
                        downloadPopup.setMusicList(musicDownloadList);
                        downloadPopup.show();
                    } else {
                        downloadPopup.show();
                    }
                    //                  更新已下载音频的信息
                    downloadPopup.updateStorageInfo(downloadedSizes);
                    // Sizes and status are pushed on every tap, so the dialog matches
                    // downloadedSizes.
                    downloadPopup.refreshStatus(false);
                }
                break;
//            跳入专辑详情界面
            case R.id.apd_ll_album:
                // The album screen follows the type: LAOYU opens the mixed study page, AUDIO and
                // FREE the study page, BOOK and THEME_BOOK the book detail, and the recommend
                // types the recommendation page. VIDEO and unknown types do nothing.
                if ("LAOYU".equalsIgnoreCase(currentMusic.albumType)) {
                    StudyAudioVideoActivity.startStudyAudioVideoActivity(this, currentMusic.albumId);
                } else if ("AUDIO".equalsIgnoreCase(currentMusic.albumType)) {
                    StudyAudioActivity.startStudyAudioActivity(PlayerDetailActivity.this, currentMusic.albumId);
                } else if ("BOOK".equalsIgnoreCase(currentMusic.albumType) || "THEME_BOOK".equalsIgnoreCase(currentMusic.albumType)) {
                    BookDetailActivity.actionToBookDetailActivity(PlayerDetailActivity.this, currentMusic.albumId);
                } else if ("FREE".equalsIgnoreCase(currentMusic.albumType)) {
                    StudyAudioActivity.startFreeStudyAudioActivity(PlayerDetailActivity.this, currentMusic.albumId);
                } else if ("RECOMMEND".equalsIgnoreCase(currentMusic.albumType) || "THEME_RECOMMEND".equalsIgnoreCase(currentMusic.albumType)) {
                    RecommendActivity.actionToRecommendActivity(PlayerDetailActivity.this, currentMusic.albumId);
                }
                break;
//            跳入课文
            case R.id.apd_ll_course_txt:
            case R.id.ll_course_txt:
                // Transcripts exist for AUDIO and LAOYU that are not audio-only, and for BOOK,
                // FREE and THEME_BOOK; others show 无文稿内容. The browse page also needs a non-empty
                // service queue.
                if ((("AUDIO".equalsIgnoreCase(currentMusic.albumType) || "LAOYU".equalsIgnoreCase(currentMusic.albumType)) && !currentMusic.isOnlyAudio) || "BOOK".equalsIgnoreCase(currentMusic.albumType) || "FREE".equalsIgnoreCase(currentMusic.albumType) || "THEME_BOOK".equalsIgnoreCase(currentMusic.albumType)) {
                    ArrayList<MusicInfo> musicInfoList = AudioServiceClient.getMusicInfoList();
                    if (EmptyUtils.isNotEmpty(musicInfoList)) {
                        BrowseActivity.audioStartBrowseActivity(PlayerDetailActivity.this, currentMusic.courseId, currentMusic.albumId, currentMusic.albumTitle, currentMusic.courseTitle, BrowseActivity.genSensorsContentByAlbumType(currentMusic.albumType), BrowseActivity.genSensorsTypeByAlbumType(currentMusic.albumType),currentMusic.albumType, musicInfoList);
                        // The page closes after opening the transcript screen; with an empty queue
                        // nothing happens.
                        finish();
                    }
                } else {
                    T.showShort(PlayerDetailActivity.this, "无文稿内容");
                }
                break;
//            全部点评页
            case R.id.ll_comments_all:
                // The full comment list needs login. Recommendations are keyed by album only,
                // while other types also pass the course id.
                if (UserSessionManager.isLoggedIn()) {
                    if("RECOMMEND".equalsIgnoreCase(currentMusic.albumType)) {
                        PunchActivity.startPunchActivityRecommend(PlayerDetailActivity.this, currentMusic.albumId, currentMusic.albumTitle, currentMusic.courseTitle);
                    } else {
                        PunchActivity.startPunchActivityDefault(PlayerDetailActivity.this, currentMusic.albumId, currentMusic.albumTitle, currentMusic.courseTitle, currentMusic.courseId);
                    }
                } else {
//                    跳入登入界面
                    LoginFirstActivity.startLoginFirstActivity(this);
                }
                break;
            // Reload repeats the last featured-comment request for the current type.
            case R.id.apd_tv_reload:
                if("RECOMMEND".equalsIgnoreCase(currentMusic.albumType)) {
                    loadRecStarComments();
                } else {
                    loadCourseStarComments();
                }
                break;
            // The cover opens the content page: BOOK and THEME_BOOK map to BOOK, the recommend
            // types to REC, VIDEO to VIDEO, and everything else to ALBUM.
            case R.id.iv_cover:
                if (EmptyUtils.isNotEmpty(currentMusic)) {
                    String type;
                    if ("BOOK".equalsIgnoreCase(currentMusic.albumType) || "THEME_BOOK".equalsIgnoreCase(currentMusic.albumType)) {
                        type = "BOOK";
                    } else if ("RECOMMEND".equalsIgnoreCase(currentMusic.albumType) || "THEME_RECOMMEND".equalsIgnoreCase(currentMusic.albumType)) {
                        type = "REC";
                    } else if ("VIDEO".equalsIgnoreCase(currentMusic.albumType)) {
                        type = "VIDEO";
                    } else {
                        type = "ALBUM";
                    }
                    CommonUtils.navigateByType(this, currentMusic.albumId, type, null);
                }
                break;
            case R.id.ll_collect:
                if (!UserSessionManager.isLoggedIn()) {
                    LoginFirstActivity.startLoginFirstActivity(PlayerDetailActivity.this);
                    // This branch returns early, so it records the click itself before returning.
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    return;
                }
                if (leaveMessage != null) {
                    // Optimistic toggle: the flag flips, other screens learn of it through
                    // refreshCommentLabel, and the request follows. The flag is not reverted if
                    // the request fails.
                    leaveMessage.hasCollected = !leaveMessage.hasCollected;
                    PunchActivity.refreshCommentLabel(currentMusic.albumId, currentMusic.courseId, leaveMessage);
                    if (leaveMessage.hasCollected) {
                        addToCollect();
                    } else {
                        removeFromCollect();
                    }
                }
                break;
            default:
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Sends a collect request: recommendations as type REC with recId, everything else as type
     * COURSE with courseId.
     */
    private void addToCollect() {
        BaseJsonRequestData requestData = new BaseJsonRequestData() {
            @Override
            public Class<?> getResponseDataClass() {
                return BaseResponseData.class;
            }
        };
        try {
            JSONObject jsonObject = new JSONObject();
            if ("RECOMMEND".equalsIgnoreCase(currentMusic.albumType) || "THEME_RECOMMEND".equalsIgnoreCase(currentMusic.albumType)) {
                jsonObject.put("type", "REC");
                jsonObject.put("recId", currentMusic.albumId);
            } else {
                jsonObject.put("type", "COURSE");
                jsonObject.put("courseId", currentMusic.courseId);
            }
            requestData.jsonObject = jsonObject;
            // Only success has an effect: the collect list is told to reload and a confirmation
            // toast is posted. Failures are silent.
            RequestApi.getInstance().postCollect(requestData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int errorCode, String message, BaseResponse<BaseResponseData> response) {
                    if (errorCode == 0) {
                        CollectListActivity.onCollectChanged();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                PunchActivity.showSubmitToast(PlayerDetailActivity.this, "已添加到我的收藏", true);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // JSONObject.put can throw JSONException; any exception is only printed and no request
            // is sent.
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Mirror of addToCollect using the cancel endpoint and the 已取消收藏 toast.
     */
    private void removeFromCollect() {
        BaseJsonRequestData requestData = new BaseJsonRequestData() {
            @Override
            public Class<?> getResponseDataClass() {
                return BaseResponseData.class;
            }
        };
        try {
            JSONObject jsonObject = new JSONObject();
            if ("RECOMMEND".equalsIgnoreCase(currentMusic.albumType) || "THEME_RECOMMEND".equalsIgnoreCase(currentMusic.albumType)) {
                jsonObject.put("type", "REC");
                jsonObject.put("recId", currentMusic.albumId);
            } else {
                jsonObject.put("type", "COURSE");
                jsonObject.put("courseId", currentMusic.courseId);
            }
            requestData.jsonObject = jsonObject;
            RequestApi.getInstance().postCollectCancel(requestData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int errorCode, String message, BaseResponse<BaseResponseData> response) {
                    if (errorCode == 0) {
                        CollectListActivity.onCollectChanged();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                PunchActivity.showSubmitToast(PlayerDetailActivity.this, "已取消收藏", false);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * Seek bar drag callback. It stores the position, capped at getDuration().
     */
    @Override
    public void progress(int progress) {
        // For example, a drag value of 310000 with a duration of 300000 stores 300000.
        long maxDuration = AudioServiceClient.getDuration();
        trackPosition = progress;
        if (trackPosition > maxDuration) {
            trackPosition = maxDuration;
        }
    }

    /**
     * 开始拖动进度条时记录起始位置并显示时间浮窗
     */
    @Override
    public void onStartTrackingTouch(float unitWidth) {
        // The start position is stored so the stop handler can report whether the drag moved
        // forward or back.
        trackingStartPosition = AudioServiceClient.getCurrentPosition();
        // Service updates are paused while dragging, so progress ticks do not pull the bar away
        // from the finger.
        AudioServiceClient.stopUpdates();
        timePopupLayout.setVisibility(View.VISIBLE);
        timePopupText.setText(seekBar.getProgressText());
        // The bubble was hidden, so its width can still be 0; 106 dp is used then, so the centring
        // math has a width to work with.
        int timePopupWidth = timePopupLayout.getWidth();
        if (timePopupWidth <= 0) {
            timePopupWidth = CommonUtils.dpToPx(106);
        }
        int[] location = new int[2];
        // The bubble is centred on the thumb: for example, a bar at x = 48 with unitWidth 300 and
        // a bubble 318 px wide gives leftMargin 48 + 300 - 159 = 189. It sits 32 dp above the bar,
        // corrected by the scroll offset.
        seekBar.getLocationInWindow(location);
        ((FrameLayout.LayoutParams) timePopupLayout.getLayoutParams()).leftMargin = (int) (location[0] + unitWidth - timePopupWidth / 2);
        ((FrameLayout.LayoutParams) timePopupLayout.getLayoutParams()).topMargin = location[1] + scrollView.getScrollY() - CommonUtils.dpToPx(32);
    }

    /**
     * 自定义的进度条控制拖动停止的方法
     */
    @Override
    public void onStopTrackingTouch() {
        // The bar's value, not trackPosition, is what gets sought.
        long progress = seekBar.getProgress();
        // The new position is sent first; startUpdates follows.
        AudioServiceClient.seekTo(progress);
        AudioServiceClient.startUpdates();
        trackingEndPosition = progress;
        timePopupLayout.setVisibility(View.GONE);
        // A drag ending at or after its start counts as forward, so a zero-length drag is reported
        // as forward.
        trackAudioSeek(trackingStartPosition, trackingEndPosition >= trackingStartPosition);
    }

    /**
     * 自定义进度条的拖动方法
     */
    @Override
    public void onTrackingTouch(float unitWidth) {
        // The same placement as at the start of the drag, redone for each move so the bubble
        // follows the thumb.
        timePopupText.setText(seekBar.getProgressText());
        int timePopupWidth = timePopupLayout.getWidth();
        if (timePopupWidth <= 0) {
            timePopupWidth = CommonUtils.dpToPx(106);
        }
        int[] location = new int[2];
        seekBar.getLocationOnScreen(location);
        ((FrameLayout.LayoutParams) timePopupLayout.getLayoutParams()).leftMargin = (int) (location[0] + unitWidth - timePopupWidth / 2);
        ((FrameLayout.LayoutParams) timePopupLayout.getLayoutParams()).topMargin = location[1] + scrollView.getScrollY() - CommonUtils.dpToPx(32);
    }


    /**
     * 定时关闭结束时退出页面
     */
    @Override
    public void timeModeFinish() {
        // When the sleep timer ends, the page closes the same way as the back key.
        super.timeModeFinish();
        onBackPressed();
    }


    /**
     * 用于统计用户点击快进快退
     */
    private void trackAudioSeek(long position, boolean fastForward) {
        // Sends one audioFF event per seek. content is set only for AUDIO, BOOK and RECOMMEND, and
        // type distinguishes FREE from all others.
        try {
            JSONObject jsonObject = new JSONObject();
            if ("AUDIO".equalsIgnoreCase(currentMusic.albumType)) {
                jsonObject.put("content", "课程");
            } else if ("BOOK".equalsIgnoreCase(currentMusic.albumType)) {
                jsonObject.put("content", "听好书");
            } else if ("RECOMMEND".equalsIgnoreCase(currentMusic.albumType)) {
                jsonObject.put("content", "推荐页");
            }
            if ("FREE".equalsIgnoreCase(currentMusic.albumType)) {
                jsonObject.put("type", "免费专栏");
            } else {
                jsonObject.put("type", "普通课");
            }
            jsonObject.put("album_name", currentMusic.albumTitle);
            jsonObject.put("lesson_name", currentMusic.courseTitle);
            // The position is sent in whole seconds: 95500 ms becomes "95".
            jsonObject.put("position", String.valueOf(position / 1000));
            if (fastForward) {
                jsonObject.put("direction", "快进");
            } else {
                jsonObject.put("direction", "回退");
            }
            // JSON errors are caught below and the event is then skipped.
            SensorsDataAPI.sharedInstance().track("audioFF", jsonObject);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void update(BaseDownloadTask task) {
        if (playlistPopup != null) {
            playlistPopup.onTaskUpdate(task);
        }

        // Tag 0 must hold the MusicInfo the download was started for; tasks without it only reach
        // the dialogs.
        MusicInfo musicInfo = (MusicInfo) task.getTag(0);
        byte status = task.getStatus();
        if (EmptyUtils.isNotEmpty(musicInfo)) {
            int downloadId = FileDownloadUtils.generateId(musicInfo.url, FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).getAbsolutePath());

//            排队、已开始或已连接
            if (status == 1 || status == 6 || status == 2) {
                // Active statuses add or refresh the entry, so a download counts in the badge as
                // soon as it starts.
                downloadedSizes.put(String.valueOf(downloadId), (long) musicInfo.size);
                if (null != downloadPopup) {
                    downloadPopup.updateStorageInfo(downloadedSizes);
                }
                updateDownloadCount();
//            出错、警告、完成或暂停
            } else if (-1 == status || -4 == status || -3 == status || -2 == status) {
                // Status -2 keeps its entry; -1, -4 and -3 drop it and update the dialog and
                // badge.
                if (-2 != status) {
                    downloadedSizes.remove(String.valueOf(downloadId));
                    if (null != downloadPopup) {
                        downloadPopup.updateStorageInfo(downloadedSizes);
                    }
                    updateDownloadCount();
                }
                // Status -3 refreshes the dialog's status; the others set download state 2.
                if (-3 == status) {
                    if (downloadPopup != null) {
                        downloadPopup.refreshStatus(true);
                    }
                } else {
                    if (downloadPopup != null) {
                        downloadPopup.setDownloadState(2);
                    }
                }
            }
        }
        // The dialog gets the raw task last, after the storage info above is updated.
        if (downloadPopup != null) {
            downloadPopup.onTaskUpdate(task);
        }
    }

    @Override
    public void preStart() {
        if (playlistPopup != null) {
            playlistPopup.notifyAdapter();
        }
        if (downloadPopup != null) {
            downloadPopup.refreshAdapter();
        }
    }

    @Override
    public void blockCompleteUpdate(BaseDownloadTask task) {
    }

    /**
     * Reacts to app broadcasts that change what this page shows: marked course, download removal,
     * comment settings and course unlocks. Each one checks that it is about the album or course on
     * screen.
     */
    public class MyBoradcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A study start for the loaded album moves the playlist highlight; a missing course id
            // (-1) is ignored.
            if ("com.welrovex.danke.startstudy".equals(intent.getAction())) {
                long albumId = intent.getLongExtra("albumId", -1);
                long courseId = intent.getLongExtra("courseId", -1);
                if (albumId == currentAlbumId && courseId >= 0) {
                    latestMarkedCourseId = courseId;
                    if (playlistPopup != null) {
                        playlistPopup.setCourseId(latestMarkedCourseId);
                    }
                }
            } else if ("com.welrovex.danke.downloadmanagerremove".equalsIgnoreCase(intent.getAction())) {
                // The key must be built the same way as the downloadedSizes keys; the removal only
                // applies when the album matches.
                long albumId = intent.getLongExtra("albumId", 0);
                if (currentAlbumId == albumId) {
                    String downloadKey = intent.getStringExtra("downloadKey");
                    downloadedSizes.remove(downloadKey);
                    updateDownloadCount();
                }
            } else if ("com.welrovex.danke.commentlabelrefresh".equals(intent.getAction())) {
                // New comment settings from another screen replace leaveMessage and redraw through
                // 8. For recommendations any course id is accepted, since they are keyed by album
                // only.
                GetLeaveMessageData.LeaveMessageData lmd = (GetLeaveMessageData.LeaveMessageData) intent.getSerializableExtra("leaveMessageData");
                long albumId = intent.getLongExtra("albumId", -1);
                long courseId = intent.getLongExtra("courseId", 0);
                // A missing albumId extra defaults to -1, which matches no real album.
                if (albumId == currentMusic.albumId && (courseId == currentMusic.courseId || "RECOMMEND".equalsIgnoreCase(currentMusic.albumType))) {
                    if (EmptyUtils.isNotEmpty(lmd)) {
                        leaveMessage = lmd;
                        mainHandler.sendEmptyMessage(8);
                    }
                }
            } else if ("com.welrovex.danke.unlockcourseaction".equalsIgnoreCase(intent.getAction())) {
                // Audio unlocks clear isOrderLocked on the item with the given course id; video
                // unlocks clear the item after the given index.
                String type = intent.getStringExtra("type");
                if ("audio".equalsIgnoreCase(type)) {
                    long courseId = intent.getLongExtra("courseId", -1);
                    // Only the first match is unlocked, and the playlist dialog is redrawn if
                    // open.
                    for (int i = 0; i < musicList.size(); i++) {
                        if (musicList.get(i).courseId == courseId) {
                            musicList.get(i).isOrderLocked = false;
                            if (playlistPopup != null) {
                                playlistPopup.refreshAdapter();
                            }
                            break;
                        }
                    }
                } else if ("video".equalsIgnoreCase(type) && null != currentMusic && "VIDEO".equalsIgnoreCase(currentMusic.albumType)) {
                    long videoId = intent.getLongExtra("videoId", -1);
                    int videoIndex = intent.getIntExtra("index", -1);
                    // The index names the finished item, so the next one opens: index 2 in a list
                    // of 5 unlocks item 3, while index 4 unlocks nothing, since 5 is not less than
                    // 5.
                    if (videoId == currentMusic.albumId && videoIndex >= 0 && videoIndex + 1 < musicList.size()) {
                        musicList.get(videoIndex + 1).isOrderLocked = false;
                        if (playlistPopup != null) {
                            playlistPopup.refreshAdapter();
                        }
                    }
                }
            }
        }
    }

    /**
     * Static with a weak reference, so the service's callback list does not keep a destroyed
     * activity alive.
     */
    private static class ProgressCallback extends PlaybackListener.ProgressListener {
        private final WeakReference<PlayerDetailActivity> activityRef;

        public ProgressCallback(PlayerDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onProgress(long progress) {
            PlayerDetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.updateProgress(progress);
            }
        }
    }

    /**
     * Static for the same reason as ProgressCallback; only timer ticks are forwarded.
     */
    private static class TimingCallback extends CompleteListener.PlayerEventCallback {
        private final WeakReference<PlayerDetailActivity> activityRef;

        public TimingCallback(PlayerDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onTimeUpdate(long remainTime) {
            PlayerDetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.updateCountdownText(remainTime);
            }
        }

        @Override
        public void onTimerFinish() {
        }
    }
}
