/*
 * Bottom-sheet dialog that lets the user cache a course's videos or audio tracks in bulk, with one
 * tab per media kind. setData copies the course and audio lists and fetches missing video sizes
 * through RequestApi in batches of up to 20, redrawing the list after each batch. show builds the
 * dialog on first use and later re-shows the single static instance. refresh schedules a recount
 * on the handler, handleMessage turns it into state 0, 1 or 2, and updateButtons maps that state
 * onto the download-all button, which starts or cancels downloads through VideoDownloadManager or
 * MusicDownloadManager. The adapter, created in createDialog, must exist before handleMessage,
 * updateButtons or the download actions run.
 */
package com.welrovex.danke.global;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.welrovex.danke.R;
import com.welrovex.danke.activity.DownLoadedManagerActivity;
import com.welrovex.danke.activity.StudyAudioVideoActivity;
import com.welrovex.danke.adapter.VideoDownloadAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.callback.DebouncedClickListener;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.manager.MusicDownloadManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetMixedVideosSizeData;
import com.welrovex.danke.net.data.GetVideoAudioDetailData;
import com.welrovex.danke.net.data.GetVideosSizeData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.tabscroll.CommonSlidingTabStrip;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the dismiss, click, message and tab callbacks itself, so the tab strip, handler and
 * manager button all call back into this one object.
 */
public class StudyDownloadDialog implements DialogInterface.OnDismissListener, View.OnClickListener, MessageHandlerCallback, CommonSlidingTabStrip.OnTabClickListener {

    private StudyAudioVideoActivity activity;
    private CourseShareInfo infoProvider;
    /**
     * Static, so one dialog is shared by every instance and the static dismiss, dismissAndClear
     * and isShowing reach it without a reference. It stays non-null after dismiss until
     * dismissAndClear.
     */
    private static AlertDialog dialog;
    private ArrayList<GetVideoAudioDetailData.AudioVideoCourse> courses;
    private ArrayList<MusicInfo> musicInfos;
    private TextView storageText;
    private TextView videoCountText;
    private TextView audioCountText;
    private TextView downloadAllButton;
    private TextView managerButton;
    private ListView listView;
    private VideoDownloadAdapter adapter;
    private BaseRequest request;
    /**
     * Index in courses where the next size-batch scan begins. It advances only after a reply whose
     * list length matches the ids sent, so after a failed batch the same courses are asked for
     * again on the next setData or show.
     */
    private int sizeQueryIndex;
    // 0: nothing left to download, 1: downloads in progress (cancel), 2: items can be downloaded
    int downloadState = 2;
    private CommonSlidingTabStrip tabStrip;

