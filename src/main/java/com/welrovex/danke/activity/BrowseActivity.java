/*
 * Shows one course or book text page in the smtt web view, with a title bar that fades as the page
 * scrolls, a bottom bar picked by the course's comment label, sharing, collecting, and a comment
 * or check-in flow that uploads images before posting. parseIntent reads the launch extras, starts
 * analytics and marks the course as started, and loadLeaveMessage then chains the sales-feature
 * and course-link requests on the first load. Network callbacks reach the UI as numbered messages
 * on uiHandler, which handleMessage switches on. Public methods taking a JBCallback serve the
 * JsBridge side, and a broadcast receiver keeps course-link and comment state in step with other
 * screens.
 */
package com.welrovex.danke.activity;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.async.task.BackgroundTask;
import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.ShareContentObj;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.callback.ShareCallback;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.util.StatusBarUtils;
import com.welrovex.danke.global.CourseLinkListDialog;
import com.welrovex.danke.global.FontSizeDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.ShareDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.SubmitDialog;
import com.welrovex.danke.global.UploadProgressDialog;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.global.WebSaveDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.other.PermissionRationale;
import com.welrovex.danke.jsbridge.JsBridge;
import com.welrovex.danke.jsbridge.impmodule.RecordModule;
import com.welrovex.danke.jsbridge.impmodule.ServiceModule;
import com.welrovex.danke.jsbridge.module.JBCallback;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.BaseJsonRequestData;
import com.welrovex.danke.net.data.ClockData;
import com.welrovex.danke.net.data.GetBookContentData;
import com.welrovex.danke.net.data.GetCourseContentData;
import com.welrovex.danke.net.data.GetCoursesLinkData;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.net.data.GetLeaveMessageData;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData;
import com.welrovex.danke.net.data.GetTextAudioMarkData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.widget.BottomShareActivitiesView;
import com.welrovex.danke.widget.CustomWebview;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.JSONHelper;
import com.welrovex.jdxkcompoents.utils.T;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every title-bar and bottom-bar button, as the
 * MessageHandlerCallback for uiHandler's numbered messages, and as the ShareCallback for share
 * requests coming from the page.
 */
public class BrowseActivity extends BaseActivity implements View.OnClickListener,MessageHandlerCallback,ShareCallback {



    private LinearLayout liuyanBottom;
    public String courseTitle;
    private CustomWebview webView;
    private FrameLayout closeLeftRoot;
    private TextView titleView;
    public String albumTitle;
    private FrameLayout buyGiftRoot;
    private ProgressBar progressBar;
    /**
     * albumId and courseId are rewritten by parseIntent on every course switch, and every later
     * request, broadcast and receiver check reads them at that time rather than at launch.
     */
    public long albumId;
    public long courseId;
    private WebSettings webSettings;
    private String sensorsContent;
    private String sensorsType;
    private String pageType;
    private FrameLayout studyBarRoot;
    private View bottomDivider;
    private FrameLayout moreRightRoot;
    private JsBridge jsBridge;
    /**
     * The playlist handed to AudioServiceClient.playList. It comes from the musicInfo extra, or
     * starts empty and is then filled by loadCourseContent or by the book-content request.
     */
    private ArrayList<MusicInfo> musicList;
    private StudyReceiver studyReceiver;
    private String albumType;


    private FrameLayout dakaCourseAllRoot;
    private LinearLayout dakaYesRoot;
    private ImageView rightMoreBlack;
    private ImageView rightMoreWhite;
    private ImageView leftForkWhite;
    private ImageView leftForkBlack;
    private FrameLayout studyPageBottom;
    private View rightBg;
    private View leftBg;
    private LinearLayout defaultBottom;
    private FrameLayout defaultCourseAllRoot;
    private LinearLayout writeLiuyanRoot;
    private FrameLayout liuyanAllRoot;
    private FrameLayout liuyanCollectRoot;
    private FrameLayout liuyanShareRoot;
    private TextView liuyanCountView;
    private ImageView liuyanCollectIcon;
    private FrameLayout liuyanCourseAllRoot;
    private LinearLayout dakaBottom;
    private FrameLayout dakaAllRoot;
    private FrameLayout dakaCollectRoot;
    private FrameLayout dakaShareRoot;
    private TextView dakaCountView;
    private ImageView dakaCheckIcon;
    private TextView dakaTextView;
    private ImageView dakaCollectIcon;
    private FrameLayout defaultCollectRoot;
    private ImageView defaultCollectIcon;
    private FrameLayout defaultShareRoot;
    private GetLeaveMessageData leaveMessageData;
    /**
     * Latest leave-message result, null until the first successful getLeaveMessages response. Its
     * commentLabel (0, 1 or 2) picks the bottom bar, the submit loading text and the success
     * toast, and hasCollected drives the collect icons.
     */
    private GetLeaveMessageData.LeaveMessageData leaveMessage;
    private BottomShareActivitiesView shareActivitiesView;
    /**
     * Invite data set by injectShareInvite and cleared by chooseCourseLogic. The activities popup
     * only shows when inviteJson is set and inviteFriend is non-empty, and a non-empty inviteText
     * switches sharing to source 1 with the invite JSON.
     */
    private JSONObject inviteJson;
    private String inviteText;
    private String inviteFriend;

    /**
     * Overwritten by each share request, so it holds only the most recent JBCallback.
     */
    private JBCallback shareCallback;
    /**
     * Every network callback and dialog step posts here; the message codes sent through it are the
     * ones handleMessage switches on, so results land on the handler's thread in the order they
     * were sent.
     */
    private final HandlerHolder.WeakHandler uiHandler = new HandlerHolder.WeakHandler(this);
    private String shareExtraA;
    private ShareDialog moreDialog;
    /**
     * Draft images for the comment dialog, as local file paths or http urls. The upload task reads
     * this very list, so its order is both the upload order and the order of pictures in the
     * posted JSON.
     */
    private final ArrayList<String> selectedImages = new ArrayList<>();
    private SubmitDialog commentDialog;
    private String submitContent;
    private UploadTask uploadTask;
    /**
     * Maps each entry of selectedImages to its uploaded url with a "?WIDTHxHEIGHT" suffix.
     * submitAction clears it before each attempt so urls from an earlier try are not reused.
     */
    private final HashMap<String, String> uploadedUrls = new HashMap<>();
    private String shareExtraB;
    private GetCourseContentData courseContentData;
    private UploadProgressDialog uploadProgressDialog;
    /**
     * Set only by onNewIntent and consumed by the next doUpdateVisitedHistory, so history is wiped
     * once for the newly loaded course.
     */
    private boolean needResetHistory;
    /**
     * pauseCallback and playCallback are kept after audioPause and audioPlay, so every later
     * updatMetaChange reports the current url to whichever one matches the play state.
     */
    private JBCallback pauseCallback;
    private JBCallback playCallback;
    /**
     * Web text zoom in percent. It starts from readSavedTextZoom (default 100) and is passed to
     * FontSizeDialog as the current value.
     */
    private int textZoom;
    private RecordModule recordModule;
    /**
     * Set after a successful submit so the next refreshBottomBar pushes the new leaveMessage to
     * PunchActivity once, then clears it.
     */
    private boolean commentChanged;
    private GetBookContentData bookContentData;
    private ShareContentObj shareContent;
    private GetOrderSalesFeatureData.OrderSalesFeatureBean salesFeature;
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    private final FloatEvaluator floatEvaluator = new FloatEvaluator();
    /**
     * pageIndex only feeds the more dialog's source string, and pageId is sent with a collect only
     * when it is positive; both stay 0 until the page calls setCurrentPageIndex.
     */
    private int pageIndex;
    private long pageId;
    /**
     * Links to the album's courses. loadCourseLinks fills it, the receiver updates locked and
     * marked flags in place, and the course list dialog shows it.
     */
    private final ArrayList<GetCoursesLinkData.CourseLinkDataBean> courseLinks = new ArrayList<>();
    /**
     * True while the next scroll may show the mini player; onScroll drops it and message 207
     * restores it 1.5 s later.
     */
    private boolean canShowMini = true;

