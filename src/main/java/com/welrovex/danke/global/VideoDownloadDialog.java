/*
 * Shows a bottom-anchored dialog that lists videos and, when there are any, audio tracks, with a
 * tab strip that switches between the two lists and a button that downloads or cancels everything
 * in the current list. setData fills both lists and requests the video sizes from the server.
 * show() either builds the dialog through createDialog or redisplays the static dialog kept from
 * an earlier call. The adapter's mode (0 videos, 1 audio) decides which list every action works
 * on. A handler drives the download-all button: refreshDelayed queues message 0, handleMessage
 * scans the current list, and updateDownloadButton turns the resulting state into button text and
 * a click behaviour.
 */
package com.welrovex.danke.global;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.VideoDownloadAdapter2;
import com.welrovex.danke.activity.DownLoadedManagerActivity;
import com.welrovex.danke.activity.VideoDetailV2Activity;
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
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.net.data.GetVideosSizeData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.tabscroll.CommonSlidingTabStrip;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * @Description: 视频列表的dialog
 */
public class VideoDownloadDialog implements View.OnClickListener, MessageHandlerCallback,CommonSlidingTabStrip.OnTabClickListener {
    private VideoDetailV2Activity activity;
    private VideoDownloadAdapter2 adapter;

    private ListView listView;
    private TextView storageText;
    private TextView videoCountText;
    private TextView audioCountText;
    private TextView downloadAllButton;
    private TextView managerButton;
    private CommonSlidingTabStrip tabStrip;

    /**
     * Read by the download-all click: 2 starts downloads, 1 cancels them and 0 does nothing, since
     * the button is also disabled. Only updateDownloadButton writes it, and the initial value is
     * 2.
     */
    int downloadState = 2;//全部已下载是0，正在下载是1，可下载全部是2
    /**
     * Supplies the id for the size request, and is passed to the adapter and to every
     * VideoDownloadInfo built in startDownloads.
     */
    private VideoInfo videoIdProvider;
    /**
     * setData clears and refills these two lists in place rather than assigning new ones.
     */
    private ArrayList<GetVideoDetailData.VideoDetail.ListBean> videoList;
    private ArrayList<MusicInfo> musicList;
    /**
     * Carries refresh message 0, and runs the posted adapter refreshes and video pause calls.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);
    /**
     * Static, so the dialog outlives this object and is shared by every instance. show() reuses it
     * while it is non-null and this instance has built its views; otherwise show() builds a new one
     * bound to the current instance's views and adapter.
     */
    private static AlertDialog dialog = null;