    /**
     * refresh sends message 0 through this handler and handleMessage reacts to it. Size callbacks
     * and video pause calls are also posted here, so they run on the handler's thread rather than
     * inside the callers.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);

    public StudyDownloadDialog(StudyAudioVideoActivity activity, CourseShareInfo infoProvider) {
        this.activity = activity;
        this.infoProvider = infoProvider;
        courses = new ArrayList<>();
        musicInfos = new ArrayList<>();
    }

    /**
     * Only hides the shared dialog, so a later show can reuse it as is.
     */
    public static void dismiss() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Nulling the field makes the next show go through createDialog and build a new view tree.
     */
    public static void dismissAndClear() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public static boolean isShowing() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            return true;
        }
        return false;
    }

    @Override
    public void handleMessage(Message msg) {
        // State starts at 0, meaning nothing is left. Each unfinished item raises it: a running
        // one to 1, and an idle one to 2, which ends the scan. Example: courses that are
        // downloaded, downloading and idle give 0, then 1, then 2.
        if (msg.what == 0) {

            int mode = adapter.getMode();
            int state = 0;
            if (mode == 0) {
                for (GetVideoAudioDetailData.AudioVideoCourse course : courses) {
                    // A course counts as finished when VideoDownloadManager reports a non-empty
                    // downloaded file path. An empty list, or one where every course is finished,
                    // leaves state 0.
                    if (TextUtils.isEmpty(VideoDownloadManager.getInstance().getDownloadedFilePath(course.videoId))) {
                        if (VideoDownloadManager.getInstance().isVideoDownloading(course.videoId)) {
                            state = 1;
                        } else {
                            state = 2;
                            break;
                        }
                    }
                }
            } else if (adapter.getMode() == 1) {
                int i = 0;
                for (; i < musicInfos.size(); i++) {
                    MusicInfo info = musicInfos.get(i);
                    byte status = com.liulishuo.filedownloader.FileDownloader.getImpl().getStatus(info.url, FileStorage.getUserAudioFile(info.url, info.courseId).getAbsolutePath());
                    // Audio mode follows the same rule. Items whose file exists, or whose status
                    // is -3, are skipped. Any other item yields 1 when FileDownloadStatus.isIng accepts its status
                    // and 2 otherwise, and 2 stops the scan.
                    if (!FileStorage.getUserAudioFile(info.url, info.courseId).exists() && status != FileDownloadStatus.completed) {
                        if (com.liulishuo.filedownloader.model.FileDownloadStatus.isIng(status)) {
                            state = 1;

                        } else {
                            state = 2;
                            break;
                        }
                    }
                }
            }
            // Applies the result to the button for whichever tab is active.
            updateButtons(state);

        }

    }

    /**
     * Replaces the contents of both lists in place rather than swapping the references, then
     * fetches sizes for videos whose size is still 0 or less.
     */
    public void setData(ArrayList<GetVideoAudioDetailData.AudioVideoCourse> list, ArrayList<MusicInfo> musicInfos) {
        courses.clear();
        courses.addAll(list);
        this.musicInfos.clear();
        this.musicInfos.addAll(musicInfos);
        requestVideoSizes();
    }

    /**
     * The first call builds and shows the dialog. Later calls re-show the existing one, redraw the
     * list and resume size fetching from sizeQueryIndex.
     */
    public void show() {
        if (EmptyUtils.isEmpty(dialog)) {
            createDialog();
        } else {
            dialog.show();
            adapter.notifyDataSetChanged();
            requestVideoSizes();
        }

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Stops the pending size request, if any, when the dialog is dismissed.
        if (request != null) {
            request.destory();
        }
    }

    private void requestVideoSizes() {
        // Only one size request is kept; starting a new batch destroys the previous one.
        if (request != null) {
            request.destory();
        }
        ArrayList<String> ids = new ArrayList<>();
        final ArrayList<Integer> positions = new ArrayList<>();
        // end records one past the last index scanned, so the next batch starts after it even when
        // this batch filled up mid-list. Example: 45 unsized courses from index 0 give batches 0
        // to 19, 20 to 39 and 40 to 44, with nextIndex 20, 40 and 45.
        int end = sizeQueryIndex;
        for (int i = sizeQueryIndex; i < courses.size(); i++) {
            end = i + 1;
            // Courses that already have a positive size are skipped but still counted in end.
            if (courses.get(i).videoSize <= 0) {
                ids.add(courses.get(i).videoId);
                positions.add(i);
                if (ids.size() == 20) {
                    break;
                }
            }
        }
        final int count = ids.size();
        final int nextIndex = end;
        // Nothing left to ask for: return with no request and leave the list as is.
        if (count <= 0) {
            return;
        }

        GetMixedVideosSizeData data = new GetMixedVideosSizeData();
        data.videoIds = ids;
        // Every batch is sent under infoProvider's id as the album id.
        data.albumId = infoProvider.getId();
        request = RequestApi.getInstance().getMixedVideosSize(data, new BaseRequest.BaseResponseListener<GetVideosSizeData.VideoSizeResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<GetVideosSizeData.VideoSizeResponse> response) {
                // A batch is accepted only when every field is present and the reply has exactly
                // one entry per id sent. Otherwise nothing is written and sizeQueryIndex stays
                // where it was.
                if (code == 0 && response != null && response.data != null && response.data.list != null && response.data.list.size() == count) {
                    for (int i = 0; i < count; i++) {
                        // Entry i is written to the course whose id was sent at position i.
                        courses.get(positions.get(i)).videoSize = response.data.list.get(i).size;
                    }
                    sizeQueryIndex = nextIndex;
                    // Courses remain past this batch, so the redraw and the next request are
                    // posted to the handler instead of running inside the response callback.
                    if (sizeQueryIndex < courses.size()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                                requestVideoSizes();
                            }
                        });
                    } else {
                        // Last batch: only the list needs redrawing.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Builds the view tree, wires listeners and sizes the window. It stores the dialog in the
     * static field, which the static helpers and later show calls rely on.
     */
    public void createDialog() {
        View view = View.inflate(activity, R.layout.dialog_video_download, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view.findViewById(R.id.download_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // Goes through the static dismiss, which keeps the shared dialog for reuse.
                StudyDownloadDialog.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        View topView = view.findViewById(R.id.shadow_top);
        View bottomView = view.findViewById(R.id.shadow_bottom);
        ShaderDrawable topViewDrawable = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        ShaderDrawable bottomViewDrawable = new ShaderDrawable(Color.parseColor("#0015213C"), Color.parseColor("#0615213C"), 0);
        topView.setBackgroundDrawable(topViewDrawable);
        bottomView.setBackgroundDrawable(bottomViewDrawable);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two top corners get the 12dp rounding.
        float[] corners = {CommonUtils.dpToPx(12), CommonUtils.dpToPx(12), CommonUtils.dpToPx(12), CommonUtils.dpToPx(12), 0, 0, 0, 0};
        gradientDrawable.setCornerRadii(corners);
        gradientDrawable.setColor(Color.WHITE);
        view.findViewById(R.id.download_root).setBackgroundDrawable(gradientDrawable);
        listView = (ListView) view.findViewById(R.id.download_listview);
        storageText = (TextView) view.findViewById(R.id.download_storage);
        videoCountText = (TextView) view.findViewById(R.id.download_video_count);
        audioCountText = (TextView) view.findViewById(R.id.download_audio_count);
        downloadAllButton = (TextView) view.findViewById(R.id.download_all);
        // The action follows downloadState as set by updateButtons: 2 starts downloads, 1 cancels
        // them, and 0 does nothing, matching the disabled button.
        downloadAllButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {

                if (downloadState == 2) {
                    // No network at all: show a toast and start nothing.
                    if (!CommonUtils.isNetworkAvailable(MyApplication.getInstance())) {
                        T.showShort(MyApplication.getInstance(), MyApplication.getInstance().getString(R.string.download_no_internet));
                        return;
                    }

                    //每隔 1分钟 提示一次使用数据网络 下载视频
                    if (Util.getCurrentNetType(MyApplication.getInstance()) != ConnectivityManager.TYPE_WIFI && System.currentTimeMillis() - SharedPrefsStore.getInstance().getLong("last_login", "last_4g_download_notification_time", 0L) > 60 * 1000) {
                        // Downloads start only from the tip's confirm; cancel leaves downloadState
                        // and the lists untouched. The tip is built on
                        // BaseActivity.getCurActivity() rather than this dialog's activity.
                        DownloadTipDialog dialog = new DownloadTipDialog(BaseActivity.getCurActivity(), 0, null);
                        dialog.setListener(new DownloadTipDialog.DownloadTipListener() {
                            @Override
                            public void onConfirm(VideoDownloadInfo info) {

                                startDownloads();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        dialog.show();
                    } else {

                        // On Wi-Fi, or when a tip was shown within the last minute, start right
                        // away.
                        startDownloads();
                    }


                } else if (downloadState == 1) {

                    cancelDownloads();
                }
            }
        });
        managerButton = (TextView) view.findViewById(R.id.download_manager);
        // Handled by onClick below, which opens the downloads manager screen.
        managerButton.setOnClickListener(this);

        // The tab strip takes the place of the plain title. Tab 0 is video and tab 1 is audio,
        // which are the same values used as adapter modes throughout.
        tabStrip = (CommonSlidingTabStrip) view.findViewById(R.id.download_tab);
        tabStrip.setVisibility(View.VISIBLE);
        view.findViewById(R.id.download_title).setVisibility(View.GONE);
        tabStrip.setIndicatorWidth(CommonUtils.dpToPx(20));
        tabStrip.setIndicatorHeight(CommonUtils.dpToPx(3));
        tabStrip.setIndcatorMargin(0);
        tabStrip.setIndicatorRaidus(CommonUtils.dpToPx(2));
        tabStrip.setIndicatorColor(Color.parseColor("#ffaf0a"));

        tabStrip.setCheckedTextColor(Color.parseColor("#FFFFAF0A"));
        tabStrip.setUnCheckedTextColor(Color.parseColor("#999999"));
        tabStrip.setTextSize((int) activity.getResources().getDimension(R.dimen.size_17sp));
        tabStrip.setIndicatorColorResource(R.color.selected);
        tabStrip.setUnderlineColorResource(R.color.selected);
        tabStrip.setTabPaddingLeftRight(CommonUtils.dpToPx(15));
        tabStrip.setOnTabClickListener(this);
        ArrayList<String> names = new ArrayList<>();
        names.add("视频缓存");
        names.add("音频缓存");
        tabStrip.setTabName(names);

        // The adapter receives this dialog as its panel. handleMessage, updateButtons and the
        // download actions all read its mode.
        adapter = new VideoDownloadAdapter(infoProvider);
        adapter.setPanel(this);
        adapter.setMusicList(musicInfos);
        listView.setAdapter(adapter);
        adapter.replaceAllItems(courses);
        // Measured before the dialog is shown, so the window height below can be fitted to the
        // list.
        int listHeight = CommonUtils.getListViewHeight(listView);
        dialog = builder.create();
        dialog.setCancelable(true);
        // setContentView comes after show because AlertDialog installs its own content when first
        // shown, which would replace a view set earlier.
        dialog.show();
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // Clearing the decor padding and, below, the window background lets the sheet span the
        // full screen width at the bottom.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = CommonUtils.getScreenSize()[0];
        int screenHeight = CommonUtils.getScreenSize()[1];
        // Window height is the list height plus 152dp, capped at the screen height minus the
        // status bar. Example: with 152dp at 456px, a 1920px screen and a 60px status bar, a
        // 1500px list gives 1860px and a 600px list gives 1056px.
        if (screenHeight < (CommonUtils.dpToPx(152) + listHeight + CommonUtils.getStatusBarHeight(activity))) {
            lp.height = screenHeight - CommonUtils.getStatusBarHeight(activity);
        } else {
            lp.height = listHeight + CommonUtils.dpToPx(152);
        }
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Merging into one map counts a key present in both maps only once, with the audio value.
     * Example: videos {a=100} and audios {a=50, b=30} sum to 80, not 180.
     */
    public synchronized void setStorageText(HashMap<String, Long> videos, HashMap<String, Long> audios) {
        HashMap<String, Long> sizeList = new HashMap<>();
        sizeList.putAll(videos);
        sizeList.putAll(audios);
        long sum = 0;
        for (Map.Entry<String, Long> entry : sizeList.entrySet()) {

            sum += entry.getValue();
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The estimate part appears only when the sum is positive. The free-space part is always
        // shown, and each number gets its own highlight span.
        if (sum > 0) {
            builder.append("预计占用");
            int start = builder.length();
            builder.append(FileStorage.formatSizeShort(sum));
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ffaf0a"));
            builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("/");
        }

        builder.append("剩余空间");

        int start = builder.length();
        builder.append(FileStorage.formatSizeShort(FileStorage.getAvailableExternalBytes()));
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ffaf0a"));
        builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        storageText.setText(builder);

    }

    public void refresh(boolean needDelay) {
        // Removing pending message 0 merges bursts of refresh calls into one recount; with
        // needDelay the recount waits 200ms.
        handler.removeMessages(0);
        if (needDelay) {
            handler.sendEmptyMessageDelayed(0, 200);
        } else {
            handler.sendEmptyMessage(0);
        }

    }

    public void updateButtons(int state) {
        // Stores the state that the download-all click branches on, then sets the label, enabled
        // flag and color for the current mode. State 0 disables the button and 1 or 2 enable it.
        downloadState = state;
        if (adapter.getMode() == 0) {
            if (downloadState == 0) {
                downloadAllButton.setText("下载全部视频");
                downloadAllButton.setEnabled(false);
                downloadAllButton.setTextColor(Color.parseColor("#cccccc"));
            } else if (downloadState == 1) {
                downloadAllButton.setText("取消下载");
                downloadAllButton.setEnabled(true);
                downloadAllButton.setTextColor(Color.parseColor("#ffaf0a"));
            } else if (downloadState == 2) {
                downloadAllButton.setText("下载全部视频");
                downloadAllButton.setEnabled(true);
                downloadAllButton.setTextColor(Color.parseColor("#ffaf0a"));
            }
        } else if (adapter.getMode() == 1) {
            if (downloadState == 0) {
                downloadAllButton.setText("下载全部音频");
                downloadAllButton.setEnabled(false);
                downloadAllButton.setTextColor(Color.parseColor("#5E15213C"));
            } else if (downloadState == 1) {
                downloadAllButton.setText("取消下载");
                downloadAllButton.setEnabled(true);
                downloadAllButton.setTextColor(Color.parseColor("#ffaf0a"));
            } else if (downloadState == 2) {
                downloadAllButton.setText("下载全部音频");
                downloadAllButton.setEnabled(true);
                downloadAllButton.setTextColor(Color.parseColor("#ffaf0a"));
            }

        }
    }

    @Override
    public void onTabClick(int tabIndex) {
        // Switching tabs changes the adapter mode and recounts at once, so the button reflects the
        // new media kind.
        tabStrip.setSelectedTab(tabIndex);
        adapter.setMode(tabIndex);
        refresh(false);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        // Only the manager button is handled here; any other id is just passed on to tracking.
        switch (view.getId()) {
            case R.id.download_manager: {
                DownLoadedManagerActivity.startDownLoadedManagerActivity(activity);
            }
            break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    private void cancelDownloads() {
        // One pause is posted to the handler for each course that is downloading at the time of
        // the click.
        if (adapter.getMode() == 0) {
            for (final GetVideoAudioDetailData.AudioVideoCourse course : courses) {
                if (VideoDownloadManager.getInstance().isVideoDownloading(course.videoId)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            VideoDownloadManager.getInstance().pauseDownload(course.videoId);
                        }
                    });
                }
            }

        } else if (adapter.getMode() == 1) {
            for (int i = 0; i < musicInfos.size(); i++) {
                MusicInfo info = musicInfos.get(i);
                // An audio task is found by the id FileDownloadUtils derives from its url and
                // target path. Items with no entry in downloadTasks are skipped.
                int taskId = com.liulishuo.filedownloader.util.FileDownloadUtils.generateId(info.url, FileStorage.getUserAudioFile(info.url, info.courseId).getAbsolutePath());
                com.liulishuo.filedownloader.BaseDownloadTask baseDownloadTask = MusicDownloadManager.getInstance().downloadTasks.get(taskId);
                if (EmptyUtils.isNotEmpty(baseDownloadTask)) {
                    baseDownloadTask.pause();
                }
            }
        }

        // The button switches to state 2 right away, without waiting for the pauses to take
        // effect; the next refresh recounts from the real statuses.
        updateButtons(2);
    }

    /**
     * Queues every item on the current tab that is neither finished nor running. When more than 10
     * would start, it asks for confirmation first through CacheTipsDialog.
     */
    private void startDownloads() {
        if (adapter.getMode() == 0) {
            final ArrayList<VideoDownloadInfo> infos = new ArrayList<>();
            final ArrayList<VideoDownloadInfo> infoList = new ArrayList<>();
            // infoList gets every course, while infos gets only those with no downloaded file that
            // are not running. Each startDownload call receives the full list alongside the single
            // item.
            for (GetVideoAudioDetailData.AudioVideoCourse course : courses) {
                VideoDownloadInfo info = VideoDownloadInfo.createDownloadInfo(course, infoProvider, "LD");
                if (TextUtils.isEmpty(VideoDownloadManager.getInstance().getDownloadedFilePath(course.videoId))) {

                    if (!VideoDownloadManager.getInstance().isVideoDownloading(course.videoId)) {
                        infos.add(info);
                    }
                }
                infoList.add(info);
            }
            // Example: 11 idle videos open the confirmation; 10 start at once.
            if (infos.size() > 10) {
                CacheTipsDialog dialog = new CacheTipsDialog(activity, infos.size());
                dialog.setCallback(new CacheTipsDialog.CacheCallback() {
                    @Override
                    public void onConfirm() {
                        for (VideoDownloadInfo info : infos) {
                            VideoDownloadManager.getInstance().startDownload(info, infoList);
                        }
                        adapter.notifyDataSetChanged();
                        updateButtons(1);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();

            } else {
                for (VideoDownloadInfo info : infos) {
                    VideoDownloadManager.getInstance().startDownload(info, infoList);
                }
                adapter.notifyDataSetChanged();
                updateButtons(1);
            }

        } else if (adapter.getMode() == 1) {
            // Local list of audio items to queue. It shadows the field, which is still passed as
            // the full list to startDownloadBatch.
            final ArrayList<MusicInfo> musicInfos = new ArrayList<>();
            for (MusicInfo info : this.musicInfos) {

                int taskId = com.liulishuo.filedownloader.util.FileDownloadUtils.generateId(info.url, FileStorage.getUserAudioFile(info.url, info.courseId).getAbsolutePath());
                byte status = com.liulishuo.filedownloader.FileDownloader.getImpl().getStatus(taskId, FileStorage.getUserAudioFile(info.url, info.courseId).getAbsolutePath());
                // Items whose status is pending, started, connected or progress are left alone.
                if (!(status == FileDownloadStatus.pending || status == FileDownloadStatus.started || status == FileDownloadStatus.connected || status == FileDownloadStatus.progress)) {

                    // An item whose final file already exists is skipped. An item with neither
                    // file nor temp file is always queued.
                    if (FileStorage.getUserAudioFile(info.url, info.courseId).exists() || new File(com.liulishuo.filedownloader.util.FileDownloadUtils.getTempPath(FileStorage.getUserAudioFile(info.url, info.courseId).getAbsolutePath())).exists()) {
                        // only a temp file is present: download again unless the task is completed
                        if (!FileStorage.getUserAudioFile(info.url, info.courseId).exists()) {

                            if (status != FileDownloadStatus.completed) {
                                musicInfos.add(info);
                                int id = com.liulishuo.filedownloader.util.FileDownloadUtils.generateId(info.url, FileStorage.getUserAudioFile(info.url, info.courseId).getAbsolutePath());
                                // The expected size is stored in the activity under the task id as
                                // a string, before onDownloadingInfosUpdate is called.
                                activity.audioDownloadingInfos.put(String.valueOf(id), new Long(info.size));
                            }
                        }
                    } else {
                        musicInfos.add(info);
                        int id = com.liulishuo.filedownloader.util.FileDownloadUtils.generateId(info.url, FileStorage.getUserAudioFile(info.url, info.courseId).getAbsolutePath());
                        activity.audioDownloadingInfos.put(String.valueOf(id), new Long(info.size));
                    }

                }
            }
            // Same threshold as for video. The sizes are already stored in the activity before the
            // confirmation appears, whatever the user then chooses.
            if (musicInfos.size() > 10) {
                CacheTipsDialog dialog = new CacheTipsDialog(activity, musicInfos.size());
                dialog.setCallback(new CacheTipsDialog.CacheCallback() {
                    @Override
                    public void onConfirm() {
                        MusicDownloadManager.getInstance().startDownloadBatch(musicInfos, StudyDownloadDialog.this.musicInfos);
                        updateButtons(1);
                        activity.onDownloadingInfosUpdate();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();

            } else {
                MusicDownloadManager.getInstance().startDownloadBatch(musicInfos, this.musicInfos);
                updateButtons(1);
                activity.onDownloadingInfosUpdate();
            }
        }
    }


    /**
     * Copies the id and share fields of one detail response. The id is sent as albumId with size
     * requests, and the object is handed to the adapter and to each VideoDownloadInfo.
     */
    public static class CourseShareInfo {
        private long id;
        /**
         * 标题
         */
        private String title;
        private int type;
        /**
         * 分享的标题
         */
        private String shareTitle;
        /**
         * 分享的url
         */
        private String shareUrl;
        /**
         * 分享的文字描述
         */
        private String shareDesc;
        /**
         * 封面图片链接
         */
        private String coverUrl;

        public CourseShareInfo(GetVideoAudioDetailData.GetVideoAudioDetailResponse response) {
            this.id = response.id;
            this.title = response.title;
            // type is set to 10 whatever the response holds.
            this.type = 10;

            this.shareTitle = response.shareTitle;
            this.shareUrl = response.shareUrl;
            this.shareDesc = response.shareDesc;
            this.coverUrl = response.coverUrl;
        }

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }

        public String getShareTitle() {
            return shareTitle;
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public String getShareDesc() {
            return shareDesc;
        }

        public String getCoverUrl() {
            return coverUrl;
        }
    }

    /**
     * Null-checked so it can be called before createDialog has built the adapter; synchronized
     * with the other update methods on this instance.
     */
    public synchronized void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Task updates are forwarded only in audio mode; in video mode they are dropped.
     */
    public synchronized void onTaskUpdate(com.liulishuo.filedownloader.BaseDownloadTask task) {
        if (adapter != null) {
            if (adapter.getMode() == 1) {
                adapter.onTaskStatusChanged(task);
            }
        }
    }

    /**
     * A count of zero or less hides its badge rather than showing it.
     */
    public synchronized void updateCounts(int audioCount, int videoCount) {

        if (audioCount > 0) {
            audioCountText.setVisibility(View.VISIBLE);
            audioCountText.setText(String.valueOf(audioCount));
        } else {
            audioCountText.setVisibility(View.GONE);
        }
        if (videoCount > 0) {
            videoCountText.setVisibility(View.VISIBLE);
            videoCountText.setText(String.valueOf(videoCount));
        } else {
            videoCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until createDialog has run. Only the label changes here; enabled state, color
     * and downloadState keep their values until the next updateButtons.
     */
    public void selectTab(int index) {
        if (tabStrip != null&&adapter!=null) {
            tabStrip.setSelectedTab(index);
            adapter.setMode(index);
            if (index==0){
                downloadAllButton.setText("下载全部视频");
            }else if (index==1){
                downloadAllButton.setText("下载全部音频");
            }

        }

    }
}
