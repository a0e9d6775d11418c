/*
 * Shows one audio album's lesson list under a collapsible header with a cover image or video, plus
 * a sticky sort and range bar, a resume-playback strip and a bottom bar of extras. The flow starts
 * in onCreate, which reads the intent extras and builds the views before loadAlbumContent fetches
 * the album. That response reaches handleMessage as message 100, and bindContent turns the courses
 * into list rows. It then starts two request paths: sales feature, then PDF list, then message 107
 * and bindBottomButtons; and, separately, the share list. Scrolling, playback metadata changes,
 * broadcasts and download-task callbacks later update the shared fields: the marked position, the
 * download size map and the course lookup tables.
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
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.AudioCourseAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.bean.AlbumCacheBean;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.TextAudioBean;
import com.welrovex.danke.database.AudioDownloadDao;
import com.welrovex.danke.global.InviteFriendDialog;
import com.welrovex.danke.global.MusicDownloadDialog;
import com.welrovex.danke.global.OrderLockTipDialog;
import com.welrovex.danke.global.PdfListDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.global.WxBindDialog;
import com.welrovex.danke.manager.MusicDownloadManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest.BaseResponseListener;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetAlbumPDFListData;
import com.welrovex.danke.net.data.GetAlbumPDFListData.GetAlbumPDFListMode;
import com.welrovex.danke.net.data.GetAudioAlbumContentData;
import com.welrovex.danke.net.data.GetAudioAlbumContentData.AudioAlbumContentData;
import com.welrovex.danke.net.data.GetAudioAlbumContentData.AudioAlbumContentData.AudioCoursesBean;
import com.welrovex.danke.net.data.GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean;
import com.welrovex.danke.net.data.GetAudioAlbumModeRequest;
import com.welrovex.danke.net.data.GetAudioAlbumModeRequest.GetAudioAlbumModeResponse;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData.OrderSalesFeatureBean;
import com.welrovex.danke.net.data.GetShareListData;
import com.welrovex.danke.net.data.GetShareListData.ShareListBean;
import com.welrovex.danke.net.data.GetShareListData.ShareListResponse;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.PageRangeDialog;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableLayout;
import com.welrovex.jdxkcompoents.widget.video.JdxkVideoView;
import com.github.florent37.expectanim.ExpectAnim;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Is the click target for its own views, the download-progress listener registered with
 * MusicDownloadManager, and the scrollable container that tells ScrollableLayout which list drives
 * header collapse. Most state is filled in stages after the album response arrives, so many fields
 * stay null or empty until bindContent has run.
 */
public class StudyAudioActivity extends BaseLoadListActivity implements View.OnClickListener, MusicDownloadManager.DownloadUpdateListener, ScrollableHelper.ScrollableContainer {
    public long seriesId;
    public long packageId;
    public long albumId;
    /**
     * Index into the adapter's current row order, so it has to be recomputed whenever the order is
     * reversed or the marked course changes.
     */
    private int markedPosition; // 需要和markId更新
    /**
     * Album content from the last successful response; null until the first one arrives, which
     * several handlers check before acting.
     */
    public AudioAlbumContentData data;
    /**
     * Copied from the first share entry's isFree flag; it decides whether a course audio URL is
     * attached when sharing.
     */
    public boolean mIsFree;
    /**
     * Maps course id to its share entry; stays null until the share-list request succeeds with a
     * non-null shares list.
     */
    private HashMap<Long, ShareListBean> shareMap;
    private boolean isDataLoaded;
    public ScrollableLayout asa_scrollable;
    private EmptyView emptyView;
    private EmptyView courseEmptyView;
    private FrameLayout titleBar;
    private TextView titleText;
    private ImageView titleBackIcon;
    public boolean isfreeclass;
    /**
     * Last ScrollableLayout offset, compared with each new offset to tell whether the page is
     * scrolling up or down.
     */
    private int scrollY = 0;// 位置记录
    private JdxkVideoView videoView;// 视频view
    private ImageView coverImage;// 图片头
    private View shadowTopView;
    private RoundCornerDrawable roundCornerBackground;
    private FrameLayout activityPopup;
    private ImageView activityPopupImage;
    private ImageView activityPopupPoint;
    private TextView activityPopupText;
    private LinearLayout bottomRoot;
    private FrameLayout bottomMaizengLayout;
    private LinearLayout bottomGroupLayout;
    private LinearLayout bottomPdfLayout;
    private LinearLayout bottomIntroduceLayout;
    private FrameLayout bottomDownloadLayout;
    private ImageView bottomMaizengIcon;
    private LinearLayout bottomInviteLayout;
    private TextView downloadCountView;
    private TextView trySignView;

    /**
     * Gap in pixels kept above the marked row when the list jumps or scrolls to it.
     */
    private static final int topOffset = CommonUtils.dpToPx(25);

    /**
     * Bottom-bar feature flags, set in bindBottomButtons; onScrollUp, onScrollDown and
     * checkFooterVisible read them to choose between the popup and the bottom bar.
     */
    private boolean hasPresent;
    private boolean hasServiceGroup;
    private boolean hasPdf;
    private boolean hasAudioCourses;
    private boolean hasInvite;
    private ExpectAnim hidePopupAnim;
    private ExpectAnim showPopupAnim;
    private ExpectAnim hideBottomAnim;
    private ExpectAnim showBottomAnim;
    private GetAudioAlbumContentData contentRequest;

    private boolean showFreeTip;
    private ActionReceiver actionReceiver;

    private LinearLayout tabRoot;
    private LinearLayout tryRoot;
    private LinearLayout resumeTitleRoot;
    private FrameLayout resumePlayRoot;
    private TextView resumePlayTitle;
    private LinearLayout resumePlayState;
    private FrameLayout resumeSmallRoot;
    private LinearLayout resumeSmallPlayState;
    private ImageView resumePlayIcon;
    private TextView resumePlayText;
    private ImageView resumeSmallIcon;
    private TextView resumeSmallText;
    /**
     * True when the resume-playback strip is shown, meaning the cover is not a video and the album
     * has audio courses; it gates the small sticky resume button and metadata refreshes.
     */
    private boolean resumeVisible;

    private TextView sortText;
    private ImageView sortIcon;
    /**
     * Current display order; false means ascending. It starts false, so the stored preference is
     * applied by toggling it in bindListFooter.
     */
    private boolean sortReversed;

    private TextView courseCountView;
    private ImageView courseCountIcon;
    private PageRangeDialog courseCountPopup;

    private OrderSalesFeatureBean orderSalesFeature;
    private GetAlbumPDFListMode pdfList;
    private MusicDownloadDialog downloadPanel;

    /**
     * Lookup tables from course id to course, filled in bindContent; the audio table includes
     * locked courses, and broadcasts use both tables to find courses by id.
     */
    private LongSparseArray<TextCoursesBean> textCoursesById = new LongSparseArray<TextCoursesBean>();
    private LongSparseArray<AudioCoursesBean> audioCoursesById = new LongSparseArray<AudioCoursesBean>();
    /**
     * Only unlocked courses with audio go into audioCourseList and musicList; musicList is what
     * the download dialog offers.
     */
    private ArrayList<AudioCoursesBean> audioCourseList = new ArrayList<AudioCoursesBean>();
    /**
     * Full set of list rows in server order; the adapter may show a reversed or paged copy of it.
     */
    private ArrayList<TextAudioBean> listItems = new ArrayList<TextAudioBean>();
    private ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();
    /**
     * Maps the string form of a FileDownloader id to the file size; its entry count is the badge
     * number on the download button.
     */
    private HashMap<String, Long> downloadSizes = new HashMap<String, Long>();
    private AudioCourseAdapter adapter;

    /**
     * Unlocked text courses that received a share entry, passed to the invite dialog together with
     * shareMap.
     */
    private ArrayList<TextCoursesBean> shareableTextCourses = null;
    private ArrayList<MusicInfo> cachedMusic;
    /**
     * Two margins returned by getMinMargins; the second becomes the bottom bar height (49dp) once
     * the bar is shown.
     */
    private int[] minMargins = new int[] {
            0, 0
    };

    private FrameLayout progressRoot;
    private ImageView progressCertIcon;
    private LinearLayout progressTextRoot;
    private TextView progressText;
    private ProgressBar progressBar;
    private LinearLayout backToMarkedRoot;
    private View spaceFooter;