    /**
     * Keeps the module so startRecordIfAllowed can start it later, then asks AndPermission for the
     * microphone group. On grant recording starts at once. On denial the settings dialog is
     * offered only if the denial is permanent; otherwise nothing happens until the next call.
     */
    public void requestPermiss(RecordModule recordModule) {
        this.recordModule = recordModule;
        com.yanzhenjie.permission.AndPermission.with(this)
                .runtime()
                .permission(com.yanzhenjie.permission.runtime.Permission.Group.MICROPHONE)
                .rationale(new PermissionRationale())
                .onGranted(new com.yanzhenjie.permission.Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        startRecordIfAllowed();
                    }
                })
                .onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        if (com.yanzhenjie.permission.AndPermission.hasAlwaysDeniedPermission(BrowseActivity.this, permissions)) {
                            showSettingDialog(permissions);
                        }
                    }
                })
                .start();
    }

    public void finishStudy() {
        finish();
    }

    /**
     * Called by the page; the index ends up in the more dialog's source as "album-course-index",
     * and the id goes into the collect request's extInfo.
     */
    public void setCurrentPageIndex(int pageIndex, long pageId) {
        this.pageIndex = pageIndex;
        this.pageId = pageId;
    }

    public void chooseCourse(long albumId, long courseId, String albumTitle, String courseTitle) {
        chooseCourseLogic(albumId, courseId, albumTitle, courseTitle);
    }

    /**
     * The dialog is built on the calling thread but shown through uiHandler, so show runs on the
     * handler's thread. The field keeps it for updateUploadDialog and dissmissUploadDialog to
     * find.
     */
    public void showUploadDialog(final int progress, final ServiceModule serviceModule) {
        uploadProgressDialog = new UploadProgressDialog(this, progress, serviceModule);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                uploadProgressDialog.show();
            }
        });
    }

    /**
     * Does nothing until showUploadDialog has created a dialog. Otherwise the progress value goes
     * unchanged to setProgress on the handler's thread.
     */
    public void updateUploadDialog(final int progress) {
        if (EmptyUtils.isEmpty(uploadProgressDialog)) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                uploadProgressDialog.setProgress(progress);
            }
        });
    }

    /**
     * Skipped when no dialog was ever created. Closing goes through the static dismissDialog, and
     * the failure text is passed to T.showShort only when isFailed is true; onDestroy passes
     * false.
     */
    public void dissmissUploadDialog(final boolean isFailed) {
        if (EmptyUtils.isEmpty(uploadProgressDialog)) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                UploadProgressDialog.dismissDialog();
                if (isFailed) {
                    T.showShort(BrowseActivity.this, "上传失败，请重试");
                }
            }
        });
    }

    /**
     * Sets no pageType and no musicInfo, so parseIntent takes its default branch, marks the course
     * as started at once and starts from an empty playlist.
     */
    public static void startBrowseActivity(Context context, long courseId, long albumId, String albumTitle, String courseTitle, String content, String type, String albumType) {
        Intent intent = new Intent(context, BrowseActivity.class);
        intent.putExtra("courseId", courseId);
        intent.putExtra("courseTitle", courseTitle);
        intent.putExtra("albumTitle", albumTitle);
        intent.putExtra("sensorsContent", content);
        intent.putExtra("sensorsType", type);
        intent.putExtra("albumId", albumId);
        intent.putExtra("albumType", albumType);
        context.startActivity(intent);
    }

    /**
     * replies with "" when the queue is empty or no track is loaded, otherwise with JSON
     * holding the track url and status 1 while playing, 0 otherwise
     */
    public void getAudioFloat(JBCallback callback) {
        if (AudioServiceClient.getQueueSize() == 0 || EmptyUtils.isEmpty(AudioServiceClient.getCurrentMusicInfo())) {
            callback.apply("");
        } else {
            MusicInfo currentInfo = AudioServiceClient.getCurrentMusicInfo();
            JSONObject jsobj = new JSONObject();
            try {
                jsobj.put("url", currentInfo.url);
                jsobj.put("status", AudioServiceClient.isPlaying() ? 1 : 0);
                callback.apply(jsobj.toString());
            } catch (JSONException e) {
                ErrorLogger.log(e);
                callback.apply("");
            }
        }
    }

    /**
     * Matches the url case-insensitively against musicList. The loop does not break, so with
     * duplicates the last match wins: for urls [a, b, b] and "B" it plays from index 2. It replies
     * 0 for an empty list, an empty url or no match; on a match it plays the whole list from that
     * index and sends no reply.
     */
    public void playAudioUrl(String url, JBCallback callback) {
        if (EmptyUtils.isEmpty(musicList) || EmptyUtils.isEmpty(url)) {
            callback.apply(0);
        } else {
            int targetIndex = -1;
            for (int i = 0; i < musicList.size(); i++) {
                if (url.equalsIgnoreCase(musicList.get(i).url)) {
                    targetIndex = i;
                }
            }
            if (targetIndex < 0) {
                callback.apply(0);
            } else {
                AudioServiceClient.playList(musicList, targetIndex);
            }
        }
    }

    /**
     * Replies 1 only when it actually paused a playing track. With an empty queue, no current
     * track, or playback already stopped, it returns without calling the callback.
     */
    public void pauseAudioUrl(JBCallback callback) {
        if (AudioServiceClient.getQueueSize() == 0 || EmptyUtils.isEmpty(AudioServiceClient.getCurrentMusicInfo())) {
        } else if (AudioServiceClient.isPlaying()) {
            AudioServiceClient.pause();
            if (EmptyUtils.isNotEmpty(callback)) {
                callback.apply(1);
            }
        }
    }

    /**
     * Stores the callback, then runs updatMetaChange at once, which answers it with the current
     * url if playback is paused right now.
     */
    public void audioPause(JBCallback callback) {
        pauseCallback = callback;
        updatMetaChange();
    }

    /**
     * Stores the callback, then runs updatMetaChange at once, which answers it with the current
     * url if a track is playing right now.
     */
    public void audioPlay(JBCallback callback) {
        playCallback = callback;
        updatMetaChange();
    }

    public void showMini() {
        showMiniPlayer();
    }

    /**
     * After the base handling, sends the current track url to playCallback while playing or to
     * pauseCallback otherwise. Nothing is sent when there is no current track or the matching
     * callback is unset.
     */
    @Override
    public void updatMetaChange() {
        super.updatMetaChange();
        MusicInfo currentInfo = AudioServiceClient.getCurrentMusicInfo();
        if (EmptyUtils.isEmpty(currentInfo)) {
        } else {
            if (AudioServiceClient.isPlaying()) {
                if (EmptyUtils.isNotEmpty(playCallback)) {
                    playCallback.apply(currentInfo.url);
                }
            } else {
                if (EmptyUtils.isNotEmpty(pauseCallback)) {
                    pauseCallback.apply(currentInfo.url);
                }
            }
        }
    }

    /**
     * BOOK and RECOMMEND, in any case, get their own labels. Every other value, null included,
     * gets the course label, which parseIntent tests for when picking the visit event.
     */
    public static String genSensorsContentByAlbumType(String albumType) {
        String sensorsContent = "课程";
        if ("BOOK".equalsIgnoreCase(albumType)) {
            sensorsContent = "听好书";
        } else if ("RECOMMEND".equalsIgnoreCase(albumType)) {
            sensorsContent = "推荐页";
        }
        return sensorsContent;
    }

    /**
     * FREE in any case maps to the free-column label, and anything else, null included, to the
     * regular-course label; parseIntent compares sensorsType against these same strings.
     */
    public static String genSensorsTypeByAlbumType(String albumType) {
        return "FREE".equalsIgnoreCase(albumType) ? "免费专栏" : "普通课";
    }

    /**
     * Same extras as startBrowseActivity plus the playlist under musicInfo. parseIntent reads it
     * back, so playAudioUrl can find tracks without waiting for a content request.
     */
    public static void audioStartBrowseActivity(final Context context, long courseId, long albumId, String albumTitle, String courseTitle, String sensorsContent, String sensorsType, String albumType, ArrayList<MusicInfo> musicList) {
        Intent intent = new Intent(context, BrowseActivity.class);
        intent.putExtra("courseId", courseId);
        intent.putExtra("courseTitle", courseTitle);
        intent.putExtra("albumTitle", albumTitle);
        intent.putExtra("sensorsContent", sensorsContent);
        intent.putExtra("sensorsType", sensorsType);
        intent.putExtra("albumId", albumId);
        intent.putExtra("albumType", albumType);
        intent.putExtra("musicInfo", musicList);
        context.startActivity(intent);
    }

    /**
     * The only launcher that sets pageType. Here content becomes sensorsContent and type becomes
     * pageType, which parseIntent uses to choose between fetching course content, fetching book
     * content, or marking the course started at once.
     */
    public static void startBrowseActivityByType(Context context, long courseId, long albumId, String albumTitle, String courseTitle, String content, String type, String sensorsType, String albumType) {
        Intent intent = new Intent(context, BrowseActivity.class);
        intent.putExtra("courseId", courseId);
        intent.putExtra("courseTitle", courseTitle);
        intent.putExtra("albumTitle", albumTitle);
        intent.putExtra("sensorsContent", content);
        intent.putExtra("pageType", type);
        intent.putExtra("sensorsType", sensorsType);
        intent.putExtra("albumId", albumId);
        intent.putExtra("albumType", albumType);
        context.startActivity(intent);
    }

    /**
     * Finds and styles the title bar and the three bottom bars and wires their clicks, then reads
     * the intent, starts the leave-message load, sets up and loads the web view, and registers the
     * receiver. parseIntent must come after findViewById because it writes titleView's text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        webView = findViewById(R.id.browserview);
        titleView = findViewById(R.id.browser_title);
        closeLeftRoot = findViewById(R.id.close_left_root);
        progressBar = findViewById(R.id.ab_progressbar);
        moreRightRoot = findViewById(R.id.more_right_root);
        shareActivitiesView = findViewById(R.id.shareActivitiesView);
        closeLeftRoot.setOnClickListener(this);
        moreRightRoot.setOnClickListener(this);

        dakaCountView = findViewById(R.id.ab_daka_all_count);
        // The count badges on the check-in and message bars use the same orange rounded drawable,
        // built separately for each view.
        GradientDrawable countDrawable = CommonUtils.createCornerDrawable("#FFAF0A", 7);
        dakaCountView.setBackground(countDrawable);

        liuyanCountView = findViewById(R.id.ab_liuyan_all_count);
        GradientDrawable liuyanCountDrawable = CommonUtils.createCornerDrawable("#FFAF0A", 7);
        liuyanCountView.setBackground(liuyanCountDrawable);

        writeLiuyanRoot = findViewById(R.id.write_liuyan_root);
        GradientDrawable writeLiuyanDrawable = CommonUtils.createCornerDrawable("#F5F5F5", 21);
        // The write box gets a 0.5 dp light-grey stroke around its 21-radius grey fill.
        writeLiuyanDrawable.setStroke(CommonUtils.dpToPx(0.5f), Color.parseColor("#EEEEEE"));
        writeLiuyanRoot.setBackgroundDrawable(writeLiuyanDrawable);
        writeLiuyanRoot.setOnClickListener(this);

        liuyanAllRoot = findViewById(R.id.ab_liuyan_all);
        liuyanAllRoot.setOnClickListener(this);

        liuyanCountView = findViewById(R.id.ab_liuyan_all_count);
        liuyanCollectIcon = findViewById(R.id.ab_liuyan_shoucang_inner);

        liuyanCollectRoot = findViewById(R.id.ab_liuyan_shoucang);
        liuyanCollectRoot.setOnClickListener(this);

        liuyanShareRoot = findViewById(R.id.ab_liuyan_share);
        liuyanShareRoot.setOnClickListener(this);

        liuyanCourseAllRoot = findViewById(R.id.ab_liuyan_course_all);
        liuyanCourseAllRoot.setOnClickListener(this);
        dakaCourseAllRoot = findViewById(R.id.ab_daka_course_all);
        dakaCourseAllRoot.setOnClickListener(this);
        dakaCollectIcon = findViewById(R.id.ab_daka_shoucang_inner);
        dakaCollectRoot = findViewById(R.id.ab_daka_shoucang);
        dakaCollectRoot.setOnClickListener(this);
        dakaYesRoot = findViewById(R.id.daka_yes_root);
        View rootView = findViewById(android.R.id.content);
        ViewGroup rootLayoutView = (ViewGroup) dakaYesRoot.getParent();

        // let the check-in button draw outside all of its parents up to the content view
        while (true) {
            if (rootLayoutView == rootView
                    || EmptyUtils.isEmpty(rootLayoutView)) {
                break;
            } else {
                rootLayoutView.setClipChildren(false);
                rootLayoutView = (ViewGroup) rootLayoutView.getParent();
            }
        }

        dakaYesRoot.setOnClickListener(this);
        dakaCheckIcon = findViewById(R.id.daka_yes_iv);
        dakaTextView = findViewById(R.id.daka_text_desc);
        dakaAllRoot = findViewById(R.id.ab_daka_all);
        dakaAllRoot.setOnClickListener(this);
        dakaShareRoot = findViewById(R.id.ab_daka_share);
        dakaShareRoot.setOnClickListener(this);
        defaultCourseAllRoot = findViewById(R.id.ab_default_course_all);
        defaultCourseAllRoot.setOnClickListener(this);
        defaultCollectIcon = findViewById(R.id.ab_default_shoucang_inner);
        defaultCollectRoot = findViewById(R.id.ab_default_shoucang);
        defaultCollectRoot.setOnClickListener(this);
        defaultShareRoot = findViewById(R.id.ab_default_share);
        defaultShareRoot.setOnClickListener(this);

        studyPageBottom = findViewById(R.id.study_page_bottom);
        defaultBottom = findViewById(R.id.study_default_bottom);
        dakaBottom = findViewById(R.id.study_daka_bottom);
        liuyanBottom = findViewById(R.id.study_liuyan_bottom);

        studyBarRoot = findViewById(R.id.study_bar_root);
        // Top padding equal to the status bar height keeps the bar's buttons below the status bar
        // area.
        studyBarRoot.setPadding(0, CommonUtils.getStatusBarHeight(this), 0, 0);
        leftBg = findViewById(R.id.left_bg);
        // A black fill at alpha B3 (about 70 percent) with radius 30. The same drawable object
        // backs both leftBg and rightBg.
        GradientDrawable leftDrawable = CommonUtils.createCornerDrawable("#B3000000", 30);
        leftBg.setBackgroundDrawable(leftDrawable);
        leftForkBlack = findViewById(R.id.left_frok_black);
        leftForkWhite = findViewById(R.id.left_fork_white);
        buyGiftRoot = findViewById(R.id.right_maizeng_black);
        buyGiftRoot.setOnClickListener(this);
        rightBg = findViewById(R.id.right_bg);
        rightBg.setBackgroundDrawable(leftDrawable);
        rightMoreBlack = findViewById(R.id.right_more_black);
        rightMoreWhite = findViewById(R.id.right_more_white);
        bottomDivider = findViewById(R.id.bottom_divider);
        // parseIntent runs before initWebView, so courseId and pageType are set by the time
        // loadCoursePage builds the url.
        parseIntent(getIntent());
        loadLeaveMessage(true);

        initWebView();
        // This activity's own markStudyStarted and postUnlockMark broadcasts also arrive at this
        // receiver. It is unregistered in onDestroy.
        studyReceiver = new StudyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.commentlabelrefresh");
        filter.addAction("com.welrovex.danke.startstudy");
        filter.addAction("com.welrovex.danke.unlockcourseaction");
        registerReceiver(studyReceiver, filter);
    }

    /**
     * A non-null result is stored, and message 206 then shows the buy-gift button only if present
     * has a non-empty title, icon and url; on a null result the button keeps its layout
     * visibility.
     */
    private void loadSalesFeature() {
        final GetOrderSalesFeatureData getOrderSalesFeatureData = new GetOrderSalesFeatureData();
        getOrderSalesFeatureData.itemType = "ALBUM";
        getOrderSalesFeatureData.itemId = albumId;
        addRequest(RequestApi.getInstance().getOrderSalesFeature(getOrderSalesFeatureData, new BaseRequest.BaseResponseListener<GetOrderSalesFeatureData.OrderSalesFeatureBean>() {
            @Override
            public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<GetOrderSalesFeatureData.OrderSalesFeatureBean> response) {
                if (response != null && response.data != null) {
                    salesFeature = response.data;
                    uiHandler.sendEmptyMessage(206);
                }
            }
        }));
    }

    /**
     * Fetches the current course's comment state with type 1. Only on a first load does success
     * also start loadSalesFeature and loadCourseLinks, so a course switch through
     * chooseCourseLogic keeps the earlier links and sales feature. Each success replaces
     * leaveMessage and sends 205 to redraw the bottom bar.
     */
    private void loadLeaveMessage(final boolean isFirstLoad) {
        leaveMessageData = new GetLeaveMessageData();
        leaveMessageData.courseId = courseId;
        leaveMessageData.type = 1;
        addRequest(RequestApi.getInstance().getLeaveMessages(leaveMessageData, new BaseRequest.BaseResponseListener<GetLeaveMessageData.LeaveMessageData>() {
            @Override
            public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<GetLeaveMessageData.LeaveMessageData> response) {
                if (status == 0) {
                    if (isFirstLoad) {
                        loadSalesFeature();
                        loadCourseLinks();
                    }
                    leaveMessage = response.data;
                    uiHandler.sendEmptyMessage(205);
                }
            }
        }));
    }

    /**
     * On success replaces courseLinks with the response list and then posts the unlock mark for
     * the current course; on a failed status the old list stays.
     */
    private void loadCourseLinks() {
        GetCoursesLinkData getCoursesLinkData = new GetCoursesLinkData();
        getCoursesLinkData.albumId = albumId;
        RequestApi.getInstance().getCoursesLink(getCoursesLinkData, new BaseRequest.BaseResponseListener<GetCoursesLinkData.CourseLinkResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<GetCoursesLinkData.CourseLinkResponseData> response) {
                if (status == 0) {
                    courseLinks.clear();
                    courseLinks.addAll(response.data.list);
                    postUnlockMark(courseId);
                }
            }
        });
    }

    /**
     * Posts an UNLOCK mark for the course. On success it finds that course in courseLinks and, if
     * the next link is order-locked, broadcasts an audio unlock for it and clears its lock in
     * AudioServiceClient. Nothing happens when the course is last or not in the list.
     */
    private void postUnlockMark(final long courseId) {
        if (courseLinks == null) {
            return;
        }

        GetTextAudioMarkData getTextAudioMarkData = new GetTextAudioMarkData();
        getTextAudioMarkData.type = "UNLOCK";
        getTextAudioMarkData.courseId = courseId;
        getTextAudioMarkData.toParams();
        RequestApi.getInstance().postAudioMark(getTextAudioMarkData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<BaseResponseData> response) {
                if (status == 0) {
                    // Example: links with ids [10, 11, 12] and courseId 11 match at i = 1; i
                    // becomes 2, so link 12 is unlocked if locked, and the break ends the search.
                    for (int i = 0; i < courseLinks.size(); i++) {
                        if (courseId == courseLinks.get(i).id) {
                            ++i;
                            if (i < courseLinks.size()) {
                                if (courseLinks.get(i).isOrderLocked) {
                                    GetCoursesLinkData.CourseLinkDataBean nextLink = courseLinks.get(i);

                                    Intent intent=new Intent();
                                    intent.setAction("com.welrovex.danke.unlockcourseaction");
                                    intent.putExtra("type","audio");
                                    intent.putExtra("courseId",nextLink.id);
                                    sendBroadcast(intent);
                                    AudioServiceClient.clearOrderLock(nextLink.id);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Broadcasts startstudy with the album type and ids; this activity's own receiver also gets it
     * and flags the matching course link as marked. Then it posts a START mark, using the book
     * variant for BOOK and THEME_BOOK albums.
     */
    private void markStudyStarted() {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.danke.startstudy");
        intent.putExtra("type",albumType);
        intent.putExtra("courseId",courseId);
        intent.putExtra("albumId",albumId);
        sendBroadcast(intent);
        if(isBookAlbum()){
            UserSessionManager.getInstance().postBookMark(courseId,"START");
        }else{
            UserSessionManager.getInstance().postTextAudioMark(courseId,"START");
        }
    }

    @Override
    public void initStatusBar() {
        StatusBarUtils.setupStatusBar(this);
    }

    /**
     * Blends the bar from opaque white at alpha 0 to transparent white at 1, fading in the round
     * dark backgrounds and white icons while the black icons (from 0.6 down), title, divider,
     * progress bar and gift button fade out. Example: alpha 0.5 gives a half-transparent bar,
     * black icons at 0.3 and the title at 0.5.
     */
    private void updateTitleAlpha(float alpha) {
        Object eval = argbEvaluator.evaluate(alpha, 0xFFFFFFFF, 0xFFFFFF);
        studyBarRoot.setBackgroundColor((Integer) eval);
        leftBg.setAlpha(alpha);
        leftForkBlack.setAlpha(floatEvaluator.evaluate(alpha, 0.6f, 0));
        leftForkWhite.setAlpha(alpha);
        buyGiftRoot.setAlpha(1 - alpha);
        // The gift button is disabled only at full transparency, so it can be tapped while any of
        // it still shows.
        buyGiftRoot.setEnabled(buyGiftRoot.getAlpha() != 0);
        rightBg.setAlpha(alpha);
        rightMoreBlack.setAlpha(floatEvaluator.evaluate(alpha, 0.6f, 0));
        rightMoreWhite.setAlpha(alpha);
        bottomDivider.setAlpha(1 - alpha);
        titleView.setAlpha(1 - alpha);
        progressBar.setAlpha(1 - alpha);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (EmptyUtils.isEmpty(intent)) {
            return;
        }
        long courseIdOld = intent.getLongExtra("courseId", 0);
        if (courseId == courseIdOld) {
            return;
        }
        // the flag is consumed by the next doUpdateVisitedHistory, which will be the page that
        // loadCoursePage loads below
        needResetHistory = true;
        parseIntent(intent);
        loadLeaveMessage(true);
        loadCoursePage();
    }

    /**
     * The key is per user, "<uid>_webview_zoom_int" in the last_login store; with no saved uid it
     * becomes "-1_webview_zoom_int". The default is 100.
     */
    private int readSavedTextZoom() {
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1);
        return SharedPrefsStore.getInstance().getInt("last_login", uid + "_webview_zoom_int", 100);
    }

    /**
     * Equal values are skipped. Otherwise the new value is saved under the same key
     * readSavedTextZoom reads before being applied, so it is kept even when webSettings is not yet
     * set.
     */
    public void setTextZoomInt(int textZoom) {
        if (this.textZoom == textZoom) {
            return;
        }
        this.textZoom = textZoom;
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1);
        SharedPrefsStore.getInstance().putInt("last_login", uid + "_webview_zoom_int", textZoom);
        if (EmptyUtils.isEmpty(webSettings)) {
            return;
        }
        webSettings.setTextZoom(textZoom);
    }

    /**
     * Builds the url from recommendUrl and courseId, adding pageType=collect for fromCollect
     * pages. It sets the accesstoken and accessuid cookies for that exact url before loading, so
     * the page carries the login; without a login they hold an empty token and -1.
     */
    private void loadCoursePage() {
        String url;
        if ("fromCollect".equalsIgnoreCase(pageType)) {
            url = UserSessionManager.recommendUrl + courseId + "&pageType=collect";
        } else {
            url = UserSessionManager.recommendUrl + courseId;
        }
        CookieManager.getInstance().setCookie(url, "accesstoken=" + SharedPrefsStore.getInstance().getString("last_login", "token", ""));
        CookieManager.getInstance().setCookie(url, "accessuid=" + SharedPrefsStore.getInstance().getLong("last_login", "uid", -1));
        CustomWebview browserview = webView;
        browserview.loadUrl(url);
        SensorsDataAutoTrackHelper.loadUrl2(browserview, url);
    }

    /**
     * Resets every course field from the intent, so absent extras become null or 0, and a missing
     * or empty musicInfo list becomes a fresh empty list. It then starts the lessonStudyTime
     * timer, records one visit event chosen by sensorsContent and sensorsType, sets the title, and
     * branches on pageType.
     */
    private void parseIntent(Intent intent) {
        courseId = intent.getLongExtra("courseId", 0);
        albumId = intent.getLongExtra("albumId", 0);
        courseTitle = intent.getStringExtra("courseTitle");
        albumTitle = intent.getStringExtra("albumTitle");
        sensorsContent = intent.getStringExtra("sensorsContent");
        sensorsType = intent.getStringExtra("sensorsType");
        pageType = intent.getStringExtra("pageType");
        albumType = intent.getStringExtra("albumType");
        musicList = (ArrayList<MusicInfo>) intent.getSerializableExtra("musicInfo");
        if (EmptyUtils.isEmpty(musicList)) {
            musicList = new ArrayList<>();
        }

        SensorsDataAPI.sharedInstance().trackTimerBegin("lessonStudyTime");
        if ("课程".equalsIgnoreCase(sensorsContent)) {
            if ("免费专栏".equalsIgnoreCase(sensorsType)) {
                AnalyticsTracker.trackVisitLessonContent(albumTitle, courseTitle, "免费专栏");
            } else {
                AnalyticsTracker.trackVisitLessonContent(albumTitle, courseTitle, "普通课");
            }
        } else if ("听好书".equalsIgnoreCase(sensorsContent)) {
            AnalyticsTracker.trackVisitBook("内容", albumTitle, courseTitle);
        } else if ("免费公开课".equalsIgnoreCase(sensorsContent)) {
            if ("免费专栏".equalsIgnoreCase(sensorsType)) {
                AnalyticsTracker.trackVisitLessonContent(albumTitle, courseTitle, "免费专栏");
            } else {
                AnalyticsTracker.trackVisitLessonContent(albumTitle, courseTitle, "免费公开课");
            }
        } else if ("免费学习".equalsIgnoreCase(sensorsContent)) {
            AnalyticsTracker.trackVisitLessonContent(albumTitle, courseTitle, "免费学习");
        }

        titleView.setText(courseTitle);
        // openClass and fromCollect pages fetch the course audio first and freeBook pages fetch
        // the book's audio list first; both call markStudyStarted only after a successful
        // response. Any other pageType, null included, marks at once.
        if ("openClass".equalsIgnoreCase(pageType) || "fromCollect".equalsIgnoreCase(pageType)) {
            courseContentData = new GetCourseContentData();
            courseContentData.courseId = courseId;
            loadCourseContent();
        } else if ("freeBook".equalsIgnoreCase(pageType)) {
            bookContentData = new GetBookContentData();
            bookContentData.albumId = albumId;
            openPermissionSettings();
        } else {
            markStudyStarted();
        }
    }

    private boolean isBookAlbum() {
        return "BOOK".equalsIgnoreCase(albumType) || "THEME_BOOK".equalsIgnoreCase(albumType);
    }

    /**
     * Requests the book album's content and appends the audio of each course that is free, or of
     * every course when the response has a vip record that has not expired. Courses without audio
     * are skipped. Then it marks the course as started; a failed status or a null list leaves both
     * undone.
     */
    private void openPermissionSettings() {
        addRequest(RequestApi.getInstance().getBookContent(bookContentData, new BaseRequest.BaseResponseListener<GetBookContentData.GetBookContentResponse>() {
            @Override
            public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<GetBookContentData.GetBookContentResponse> response) {
                if (status == 0 && response.data.list != null) {
                    BookVip bookVip = response.data.vip;
                    for (GetHomePageData.HomePageData.BookBean.BookBeanItem contentItem : response.data.list) {
                        if (contentItem.courses != null) {
                            for (GetHomePageData.HomePageData.BookBean.BookBeanItem.CourseBean courseBean : contentItem.courses) {
                                // && binds tighter than ||, so this reads as (vip present and not
                                // expired) or the course is free.
                                if (bookVip != null && bookVip.hasExpired == false
                                        || courseBean.isFree) {
                                    if (courseBean.audio != null) {
                                        musicList.add(courseBean.audio);
                                    }
                                }
                            }
                        }
                    }

                    markStudyStarted();
                }
            }
        }));
    }

    /**
     * Runs after the user comes back from the settings screen and starts recording only if the
     * microphone grant now exists.
     */
    @Override
    public void permissionSettingAction() {
        super.permissionSettingAction();
        startRecordIfAllowed();
    }

    /**
     * Needs both the microphone grant and a module stored by requestPermiss; without either it
     * does nothing.
     */
    private void startRecordIfAllowed() {
        if (com.yanzhenjie.permission.AndPermission.hasPermissions(this, com.yanzhenjie.permission.runtime.Permission.Group.MICROPHONE)) {
            if (EmptyUtils.isNotEmpty(recordModule)) {
                recordModule.start();
            }
        }
    }

    /**
     * Loads the bridge, applies the saved zoom, and installs the chrome client, web client,
     * long-press handler and scroll listener before the first loadCoursePage, so even the first
     * page gets the bridge, the progress bar and the fading title bar.
     */
    private void initWebView() {
        jsBridge = JsBridge.loadModule();
        webSettings = CommonUtils.initWebSettings(webView);
        textZoom = readSavedTextZoom();
        webSettings.setTextZoom(textZoom);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // Re-injects the bridge script every time a page reports its title, so pages
                // loaded later in the same view also get it.
                jsBridge.injectJs(webView);
            }


            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                // Hides the bar at 100; below that it shows the bar if needed and sets the
                // progress.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public boolean onJsPrompt(WebView webView, String s, String title, String s1, JsPromptResult jsPromptResult) {
                LogUtils.log("onJsPrompt===" + title + "====" + EmptyUtils.isEmpty(jsPromptResult));
                // Prompts the bridge claims are answered by it and never shown; any other prompt
                // falls back to the default handling.
                if (jsBridge.callJsPrompt(title, jsPromptResult)) {
                    return true;
                } else {
                    return super.onJsPrompt(webView, s, title, s1, jsPromptResult);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
            }

            @Override
            public void doUpdateVisitedHistory(WebView webView, String url, boolean flag) {
                super.doUpdateVisitedHistory(webView, url, flag);
                // Clearing here, right after the new course's page enters history, removes the
                // previous course's pages; the flag then drops so later navigation keeps its
                // history.
                if (needResetHistory) {
                    webView.clearHistory();
                    needResetHistory = false;
                }
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only image hits are handled. For a url containing base64, the part after the
                // first comma (the data url payload) goes to the save dialog; otherwise the url
                // itself does. Returning false for other hits leaves the long press to the web
                // view.
                final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                        hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    String url = hitTestResult.getExtra();
                    if (url.contains("base64")) {
                        WebSaveDialog webSaveDialog = new WebSaveDialog(BrowseActivity.this, null);
                        webSaveDialog.setBase64Data(url.split(",")[1]);
                        webSaveDialog.show();
                    } else {
                        new WebSaveDialog(BrowseActivity.this, url).show();
                    }
                    return true;
                }
                return false;
            }
        });
        webView.setOnScrollChangeListener(new CustomWebview.ScrollListener() {
            @Override
            public void onScroll(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The fade spans the first 64 px of scroll: scrollY 32 gives alpha 0.5, and 64 or
                // more gives 1.
                float alpha = Math.min(1, scrollY / 64f);
                updateTitleAlpha(alpha);
                // Shows the mini player at most once per 1.5 s of scrolling. The flag drops here,
                // message 207 sets it back after 1500 ms, and removeMessages keeps only one 207
                // pending.
                if (canShowMini) {
                    canShowMini = false;
                    showMini();
                    uiHandler.removeMessages(207);
                    uiHandler.sendEmptyMessageDelayed(207, 1500);
                }
            }
        });
        loadCoursePage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the lifecycle to the web view; the null check guards against a view that was
        // not found.
        if (EmptyUtils.isNotEmpty(webView)) {
            webView.onResume();
        }
    }

    @Override
    public int[] getMinMargins() {
        // Returns 0 and 60 dp converted to pixels for the current screen density.
        return new int[]{0, CommonUtils.dpToPx(60)};
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EmptyUtils.isNotEmpty(webView)) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down in order: the receiver, the keep-screen-on flag, the study-time event, every
        // dialog this page can open, any running recording, the bridge, and finally the web view.
        super.onDestroy();
        unregisterReceiver(studyReceiver);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AnalyticsTracker.trackLessonStudyTime(sensorsContent, albumTitle, courseTitle, sensorsType);
        // Passing false closes a leftover upload dialog without sending the failure text.
        dissmissUploadDialog(false);
        SubmitDialog.dismiss();
        FontSizeDialog.dismiss();
        ShareDialog.dismissDialog();
        CourseLinkListDialog.dismissDialog();
        if (EmptyUtils.isNotEmpty(recordModule)) {
            recordModule.stopRecord();
        }
        if (EmptyUtils.isNotEmpty(jsBridge)) {
            jsBridge.clean();
            jsBridge.release();
        }
        CommonUtils.destroyWebView(webView);
    }



    /**
     * On success appends the course audio to musicList with isOnlyAudio set false, then marks the
     * course as started; a response without audio still marks it.
     */
    private void loadCourseContent() {
        addRequest(RequestApi.getInstance().getCourseContent(courseContentData, new BaseRequest.BaseResponseListener<GetCourseContentData.CourseContentData>() {

            @Override
            public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<GetCourseContentData.CourseContentData> response) {
                if (status == 0) {
                    MusicInfo audioInfo = response.data.audio;
                    if (EmptyUtils.isNotEmpty(audioInfo)) {
                        audioInfo.isOnlyAudio = false;
                        musicList.add(audioInfo);
                    }
                    markStudyStarted();
                }
            }
        }));
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case -3:
            case -2:
                // -2 comes from status 3 with the server message as it is, and -3 from any other
                // failing status, with a fallback text when the message is empty.
                commonPopUp.dismiss();
                T.showShort(BrowseActivity.this, (String) msg.obj);
                break;
            case 0:
                // UploadTask sends 0 once every image has a url, so the comment is posted only
                // after all uploads finish.
                submitClock();
                break;
            case -1:
                commonPopUp.dismiss();
                T.showShort(BrowseActivity.this, "上传图片失败");
                break;
            case 1:
                // Clears the draft images and text, closes the loader and reloads leave messages;
                // commentChanged makes that reload push the new state to PunchActivity. The toast
                // reads commentLabel from the current leaveMessage while the reload runs, and
                // PunchActivity opens afterwards.
                commentChanged = true;
                selectedImages.clear();
                submitContent = "";
                commonPopUp.dismiss();
                loadLeaveMessage(false);
                if (leaveMessage.commentLabel == 1) {
                    PunchActivity.showSubmitToast(BrowseActivity.this, "留言提交成功", true);
                } else if (leaveMessage.commentLabel == 2) {
                    PunchActivity.showSubmitToast(BrowseActivity.this, "打卡成功", true);
                } else if (leaveMessage.commentLabel == 0) {
                    PunchActivity.showSubmitToast(BrowseActivity.this, "打卡成功", true);
                }

                PunchActivity.startPunchActivityDefault(BrowseActivity.this, albumId, albumTitle, courseTitle, courseId);
                break;
            case 205:
                // 205 always passes true, so the invite popup may show again after a reload caused
                // by a submit, not only on the first load.
                refreshBottomBar(true);
                break;
            case 206:
                if (salesFeature != null
                        && salesFeature.present != null
                        && !TextUtils.isEmpty(salesFeature.present.title)
                        && !TextUtils.isEmpty(salesFeature.present.icon)
                        && !TextUtils.isEmpty(salesFeature.present.url)) {
                    buyGiftRoot.setVisibility(View.VISIBLE);
                }
                break;
            case 207:
                canShowMini = true;
                break;
        }
    }

    /**
     * Places the popup so its right edge sits 20 dp right of the anchor's centre in screen
     * coordinates. Example: screen width 1080, anchor at x 900 and 120 px wide, 20 dp = 60 px
     * gives rightMargin 1080 - 900 - 60 - 60 = 60, so the edge is at 1020 against a centre of 960.
     */
    private void showActivitiesPopup(View anchorView) {
        shareActivitiesView.setInviteFriend(inviteFriend);
        shareActivitiesView.setState(1);
        shareActivitiesView.showAnimated();
        int[] loc=new int[2];
        anchorView.getLocationOnScreen(loc);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) shareActivitiesView.getLayoutParams();
        layoutParams.rightMargin=CommonUtils.getScreenSize()[0]-loc[0]-anchorView.getMeasuredWidth()/2-CommonUtils.dpToPx(20);
        shareActivitiesView.setLayoutParams(layoutParams);


    }

    /**
     * Needs leaveMessage to be set. It hides all three bars, then shows only the one for
     * commentLabel with its count badge and collect icon. The invite popup shows only when
     * isFirstLoad is true and invite data is present.
     */
    private void refreshBottomBar(boolean isFirstLoad) {
        if (commentChanged) {
            PunchActivity.refreshCommentLabel(albumId, courseId, leaveMessage);
            commentChanged = false;
        }
        // A commentLabel other than 0, 1 or 2 leaves the container visible with all three bars
        // hidden.
        int commentLabel = leaveMessage.commentLabel;
        studyPageBottom.setVisibility(View.VISIBLE);
        defaultBottom.setVisibility(View.GONE);
        dakaBottom.setVisibility(View.GONE);
        liuyanBottom.setVisibility(View.GONE);
        if (commentLabel == 1) {
            // The badge shows only for a positive count; 0 hides it instead of showing "0".
            if (leaveMessage.commentCount > 0) {
                liuyanCountView.setText(String.valueOf(leaveMessage.commentCount));
                liuyanCountView.setVisibility(View.VISIBLE);
            } else {
                liuyanCountView.setVisibility(View.GONE);
            }
            liuyanCollectIcon.setSelected(leaveMessage.hasCollected);
            liuyanBottom.setVisibility(View.VISIBLE);
            if (inviteJson != null && !TextUtils.isEmpty(inviteFriend) && isFirstLoad) {
                showActivitiesPopup(liuyanShareRoot);
            }

        } else if (commentLabel == 2) {
            if (leaveMessage.commentCount > 0) {
                dakaCountView.setText(String.valueOf(leaveMessage.commentCount));
                dakaCountView.setVisibility(View.VISIBLE);
            } else {
                dakaCountView.setVisibility(View.GONE);
            }
            // Checked in shows a green pill with the check icon and 13 sp text; not yet checked in
            // shows an orange pill without the icon and 17 sp text.
            if (leaveMessage.hasCommented) {
                GradientDrawable yesDrawable = CommonUtils.createCornerDrawable("#00CC33", 50);
                dakaYesRoot.setBackgroundDrawable(yesDrawable);
                dakaCheckIcon.setVisibility(View.VISIBLE);
                dakaTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                dakaTextView.setText("已打卡");
            } else {
                GradientDrawable yesDrawable = CommonUtils.createCornerDrawable("#FFAF0A", 50);
                dakaYesRoot.setBackgroundDrawable(yesDrawable);
                dakaCheckIcon.setVisibility(View.GONE);
                dakaTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                dakaTextView.setText("打卡");
            }
            dakaCollectIcon.setSelected(leaveMessage.hasCollected);
            dakaBottom.setVisibility(View.VISIBLE);
            if (inviteJson != null && !TextUtils.isEmpty(inviteFriend) && isFirstLoad) {
                showActivitiesPopup(dakaShareRoot);
            }
        } else if (commentLabel == 0) {
            defaultCollectIcon.setSelected(leaveMessage.hasCollected);
            defaultBottom.setVisibility(View.VISIBLE);
            if (inviteJson != null && !TextUtils.isEmpty(inviteFriend) && isFirstLoad) {
                showActivitiesPopup(defaultShareRoot);
            }
        }
    }

    @Override
    public void shareWXToFriend(String shareContent, JBCallback callback) {
        shareCallback = callback;
        ShareContentObj shareContentObj = JSONHelper.parseObject(shareContent, ShareContentObj.class);
        if (EmptyUtils.isNotEmpty(shareContentObj)) {
            ShareHelper shareHelper;
            if (EmptyUtils.isNotEmpty(shareContentObj.shareImg)) {
                shareHelper = new ShareHelper(this, 8, shareContentObj.shareImg, shareContentObj.title, -1, shareContentObj.desc, "", "");
            } else {
                shareHelper = new ShareHelper(this, 9, shareContentObj.imgUrl, shareContentObj.title, -1, shareContentObj.desc, "", "");
                shareHelper.setBaseUrl(shareContentObj.link);
            }
            if (isBookAlbum()) {
                shareHelper.setCategory("听好书文稿");
            } else {
                shareHelper.setCategory("课程文稿");
            }
            shareHelper.shareToChannel(0);
        }
    }

    @Override
    public void shareWXToTimeLine(String shareContent, JBCallback callback) {
        shareCallback = callback;
        ShareContentObj shareContentObj = JSONHelper.parseObject(shareContent, ShareContentObj.class);
        if (EmptyUtils.isNotEmpty(shareContentObj)) {
            ShareHelper shareHelper;
            if (EmptyUtils.isNotEmpty(shareContentObj.shareImg)) {
                shareHelper = new ShareHelper(this, 8, shareContentObj.shareImg, shareContentObj.title, -1, shareContentObj.desc, "", "");
            } else {
                shareHelper = new ShareHelper(this, 9, shareContentObj.imgUrl, shareContentObj.title, -1, shareContentObj.desc, "", "");
                shareHelper.setBaseUrl(shareContentObj.link);
            }
            if (isBookAlbum()) {
                shareHelper.setCategory("听好书文稿");
            } else {
                shareHelper.setCategory("课程文稿");
            }
            shareHelper.shareToChannel(1);
        }
    }

    @Override
    public void shareToPlatform(String type, String shareContent,final JBCallback callback) {
        shareCallback = callback;
        ShareContentObj shareContentObj = JSONHelper.parseObject(shareContent, ShareContentObj.class);
        if (EmptyUtils.isNotEmpty(shareContentObj)) {
            ShareHelper shareHelper;
            if (EmptyUtils.isNotEmpty(shareContentObj.shareImg)) {
                shareHelper = new ShareHelper(this, 8, shareContentObj.shareImg, shareContentObj.title, -1, shareContentObj.desc, "", "");
            } else {
                shareHelper = new ShareHelper(this, 9, shareContentObj.imgUrl, shareContentObj.title, -1, shareContentObj.desc, "", "");
                shareHelper.setBaseUrl(shareContentObj.link);
            }
            if (isBookAlbum()) {
                shareHelper.setCategory("听好书文稿");
            } else {
                shareHelper.setCategory("课程文稿");
            }
            if ("QQ".equalsIgnoreCase(type)) {
                shareHelper.shareToChannel(10001);
            } else if ("WEIBO".equalsIgnoreCase(type)) {
                shareHelper.shareToChannel(10002);
            }
        }
    }

    @Override
    public void openSharePage(final String shareContent, final JBCallback callback) {
    }
    @Override
    public void injectShareContent(String shareContent) {
        this.shareContent = JSONHelper.parseObject(shareContent, ShareContentObj.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2001
                && resultCode == Activity.RESULT_OK) {
            if (data != null
                    && data.getStringArrayListExtra("selects") != null) {
                ArrayList<String> selectedData = data.getStringArrayListExtra("selects");
                selectedImages.addAll(selectedData);
                if (EmptyUtils.isNotEmpty(commentDialog)) {
                    commentDialog.setImages(selectedImages);
                }
            }
        } else if (requestCode == 1001
                && resultCode == Activity.RESULT_OK) {
            int position = data.getIntExtra("position", -1);
            // Out-of-range positions, including the -1 default, leave the list unchanged.
            if (position >= 0 && position < selectedImages.size()) {
                selectedImages.remove(position);
                if (EmptyUtils.isNotEmpty(commentDialog)) {
                    commentDialog.setImages(selectedImages);
                }
            }
        }
    }

    public void setSubmitContent(String content) {
        submitContent = content;
    }

    /**
     * Needs leaveMessage for the label. It shows the label's loading text, clears urls from any
     * earlier attempt, then either uploads the images first (the post follows through message 0)
     * or posts at once.
     */
    public void submitAction() {
        if (leaveMessage.commentLabel == 1) {
            commonPopUp.showLoadingText("正在留言...");
        } else if (leaveMessage.commentLabel == 2) {
            commonPopUp.showLoadingText("正在打卡...");
        } else if (leaveMessage.commentLabel == 0) {
            commonPopUp.showLoadingText("正在打卡...");
        }
        uploadedUrls.clear();
        if (selectedImages.size() > 0) {
            uploadPictures();
        } else {
            submitClock();
        }
    }

    /**
     * Builds content JSON with the text, if any, and a pictures array from uploadedUrls, then
     * posts it as a course comment. Success sends 1 and failures send -2 or -3. A JSON error is
     * logged, and the post still goes out with whatever was built.
     */
    private void submitClock() {
        ClockData clockData = new ClockData();
        clockData.courseId = courseId;
        JSONObject contentJson = new JSONObject();
        try {
            if (EmptyUtils.isNotEmpty(submitContent)) {
                contentJson.put("text", submitContent);
            }
            if (uploadedUrls.size() > 0) {
                JSONArray clockImages = new JSONArray();
                // Looping over selectedImages rather than the map keeps the pictures in the order
                // the user chose; images without a non-empty url are left out.
                for (int i = 0; i < selectedImages.size(); i++) {
                    if (uploadedUrls.get(selectedImages.get(i)) != null
                            && uploadedUrls.get(selectedImages.get(i)).length() > 0) {
                        // uploaded urls carry the image size as a "?WIDTHxHEIGHT" suffix
                        String imageUrl = uploadedUrls.get(selectedImages.get(i));
                        // Example: "…/key?1080x720" gives sizeStr "1080x720", url "…/key", width
                        // 1080 and height 720.
                        int imgStringSeg = imageUrl.lastIndexOf("?");
                        // An entry with no '?' or with '?' as its last character is skipped.
                        if (imgStringSeg < 0 || imgStringSeg >= imageUrl.length() - 1) {
                            continue;
                        }
                        String sizeStr = imageUrl.substring(imgStringSeg + 1);
                        LogUtils.log(imageUrl);
                        imageUrl = imageUrl.substring(0, imgStringSeg);
                        String[] wh = sizeStr.split("x");
                        LogUtils.log(imageUrl + " " + sizeStr);
                        // A size part that does not split into two numbers is logged and that
                        // picture is skipped; the rest still go in.
                        if (wh.length >= 2) {
                            try {
                                int width = Integer.parseInt(wh[0]);
                                int height = Integer.parseInt(wh[1]);
                                JSONObject imgJson = new JSONObject();
                                imgJson.put("width", width);
                                imgJson.put("height", height);
                                imgJson.put("url", imageUrl);
                                clockImages.put(imgJson);
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }
                }

                contentJson.put("pictures", clockImages);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        LogUtils.log(contentJson.toString());
        // Round-trips the JSON through ClockDataBean so the request carries a typed content
        // object.
        clockData.content = JSONHelper.parseObject(contentJson.toString(), ClockData.ClockDataBean.class);
        clockData.toParams();
        addJsonRequest(RequestApi.getInstance().postCourseComment(clockData, new BaseRequest.BaseResponseListener<BaseResponseData>() {

            @Override
            public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<BaseResponseData> response) {
                if (status == 0) {
                    uiHandler.sendEmptyMessage(1);
                } else {
                    if (status == 3) {
                        Message message = uiHandler.obtainMessage();
                        message.what = -2;
                        message.obj = msg;
                        uiHandler.sendMessage(message);
                    } else {
                        Message message = uiHandler.obtainMessage();
                        message.what = -3;
                        message.obj = msg != null && msg.length() > 0 ? msg : "打卡失败";
                        uiHandler.sendMessage(message);
                    }
                }
            }
        }));
    }

    /**
     * Cancels an earlier task that is still running before starting a new one over the current
     * selectedImages.
     */
    private void uploadPictures() {
        if(!EmptyUtils.isEmpty(uploadTask) && !uploadTask.isCancelled()){
            uploadTask.cancel(true);
            uploadTask=null;
        }
        uploadTask=new UploadTask(selectedImages);
        uploadTask.execute();
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_left_root:
                finish();
                break;
            case R.id.daka_yes_root:
            case R.id.write_liuyan_root:
                // The check-in button and the write box open the same SubmitDialog, seeded with
                // the draft images, the draft text and the current label.
                commentDialog = new SubmitDialog(this, selectedImages, submitContent, leaveMessage.commentLabel);
                commentDialog.show();
                AnalyticsTracker.trackClickContentBar("写留言", albumTitle, courseTitle);
                break;
            case R.id.right_maizeng_black:
                AnalyticsTracker.trackClickBuyGift("文稿页", albumTitle);
                // The gift button becomes visible only through message 206, after salesFeature and
                // its present url are set.
                CommonBrowseActivity.startCommonBrowseActivity(BrowseActivity.this, salesFeature.present.url, "赠送好友");
                AnalyticsTracker.trackClickContentBar("买赠好友", albumTitle, courseTitle);
                break;
            case R.id.more_right_root:
                // The dialog is built once and reused. The sales feature is set only if it had
                // loaded by then, while the share text and source are refreshed on every open.
                if (moreDialog == null) {
                    moreDialog = new ShareDialog(this, new ShareDialog.ShareListener() {
                        @Override
                        public void onShareTo(int type) {
                            shareWithType(type);
                        }

                        @Override
                        public void onFontSelected() {
                            new FontSizeDialog(BrowseActivity.this, textZoom, new FontSizeDialog.OnFontSizeChangeListener() {
                                @Override
                                public void onFontSizeChanged(int textZoom) {
                                    setTextZoomInt(textZoom);
                                }
                            }).show();
                        }

                        @Override
                        public void onGiftSelected() {
                            AnalyticsTracker.trackClickBuyGift("更多", albumTitle);
                            CommonBrowseActivity.startCommonBrowseActivity(BrowseActivity.this, salesFeature.present.url, "赠送好友");
                        }
                    });
                    if (salesFeature != null) {
                        moreDialog.setSalesFeature(salesFeature);
                    }
                }
                // Book albums with invite-friend text use that text; otherwise any invite text is
                // used together with the invite JSON. With neither, the previous description
                // stays.
                if (isBookAlbum() && !TextUtils.isEmpty(inviteFriend)) {
                    moreDialog.setShareDesc(inviteFriend);
                } else if (!TextUtils.isEmpty(inviteText)) {
                    moreDialog.setShareDesc(inviteText);
                    moreDialog.setExtraJson(inviteJson);
                }
                moreDialog.setSource(albumTitle + "-" + courseTitle + "-" + pageIndex);
                moreDialog.show();
                AnalyticsTracker.trackClickContentBar("更多", albumTitle, courseTitle);
                break;
            case R.id.ab_daka_all:
            case R.id.ab_liuyan_all:
                PunchActivity.startPunchActivityDefault(this, albumId, albumTitle, courseTitle, courseId);
                AnalyticsTracker.trackClickContentBar("全部留言", albumTitle, courseTitle);
                break;
            case R.id.ab_default_course_all:
            case R.id.ab_daka_course_all:
            case R.id.ab_liuyan_course_all:
                new CourseLinkListDialog(this, courseLinks, courseId, albumTitle).showCourseLinkList();
                AnalyticsTracker.trackClickContentBar("选课", albumTitle, courseTitle);
                break;
            case R.id.ab_daka_shoucang:
            case R.id.ab_liuyan_shoucang:
            case R.id.ab_default_shoucang:
                // Guests are sent to login instead; the click is tracked before returning because
                // the tracking call at the end is skipped.
                if (!UserSessionManager.isLoggedIn()) {
                    LoginFirstActivity.startLoginFirstActivity(this);
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    return;
                }
                // The flag flips and PunchActivity is told before the request goes out; the
                // request result does not set it back.
                leaveMessage.hasCollected = !leaveMessage.hasCollected;
                PunchActivity.refreshCommentLabel(albumId, courseId, leaveMessage);
                if (leaveMessage.hasCollected) {
                    addToCollect();
                } else {
                    removeFromCollect();
                }
                AnalyticsTracker.trackClickContentBar("收藏", albumTitle, courseTitle);
                break;
            case R.id.ab_daka_share:
            case R.id.ab_liuyan_share:
            case R.id.ab_default_share:
                // Same helper set-up as shareWithType, but shown as the share popup instead of
                // going straight to one channel.
                if (EmptyUtils.isNotEmpty(shareContent)) {
                    ShareHelper shareHelper;
                    if (EmptyUtils.isNotEmpty(shareContent.shareImg)) {
                        shareHelper = new ShareHelper(this, 8, shareContent.shareImg, shareContent.title, -1, shareContent.desc, shareContent.album_name, shareContent.lesson_name);
                    } else {
                        shareHelper = new ShareHelper(this, 9, shareContent.imgUrl, shareContent.title, -1, shareContent.desc, shareContent.album_name, shareContent.lesson_name);
                        shareHelper.setBaseUrl(shareContent.link);
                    }
                    if (!TextUtils.isEmpty(inviteText)) {
                        shareHelper.setShareText(inviteText);
                        if (EmptyUtils.isNotEmpty(shareExtraA) && EmptyUtils.isNotEmpty(shareExtraB)) {
                            shareHelper.setTitleAndDescription(shareExtraA, shareExtraB);
                        }
                        shareHelper.setSourceId(1);
                        shareHelper.setInviteJson(inviteJson);
                    } else {
                        shareHelper.setSourceId(2);
                    }

                    if (isBookAlbum()) {
                        shareHelper.setCategory("听好书文稿");
                    } else {
                        shareHelper.setCategory("课程文稿");
                    }
                    shareHelper.showSharePopup();
                }
                AnalyticsTracker.trackClickContentBar("分享", albumTitle, courseTitle);
                break;
            default:
                break;
        }
        // Reached by every case except the login redirect, which tracks its own click.
        SensorsDataAutoTrackHelper.trackViewOnClick(view);

    }

    /**
     * Posts a COURSE collect for the current course, adding extInfo.pageId only when
     * setCurrentPageIndex gave a positive id. On success it notifies CollectListActivity and shows
     * the toast on the handler's thread; failures and JSON errors show nothing.
     */
    private void addToCollect() {
        BaseJsonRequestData collectData = new BaseJsonRequestData() {
            @Override
            public Class<?> getResponseDataClass() {
                return BaseResponseData.class;
            }
        };
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "COURSE");
            jsonObject.put("courseId", courseId);
            if (pageId > 0) {
                JSONObject extInfo = new JSONObject();
                extInfo.put("pageId", pageId);
                jsonObject.put("extInfo", extInfo);
            }
            collectData.jsonObject = jsonObject;
            RequestApi.getInstance().postCollect(collectData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<BaseResponseData> response) {
                    if (status == 0) {
                        CollectListActivity.onCollectChanged();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                PunchActivity.showSubmitToast(BrowseActivity.this, "已添加到我的收藏", true);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Cancels the COURSE collect by course id alone, without pageId. On success it notifies
     * CollectListActivity and shows the non-success style toast on the handler's thread.
     */
    private void removeFromCollect() {
        BaseJsonRequestData collectData = new BaseJsonRequestData() {
            @Override
            public Class<?> getResponseDataClass() {
                return BaseResponseData.class;
            }
        };
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "COURSE");
            jsonObject.put("courseId", courseId);
            collectData.jsonObject = jsonObject;
            RequestApi.getInstance().postCollectCancel(collectData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<BaseResponseData> response) {
                    if (status == 0) {
                        CollectListActivity.onCollectChanged();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                PunchActivity.showSubmitToast(BrowseActivity.this, "已取消收藏", false);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * With invite text present it uses source 1, the invite JSON, and the extra title and
     * description when both are set; otherwise source 2. Then it shares straight to the channel
     * chosen in the more dialog. Without injected share content it does nothing.
     */
    private void shareWithType(int type) {
        if (EmptyUtils.isNotEmpty(shareContent)) {
            ShareHelper shareHelper;
            if (EmptyUtils.isNotEmpty(shareContent.shareImg)) {
                shareHelper = new ShareHelper(this, 8, shareContent.shareImg, shareContent.title, -1, shareContent.desc, shareContent.album_name, shareContent.lesson_name);
            } else {
                shareHelper = new ShareHelper(this, 9, shareContent.imgUrl, shareContent.title, -1, shareContent.desc, shareContent.album_name, shareContent.lesson_name);
                shareHelper.setBaseUrl(shareContent.link);
            }
            if (!TextUtils.isEmpty(inviteText)) {
                shareHelper.setShareText(inviteText);
                if (EmptyUtils.isNotEmpty(shareExtraA) && EmptyUtils.isNotEmpty(shareExtraB)) {
                    shareHelper.setTitleAndDescription(shareExtraA, shareExtraB);
                }
                shareHelper.setSourceId(1);
                shareHelper.setInviteJson(inviteJson);
            } else {
                shareHelper.setSourceId(2);
            }

            if (isBookAlbum()) {
                shareHelper.setCategory("听好书文稿");
            } else {
                shareHelper.setCategory("课程文稿");
            }
            shareHelper.shareToChannel(type);
        }
    }

    @Override
    public void injectShareInvite(String inviteJson, String shareFriend, String shareText, String shareExtraA, String shareExtraB) {
        try {
            JSONObject jsondata = new JSONObject(inviteJson);
            if (jsondata == null || TextUtils.isEmpty(shareFriend)) {
                return;
            }
            BrowseActivity.this.inviteJson = jsondata;
            BrowseActivity.this.inviteText = shareText;
            BrowseActivity.this.inviteFriend = shareFriend;
            BrowseActivity.this.shareExtraA = shareExtraA;
            BrowseActivity.this.shareExtraB = shareExtraB;
            if (leaveMessage != null) {
                if (leaveMessage.commentLabel == 1) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showActivitiesPopup(liuyanShareRoot);
                        }
                    }, 300);
                } else if (leaveMessage.commentLabel == 2) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showActivitiesPopup(dakaShareRoot);
                        }
                    }, 300);
                } else if (leaveMessage.commentLabel == 0) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showActivitiesPopup(defaultShareRoot);
                        }
                    }, 300);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Ignores the course already shown. Otherwise it hides the popup, clears invite data, and
     * writes the new ids and titles into the activity's own intent so parseIntent can reset
     * everything from it; other extras such as pageType keep their earlier values. Then it reloads
     * messages, the page and the start mark.
     */
    public void chooseCourseLogic(long albumId, long courseId, String albumName, String courseName) {
        if (BrowseActivity.this.courseId == courseId) {
            return;
        }
        shareActivitiesView.setVisibility(View.GONE);
        BrowseActivity.this.inviteJson = null;
        BrowseActivity.this.inviteText = "";
        BrowseActivity.this.inviteFriend = "";
        BrowseActivity.this.shareExtraA = "";
        BrowseActivity.this.shareExtraB = "";
        getIntent().putExtra("courseId", courseId);
        getIntent().putExtra("courseTitle", courseName);
        getIntent().putExtra("albumId", albumId);
        getIntent().putExtra("albumTitle", albumName);
        parseIntent(getIntent());
        // false here, so course links and the sales feature are not fetched again for the new
        // course.
        loadLeaveMessage(false);

        loadCoursePage();
        markStudyStarted();
    }

    /**
     * Handles three actions, each filtered so only broadcasts for this page's album, and for
     * comment refreshes also this course, change anything.
     */
    private class StudyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welrovex.danke.startstudy".equals(intent.getAction())) {
                long albumIdNow = intent.getLongExtra("albumId", -1);
                long courseIdNow = intent.getLongExtra("courseId", -1);
                if (albumIdNow != albumId) {
                    return;
                }
                // Only positive ids are marked; a missing extra reads as -1 and is ignored.
                if (courseIdNow > 0) {
                    updateMarkItem(courseIdNow);
                }
            } else if ("com.welrovex.danke.commentlabelrefresh".equals(intent.getAction())) {
                GetLeaveMessageData.LeaveMessageData leaveMessageData = (GetLeaveMessageData.LeaveMessageData) intent.getSerializableExtra("leaveMessageData");
                long albumIdNow = intent.getLongExtra("albumId", -1);
                long courseIdNow = intent.getLongExtra("courseId", -1);
                if (albumIdNow != albumId) {
                    return;
                }
                if (courseIdNow != courseId) {
                    return;
                }
                // Replaces leaveMessage with the sent copy and redraws with isFirstLoad false, so
                // no invite popup shows.
                if (EmptyUtils.isNotEmpty(leaveMessageData)) {
                    leaveMessage = leaveMessageData;
                    refreshBottomBar(false);
                }
            } else if ("com.welrovex.danke.unlockcourseaction".equalsIgnoreCase(intent.getAction())) {
                // Only audio unlocks are handled: the first link with the id is unlocked and the
                // open course list dialog refreshes that entry.
                if ("audio".equalsIgnoreCase(intent.getStringExtra("type"))) {
                    long targetId = intent.getLongExtra("courseId", -1);
                    if (courseLinks == null) {
                        return;
                    }
                    for (int i = 0; i < courseLinks.size(); i++) {
                        if (courseLinks.get(i).id == targetId) {
                            courseLinks.get(i).isOrderLocked = false;
                            CourseLinkListDialog.refreshList(targetId);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isStudyPage() {
        return true;
    }

    // flags the matching course link as marked
    public void updateMarkItem(long courseIdNow) {
        // An empty list is a no-op. The loop does not break, so every link with that id is
        // flagged.
        if (EmptyUtils.isNotEmpty(courseLinks)) {
            for (int i = 0; i < courseLinks.size(); i++) {
                GetCoursesLinkData.CourseLinkDataBean courseLinkDataBean = courseLinks.get(i);
                if (courseLinkDataBean.id == courseIdNow) {
                    courseLinkDataBean.hasMarked = true;
                }
            }
        }
    }

    /**
     * Uploads images one after another. uploadNext fetches one batch of tokens sized to the image
     * count, compressImage compresses each local file in its own background task, and
     * uploadToQiniu puts it and records the url with its size. Each success moves currentIndex on
     * and calls uploadNext again; the end sends 0, and any failure sends -1 and stops the chain.
     */
    private class UploadTask extends BackgroundTask {
        /**
         * Index into imagePaths and also into uploadTokens, so image i uses token i.
         */
        private int currentIndex = 0;
        private final ArrayList<String> imagePaths;
        private com.qiniu.android.storage.UploadManager uploader;
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> uploadTokens;
        private GetUploadTokenData tokenRequest;

        public UploadTask(ArrayList<String> imagePaths) {
            this.imagePaths = imagePaths;
            if (null == uploader) {
                uploader = new com.qiniu.android.storage.UploadManager(UserSessionManager.uploadConfiguration());
            }
            if (null == tokenRequest) {
                tokenRequest = new GetUploadTokenData();
                tokenRequest.type = "IMAGE";
                // Asks for as many tokens as there are paths, including empty ones, so token
                // indexes line up with image indexes.
                tokenRequest.total = this.imagePaths.size();
            }
        }

        /**
         * Returns quietly once the task is cancelled. Otherwise it moves to the next image or,
         * past the last one, sends 0.
         */
        private void uploadNext() {
            if (isCancelled()){
                return;
            }
            if (currentIndex >= imagePaths.size()) {
                uiHandler.sendEmptyMessage(0);
                return;
            }
            final String imagePath=imagePaths.get(currentIndex);
            // Empty paths are skipped by moving the index and recursing, so they get no url and no
            // picture.
            if(EmptyUtils.isEmpty(imagePath)){
                currentIndex+=1;
                uploadNext();
                return;
            }
            // The token request runs only while no tokens are stored; later images reuse the list.
            // A failed token request sends -1 and ends the chain.
            if (EmptyUtils.isNotEmpty(uploadTokens)) {
                compressImage(uploadTokens.get(currentIndex), imagePath);
            } else {
                RequestApi.getInstance().getResToken(tokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                    @Override
                    public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                        if (status == 0) {
                            uploadTokens = response.data.list;
                            compressImage(uploadTokens.get(currentIndex), imagePath);
                        } else {
                            uiHandler.sendEmptyMessage(-1);
                        }
                    }
                });
            }
        }

        /**
         * Runs in its own background task. Http paths are recorded unchanged and the chain moves
         * on; local files are compressed and then uploaded; a missing file or an exception sends
         * -1.
         */
        private void compressImage(final GetUploadTokenData.UploadTokenData.ListBean qiniuToken, final String imagePath) {

            BackgroundTask task = new BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    if (imagePath.startsWith("http")) {
                        uploadedUrls.put(imagePath, imagePath);
                        currentIndex++;
                        uploadNext();
                    } else {
                        try {
                            final File file = new File(imagePath);
                            if (EmptyUtils.isNotEmpty(file) && file.exists()) {

                                // Files under 100 KB are passed through without compression, and
                                // the output goes to the app's compress directory.
                                top.zibin.luban.Luban.with(BrowseActivity.this).load(imagePath)
                                        .ignoreBy(100)
                                        .setTargetDir(FileStorage.getCompressDir().getAbsolutePath())
                                        .setFocusAlpha(false)
                                        .filter(new top.zibin.luban.CompressionPredicate() {
                                            @Override
                                            public boolean apply(String path) {
                                                // Empty paths and gifs are not compressed, so a gif
                                                // is uploaded as it is.
                                                return !EmptyUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                                            }
                                        })
                                        .setRenameListener(new top.zibin.luban.OnRenameListener() {
                                            @Override
                                            public String rename(String filePath) {
                                                // The output name is the md5 of the source path, so
                                                // the same file reuses the same name; an empty hash
                                                // becomes an empty name.
                                                String renameFileName = CommonUtils.md5(filePath);
                                                if (EmptyUtils.isEmpty(renameFileName)) {
                                                    return "";
                                                }
                                                return renameFileName;
                                            }
                                        })
                                        .setCompressListener(new top.zibin.luban.OnCompressListener() {
                                            @Override
                                            public void onStart() {

                                            }

                                            @Override
                                            public void onSuccess(File file) {
                                                // Uploads the compressed file but records the url
                                                // under the original path, which is what submitClock
                                                // looks up.
                                                uploadToQiniu(file.getAbsolutePath(), qiniuToken, imagePath);
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                // If compression fails, the original file is
                                                // uploaded instead of failing the image.
                                                uploadToQiniu(imagePath, qiniuToken, imagePath);
                                            }
                                        }).launch();
                            } else {
                                uiHandler.sendEmptyMessage(-1);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            uiHandler.sendEmptyMessage(-1);
                        }
                    }
                    return null;
                }
            };
            task.execute();
        }

        @Override
        protected Object doInBackground() {
            uploadNext();
            return null;
        }

        /**
         * Puts the file with the image's token and no explicit key. The progress handler in the
         * options is empty.
         */
        private void uploadToQiniu(String compressPath, final GetUploadTokenData.UploadTokenData.ListBean qiniuToken, final String originPath) {
            final File file = new File(compressPath);
            UploadOptions uploadOptions = new UploadOptions(null, null, false, new com.qiniu.android.storage.UpProgressHandler() {
                @Override
                public void progress(String s, double v) {

                }
            }, null);
            // The file is decoded only to read its width and height for the url suffix; if
            // decoding returns null, the image counts as failed even when the put succeeded.
            final Bitmap bitmap = BitmapFactory.decodeFile(compressPath);
            uploader.put(file, null, qiniuToken.token, new UpCompletionHandler() {
                @Override
                public void complete(String s, com.qiniu.android.http.ResponseInfo info, JSONObject jsonObject) {
                    if (info.isOK() && bitmap != null) {
                        try {
                            String fileName = "https://img3.imagehost.example/" + jsonObject.getString("key");
                            // Example: key "abc" and a 1080×720 bitmap give the host prefix plus
                            // "abc?1080x720", which submitClock later splits back apart.
                            fileName = fileName + "?" + bitmap.getWidth() + "x" + bitmap.getHeight();
                            uploadedUrls.put(originPath, fileName);
                            currentIndex++;
                            uploadNext();
                        } catch (JSONException e) {
                            ErrorLogger.log(e);
                            uiHandler.sendEmptyMessage(-1);
                        }
                    } else {
                        uiHandler.sendEmptyMessage(-1);
                    }
                }
            }, uploadOptions);
        }
    }
}