    /**
     * Only hides the dialog and keeps the static reference, so a later show() on an object that
     * has built its views redisplays the same dialog.
     */
    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Also drops the static reference, so the next show() builds a new dialog through
     * createDialog.
     */
    public static void dismissAndClear() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public static boolean isDialogShowing() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            return true;
        }
        return false;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only message 0, queued by refreshDelayed, is handled.
        if (msg.what == 0) {

            //判断下载状态
            int downloadState = 0;
            // The local state starts at 0 (all done). An item without a file that is still
            // downloading raises it to 1, and the first item that is neither done nor downloading
            // sets 2 and ends the scan. Example: with videos done, downloading and idle, the
            // result is 2; without the idle one it is 1; an empty list gives 0.
            if(adapter.getMode()==0){
                for (GetVideoDetailData.VideoDetail.ListBean model : videoList) {
                    // A video counts as done when the manager returns a non-empty downloaded file
                    // path for its id.
                    if (TextUtils.isEmpty(VideoDownloadManager.getInstance().getDownloadedFilePath(model.videoId))) {
                        //判断是否正在下载
                        if (VideoDownloadManager.getInstance().isVideoDownloading(model.videoId)) {
                            downloadState = 1;
                        } else {
                            downloadState = 2;
                            break;
                        }
                    }
                }
            }else if(adapter.getMode() == 1){
                // Audio follows the same rule. An item counts as done when its file exists or the
                // downloader reports status -3, and as in progress when FileDownloadStatus.isIng
                // accepts its status.
                for (int i=0;i<musicList.size();i++){
                    MusicInfo musicInfo = musicList.get(i);
                    byte status = FileDownloader.getImpl().getStatus(musicInfo.url, FileStorage.getUserAudioFile(musicInfo.url,musicInfo.courseId).getAbsolutePath());
                    if (!FileStorage.getUserAudioFile(musicInfo.url,musicInfo.courseId).exists() && status !=-3) {
                        if(FileDownloadStatus.isIng(status)){
                            downloadState = 1;
                        }else{
                            downloadState = 2;
                            break;
                        }
                    }

                }
            }

            // This call stores the result in the field that the download-all click reads.
            updateDownloadButton(downloadState);

        }
    }

    public VideoDownloadDialog(VideoDetailV2Activity activity
            , VideoInfo videoIdProvider) {
        this.activity = activity;
        this.videoIdProvider = videoIdProvider;
        this.videoList = new ArrayList<>();
        this.musicList = new ArrayList<>();
    }

    /**
     * Replaces both lists and asks for sizes again. The adapter is refreshed only from the size
     * response's posted runnable, not here.
     */
    public void setData(ArrayList<GetVideoDetailData.VideoDetail.ListBean> models, ArrayList<MusicInfo> musicInfos){
        videoList.clear();
        videoList.addAll(models);
        musicList.clear();
        musicList.addAll(musicInfos);
        fetchVideoSizes();
    }

    public void show() {
        // The first call on this object builds the dialog. Later calls redisplay the kept dialog,
        // refresh the list and fetch the sizes again.
        if (EmptyUtils.isEmpty(dialog) || adapter == null) {
            createDialog();
        } else {
            dialog.show();
            adapter.notifyDataSetChanged();
            // Sizes are requested again on every redisplay.
            fetchVideoSizes();
        }
    }

    /**
     * Requests sizes for the provider's id and copies them into videoList by position, so response
     * entry i goes to video i. Extra response entries are ignored, and videos past the end of the
     * response or with a null entry keep their old sizes. A failed or empty response changes
     * nothing.
     */
    private void fetchVideoSizes() {
        GetVideosSizeData getVideosSizeData = new GetVideosSizeData();
        getVideosSizeData.videoId = videoIdProvider.getId();

        RequestApi.getInstance().getVideosSize(getVideosSizeData, new BaseRequest.BaseResponseListener<GetVideosSizeData.VideoSizeResponse>() {
            @Override
            public void onResponse(BaseRequestData request, int status, String message, BaseResponse<GetVideosSizeData.VideoSizeResponse> data) {
                if (data!=null && status == 0 && data.data !=null && data.data.list !=null){
                    for (int i=0;i<videoList.size();i++){
                        if (i<data.data.list.size() &&data.data.list.get(i)!=null) {
                            //赋值size
                            videoList.get(i).videoSize = data.data.list.get(i).size;
                            videoList.get(i).audio.size = (int) data.data.list.get(i).audioSize;
                        }
                    }
                    // The refresh is posted through the handler so that the adapter update runs on
                    // the handler's thread rather than in the response callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the views, the adapter and the dialog, and stores the dialog in the static field. The
     * view and adapter fields stay null until this runs, and methods such as updateDownloadButton,
     * updateStorageText and updateCounts use them.
     */
    public void createDialog() {
        final View view = View.inflate(activity, R.layout.dialog_video_download, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        view.findViewById(R.id.download_close).setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        View shaderTop = view.findViewById(R.id.shadow_top);
        View shaderBottom = view.findViewById(R.id.shadow_bottom);

        // The top shadow fades from a faint tint to fully transparent, and the bottom shadow runs
        // the other way.
        ShaderDrawable back1 = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        ShaderDrawable back2 = new ShaderDrawable(Color.parseColor("#0015213C"), Color.parseColor("#0615213C"), 0);
        shaderTop.setBackgroundDrawable(back1);
        shaderBottom.setBackgroundDrawable(back2);


        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // GradientDrawable takes radii as x,y pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the two top corners are rounded, to 12 dp.
        drawable.setCornerRadii(new float[]{CommonUtils.dpToPx(12), CommonUtils.dpToPx(12),
                CommonUtils.dpToPx(12), CommonUtils.dpToPx(12), 0, 0, 0, 0});
        drawable.setColor(Color.WHITE);
        view.findViewById(R.id.download_root).setBackgroundDrawable(drawable);

        listView = (ListView) view.findViewById(R.id.download_listview);
        storageText = (TextView) view.findViewById(R.id.download_storage);
        videoCountText = (TextView) view.findViewById(R.id.download_video_count);
        audioCountText = (TextView) view.findViewById(R.id.download_audio_count);
        downloadAllButton = (TextView) view.findViewById(R.id.download_all);
        downloadAllButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {


                // Branches on the state last set by updateDownloadButton; state 0 does nothing.
                if(downloadState==2){

                    // Without a network only a toast is shown. On a network type other than 1, the
                    // tip dialog appears when more than 60000 ms have passed since it was last
                    // confirmed; otherwise downloads start at once. Example: confirmed 30 s ago
                    // starts directly, while confirmed 2 min ago asks again.
                    if (!CommonUtils.isNetworkAvailable(MyApplication.getInstance())) {
                        T.showShort(MyApplication.getInstance(), MyApplication.getInstance().getString(R.string.download_no_internet));

                    } else if (Util.getCurrentNetType(MyApplication.getInstance()) != 1
                            && (System.currentTimeMillis() - SharedPrefsStore.getInstance().getLong("last_login", "last_4g_download_notification_time", 0L)) > 60000L) {
                        //非WiFi下载弹窗
                        DownloadTipDialog tipDialog = new DownloadTipDialog(BaseActivity.getCurActivity(),0,null);
                        // Cancelling stores no time and leaves the state at 2, so the next tap
                        // asks again.
                        tipDialog.setListener(new DownloadTipDialog.DownloadTipListener() {
                            @Override
                            public void onConfirm(VideoDownloadInfo info) {
                                startDownloads();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        tipDialog.show();

                    } else {
                        startDownloads();
                    }
                }else if(downloadState ==1){
                    cancelDownloads();
                }

            }
        });

        managerButton = (TextView) view.findViewById(R.id.download_manager);
        managerButton.setOnClickListener(this);

        tabStrip = (CommonSlidingTabStrip) view.findViewById(R.id.download_tab);
        tabStrip.setVisibility(View.VISIBLE);

        view.findViewById(R.id.download_title).setVisibility(View.GONE);

        tabStrip.setIndicatorWidth(CommonUtils.dpToPx(20));
        tabStrip.setIndicatorHeight(CommonUtils.dpToPx(3));
        tabStrip.setIndcatorMargin(0);
        tabStrip.setIndicatorRaidus(CommonUtils.dpToPx(2));
        tabStrip.setIndicatorColor(Color.parseColor("#FFAF0A"));
        tabStrip.setCheckedTextColor(Color.parseColor("#FFAF0A"));
        tabStrip.setUnCheckedTextColor(Color.parseColor("#999999"));
        tabStrip.setTextSize((int)activity.getResources().getDimension(R.dimen.size_17sp));
        tabStrip.setIndicatorColorResource(R.color.selected);
        tabStrip.setUnderlineColorResource(R.color.selected);
        tabStrip.setTabPaddingLeftRight(CommonUtils.dpToPx(15));

        tabStrip.setOnTabClickListener(this);

        // The audio tab is added only if musicList has items when the dialog is built, so setData
        // has to run before the first show() for it to appear. Tab position 0 becomes mode 0 and
        // position 1 becomes mode 1 through onTabClick.
        ArrayList<String> mTabName = new ArrayList<>();
        mTabName.add("视频缓存");
        if(EmptyUtils.isNotEmpty(musicList)){
            mTabName.add("音频缓存");
        }
        tabStrip.setTabName(mTabName);

        adapter = new VideoDownloadAdapter2(videoIdProvider);
        adapter.setCallback(this);
        adapter.setMusicList(musicList);
        listView.setAdapter(adapter);
        adapter.replaceAllItems(videoList);
        // The list is measured after its items are set, because its height sizes the dialog below.
        final int listHeight = CommonUtils.getListViewHeight(listView);

        dialog = builder.create();
        dialog.setCancelable(true);
        // show() comes before setContentView and the window changes, so those act on the window
        // that has already been created.
        dialog.show();
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogTran);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = CommonUtils.getScreenSize()[0];
        int screenHeight = CommonUtils.getScreenSize()[1];
        // The height is the list height plus 152 dp for the fixed parts, capped at the screen
        // height minus the status bar. Example: a 2000 px screen, 80 px status bar, density 3 (152
        // dp = 456 px) and a 1600 px list give 2136 > 2000, so the height becomes 1920.
        if (screenHeight < listHeight + CommonUtils.dpToPx(76 + 36 + 40) + CommonUtils.getStatusBarHeight(activity)) {
            params.height = screenHeight - CommonUtils.getStatusBarHeight(activity);
        } else {
            params.height = listHeight + CommonUtils.dpToPx(76 + 36 + 40);
        }
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        //去除黑色边角
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    }

    /**
     * Adds up the values of both maps and shows the total next to the free external space. Because
     * both maps are merged into one first, a key present in both is counted once, with its audio
     * value. When the total is 0 or less, only the free space is shown.
     */
    public synchronized void updateStorageText(HashMap<String, Long> videosSize, HashMap<String, Long> audioSize) {
        //占用空间是否目前已下载和未来浅在对象的缓存情况
        HashMap<String, Long> map = new HashMap<>();
        //加入视频的空间记录
        map.putAll(videosSize);
        //加入音频的空间记录
        map.putAll(audioSize);

        //计算总的空间占用
        long total = 0;
        Iterator<Map.Entry<String, Long>> it = map.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            total = total + entry.getValue();
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (total > 0) {
            ssb.append("预计占用");
            int start = ssb.length();
            ssb.append(FileStorage.formatSizeShort(total));
            // The span covers only the size text just appended, from start to the current end.
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#FFAF0A")), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append("/");
        }
        ssb.append("剩余空间");
        int start = ssb.length();
        ssb.append(FileStorage.formatSizeShort(FileStorage.getAvailableExternalBytes()));
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#FFAF0A")), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        storageText.setText(ssb);
    }

    /**
     * Removes any pending message 0 first, so a burst of calls leads to one scan. The delayed form
     * waits 200 ms.
     */
    public void refreshDelayed(boolean delayed) {
        handler.removeMessages(0);
        if (delayed) {
            handler.sendEmptyMessageDelayed(0, 200);
        } else {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Stores the state, then sets the text, the enabled flag and the color for the current mode.
     * The disabled color differs between video and audio, and a state outside 0 to 2 leaves the
     * button as it was.
     */
    public void updateDownloadButton(int state) {
        downloadState = state;
        if(adapter.getMode()==0){
            if (downloadState==0) {
                downloadAllButton.setText("下载全部视频");
                downloadAllButton.setEnabled(false);
                downloadAllButton.setTextColor(Color.parseColor("#cccccc"));
            } else if(downloadState ==1){
                downloadAllButton.setText("取消下载");
                downloadAllButton.setEnabled(true);
                downloadAllButton.setTextColor(Color.parseColor("#FFAF0A"));
            }else if(downloadState==2){
                downloadAllButton.setText("下载全部视频");
                downloadAllButton.setEnabled(true);
                downloadAllButton.setTextColor(Color.parseColor("#FFAF0A"));
            }
        }else if(adapter.getMode() ==1){
            if (downloadState==0) {
                downloadAllButton.setText("下载全部音频");
                downloadAllButton.setEnabled(false);
                downloadAllButton.setTextColor(Color.parseColor("#5E15213C"));
            } else if(downloadState ==1){
                downloadAllButton.setText("取消下载");
                downloadAllButton.setEnabled(true);
                downloadAllButton.setTextColor(Color.parseColor("#FFAF0A"));
            }else if(downloadState==2){
                downloadAllButton.setText("下载全部音频");
                downloadAllButton.setEnabled(true);
                downloadAllButton.setTextColor(Color.parseColor("#FFAF0A"));
            }

        }

    }

    /**
     * Switches the adapter to the tapped tab's mode and rescans at once, so the button matches the
     * list now shown.
     */
    @Override
    public void onTabClick(int position) {
        tabStrip.selectTab(position);
        adapter.setMode(position);
        refreshDelayed(false);
    }

    @SensorsDataInstrumented
    @Override
    public void onClick(View v) {
        // Only the manager button is registered with this listener, so that is the only case.
        switch (v.getId()) {
            case R.id.download_manager:
                //跳转下载管理
                DownLoadedManagerActivity.startDownLoadedManagerActivity(activity);
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }


    /**
     * 按钮交互
     */
    private void cancelDownloads() {

        // Each downloading video's pause is posted to the handler as its own runnable, while audio
        // tasks are paused directly.
        if(adapter.getMode() ==0 ){
            for (final GetVideoDetailData.VideoDetail.ListBean model : videoList) {
                //判断是否正在下载
                if (VideoDownloadManager.getInstance().isVideoDownloading(model.videoId)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            VideoDownloadManager.getInstance().pauseDownload(model.videoId);
                        }
                    });

                }
            }
        }else if(adapter.getMode() ==1){
            int taskId = 0;
            for (int i=0;i<musicList.size();i++){
                MusicInfo musicInfo = musicList.get(i);
                // The id is built from the url and the target path and looked up in
                // MusicDownloadManager's task map; items with no entry there are skipped.
                taskId = FileDownloadUtils.generateId(musicInfo.url, FileStorage.getUserAudioFile(musicInfo.url,musicInfo.courseId).getAbsolutePath());
                BaseDownloadTask task = MusicDownloadManager.getInstance().downloadTasks.get(taskId);
                if( EmptyUtils.isNotEmpty(task)){
                    task.pause();

                }

            }
        }
        // The button returns to state 2 at once, without waiting for the pauses; a later refresh
        // can rescan.
        updateDownloadButton(2);


    }

    /**
     * Gathers the items that have no file and are not already downloading, then starts them. When
     * more than 10 are pending, CacheTipsDialog asks first. Example: 12 missing videos show the
     * prompt, while 10 start at once.
     */
    private void startDownloads() {

        if(adapter.getMode() ==0){

            final ArrayList<VideoDownloadInfo> needDownload = new ArrayList<>();
            final ArrayList<VideoDownloadInfo> allInfos = new ArrayList<>();
            for (GetVideoDetailData.VideoDetail.ListBean model : videoList) {
                // An info is built for every video; allInfos keeps all of them and goes along with
                // each start call, while needDownload keeps only the missing ones.
                VideoDownloadInfo info = VideoDownloadInfo.createDownloadInfo(model, videoIdProvider, "LD");

                if (TextUtils.isEmpty(VideoDownloadManager.getInstance().getDownloadedFilePath(model.videoId))) {
                    //判断是否正在下载
                    if (!VideoDownloadManager.getInstance().isVideoDownloading(model.videoId)) {
                        needDownload.add(info);
                    }
                }
                allInfos.add(info);
            }
            // Cancelling this prompt does nothing, so the button stays at 2.
            if (needDownload.size() > 10) {
                CacheTipsDialog tipsDialog = new CacheTipsDialog(activity, needDownload.size());
                tipsDialog.setCallback(new CacheTipsDialog.CacheCallback() {
                    @Override
                    public void onConfirm() {
                        for (VideoDownloadInfo info : needDownload) {
                            VideoDownloadManager.getInstance().startDownload(info, allInfos);
                        }
                        adapter.notifyDataSetChanged();
                        updateDownloadButton(1);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                tipsDialog.show();
            } else {
                for (VideoDownloadInfo info : needDownload) {
                    VideoDownloadManager.getInstance().startDownload(info, allInfos);
                }
                adapter.notifyDataSetChanged();
                updateDownloadButton(1);
            }
        }else if(adapter.getMode()==1){

            final ArrayList<MusicInfo> needDownload = new ArrayList<>();
            for (MusicInfo info:musicList){

                int taskId = FileDownloadUtils.generateId(info.url, FileStorage.getUserAudioFile(info.url,info.courseId).getAbsolutePath());
                byte status = FileDownloader.getImpl().getStatus(taskId, FileStorage.getUserAudioFile(info.url,info.courseId).getAbsolutePath());
                // 跳过已在排队、已开始、已连接或正在下载的任务
                if (status != FileDownloadStatus.pending
                        && status != FileDownloadStatus.started
                        && status != FileDownloadStatus.connected
                        && status != FileDownloadStatus.progress
                        ){

                    // Of the remaining items, one is queued when neither the final file nor its
                    // temp file exists, or when only the temp file exists and the status is not
                    // completed. Each queued item's size is recorded in the activity's
                    // audioDownloadingInfos under its task id as a string.
                    if(!FileStorage.getUserAudioFile(info.url,info.courseId).exists() &&
                            !new File(FileDownloadUtils.getTempPath(FileStorage.getUserAudioFile(info.url,info.courseId).getAbsolutePath())).exists()){
                        needDownload.add(info);
                        taskId = FileDownloadUtils.generateId(info.url, FileStorage.getUserAudioFile(info.url,info.courseId).getAbsolutePath());
                        activity.audioDownloadingInfos.put(String.valueOf(taskId),new Long(info.size));
                    }else if (!FileStorage.getUserAudioFile(info.url,info.courseId).exists()) {
                        if (status != FileDownloadStatus.completed) {
                            needDownload.add(info);
                            taskId = FileDownloadUtils.generateId(info.url, FileStorage.getUserAudioFile(info.url, info.courseId).getAbsolutePath());
                            activity.audioDownloadingInfos.put(String.valueOf(taskId), new Long(info.size));
                        }
                    }
                }
            }
            if (needDownload.size() > 10) {
                CacheTipsDialog tipsDialog = new CacheTipsDialog(activity, needDownload.size());
                tipsDialog.setCallback(new CacheTipsDialog.CacheCallback() {
                    @Override
                    public void onConfirm() {

                        // The activity is told about the recorded sizes only after the batch has
                        // started.
                        MusicDownloadManager.getInstance().startDownloadBatch(needDownload,musicList);
                        updateDownloadButton(1);
                        activity.onDownloadingInfosUpdate();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                tipsDialog.show();
            } else {

                MusicDownloadManager.getInstance().startDownloadBatch(needDownload,musicList);
                updateDownloadButton(1);
                activity.onDownloadingInfosUpdate();
            }
        }

    }

    /**
     * Does nothing until createDialog has made the adapter.
     */
    public synchronized void notifyAdapter(){
        if (adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Forwards the task only while the audio list is shown and the adapter exists.
     */
    public synchronized void onDownloadProgress(BaseDownloadTask task) {
        if(adapter!=null && adapter.getMode()==1){
            adapter.onTaskStatus(task);
        }
    }

    /**
     * Each count label is shown only when its count is above zero; zero or a negative count hides
     * it. The audio count comes first.
     */
    public synchronized void updateCounts(int audioSize, int videoSize) {
        if (audioSize>0){
            audioCountText.setVisibility(View.VISIBLE);
            audioCountText.setText(String.valueOf(audioSize));
        }else{
            audioCountText.setVisibility(View.GONE);
        }
        if (videoSize >0){
            videoCountText.setVisibility(View.VISIBLE);
            videoCountText.setText(String.valueOf(videoSize));
        }else{
            videoCountText.setVisibility(View.GONE);
        }

    }

    /**
     * Returns early before createDialog. Unlike onTabClick, it changes only the button text, not
     * its enabled state or color, and starts no rescan.
     */
    public void onTabChanged(int index) {
        if(tabStrip==null || adapter == null){
            return;
        }
        tabStrip.selectTab(index);
        adapter.setMode(index);
        if (index ==0){

            downloadAllButton.setText("下载全部视频");
        }else if(index ==1){

            downloadAllButton.setText("下载全部音频");
        }

    }

    /**
     * Copies the listed fields from a detail model; type is always set to 5, whatever the model
     * holds.
     */
    public static class VideoInfo {
        private long id;
        private String title;
        private int type;
        private String shareTitle;
        private String coverUrl; //封面
        private String shareDesc;
        private String topUrl;
        public boolean hasBought; //是否已购买

        public VideoInfo(GetVideoDetailData.VideoDetail model) {
            this.id = model.id;
            this.title = model.title;
            this.type = 5;
            this.shareTitle = model.shareTitle;
            this.coverUrl = model.coverUrl;
            this.shareDesc = model.shareDesc;
            this.topUrl = model.topUrl;
            this.hasBought = model.hasBought;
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

        public String getCoverUrl() {
            return coverUrl;
        }

        public String getShareDesc() {
            return shareDesc;
        }

        public String getTopUrl() {
            return topUrl;
        }
    }

}