    /**
     * Looks up the platform's status bar height dimension by name; it is used both to grow the
     * title bar and to offset the sticky point of the scrollable layout.
     */
    private static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        result = context.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Asks the server for the album's mode before opening anything: NORMAL opens this activity,
     * MIXED goes to StudyAudioVideoActivity. A failed request or any other mode opens nothing.
     */
    public static void startStudyAudioActivity(final Context context, final long albumId) {
        GetAudioAlbumModeRequest request = new GetAudioAlbumModeRequest();
        request.albumId = albumId;
        RequestApi.getInstance().getAudioAlbumMode(request, new BaseResponseListener<GetAudioAlbumModeResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int status, String statusMsg, BaseResponse<GetAudioAlbumModeResponse> response) {
                // The context is captured by the callback, so the launch happens only when the
                // response arrives, which may be some time after the call.
                if (status == 0) {
                    String mode = response.data.mode;
                    if ("NORMAL".equalsIgnoreCase(mode)) {
                        Intent intent = new Intent(context, StudyAudioActivity.class);
                        intent.putExtra("albumId", albumId);
                        context.startActivity(intent);
                    } else if ("MIXED".equalsIgnoreCase(mode)) {
                        StudyAudioVideoActivity.startStudyAudioVideoActivity(context, albumId);
                    }
                }
            }
        });
    }

    /**
     * Same mode check as startStudyAudioActivity, but it also forwards packageId and seriesId,
     * which are later passed to course-learning analytics.
     */
    public static void startStudyAudioActivityUseSensors(final Context context, final long albumId, final long packageId, final long seriesId) {
        GetAudioAlbumModeRequest request = new GetAudioAlbumModeRequest();
        request.albumId = albumId;
        RequestApi.getInstance().getAudioAlbumMode(request, new BaseResponseListener<GetAudioAlbumModeResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int status, String statusMsg, BaseResponse<GetAudioAlbumModeResponse> response) {
                if (status == 0) {
                    String mode = response.data.mode;
                    if ("NORMAL".equalsIgnoreCase(mode)) {
                        Intent intent = new Intent(context, StudyAudioActivity.class);
                        intent.putExtra("albumId", albumId);
                        intent.putExtra("packageId", packageId);
                        intent.putExtra("seriesId", seriesId);
                        context.startActivity(intent);
                    } else if ("MIXED".equalsIgnoreCase(mode)) {
                        StudyAudioVideoActivity.startStudyAudioVideoActivityUseSensors(context, albumId, packageId, seriesId);
                    }
                }
            }
        });
    }

    /**
     * Opens the free variant directly, with no mode request; the isfreeclass extra switches the
     * content endpoint, the sort preference key and several bottom-bar rules.
     */
    public static void startFreeStudyAudioActivity(Context context, long albumId) {
        Intent intent = new Intent(context, StudyAudioActivity.class);
        intent.putExtra("albumId", albumId);
        intent.putExtra("isfreeclass", true);
        context.startActivity(intent);
    }

    /**
     * The receiver is registered here and unregistered in onDestroy. ActionReceiver handles the
     * study-progress, download-removal and unlock actions; the share-success action is registered
     * too.
     */
    private void registerActionReceiver() {
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.startstudy");
        filter.addAction("com.welrovex.danke.sharesuccess");
        filter.addAction("com.welrovex.danke.downloadmanagerremove"); // 删除
        filter.addAction("com.welrovex.danke.unlockcourseaction");
        registerReceiver(actionReceiver, filter);
    }

    /**
     * Tracks the page visit on every resume once content exists; the first visit is tracked in the
     * load callback instead, because data is still null when the first resume runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (data != null) {
                JSONObject object = new JSONObject();
                object.put("album_name", data.title);
                SensorsDataAPI.sharedInstance().track("visitLessonList", object);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Returning from another screen while the download dialog is open refreshes its list,
        // storage info and status, because downloads may have changed in the meantime.
        if (downloadPanel != null && MusicDownloadDialog.isDialogShowing()) {
            downloadPanel.refreshAdapter();
            downloadPanel.updateStorageInfo(downloadSizes);
            downloadPanel.refreshStatus(false);
            if (EmptyUtils.isNotEmpty(adapter)) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Picks the free or paid content endpoint by isfreeclass; both callbacks behave the same way.
     * On success they store data, read this album's pre-started downloads from the database and
     * post message 100. On failure they post -100, which puts emptyView into its error state.
     */
    private void loadAlbumContent() {
        // The loading state is set on emptyView only while isDataLoaded is false.
        if (!isDataLoaded) {
            emptyView.setState(3);
        }
        addRequest(isfreeclass ? RequestApi.getInstance().getFreeAudioContent(contentRequest, new BaseResponseListener<AudioAlbumContentData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int status, String statusMsg, BaseResponse<AudioAlbumContentData> response) {
                if (status == 0) {
                    try {
                        // The visit is tracked here only for the first load, since later visits
                        // are tracked in onResume once data is set.
                        if (data == null) {
                            JSONObject object = new JSONObject();
                            object.put("album_name", response.data.title);
                            SensorsDataAPI.sharedInstance().track("visitLessonList", object);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    data = response.data;
                    // Read here, on the callback thread, before message 100 is posted, so
                    // bindContent can seed downloadSizes from it.
                    cachedMusic = AudioDownloadDao.getInstance().getPrestartByAlbum(albumId);
                    mHandler.sendEmptyMessage(100);
                } else {
                    mHandler.sendEmptyMessage(-100);
                }
            }
        }) : RequestApi.getInstance().getAudioAlbumContent(contentRequest, new BaseResponseListener<AudioAlbumContentData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int status, String statusMsg, BaseResponse<AudioAlbumContentData> response) {
                if (status == 0) {
                    try {
                        if (data == null) {
                            JSONObject object = new JSONObject();
                            object.put("album_name", response.data.title);
                            SensorsDataAPI.sharedInstance().track("visitLessonList", object);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    data = response.data;
                    cachedMusic = AudioDownloadDao.getInstance().getPrestartByAlbum(albumId);
                    mHandler.sendEmptyMessage(100);
                } else {
                    mHandler.sendEmptyMessage(-100);
                }
            }
        }));
    }

    /**
     * Adds an empty footer after the list. checkFooterVisible compares its bottom with the list
     * height to tell when the list end is fully on screen.
     */
    public void addSpaceFooter() {
        spaceFooter = View.inflate(this, R.layout.study_audio_fragment_space_footer, null);
        listView.addFooterView(spaceFooter);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.asa_try_sign:
                onBackPressed();
                break;
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.last_study_back_root:
                // Smooth-scrolls to the marked row over 300 ms, then 50 ms later jumps there
                // directly if the scroll did not land on it.
                listView.smoothScrollToPositionFromTop(markedPosition, topOffset, 300);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listView.getFirstVisiblePosition() != markedPosition) {
                            listView.setSelectionFromTop(markedPosition, topOffset);
                        }
                    }
                }, 350);
                break;
            case R.id.study_progress_zhengshu:
                ShareStudyProgressActivity.startShareStudyProgressActivity(this, albumId);
                break;
            case R.id.safh_iv_chooose_sort:
            case R.id.safh_tv_chooose_sort:
                setSortDescending(!sortReversed);
                break;
            case R.id.safh_iv_course_count:
            case R.id.safh_tv_course_count:
                showCourseRangeDialog();
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Receives the count of marked rows from updateMarkItem and message 108; it has no body and
     * does nothing.
     */
    private void updateMarkedCount(int markedCount, boolean fill) {
    }

    /**
     * Opens the range picker only when there are more than 10 rows. It builds a new dialog each
     * time but passes the previous dialog's selected position, so the last choice stays
     * highlighted.
     */
    private void showCourseRangeDialog() {
        if (listItems.size() <= 10) {
            return;
        }
        int selected = -1;
        if (EmptyUtils.isNotEmpty(courseCountPopup)) {
            selected = courseCountPopup.selectedPosition;
        }
        courseCountPopup = new PageRangeDialog(this, listItems.size(), selected);
        courseCountPopup.setOnRangeSelectedListener(new PageRangeDialog.OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(PageRangeDialog.PageRange range) {
                if (range == null) {
                    return;
                }
                // A range of -1 to -1 means all courses; loadListPage(-2) then shows the whole
                // list. A range of 11 to 20 calls loadListPage(10), and a single lesson such as 15
                // to 15 calls loadListPage(14).
                if (range.start == -1 && range.end == -1) {
                    courseCountView.setText("全部课程 (" + listItems.size() + ")");
                } else if (range.start != range.end) {
                    courseCountView.setText("仅显示" + range.start + "-" + range.end + "课");
                } else {
                    courseCountView.setText("仅显示" + range.end + "课");
                }
                loadListPage(range.start - 1);
            }
        });
        courseCountPopup.show();
    }

    /**
     * 显示从 index 开始的10节课程，index 小于0时显示全部
     *
     * @param index
     */
    private void loadListPage(int index) {
        int end;
        // Works on a shallow clone, so the reversal below changes only the slice being shown and
        // never the order of listItems itself.
        ArrayList<TextAudioBean> listCopy = (ArrayList<TextAudioBean>) listItems.clone();
        // Example: index 10 with 25 rows gives end 20, which shows the rows at positions 10 to 19.
        // Index 20 gives end 30, capped at 25.
        end = index + 10;
        if (end > listCopy.size()) {
            end = listCopy.size();
        }
        // A negative index means show all rows, ignoring the 10-row page.
        if (index < 0) {
            index = 0;
            end = listCopy.size();
        }
        LogUtils.log("studyAudio=" + index + "===" + end);
        List<TextAudioBean> copy = listCopy.subList(index, end);
        if (EmptyUtils.isEmpty(copy)) {
            return;
        }
        if (index == listCopy.size()) {
            return;
        }
        // The slice is taken in server order and then reversed, so a descending view shows the
        // same ten lessons, last first.
        if (sortReversed) {
            Collections.reverse(copy);
        }
        adapter.replaceAllItems(copy);
    }

    @Override
    public void handleMessage(Message msg) {
        // Results from network callbacks are turned into messages so the view work runs through
        // mHandler. -100 shows the load error, 100 binds content, 107 binds the bottom bar after
        // the sales and PDF requests, and 108 refreshes the marked count.
        switch (msg.what) {
            case -100:
                emptyView.setState(4);
                break;
            case 100:
                bindContent();
                break;
            case 107:
                bindBottomButtons();
                emptyView.setState(2);
                break;
            case 108:
                updateMarkedCount(0, true);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the reverse-order preference, keyed by the last logged-in uid (-1 when none is
     * stored). Free albums default to reversed and paid albums to ascending; for example, uid 42
     * reads "42_study_audio_sort_audio".
     */
    public static boolean getAudioSort(boolean isFree) {
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        if (isFree) {
            return SharedPrefsStore.getInstance().getBoolean("last_login", uid + "_study_audio_sort_audio_free", true);
        } else {
            return SharedPrefsStore.getInstance().getBoolean("last_login", uid + "_study_audio_sort_audio", false);
        }
    }

    /**
     * Writes the preference under the same uid-prefixed key that getAudioSort reads, with separate
     * keys for free and paid albums.
     */
    public static void addAudioSort(boolean isReverse, boolean isFree) {
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        if (isFree) {
            SharedPrefsStore.getInstance().putBoolean("last_login", uid + "_study_audio_sort_audio_free", isReverse);
        } else {
            SharedPrefsStore.getInstance().putBoolean("last_login", uid + "_study_audio_sort_audio", isReverse);
        }
    }

    /**
     * Does nothing when the order already matches. Otherwise it reverses the adapter's item list
     * in place, updates the label and icon, recomputes markedPosition for the new order, then
     * refreshes and saves the preference.
     */
    private void setSortDescending(boolean reverse) {
        if (sortReversed != reverse) {
            sortReversed = reverse;
            Collections.reverse(adapter.getItems());
            if (sortReversed) {
                sortText.setText("倒序");
                sortIcon.setImageResource(R.drawable.audio_desc_icon);
            } else { // 正序
                sortText.setText("正序");
                sortIcon.setImageResource(R.drawable.audio_asc_icon);
            }

            // Must run after the reversal: with 30 rows, a mark at index 5 ascending moves to
            // index 24 when reversed.
            updateMarkedPosition();

            adapter.notifyDataSetChanged();
            addAudioSort(sortReversed, isfreeclass);
        }
    }

    /**
     * First step of the bottom-bar chain. Whatever the result, it goes on to requestPdfList, so a
     * failed sales request still leads to bindBottomButtons, with orderSalesFeature left null.
     */
    private void requestSalesFeature() {
        final GetOrderSalesFeatureData data = new GetOrderSalesFeatureData();
        data.itemType = "ALBUM";
        data.itemId = albumId;
        addRequest(RequestApi.getInstance().getOrderSalesFeature(data, new BaseResponseListener<OrderSalesFeatureBean>() {
            @Override
            public void onResponse(BaseRequestData requestData, int status, String statusMsg, BaseResponse<OrderSalesFeatureBean> response) {
                if (status == 0) {
                    if (response != null) {
                        if (response.data != null) {
                            orderSalesFeature = response.data;
                        }
                    }
                }
                requestPdfList();
            }
        }));
    }

    /**
     * Second step; it posts message 107 in every case, so bindBottomButtons runs even if the PDF
     * request fails.
     */
    private void requestPdfList() {
        final GetAlbumPDFListData data = new GetAlbumPDFListData();
        data.albumId = albumId;
        addRequest(RequestApi.getInstance().getAlbumPdfList(data, new BaseResponseListener<GetAlbumPDFListMode>() {
            @Override
            public void onResponse(BaseRequestData requestData, int status, String statusMsg, BaseResponse<GetAlbumPDFListMode> response) {
                if (status == 0) {
                    if (response != null) {
                        if (response.data != null) {
                            pdfList = response.data;
                        }
                    }
                }
                mHandler.sendEmptyMessage(107);
            }
        }));
    }

    /**
     * Pairs share entries with courses by position: the share index advances for each course while
     * shares remain, but only unlocked courses are stored. Example: courses A, B (locked) and C
     * with shares s0, s1 and s2 give A to s0 and C to s2.
     */
    private void requestShareList() {
        GetShareListData data = new GetShareListData();
        data.albumId = albumId;
        data.shareType = "COURSE";
        addRequest(RequestApi.getInstance().getShareList(data, new BaseResponseListener<ShareListResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int status, String statusMsg, BaseResponse<ShareListResponse> response) {
                if (status == 0) {
                    if (response != null) {
                        if (response.data != null) {
                            if (response.data.shares != null) {
                                shareMap = new HashMap<Long, ShareListBean>();
                                shareableTextCourses = new ArrayList<TextCoursesBean>();
                                if (EmptyUtils.isNotEmpty(response.data.shares)) {
                                    mIsFree = response.data.shares.get(0).isFree;
                                }
                                int index = 0;
                                // Audio-only albums key shares by audio course id and refresh the
                                // list; otherwise text courses are used and also collected for the
                                // invite dialog.
                                if (StudyAudioActivity.this.data.onlyAudio) {
                                    for (AudioCoursesBean item : StudyAudioActivity.this.data.audioCourses) {
                                        if (index < response.data.shares.size()) {
                                            if (!item.isLocked) {
                                                shareMap.put(item.id, response.data.shares.get(index));
                                            }
                                            index++;
                                        }
                                    }
                                    // Posted to mHandler so the adapter refresh runs through the
                                    // handler, not from the network callback.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (EmptyUtils.isNotEmpty(adapter)) {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                } else {
                                    for (TextCoursesBean item : StudyAudioActivity.this.data.textCourses) {
                                        if (index < response.data.shares.size()) {
                                            if (!item.isLocked) {
                                                shareableTextCourses.add(item);
                                                shareMap.put(item.id, response.data.shares.get(index));
                                            }
                                            index++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }));
    }

    @Override
    public int[] getMinMargins() {
        return minMargins;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView so the status bar is transparent and content
        // can draw under it.
        setupWindowInsets();
        setContentView(R.layout.activity_study_audio);
        Intent intent = getIntent();
        albumId = intent.getLongExtra("albumId", 0);
        packageId = intent.getLongExtra("packageId", 0);
        seriesId = intent.getLongExtra("seriesId", 0);
        isfreeclass = intent.getBooleanExtra("isfreeclass", false);
        roundCornerBackground = new RoundCornerDrawable(Color.parseColor("#4D000000"));
        titleBar = (FrameLayout) findViewById(R.id.acd_fl_title);
        FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) titleBar.getLayoutParams();
        // The title bar is drawn under the status bar, so its height and top padding grow by the
        // status bar height on top of the 45dp bar.
        titleParams.height = CommonUtils.dpToPx(45) + getStatusBarHeight(this);
        titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop() + getStatusBarHeight(this), titleBar.getPaddingRight(), titleBar.getPaddingBottom());
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("课程介绍");
        titleBackIcon = (ImageView) findViewById(R.id.title_left);
        titleBackIcon.setOnClickListener(this);
        shadowTopView = findViewById(R.id.shadow_top);
        ShaderDrawable shaderDrawable = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        shadowTopView.setBackgroundDrawable(shaderDrawable);
        videoView = (JdxkVideoView) findViewById(R.id.asa_video_view);
        coverImage = (ImageView) findViewById(R.id.asa_image_view);
        initListView();
        adapter = new AudioCourseAdapter();
        adapter.setFreeAlbum(isfreeclass);

        listView.setAdapter(adapter);
        // Row positions include list headers, so the header count is subtracted first; taps on
        // headers or footers are only tracked.
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int pos = position - listView.getHeaderViewsCount();
                if (pos < 0 || pos > adapter.getCount() - 1) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                TextAudioBean item = (TextAudioBean) adapter.getItem(pos);
                // Types 0 and 1 are text-course rows and open the reading page; type 2 is an
                // audio-only row played in place.
                if (item.itemType == 0 || item.itemType == 1) {

                    if (item.textCoursesBean.isLocked) {
                        SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                        return;
                    } else {
                        // Opening a text course requires login, and the order-lock check is made
                        // only for logged-in users.
                        if (UserSessionManager.getInstance().isLoggedIn()) {
                            if (item.textCoursesBean.isOrderLocked) {
                                T.showShort(StudyAudioActivity.this, "本课程为逐节学习模式，您需要依次学习完每一节课程。");
                                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                                return;
                            }
                            AnalyticsTracker.trackLearnCourse(albumId, seriesId, packageId, item.textCoursesBean.id, StudyAudioActivity.this.data.title);
                            // The adapter's music list is handed to the reading page, so audio can
                            // continue there in the same order.
                            BrowseActivity.audioStartBrowseActivity(StudyAudioActivity.this, item.textCoursesBean.id, StudyAudioActivity.this.albumId, StudyAudioActivity.this.data.title, item.textCoursesBean.title,
                                    BrowseActivity.genSensorsContentByAlbumType(isfreeclass ? "FREE" : "AUDIO"),  BrowseActivity.genSensorsTypeByAlbumType(isfreeclass ? "FREE" : "AUDIO"), isfreeclass ? "FREE" : "AUDIO", adapter.getMusicList());
                        } else {
                            Intent intent1 = new Intent(StudyAudioActivity.this, LoginFirstActivity.class);
                            StudyAudioActivity.this.startActivity(intent1);
                        }
                    }
                } else if (item.itemType == 2) {
                    if (item.audioCoursesBean.isLocked) {
                        SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                        return;
                    } else {
                        // Tapping the row already loaded in the player toggles play and pause, but
                        // only if the queue is non-empty. Any other row starts the adapter's music
                        // list at that course's audio.
                        if (CommonUtils.isCurrentAudioPlaying(item.audioCoursesBean.audio.url, item.audioCoursesBean.audio.courseId)) {
                            if (AudioServiceClient.getQueueSize() != 0) {
                                AudioServiceClient.togglePlayback();
                            }
                        } else {
                            AnalyticsTracker.trackLearnCourse(item.audioCoursesBean.audio.albumId,seriesId, packageId, item.audioCoursesBean.audio.courseId, item.audioCoursesBean.audio.albumTitle);
                            AudioServiceClient.playList(adapter.getMusicList(), adapter.getMusicList().indexOf(item.audioCoursesBean.audio));
                        }
                    }
                }

                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

        GradientDrawable trySignBg = CommonUtils.createCornerDrawable("#FFFF6600", 30);
        trySignView = (TextView) findViewById(R.id.asa_try_sign);
        trySignView.setBackgroundDrawable(trySignBg);
        trySignView.setOnClickListener(this);

        courseCountView = (TextView) findViewById(R.id.safh_tv_course_count);
        courseCountIcon = (ImageView) findViewById(R.id.safh_iv_course_count);
        sortText = (TextView) findViewById(R.id.safh_tv_chooose_sort);
        sortIcon = (ImageView) findViewById(R.id.safh_iv_chooose_sort);

        tabRoot = (LinearLayout) findViewById(R.id.asa_tab_root);
        tryRoot = (LinearLayout) findViewById(R.id.asa_try_root);
        ShaderDrawable drawable = new ShaderDrawable(Color.parseColor("#00000000"), Color.parseColor("#70000000"), 0);
        resumePlayRoot = (FrameLayout) findViewById(R.id.asa_resume_playroot);
        resumePlayRoot.setBackgroundDrawable(drawable);
        resumePlayTitle = (TextView) findViewById(R.id.asa_resumeplay_title);
        resumePlayState = (LinearLayout) findViewById(R.id.asa_resumeplay_play_state);
        GradientDrawable stateDrawable = CommonUtils.createCornerDrawable("#00000000", 30);
        stateDrawable.setStroke(CommonUtils.dpToPx(1), Color.WHITE);
        resumePlayState.setBackgroundDrawable(stateDrawable);
        resumePlayIcon = (ImageView) findViewById(R.id.asa_resumeplay_iv_play_state);
        resumePlayText = (TextView) findViewById(R.id.asa_resumeplay_tv_play_state);

        resumeSmallPlayState = (LinearLayout) findViewById(R.id.asa_resumesmall_play_state);
        GradientDrawable stateSmallDrawable = CommonUtils.createCornerDrawable("#1AFFAF0A", 30);
        resumeSmallPlayState.setBackgroundDrawable(stateSmallDrawable);
        resumeSmallRoot = (FrameLayout) findViewById(R.id.asa_resumesmall_play_state_root);
        resumeSmallIcon = (ImageView) findViewById(R.id.asa_resumesmall_iv_play_state);
        resumeSmallText = (TextView) findViewById(R.id.asa_resumesmall_tv_play_state);
        resumeTitleRoot = (LinearLayout) findViewById(R.id.asa_resumetitle_root);
        asa_scrollable = (ScrollableLayout) findViewById(R.id.asa_scrollable);
        // The reserved space equals the title bar height, so the sticky sort bar stops just below
        // the title instead of under it.
        asa_scrollable.addSpace(CommonUtils.dpToPx(45) + getStatusBarHeight(this));
        asa_scrollable.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                // Equal offsets call neither handler, so the popup or bottom bar reacts only to
                // real movement.
                if (scrollY > currentY) {
                    onScrollDown();
                    scrollY = currentY;
                } else if (scrollY < currentY) {
                    onScrollUp();
                    scrollY = currentY;
                }
                // The small resume button shows only while the header is collapsed and the large
                // resume strip applies; the footer check also runs then, because list scrolling
                // alone may not fire.
                if (asa_scrollable.isSticked()) {
                    if (resumeVisible) {
                        resumeSmallRoot.setVisibility(View.VISIBLE);
                    }
                    checkFooterVisible(listView);
                } else {
                    resumeSmallRoot.setVisibility(View.GONE);
                }
                // The title background fades in over the first 50dp of scroll. Example: with 50dp
                // at 100px, an offset of 40 gives alpha 102, hex "66" and colour "#66ffffff",
                // which keeps the white title. An offset of 5 gives alpha 12, hex "c" padded to
                // "0c". Past 120 the dark title is shown.
                int alpha = Math.abs(currentY) * 255 / CommonUtils.dpToPx(50);
                if (alpha <= 255) {
                    String alphaSrc = Integer.toHexString(alpha);
                    if (alphaSrc.length() == 1) {
                        alphaSrc = "0" + alphaSrc;
                    }
                    titleBar.setBackgroundColor(Color.parseColor("#" + alphaSrc + "ffffff"));
                    if (alpha > 120) {
                        showDarkTitle();
                    } else {
                        showWhiteTitle();
                    }
                } else {
                    titleBar.setBackgroundColor(Color.WHITE);
                    showDarkTitle();
                }
            }
        });
        // Tells the scrollable layout that this activity's list view decides when the header may
        // collapse.
        asa_scrollable.getHelper().setCurrentScrollableContainer(this);

        activityPopup = (FrameLayout) findViewById(R.id.ald_fl_activity_popup);
        activityPopupImage = (ImageView) findViewById(R.id.ald_iv_activity_popup);
        activityPopupPoint = (ImageView) findViewById(R.id.ald_iv_activity_popup_point);
        activityPopupText = (TextView) findViewById(R.id.ald_tv_activity_popup);

        bottomRoot = (LinearLayout) findViewById(R.id.study_bottom_root);
        bottomMaizengLayout = (FrameLayout) findViewById(R.id.study_bottom_maizeng_layout);
        bottomGroupLayout = (LinearLayout) findViewById(R.id.study_bottom_group_layout);
        bottomPdfLayout = (LinearLayout) findViewById(R.id.study_bottom_pdffile_layout);
        bottomIntroduceLayout = (LinearLayout) findViewById(R.id.study_bottom_inroduce_layout);
        bottomDownloadLayout = (FrameLayout) findViewById(R.id.study_bottom_download_layout);
        downloadCountView = (TextView) findViewById(R.id.study_bottom_download_count);
        bottomMaizengIcon = (ImageView) findViewById(R.id.study_bottom_maizeng_iv);
        bottomInviteLayout = (LinearLayout) findViewById(R.id.study_bottom_invite_layout);
        backToMarkedRoot = (LinearLayout) findViewById(R.id.last_study_back_root);
        GradientDrawable backToMarkedBg = CommonUtils.createCornerDrawable("#FFFFFF", 0);
        // Only the top-left and bottom-left corners are rounded, giving a tab that sits against
        // the right edge.
        backToMarkedBg.setCornerRadii(new float[] {
                CommonUtils.dpToPx(30), CommonUtils.dpToPx(30), 0, 0, 0, 0, CommonUtils.dpToPx(30), CommonUtils.dpToPx(30)
        });
        backToMarkedBg.setStroke(CommonUtils.dpToPx(0.5f), Color.parseColor("#FFDDDDDD"));
        backToMarkedRoot.setBackgroundDrawable(backToMarkedBg);
        backToMarkedRoot.setOnClickListener(this);

        progressRoot = (FrameLayout) findViewById(R.id.study_progress_root);
        progressCertIcon = (ImageView) findViewById(R.id.study_progress_zhengshu);
        progressTextRoot = (LinearLayout) findViewById(R.id.study_progress_tv_root);
        progressText = (TextView) findViewById(R.id.study_progress_tv);
        progressBar = (ProgressBar) findViewById(R.id.study_progress_progress);
        progressCertIcon.setOnClickListener(this);

        contentRequest = new GetAudioAlbumContentData();
        contentRequest.albumId = albumId;
        emptyView = new EmptyView(this);
        emptyView.wrapView(findViewById(android.R.id.content));
        // Retrying from the error view repeats the whole content load.
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                switch (view.getId()) {
                    case R.id.empty_ll_refresh_layout:
                        loadAlbumContent();
                        break;
                }
            }
        });
        // A separate empty view for the course area only; bindContent puts it in state 5 when the
        // album has no courses at all.
        courseEmptyView = new EmptyView(this);
        courseEmptyView.emptyType = 3;
        courseEmptyView.wrapView(findViewById(R.id.saf_fl_empty));

        // Registers for download task callbacks, which arrive through update and preStart; removed
        // in onDestroy.
        MusicDownloadManager.getInstance().addListener(this);
        loadAlbumContent();
        registerActionReceiver();
        showWhiteTitle();
    }

    private void bindContent() {
        // Builds all row and lookup state from data; the steps after it depend on listItems,
        // musicList and downloadSizes being filled here.
        if (EmptyUtils.isEmpty(data)) {
            return;
        }
        showFreeTip = data.showFreeTip;
        if (showFreeTip) {
            tryRoot.setVisibility(View.VISIBLE);
        } else {
            tryRoot.setVisibility(View.GONE);
        }
        titleText.setText(data.title);
        // Seeds the download badge from tasks already in the database, using the same id formula
        // as update so the keys match later task callbacks.
        if (EmptyUtils.isNotEmpty(cachedMusic)) {
            for (int i = 0; i < cachedMusic.size(); i++) {
                MusicInfo item = cachedMusic.get(i);
                String path = FileStorage.getUserAudioFile(item.url, item.courseId).getAbsolutePath();
                int id = com.liulishuo.filedownloader.util.FileDownloadUtils.generateId(item.url, path);
                downloadSizes.put(String.valueOf(id), new Long(item.size));
            }
        }
        boolean hasOrderLock = false;
        if (EmptyUtils.isNotEmpty(data.audioCourses)) {
            for (int i = 0; i < data.audioCourses.size(); i++) {
                AudioCoursesBean item = data.audioCourses.get(i);
                // In audio-only albums each audio course becomes a type 2 row. In mixed albums
                // audio courses only feed the lookup table and are joined to text rows further
                // down.
                if (data.onlyAudio) {
                    TextAudioBean bean = new TextAudioBean();
                    bean.itemType = 2;
                    bean.audioCoursesBean = item;
                    listItems.add(bean);
                }
                audioCoursesById.put(item.id, item);
                item.audio.isOnlyAudio = data.onlyAudio;
                if (isfreeclass) {
                    item.audio.albumType = "FREE";
                }
                // Locked courses or ones without audio stay out of the playable and downloadable
                // lists, but they are still in audioCoursesById.
                if (!item.isLocked && EmptyUtils.isNotEmpty(item.audio)) {
                    audioCourseList.add(item);
                    musicList.add(item.audio);
                }
                if (item.isOrderLocked) {
                    hasOrderLock = true;
                }
            }
        }
        // The order-lock tip is shown once per app install: the flag key has no uid prefix and is
        // cleared right after the dialog opens.
        if (hasOrderLock && SharedPrefsStore.getInstance().getBoolean("last_login", "show_order_unlock_tip", true)) { // 第一次进入逐节卸锁模式显示弹框，以后不再显示
            new OrderLockTipDialog(this).showOrderLockDialog();
            SharedPrefsStore.getInstance().putBoolean("last_login", "show_order_unlock_tip", false);
        }
        // Both lists empty hides the sort bar. Audio-only albums skip the text branch even when
        // text courses exist.
        if (EmptyUtils.isEmpty(data.textCourses) && EmptyUtils.isEmpty(data.audioCourses)) {
            courseEmptyView.setState(5);
            tabRoot.setVisibility(View.GONE); // 没有课程不显示操作栏
        } else if (EmptyUtils.isNotEmpty(data.textCourses) && (!data.onlyAudio)) {
            // 注意：onlyAudio情况下不走这里
            for (int i = 0; i < data.textCourses.size(); i++) {
                TextCoursesBean item = data.textCourses.get(i);
                textCoursesById.put(item.id, item);
                TextAudioBean bean = new TextAudioBean();
                bean.textCoursesBean = item;
                AudioCoursesBean exist = audioCoursesById.get(item.id);
                if (EmptyUtils.isEmpty(exist)) { // 不存在音频，则为图文课程
                    bean.itemType = 1;
                } else { // 存在音频，图文课程音频列表， 点击跳转课程
                    bean.itemType = 0;
                    bean.audioCoursesBean = exist;
                }
                listItems.add(bean);
            }
        }
        // The marked course is passed to the adapter before the rows so the first render already
        // highlights it.
        adapter.setEditMode(showFreeTip);
        adapter.setSelectedCourseId(data.markedCourseId);
        adapter.replaceAllItems(listItems);
        updateDownloadCount();
        // 根据type做播放控制（文件，视频，图片）
        updateTop(data.coverType, data.coverUrl, data.thumbUrl);
        bindListFooter();
        // The sales, PDF and bottom-bar chain and the share request start here, in parallel, only
        // after rows exist, since the share mapping reads data's course lists.
        requestSalesFeature();
        requestShareList();
    }

    private void bindListFooter() {
        courseCountView.setText("全部课程 (" + listItems.size() + ")");
        // The range picker icon appears only above 10 rows, matching the guard in
        // showCourseRangeDialog.
        if (listItems.size() <= 10) {
            courseCountIcon.setVisibility(View.GONE);
        } else {
            courseCountIcon.setVisibility(View.VISIBLE);
        }
        courseCountView.setOnClickListener(this);
        courseCountIcon.setOnClickListener(this);
        sortText.setOnClickListener(this);
        sortIcon.setOnClickListener(this);
        View fragmentFooter = View.inflate(StudyAudioActivity.this, R.layout.bottom_dixian_footer, null);
        final TextView bottomText = (TextView) fragmentFooter.findViewById(R.id.saff_tv_footer);
        listView.addFooterView(fragmentFooter);
        int screenWidth = CommonUtils.getScreenSize()[0];
        // Leaves 60dp on each side of the end-of-list text.
        bottomText.setMaxWidth(screenWidth - CommonUtils.dpToPx(60 * 2));
        if (EmptyUtils.isEmpty(data.showTip)) {
            bottomText.setText("我是有底线的");
        } else {
            bottomText.setText(data.showTip);
        }
        // Applies the stored order; since sortReversed starts false, only a stored true causes a
        // reversal.
        setSortDescending(getAudioSort(isfreeclass));
        updateMarkedPosition();
        // Posted so the jump runs after the list has laid out its rows. A mark beyond the fourth
        // row first collapses the header fully so the row can be seen below the sticky bar.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (markedPosition < 0) {
                    markedPosition = 0;
                }
                if (markedPosition > 3) {
                    asa_scrollable.scrollTo(0, asa_scrollable.getMaxY());
                }
                listView.setSelectionFromTop(markedPosition, topOffset);
            }
        });
    }

    /**
     * Scans the adapter's current order for a row whose text or audio course id equals the marked
     * id. If none matches it falls back to 0; with no mark, or a mark of 0 or less, markedPosition
     * is left as it is.
     */
    private void updateMarkedPosition() {
        if (EmptyUtils.isEmpty(adapter)) {
            return;
        }
        if (EmptyUtils.isEmpty(data) || data.markedCourseId <= 0) {
            return;
        }
        List<TextAudioBean> adapterList = adapter.getItems();
        for (int i = 0; i < adapterList.size(); i++) {
            TextAudioBean tempItem = adapterList.get(i);
            if (EmptyUtils.isNotEmpty(tempItem.textCoursesBean) && tempItem.textCoursesBean.id == data.markedCourseId) {
                markedPosition = i;
                return;
            } else if (EmptyUtils.isNotEmpty(tempItem.audioCoursesBean) && tempItem.audioCoursesBean.id == data.markedCourseId) {
                markedPosition = i;
                return;
            }
        }
        markedPosition = 0;
    }

    /**
     * Acts only when the last position is the final row and the space footer's bottom is inside
     * the list. This means the user has reached the very end, where the bottom bar is brought
     * back.
     */
    private void checkFooterVisible(AbsListView view) {
        if(EmptyUtils.isEmpty(view))
        {
            return;
        }
        if (view.getLastVisiblePosition() == view.getCount() - 1) {
            if (spaceFooter != null && spaceFooter.getBottom() <= view.getHeight()) {
                if (data != null) {
                    // These two early returns are the cases where onScrollUp and onScrollDown use
                    // the popup, so the bar is not shown then.
                    if (!data.hasBought && !isfreeclass) { // 未购买显示
                        return;
                    }
                    if (data.hasBought && !hasPdf && !hasPresent && !hasServiceGroup && !hasAudioCourses) { // 已购买无内容显示
                        return;
                    }
                    if (data != null) {
                        // The 350 ms delay lets the hide animation started by the same upward
                        // scroll finish before the bar comes back.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showBottomBar();
                            }
                        }, 350); // 在上滑飘过头逻辑执行后调用
                    }
                }
            }
        }
    }

    /**
     * Resets every bottom element to hidden, then sets the feature flags. Bought or free albums
     * with at least one feature get the bottom bar; every other album gets a single
     * course-introduction popup instead.
     */
    private void bindBottomButtons() {
        activityPopup.setVisibility(View.GONE);
        bottomRoot.setVisibility(View.GONE);
        bottomMaizengLayout.setVisibility(View.GONE);
        bottomGroupLayout.setVisibility(View.GONE);
        bottomPdfLayout.setVisibility(View.GONE);
        bottomInviteLayout.setVisibility(View.GONE);
        if (orderSalesFeature != null && orderSalesFeature.present != null) {
            // A gift entry needs a title, an icon and a URL; the badge flag controls only the
            // small marker icon.
            if (!TextUtils.isEmpty(orderSalesFeature.present.title) && !TextUtils.isEmpty(orderSalesFeature.present.icon) && !TextUtils.isEmpty(orderSalesFeature.present.url)) {
                hasPresent = true;
                if (orderSalesFeature.present.badge) {
                    bottomMaizengIcon.setVisibility(View.VISIBLE);
                } else {
                    bottomMaizengIcon.setVisibility(View.GONE);
                }
            }
        }
        if (EmptyUtils.isNotEmpty(data.serviceGroupURL)) {
            hasServiceGroup = true;
        }
        if (EmptyUtils.isNotEmpty(pdfList) && EmptyUtils.isNotEmpty(pdfList.list)) {
            hasPdf = true;
        }
        hasAudioCourses = EmptyUtils.isNotEmpty(data.audioCourses);
        // Inviting friends is offered only for paid albums whose sales features allow it.
        hasInvite = orderSalesFeature != null && orderSalesFeature.inviteFriendToLearn && !isfreeclass;
        if ((data.hasBought || isfreeclass) && (hasServiceGroup || hasPresent || hasPdf || hasAudioCourses || hasInvite)) {
            activityPopup.setVisibility(View.GONE);
        } else {
            activityPopupText.setText("课程介绍");
            activityPopupImage.setImageResource(R.drawable.icon_course_introduce_blue);
            activityPopup.setOnClickListener(new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if (EmptyUtils.isNotEmpty(data)) {
                        CourseDetailActivity.startCourseDetailActivity(StudyAudioActivity.this, data.id);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            activityPopup.setVisibility(View.VISIBLE);
            return;
        }
        // Reserves the bar's height in the margins before the base class lays out the play window,
        // so that window stays above the bar.
        minMargins[1] = CommonUtils.dpToPx(49);
        layoutPlayWindow();
        bottomRoot.setVisibility(View.VISIBLE);
        if (hasPresent) {
            bottomMaizengLayout.setVisibility(View.VISIBLE);
            bottomMaizengLayout.setOnClickListener(new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    openGiftPresent();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        if (hasServiceGroup) {
            bottomGroupLayout.setVisibility(View.VISIBLE);
            bottomGroupLayout.setOnClickListener(new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    openServiceGroup();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        if (hasPdf) {
            bottomPdfLayout.setVisibility(View.VISIBLE);
            bottomPdfLayout.setOnClickListener(new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    openPdfList();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        if (hasAudioCourses) {
            bottomDownloadLayout.setVisibility(View.VISIBLE);
            bottomDownloadLayout.setOnClickListener(new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // The first tap builds the dialog from musicList; later taps show the same
                    // instance again. Both paths then push current sizes and status.
                    if (downloadPanel == null) {
                        downloadPanel = new MusicDownloadDialog(StudyAudioActivity.this);
                        downloadPanel.setMusicList(musicList);
                        downloadPanel.buildDialog();
                    } else {
                        downloadPanel.show();
                    }
                    downloadPanel.updateStorageInfo(downloadSizes);
                    downloadPanel.refreshStatus(false);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {
            bottomDownloadLayout.setVisibility(View.GONE);
        }
        if (hasInvite) {
            bottomInviteLayout.setVisibility(View.VISIBLE);
            bottomInviteLayout.setOnClickListener(new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // Nothing opens until the share list has arrived, because both
                    // shareableTextCourses and shareMap are still null before that.
                    if (shareableTextCourses != null && shareMap != null) {
                        new InviteFriendDialog<>(StudyAudioActivity.this, shareableTextCourses, shareMap, data.markedCourseId, data.shareUrl, data.id, data.title, data.shareTitle, data.shareDesc).show();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        bottomIntroduceLayout.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if (EmptyUtils.isNotEmpty(data)) {
                    CourseDetailActivity.startCourseDetailActivity(StudyAudioActivity.this, data.id);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // The space footer is added only when the bottom bar is used, so the last rows can scroll
        // above the bar.
        addSpaceFooter();
        // When the mark is in the last three rows, the list is scrolled to its end so those rows
        // clear the bar.
        if (markedPosition >= adapter.getCount() - 3) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(listView.getBottom());
                }
            });
        }
    }

    @Override
    public void onScrollUp() {
        super.onScrollUp();
        if (data != null && !data.hasBought && !isfreeclass) { // 未购买显示
            hidePopup();
        } else if (data != null && data.hasBought && !hasPresent && !hasPdf && !hasServiceGroup && !hasAudioCourses) { // 已购买无内容显示
            hidePopup();
        } else if (data != null) {
            hideBottomBar();
        }
    }

    private void hidePopup() {
        // Skips while a hide animation runs or the popup is already gone, so repeated scroll
        // events do not restart it.
        if (EmptyUtils.isNotEmpty(hidePopupAnim) && hidePopupAnim.isPlaying()) {
            return;
        }
        if (activityPopup.getVisibility() == View.GONE) { // 判断显示隐藏
            return;
        }
        activityPopup.clearAnimation();
        // Slides the popup off screen over 300 ms and sets it to GONE only when the animation
        // ends, which is what the visibility checks in hidePopup and showPopup look at.
        hidePopupAnim = new ExpectAnim().expect(activityPopup).toBe(com.github.florent37.expectanim.core.Expectations.outOfScreen(new int[] {3})).toAnimation().setDuration(300).addEndListener(new com.github.florent37.expectanim.listener.AnimationEndListener() {
            @Override
            public void onAnimationEnd(ExpectAnim expectAnim) {
                activityPopup.setVisibility(View.GONE);
            }
        }).start();
    }

    private void showPopup() {
        // Skips when a show animation is already running or the popup is visible; it sets VISIBLE
        // when the animation starts so the slide-in can be seen.
        if (EmptyUtils.isNotEmpty(showPopupAnim) && showPopupAnim.isPlaying()) {
            return;
        }
        if (activityPopup.getVisibility() == View.VISIBLE) { // 判断显示隐藏
            return;
        }
        showPopupAnim = new ExpectAnim().expect(activityPopup).toBe(com.github.florent37.expectanim.core.Expectations.atItsOriginalPosition()).toAnimation().setDuration(300).addStartListener(new com.github.florent37.expectanim.listener.AnimationStartListener() {
            @Override
            public void onAnimationStarted(ExpectAnim expectAnim) {
                if (activityPopup.getVisibility() != View.VISIBLE) {
                    activityPopup.setVisibility(View.VISIBLE);
                }
            }
        }).start();
    }

    /**
     * Moves the bar below the content view without changing its visibility, so showBottomBar only
     * has to animate it back into place.
     */
    private void hideBottomBar() {
        if (EmptyUtils.isNotEmpty(hideBottomAnim) && hideBottomAnim.isPlaying()) {
            return;
        }
        hideBottomAnim = new ExpectAnim().expect(bottomRoot).toBe(com.github.florent37.expectanim.core.Expectations.belowOf(findViewById(android.R.id.content))).toAnimation().setDuration(300).start();
    }

    private void showBottomBar() {
        if (EmptyUtils.isNotEmpty(showBottomAnim) && showBottomAnim.isPlaying()) {
            return;
        }
        showBottomAnim = new ExpectAnim().expect(bottomRoot).toBe(com.github.florent37.expectanim.core.Expectations.atItsOriginalPosition()).toAnimation().setDuration(300).start();
    }

    @Override
    public synchronized void dispatchListViewOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.dispatchListViewOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        checkFooterVisible(view);
        updateBackToMarkedButton();
    }

    /**
     * Posted so the check runs after the list has laid out the new positions. The button shows
     * when the marked index is outside the visible range, or when no visible child holding the
     * marked course has any part on screen.
     */
    private void updateBackToMarkedButton() {
        if (EmptyUtils.isEmpty(data) || data.markedCourseId <= 0 || EmptyUtils.isEmpty(adapter)) {
            return;
        }
        listView.post(new Runnable() {
            @Override
            public void run() {
                int firstVisibleItem = listView.getFirstVisiblePosition();
                int lastVisibleItem = listView.getLastVisiblePosition();
                if (markedPosition < firstVisibleItem || markedPosition > lastVisibleItem) {
                    backToMarkedRoot.setVisibility(View.VISIBLE);
                    return;
                }
                for (int i = 0; i < lastVisibleItem - firstVisibleItem + 1; i++) {
                    View listItemView = listView.getChildAt(i);
                    if (EmptyUtils.isNotEmpty(listItemView)) {
                        int itemPos = listView.getPositionForView(listItemView);
                        TextAudioBean item = (TextAudioBean) adapter.getItem(itemPos);
                        if (EmptyUtils.isNotEmpty(item)) {
                            if (EmptyUtils.isNotEmpty(item.audioCoursesBean) && item.audioCoursesBean.id == data.markedCourseId
                                    && CommonUtils.getVisibleRatio(listItemView) > 0) {
                                backToMarkedRoot.setVisibility(View.GONE);
                                return;
                            } else if (EmptyUtils.isNotEmpty(item.textCoursesBean) && item.textCoursesBean.id == data.markedCourseId
                                    && CommonUtils.getVisibleRatio(listItemView) > 0) {
                                backToMarkedRoot.setVisibility(View.GONE);
                                return;
                            }
                        }
                    }
                }
                backToMarkedRoot.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reachable only from the PDF button, which is shown only after hasPdf confirmed a non-empty
     * list.
     */
    private void openPdfList() {
        new PdfListDialog(this, pdfList.list).showPdfList();
    }

    private void openServiceGroup() {
        // Without a stored WeChat union id the bind dialog opens first; the class group page opens
        // only once the id exists.
        String wxUnionId = SharedPrefsStore.getInstance().getString("last_login", "wxUnionId", "");
        if (EmptyUtils.isEmpty(wxUnionId)) {
            new WxBindDialog(this).show();
        } else {
            CommonBrowseActivity.startCommonBrowseActivity(this, data.serviceGroupURL, "课程班级群");
        }
    }

    /**
     * Reachable only when hasPresent confirmed the present URL; guests are sent to login first.
     */
    private void openGiftPresent() {
        if (UserSessionManager.getInstance().isLoggedIn()) {
            AnalyticsTracker.trackClickBuyGift("课程列表页", data.title);
            CommonBrowseActivity.startCommonBrowseActivity(this, orderSalesFeature.present.url, "赠送好友");
        } else {
            LoginFirstActivity.startLoginFirstActivity(this);
        }
    }

    /**
     * 根据type做播放控制（文件，视频，图片）
     */
    public void updateTop(String coverType, String coverUrl, String imageUrl) {
        // IMG shows the image, or a placeholder when there is no URL; VIDEO loads the player with
        // the thumbnail; any other type hides both.
        if ("IMG".equalsIgnoreCase(coverType)) {
            coverImage.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);
            if (EmptyUtils.isEmpty(coverUrl)) {
                coverImage.setImageResource(R.drawable.study_empty_top);
            } else {
                com.bumptech.glide.Glide.with(this).load(coverUrl).dontAnimate().into(coverImage);
            }
        } else if ("VIDEO".equalsIgnoreCase(coverType)) {
            coverImage.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            videoView.assembleVideo(coverUrl, 0, imageUrl);
        } else {
            coverImage.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.INVISIBLE);
        }
        // The resume strip is hidden for video covers and for albums without audio; on first show
        // it resolves the course from the marked id.
        if (!"VIDEO".equalsIgnoreCase(coverType) && EmptyUtils.isNotEmpty(data.audioCourses)) {
            resumeVisible = true;
            resumePlayRoot.setVisibility(View.VISIBLE);
            updateView(true, resumePlayText, resumePlayIcon, resumeSmallText, resumeSmallIcon, adapter.getMusicList());
        } else {
            resumeVisible = false;
            resumePlayRoot.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses any playing cover video whenever the page leaves the foreground.
        JdxkVideoView.autoPause();
    }

    /**
     * 播放数据变化时更新页面内容
     */
    @Override
    public void updatMetaChange() {
        super.updatMetaChange();
        // On playback changes the strip looks up the course from the player's album cache, not
        // from the marked id.
        if (resumeVisible) {
            updateView(false, resumePlayText, resumePlayIcon, resumeSmallText, resumeSmallIcon, adapter.getMusicList());
        }
        if (EmptyUtils.isNotEmpty(adapter)) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollDown() {
        super.onScrollDown();
        if (data != null && data.hasBought == false && isfreeclass == false) { // 未购买显示
            showPopup();
        } else if (data != null && data.hasBought == true && hasPdf == false && hasPresent == false && hasServiceGroup == false && hasAudioCourses == false) { // 已购买无内容显示
            showPopup();
        } else if (data != null) {
            showBottomBar();
        }
    }

    @Override
    public void onBackPressed() {
        // A fullscreen or playing video may consume the back press; the activity closes only when
        // it does not.
        if (JdxkVideoView.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    // 更新listView中标记的数据
    public void updateMarkItem(long markId) {
        // Flags the course in both lookup tables, since one id can be a text row and an audio
        // course, then counts marked rows across all listItems.
        if (EmptyUtils.isNotEmpty(adapter)) {
            TextCoursesBean textBean = textCoursesById.get(markId);
            if (EmptyUtils.isNotEmpty(textBean)) {
                textBean.hasMarked = true;
            }
            AudioCoursesBean audioBean = audioCoursesById.get(markId);
            if (EmptyUtils.isNotEmpty(audioBean)) {
                audioBean.hasMarked = true;
            }
            // 更新标记内容
            int finishNum = 0;
            for (int i = 0; i < listItems.size(); i++) {
                TextAudioBean item = listItems.get(i);
                if ((EmptyUtils.isNotEmpty(item.textCoursesBean) && item.textCoursesBean.hasMarked) || (EmptyUtils.isNotEmpty(item.audioCoursesBean) && item.audioCoursesBean.hasMarked)) {
                    finishNum++;
                }
            }
            updateMarkedCount(finishNum, false);
        }
    }

    // 更新视图数据
    public void updateView(boolean checkMark, TextView resumePlayText, ImageView resumePlayIcon, TextView resumeSmallText, ImageView resumeSmallIcon, final ArrayList<MusicInfo> musicList) {
        // Picks the course to feature, then has two modes. If it is the one loaded in the player,
        // the buttons show pause or continue and toggle playback. Otherwise they show continue
        // when there is a mark or cached progress, else start, and play musicList from the
        // course's index.
        if (EmptyUtils.isEmpty(data)) {
            return;
        }
        AudioSerBean serbean = AudioServiceClient.getAudioSerBean();
        final AudioCoursesBean bean = findCurrentCourse(serbean, checkMark);
        // Relies on data.audioCourses being non-empty, which updateTop checks before the first
        // call.
        if (CommonUtils.isCurrentAudioPlaying(bean.audio.url, bean.audio.courseId)) {
            resumeTitleRoot.setVisibility(View.VISIBLE);
            resumePlayTitle.setText(bean.title);
            if (AudioServiceClient.isPlaying()) {
                resumePlayText.setText("暂停播放");
                resumeSmallText.setText("暂停播放");
                resumePlayIcon.setImageResource(R.drawable.audio_resume_pause);
                resumeSmallIcon.setImageResource(R.drawable.text_audio_blue_pause);
            } else {
                resumePlayText.setText("继续播放");
                resumeSmallText.setText("继续播放");
                resumePlayIcon.setImageResource(R.drawable.audio_resume);
                resumeSmallIcon.setImageResource(R.drawable.text_audio_blue_play);
            }
            OnClickListener clickListener = new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if (AudioServiceClient.getQueueSize() != 0) {
                        AudioServiceClient.togglePlayback();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            };
            resumeSmallRoot.setOnClickListener(clickListener);
            resumePlayState.setOnClickListener(clickListener);
        } else {
            if (data.markedCourseId > 0 || (EmptyUtils.isNotEmpty(serbean) && EmptyUtils.isNotEmpty(serbean.getAlbumCache(data.id)))) {
                resumeTitleRoot.setVisibility(View.VISIBLE);
                resumePlayTitle.setText(bean.title);
                resumePlayText.setText("继续播放");
                resumeSmallText.setText("继续播放");
            } else {
                resumeTitleRoot.setVisibility(View.INVISIBLE);
                resumePlayText.setText("开始播放");
                resumeSmallText.setText("开始播放");
            }
            resumePlayIcon.setImageResource(R.drawable.audio_resume);
            resumeSmallIcon.setImageResource(R.drawable.text_audio_blue_play);
            OnClickListener clickListener = new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    AudioServiceClient.playList(musicList, bean.indexList);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            };
            resumeSmallRoot.setOnClickListener(clickListener);
            resumePlayState.setOnClickListener(clickListener);
        }
    }

    /**
     * Defaults to the first audio course at index 0. With checkMark it looks for the marked course
     * id; otherwise it looks for the course saved in the player's cache for this album. In both
     * cases the match's list index is stored in indexList for playList.
     */
    private AudioCoursesBean findCurrentCourse(AudioSerBean serbean, boolean checkMark) {
        ArrayList<AudioCoursesBean> audioList = data.audioCourses;
        AudioCoursesBean currentBean = audioList.get(0);
        currentBean.indexList = 0;
        for (int i = 0; i < audioList.size(); i++) {
            AudioCoursesBean temp = audioList.get(i);
            if (checkMark) {
                if (temp.id == data.markedCourseId) {
                    temp.indexList = i;
                    currentBean = temp;
                    break;
                }
            } else {
                if (EmptyUtils.isNotEmpty(serbean) && EmptyUtils.isNotEmpty(serbean.getAlbumCache(data.id))) {
                    AlbumCacheBean cacheBean = serbean.getAlbumCache(data.id);
                    if (temp.id == cacheBean.courseId) {
                        temp.indexList = i;
                        currentBean = temp;
                        break;
                    }
                }
            }

        }
        return currentBean;
    }

    @Override
    protected void onDestroy() {
        // Releases what this page registered or opened: the download listener, the static dialogs,
        // video players and the broadcast receiver.
        super.onDestroy();
        MusicDownloadManager.getInstance().removeListener(this);
        MusicDownloadDialog.dismissAndReset();
        JdxkVideoView.releaseAllVideos();
        PageRangeDialog.dismissDialog();
        PdfListDialog.dismissDialog();
        InviteFriendDialog.dismissDialog();
        if (EmptyUtils.isNotEmpty(actionReceiver)) {
            unregisterReceiver(actionReceiver);
        }
    }

    /**
     * Handles broadcasts for this album. A study start marks the course and moves the highlight, a
     * download removal drops that key from the badge map, and an audio unlock clears order locks
     * on the matching rows.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welrovex.danke.startstudy".equals(intent.getAction())) {
                String type = intent.getStringExtra("type");
                long albumid = intent.getLongExtra("albumId", -1);
                long courseId = intent.getLongExtra("courseId", -1);
                // Acts only for audio or free courses of this album with a valid course id, and
                // only after content has loaded.
                if (("AUDIO".equals(type) || "FREE".equals(type)) && albumid == albumId && courseId >= 0 && data != null) {
                    data.markedCourseId = courseId;
                    // 需要设置markedPosition 学过哪一节课程 即学过标记就在哪一节
                    updateMarkedPosition();
                    updateMarkItem(courseId);
                    if (EmptyUtils.isNotEmpty(adapter)) {
                        adapter.setSelectedCourseId(courseId);
                    }
                }
            } else if ("com.welrovex.danke.downloadmanagerremove".equalsIgnoreCase(intent.getAction())) {
                long tempAlbumId = intent.getLongExtra("albumId", 0L);
                if (albumId == tempAlbumId) {
                    String downloadKey = intent.getStringExtra("downloadKey");
                    downloadSizes.remove(downloadKey);
                    updateDownloadCount();
                }
            } else if ("com.welrovex.danke.unlockcourseaction".equalsIgnoreCase(intent.getAction())) { // 逐节卸锁
                if ("audio".equalsIgnoreCase(intent.getStringExtra("type"))) { // 音频
                    long itemId = intent.getLongExtra("courseId", -1L);
                    // Clears the lock on the first audio row and the first text row with that id;
                    // both loops are needed because mixed rows hold both beans.
                    for (int i = 0; i < listItems.size(); i++) { // 1.遍历更新 listItems，并更新显示
                        if (listItems.get(i).audioCoursesBean != null && itemId == listItems.get(i).audioCoursesBean.id) {
                            listItems.get(i).audioCoursesBean.isOrderLocked = false;
                            listItems.get(i).audioCoursesBean.audio.isOrderLocked = false;
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    for (int i = 0; i < listItems.size(); i++) { // 2.遍历更新 listItems，并更新显示
                        if (listItems.get(i).textCoursesBean != null && itemId == listItems.get(i).textCoursesBean.id) {
                            listItems.get(i).textCoursesBean.isOrderLocked = false;
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * On API 21 and above the status bar is made transparent and content is laid out under it. On
     * API 19 and 20 a translucent status flag is used, and a transparent view the height of the
     * status bar is added to the content.
     */
    private void setupWindowInsets() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
            View rootView = contentView.getChildAt(0);
            if (rootView != null) {
                rootView.setFitsSystemWindows(true);
            }
        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
            View rootView = contentView.getChildAt(0);
            if (rootView != null) {
                rootView.setFitsSystemWindows(true);
            }
            View statusBarPlaceHolder = new View(this);
            statusBarPlaceHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this)));
            statusBarPlaceHolder.setBackgroundColor(Color.TRANSPARENT);
            contentView.addView(statusBarPlaceHolder);
        }
    }

    /**
     * Used once the title background is mostly opaque: it shows the shadow, the plain back icon
     * and the title, and on API 23+ asks for dark status bar icons.
     */
    private void showDarkTitle() {
        shadowTopView.setVisibility(View.VISIBLE);
        titleBackIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back));
        titleBackIcon.setBackgroundDrawable(null);
        titleText.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 23) {
            // UI_FLAG_LIGHT_STATUS_BAR and UI_FLAG_LAYOUT_FULLSCREEN
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Used over the cover: the back icon gets a round translucent backing and the title is hidden,
     * and the status bar icons go back to light.
     */
    private void showWhiteTitle() {
        shadowTopView.setVisibility(View.GONE);
        titleBackIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.title_back_white));
        titleBackIcon.setBackgroundDrawable(roundCornerBackground);
        titleText.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= 23) {
            // UI_FLAG_LAYOUT_FULLSCREEN and UI_FLAG_LAYOUT_STABLE
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /******************************* 下载进度管理 *********************************************/
    @Override
    public void update(com.liulishuo.filedownloader.BaseDownloadTask task) {
        // The task's tag 0 holds the MusicInfo. The map key is rebuilt from its URL and target
        // path with the same formula used when seeding, so each file has one entry.
        MusicInfo info = (MusicInfo) task.getTag(0);
        byte status = task.getStatus();
        if (EmptyUtils.isNotEmpty(info)) {
            String path = FileStorage.getUserAudioFile(info.url, info.courseId).getAbsolutePath();
            final int id = com.liulishuo.filedownloader.util.FileDownloadUtils.generateId(info.url, path);
            // Statuses 1, 6 and 2 add or refresh the entry. -1, -4 and -3 remove it; -2 keeps it.
            // -3 also refreshes the dialog and the list rows, while the other negative statuses
            // set the dialog's download state to 2.
            switch (status) {
                case 1:
                case 6:
                case 2:
                    downloadSizes.put(String.valueOf(id), new Long(info.size));
                    if (downloadPanel != null) {
                        downloadPanel.updateStorageInfo(downloadSizes);
                    }
                    updateDownloadCount();
                    break;
                case -1:
                case -4:
                case -3:
                case -2:
                    if (-2 != status) {
                        downloadSizes.remove(String.valueOf(id));
                        if (downloadPanel != null) {
                            downloadPanel.updateStorageInfo(downloadSizes);
                        }
                        updateDownloadCount();
                    }
                    if (-3 == status) {
                        if (downloadPanel != null) {
                            downloadPanel.refreshStatus(true);
                        }
                        if (EmptyUtils.isNotEmpty(adapter)) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (downloadPanel != null) {
                            downloadPanel.setDownloadState(2);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // The dialog receives every task update, including statuses not handled above.
        if (downloadPanel != null) {
            downloadPanel.onTaskUpdate(task);
        }
    }

    /**
     * The badge shows how many files are tracked in downloadSizes; it is INVISIBLE rather than
     * GONE when empty, so its space is kept.
     */
    private void updateDownloadCount() {
        if (downloadSizes.size() <= 0) {
            downloadCountView.setVisibility(View.INVISIBLE);
        } else {
            String countStr = String.valueOf(downloadSizes.size());
            downloadCountView.setText(countStr);
            downloadCountView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void preStart() {
        if (downloadPanel != null) {
            downloadPanel.refreshAdapter();
        }
    }

    @Override
    public void blockCompleteUpdate(com.liulishuo.filedownloader.BaseDownloadTask task) {
    }

    @Override
    public View getScrollableView() {
        return listView;
    }

    /**
     * Shares a text course only when it received a share entry. Without a share hash it needs the
     * course's first page id and attaches the audio URL for free shares that have audio. With a
     * hash it passes the hash and album through setShareParams.
     */
    public void itemShareLogic(TextCoursesBean itemBean) {
        if (shareMap != null && shareMap.get(itemBean.id) != null) {
            GetShareListData.ShareListBean item = shareMap.get(itemBean.id);
            if (EmptyUtils.isEmpty(item.shareHash)) {
                if (EmptyUtils.isNotEmpty(itemBean.pageIds)) {
                    ShareHelper theHelper = new ShareHelper(this, 13, data.shareUrl, item.shareTitle, itemBean.pageIds[0], item.shareSubTitle, data.title, itemBean.title);
                    theHelper.setCategory("视频内容");
                    theHelper.setMode("AUDIO");
                    if (item.shareDesc != null) {
                        theHelper.setShareText(item.shareDesc);
                    }
                    theHelper.setSourceId(2);
                    AudioCoursesBean audioBean = audioCoursesById.get(itemBean.id);
                    if (EmptyUtils.isNotEmpty(audioBean) && mIsFree) {
                        theHelper.setAudioUrl(audioBean.audio.url);
                    }
                    theHelper.showSharePopup();
                }
            } else {
                ShareHelper theHelper = new ShareHelper(this, 12, data.shareUrl, item.shareTitle, itemBean.id, item.shareSubTitle, data.title, itemBean.title);
                theHelper.setShareParams(item.shareDesc, item.shareHash, "COURSE", "AUDIO", albumId);
                theHelper.setSourceId(1);
                theHelper.setCategory("视频内容");
                theHelper.showSharePopup();
            }
        }
    }

    /**
     * Shares an audio course when shareMap has an entry for its id; the audio URL is attached only
     * when the first share entry was marked free.
     */
    public void itemShareMusicLogic(AudioCoursesBean itemBean) {
        ShareListBean shareBean = shareMap == null ? null : shareMap.get(itemBean.id);
        if (shareMap != null && shareBean != null) {
            ShareHelper theHelper = new ShareHelper(this, 14, data.shareUrl, shareBean.shareTitle, albumId, shareBean.shareSubTitle, data.title, itemBean.title);
            if (mIsFree) {
                theHelper.setAudioUrl(itemBean.audio.url);
            }
            theHelper.setPlayId(itemBean.id);
            theHelper.showSharePopup();
        }
    }
}
