/*
 * Shows downloaded audio and video grouped into one row per album, with a header entry for
 * downloads still in progress, a storage bar and an edit mode for deleting albums in batches.
 * reloadInBackground runs loadDownloadData in a BackgroundTask. That method rebuilds
 * downloadBeans, beanByAlbumId and downloadingKeys from the DAOs and download managers, posts one
 * album metadata request and sends message 1005 to mHandler. onDataDone later copies metadata
 * titles and covers onto the beans and hands the list to the adapter. Video state callbacks, audio
 * task updates and two broadcasts keep downloadingKeys current and can trigger a reload; reads and
 * writes of the shared collections take the DownLoadedManagerActivity class lock.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.DownloadedAlbumAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.bean.DownLoadManagerBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.database.AudioDownloadDao;
import com.welrovex.danke.database.VideoDownloadDao;
import com.welrovex.danke.global.NetStorageDialog;
import com.welrovex.danke.manager.BaseDownloadManager;
import com.welrovex.danke.manager.MusicDownloadManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetDownloadMetaData;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.ObjectStore;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 已下载完成的管理页
 */
public class DownLoadedManagerActivity extends BaseLoadListActivity implements View.OnClickListener, MusicDownloadManager.DownloadUpdateListener, BaseDownloadManager.DownloadStateListener, SupportBroadcastReceiver.ReceiverCallback {

    private LinearLayout titleLeft;
    private TextView titleRight;

    private LinearLayout downloadingRoot;
    private TextView downloadCountView;

    private RelativeLayout editRoot;
    private TextView selectAllView;
    private TextView removeView;

    private DownloadedAlbumAdapter adapter;

    /**
     * Whether the select-all button currently offers to cancel; onClick, onSelectAll and
     * onDisSelectAll keep it in step with the label text, and toggling edit mode from the title
     * resets it.
     */
    private boolean allSelected = false;
    /**
     * Index 1 is 46 dp while the bottom edit bar is visible and 0 otherwise; getMinMargins returns
     * this same array instance, so later reads see the current value.
     */
    private final int[] minMargins = new int[]{0, 0};

    private FrameLayout storageLayout;
    private ProgressBar storageProgress;
    private TextView storageText;
    private FrameLayout emptyContainer;

    private EmptyView emptyView;

    //用来存储已下载完成的资源
    private final ArrayList<DownLoadManagerBean> downloadBeans = new ArrayList<DownLoadManagerBean>();
    /**
     * Maps album id to its row bean while tracks and videos are grouped, and later matches
     * metadata entries by id; it is cleared and refilled together with downloadBeans on every
     * load.
     */
    private final HashMap<Long, DownLoadManagerBean> beanByAlbumId = new HashMap<>();

    //用来存储正在下载的资源
    private final HashSet<String> downloadingKeys = new HashSet<>();

    /**
     * Holds the last metadata response, or the copy loaded from ObjectStore when the request
     * fails; it may be null, and then onDataDone keeps the titles taken from local records.
     */
    private GetDownloadMetaData.DownloadMetaData downloadMetaData;


    /**
     * Starts the screen with a plain intent and no extras, since the content comes from local
     * download records.
     */
    public static void startDownLoadedManagerActivity(Context context) {
        Intent intent = new Intent(context, DownLoadedManagerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_manager);
        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        titleLeft.setOnClickListener(this);
        titleRight = (TextView) findViewById(R.id.title_right);
        titleRight.setOnClickListener(this);

        editRoot = (RelativeLayout) findViewById(R.id.ad_rl_edit_root);
        selectAllView = (TextView) findViewById(R.id.ad_tv_select_all);
        removeView = (TextView) findViewById(R.id.ad_tv_remove);
        selectAllView.setOnClickListener(this);
        removeView.setOnClickListener(this);

        storageLayout = (FrameLayout) findViewById(R.id.ad_fl_storage);
        storageProgress = (ProgressBar) findViewById(R.id.ad_progress_storage);
        storageText = (TextView) findViewById(R.id.ad_tv_storage);

        // listView has to exist before the header is added and the adapter is set; the header goes
        // in before setAdapter.
        initListView();

        //头部增加正在缓存的资源入口
        addDownloadingHeader();

        setLoadingView();
        adapter = new DownloadedAlbumAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the header added in addDownloadingHeader. Subtracting the
                // header count and bounds-checking drops taps on the header.
                int index = position - listView.getHeaderViewsCount();
                if (index >= 0 && index <= adapter.getCount() - 1) {
                    DownLoadManagerBean currentBean = adapter.getItem(index);

                    // In select mode a tap toggles the album's check. If the tap checks the album
                    // and every album is now checked, the label switches to its cancel form; any
                    // uncheck switches it back. Outside select mode the tap opens the album
                    // detail.
                    if (adapter.selectMode) {
                        currentBean.isChecked = !currentBean.isChecked;
                        adapter.notifyDataSetChanged();
                        if (currentBean.isChecked) {
                            boolean selectAll = true;
                            for (DownLoadManagerBean item : adapter.getItems()) {
                                if (!item.isChecked) {
                                    selectAll = false;
                                    break;
                                }
                            }
                            if (selectAll) {
                                onSelectAll();
                            }
                        } else {
                            onDisSelectAll();
                        }
                    } else {
                        // The detail screen receives the album id, tab type and title of the
                        // tapped row.
                        DownLoadedActivity.startDownLoadedActivityActivity(DownLoadedManagerActivity.this, currentBean.albumId, currentBean.tabType, currentBean.albumTitle);
                    }
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });


        //加载已下载数据
        reloadInBackground();

        // The empty view wraps emptyContainer; updateEmptyState switches its state once data has
        // been handed to the adapter.
        emptyView = new EmptyView(this);
        emptyView.emptyType = 8;
        emptyContainer = (FrameLayout) findViewById(R.id.ad_fl_empty);
        emptyView.wrapView(emptyContainer);

        //注册下载状态监听及广播
        VideoDownloadManager.getInstance().addStateListener(this);
        // The managers and the receiver are detached again in onDestroy, pairing each registration
        // made here.
        MusicDownloadManager.getInstance().addListener(this);
        registerRefreshReceiver();
    }


    private void registerRefreshReceiver() {
        // The receiver is created once and reused. The registration made here is undone by
        // unregisterRefreshReceiver in onDestroy.
        if (receiver == null) {
            receiver = new SupportBroadcastReceiver();
        }
        receiver.setCallback(this);
        // Both actions share one filter and are told apart in onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.downloadmanagerrefresh");
        intentFilter.addAction("com.welrovex.danke.downloadmanagerremove");
        registerReceiver(receiver, intentFilter);
    }

    private void unregisterRefreshReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Inflates the downloading entry and gives it a rounded light background with a thin border.
     * It keeps references to the root and the count view, which onDownloadingInfosUpdate and
     * onUpdateEdit change later.
     */
    private void addDownloadingHeader() {
        View headerView = View.inflate(this, R.layout.downloaded_top_header, null);
        downloadingRoot = (LinearLayout) headerView.findViewById(R.id.adm_downloading_root);
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#F5F5F5", 4f);
        drawable.setStroke(CommonUtils.dpToPx(0.5f), Color.parseColor("#EEEEEE"));
        ViewCompat.setBackground(downloadingRoot, drawable);
        downloadingRoot.setOnClickListener(this);
        downloadCountView = (TextView) headerView.findViewById(R.id.adm_download_count);
        listView.addHeaderView(headerView);
    }

    /**
     * Runs loadDownloadData inside doInBackground while holding the class lock. onDataDone,
     * onDownloadingInfosUpdate and updateDownloadingKey take the same lock, so none of them reads
     * the collections while they are half rebuilt.
     */
    private void reloadInBackground() {
        new com.common.async.task.BackgroundTask() {
            @Override
            protected Object doInBackground() {
                synchronized (DownLoadedManagerActivity.class) {
                    loadDownloadData();
                    return null;
                }
            }
        }.execute();
    }


    //-----------------复杂的数据遍历逻辑----------------------------

    /**
     * 获取下载列表，并请求专辑元数据
     */
    private void loadDownloadData() {
        // Clearing all three collections first makes every reload start from nothing, so repeated
        // refreshes neither duplicate rows nor keep stale keys.
        if (EmptyUtils.isNotEmpty(downloadBeans)) downloadBeans.clear();
        if (EmptyUtils.isNotEmpty(beanByAlbumId)) beanByAlbumId.clear();
        if (EmptyUtils.isNotEmpty(downloadingKeys)) downloadingKeys.clear();

        // Pending audio is keyed by the id FileDownloadUtils.generateId derives from the url and
        // the target file path. update derives keys the same way, so its add and remove calls hit
        // the same strings.
        ArrayList<MusicInfo> waitDlAudioDownloads = AudioDownloadDao.getInstance().getPrestartList();
        if (EmptyUtils.isNotEmpty(waitDlAudioDownloads)) {
            for (int i = 0; i < waitDlAudioDownloads.size(); i++) {
                MusicInfo musicInfo = waitDlAudioDownloads.get(i);
                int downloadKey = com.liulishuo.filedownloader.util.FileDownloadUtils.generateId(musicInfo.url, FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).getAbsolutePath());
                downloadingKeys.add(String.valueOf(downloadKey));
            }
        }

        // Active videos are keyed by video id. Both kinds share one set, and its size is the
        // number shown on the header.
        ArrayList<VideoDownloadInfo> activeDownloadList = VideoDownloadManager.getInstance().getActiveDownloads();
        if (EmptyUtils.isNotEmpty(activeDownloadList)) {
            for (int i = 0; i < activeDownloadList.size(); i++) {
                VideoDownloadInfo downloadInfo = activeDownloadList.get(i);
                downloadingKeys.add(downloadInfo.getVideoId());
            }
        }


        // Completed tracks are grouped by albumId. The first track of an album creates the bean;
        // later tracks are appended and the bean keeps the largest start time. Example: tracks
        // with times 100 and 300 in album 7 give one bean with time 300 and two musicInfos.
        ArrayList<MusicInfo> downloadedAudios = AudioDownloadDao.getInstance().getCompletedList();
        if (EmptyUtils.isNotEmpty(downloadedAudios)) {
            for (int i = 0; i < downloadedAudios.size(); i++) {
                MusicInfo musicInfo = downloadedAudios.get(i);
                DownLoadManagerBean bean = beanByAlbumId.get(musicInfo.albumId);
                if (EmptyUtils.isEmpty(bean)) {
                    bean = new DownLoadManagerBean();
                    bean.albumTitle = musicInfo.albumTitle;
                    bean.albumId = musicInfo.albumId;
                    bean.albumType = musicInfo.albumType;
                    bean.startDownloadTime = musicInfo.startDownloadTime;
                    bean.musicInfos.add(musicInfo);
                    beanByAlbumId.put(musicInfo.albumId, bean);
                    downloadBeans.add(bean);
                } else {
                    bean.startDownloadTime = Math.max(bean.startDownloadTime, musicInfo.startDownloadTime);
                    bean.musicInfos.add(musicInfo);
                }

            }
        }

        // Videos join the same map, so an album with both tracks and videos becomes one bean. In
        // that case the title and albumType set from the audio stay, and only the time and the
        // video list change.
        ArrayList<VideoDownloadInfo> downloadedVideos = VideoDownloadManager.getInstance().getDownloadedList();
        if (EmptyUtils.isNotEmpty(downloadedVideos)) {
            for (int i = 0; i < downloadedVideos.size(); i++) {
                VideoDownloadInfo videoDownloadInfo = downloadedVideos.get(i);
                DownLoadManagerBean bean = beanByAlbumId.get(videoDownloadInfo.getAlbumId());
                if (EmptyUtils.isEmpty(bean)) {
                    bean = new DownLoadManagerBean();
                    bean.albumTitle = videoDownloadInfo.getAlbumTitle();
                    bean.albumId = videoDownloadInfo.getAlbumId();
                    bean.startDownloadTime = videoDownloadInfo.getDownloadTime();
                    // Video album type 5 maps to VIDEO, 10 maps to LAOYU, and any other value
                    // gives an empty string.
                    bean.albumType = videoDownloadInfo.getAlbumType() == 5 ? "VIDEO" :
                            videoDownloadInfo.getAlbumType() == 10 ? "LAOYU" : "";
                    bean.videoDownloadInfos.add(videoDownloadInfo);
                    beanByAlbumId.put(videoDownloadInfo.getAlbumId(), bean);
                    downloadBeans.add(bean);
                } else {
                    bean.startDownloadTime = Math.max(bean.startDownloadTime, videoDownloadInfo.getDownloadTime());
                    bean.videoDownloadInfos.add(videoDownloadInfo);
                }
            }
        }


        if (EmptyUtils.isNotEmpty(downloadBeans)) {
            //进行排序
            Collections.sort(downloadBeans, new Comparator<DownLoadManagerBean>() {
                @Override
                public int compare(DownLoadManagerBean item, DownLoadManagerBean other) {
                    // Sorts newest first: a larger startDownloadTime returns -1 and moves ahead.
                    // Times 100, 300, 200 end up ordered 300, 200, 100.
                    if (other.startDownloadTime < item.startDownloadTime) {
                        return -1;
                    } else if (other.startDownloadTime == item.startDownloadTime) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });

            //data meta data
            GetDownloadMetaData getDownloadMetaData = new GetDownloadMetaData();
            for (int i = 0; i < downloadBeans.size(); i++) {
                DownLoadManagerBean item = downloadBeans.get(i);
                // totalSize and generateCacheCount run for each bean here, in the background task,
                // before the list reaches the adapter.
                item.totalSize();
                item.generateCacheCount();


                GetDownloadMetaData.DownloadMetaRequest request = new GetDownloadMetaData.DownloadMetaRequest();
                request.id = item.albumId;
                // The type is VIDEO when albumType equals VIDEO ignoring case, BOOK when it
                // contains BOOK (case-sensitive), otherwise ALBUM. For example, LAOYU and an empty
                // type both go out as ALBUM.
                request.type = "VIDEO".equalsIgnoreCase(item.albumType) ? "VIDEO" :
                        item.albumType.contains("BOOK") ? "BOOK" : "ALBUM";
                getDownloadMetaData.list.add(request);
            }

            // Parameters are built once after every album has been added, so a single request
            // covers all downloaded albums.
            getDownloadMetaData.toParams();
            addJsonRequest(RequestApi.getInstance().postDownloadMeta(getDownloadMetaData, new BaseRequest.BaseResponseListener<GetDownloadMetaData.DownloadMetaData>() {
                @Override
                public void onResponse(BaseRequestData request, int errCode, String errorMsg, BaseResponse<GetDownloadMetaData.DownloadMetaData> response) {
                    // On success the response is saved under the downloadMetaData key. On any
                    // nonzero errCode the last saved copy is loaded instead, so earlier titles and
                    // covers can still be applied. Both branches then send message 1005.
                    if (errCode == 0) {
                        downloadMetaData = response.data;
                        ObjectStore.saveObject(downloadMetaData, "downloadMetaData");
                    } else {
                        downloadMetaData = (GetDownloadMetaData.DownloadMetaData) ObjectStore.loadObject("downloadMetaData");
                    }
                    mHandler.sendEmptyMessage(1005);
                }
            }));

        } else {
            // With nothing downloaded no request is made, but the same message is still sent, so
            // the handler is signaled on both paths.
            mHandler.sendEmptyMessage(1005);
        }


    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        synchronized (DownLoadedManagerActivity.class) {
            // Metadata overwrites the title and sets the cover only for ids that match a local
            // bean; entries for albums no longer on the device are ignored.
            if (EmptyUtils.isNotEmpty(downloadMetaData) && EmptyUtils.isNotEmpty(downloadMetaData.list)) {
                for (int i = 0; i < downloadMetaData.list.size(); i++) {
                    GetDownloadMetaData.DownloadMetaData.DownloadMetaBean metaBean = downloadMetaData.list.get(i);
                    DownLoadManagerBean bean = beanByAlbumId.get(metaBean.id);
                    if (EmptyUtils.isNotEmpty(bean)) {
                        bean.albumTitle = metaBean.title;
                        bean.albumCover = metaBean.image;
                    }
                }
            }

            // The adapter receives the rebuilt list while the lock is still held.
            adapter.replaceAllItems(downloadBeans);
        }
        // These run after the list is set, because updateEmptyState decides by reading the
        // adapter's items.
        updateEmptyState();

        //更新下载数量
        onDownloadingInfosUpdate();

        updateStorageInfo();
    }

    /**
     * 正在下载中的资源更新
     */
    public void onDownloadingInfosUpdate() {
        // The key count is read under the lock; the view changes happen outside it.
        int keyCount;
        synchronized (DownLoadedManagerActivity.class) {
            keyCount = downloadingKeys.size();
        }
        if (keyCount > 0) {
            downloadCountView.setText(String.valueOf(keyCount));
            downloadCountView.setVisibility(View.VISIBLE);
            downloadingRoot.setVisibility(View.VISIBLE);
        } else {
            // With no active keys the header stays visible, without a number, while unfinished
            // audio records exist or the video manager's completed list is not empty. The header
            // is hidden only when both checks come up empty.
            if (AudioDownloadDao.getInstance().countUnfinished() > 0 || EmptyUtils.isNotEmpty(VideoDownloadManager.getInstance().getCompletedList())) {
                downloadCountView.setVisibility(View.GONE);
                downloadingRoot.setVisibility(View.VISIBLE);
            } else {
                downloadingRoot.setVisibility(View.GONE);
            }
        }
        updateEmptyViewMargin();
    }

    /**
     * 空视图显示时，根据下载入口是否可见调整顶部边距
     */
    private void updateEmptyViewMargin() {
        // Acts only in empty state 5, which updateEmptyState sets for an empty list. The empty
        // container is pushed below the visible header by the header's height; in any other state
        // the margin is left as it is.
        if (emptyView.state == 5) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) emptyContainer.getLayoutParams();
            if (downloadingRoot.isShown()) {
                lp.topMargin = downloadingRoot.getHeight();
            } else {
                lp.topMargin = 0;
            }
            emptyContainer.setLayoutParams(lp);
        }
    }

    /**
     * 根据列表是否为空切换编辑按钮和空视图状态
     */
    private void updateEmptyState() {
        // An empty list hides the edit button and forces edit mode off before the empty view
        // shows, so select mode cannot stay on with nothing to select.
        if (EmptyUtils.isEmpty(adapter.getItems())) {
            titleRight.setVisibility(View.GONE);
            onUpdateEdit(false);
            emptyView.setState(5);
            updateEmptyViewMargin();
        } else {
            titleRight.setVisibility(View.VISIBLE);
            emptyView.setState(2);
        }
    }

    private void updateStorageInfo() {
        // The percentage is (total - free) * 100 / total in long math, multiplied before dividing
        // to keep precision. With 64 GB total and 16 GB free it is 48 * 100 / 64 = 75.
        long free = FileStorage.getAvailableExternalBytes();
        long total = FileStorage.getTotalExternalBytes();
        long totalUsed = total - free;

        int percent = (int) ((totalUsed) * 100 / total);
        storageProgress.setProgress(percent);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // The text reads total size, a slash, then free size, each formatted by
        // Formatter.formatFileSize.
        stringBuilder.append("总空间");
        stringBuilder.append(Formatter.formatFileSize(this, total));
        stringBuilder.append("/");
        stringBuilder.append("剩余");
        stringBuilder.append(Formatter.formatFileSize(this, free));
        storageText.setText(stringBuilder);
    }

    /**
     * Unchecks every album and redraws; the caller updates the label and allSelected.
     */
    public void disSelectAll() {
        for (int i = 0; i < adapter.getCount(); i++) {
            DownLoadManagerBean downLoadManagerBean = (DownLoadManagerBean) adapter.getItem(i);
            downLoadManagerBean.isChecked = false;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks every album and redraws; the caller updates the label and allSelected.
     */
    public void selectAll() {
        for (int i = 0; i < adapter.getCount(); i++) {
            DownLoadManagerBean downLoadManagerBean = (DownLoadManagerBean) adapter.getItem(i);
            downLoadManagerBean.isChecked = true;
        }
        adapter.notifyDataSetChanged();
    }

    //移除选中下载的资源
    public void remove() {
        // Starts one RemoveDownloadTask per checked album. Each task removes its own bean from the
        // adapter when it finishes, so rows disappear as their tasks complete.
        for (int i = 0; i < adapter.getCount(); i++) {
            DownLoadManagerBean downLoadManagerBean = adapter.getItem(i);
            if (downLoadManagerBean.isChecked) {
                new RemoveDownloadTask(downLoadManagerBean, adapter, this).execute();
            }
        }
    }


    /**
     * Stops at the first checked album. The delete dialog is shown only when this returns true.
     */
    public boolean haveRemove() {
        boolean haveRemove = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            DownLoadManagerBean downLoadManagerBean = (DownLoadManagerBean) adapter.getItem(i);
            if (downLoadManagerBean.isChecked) {
                haveRemove = true;
                break;
            }
        }
        return haveRemove;
    }


    /**
     * Leaving select mode unchecks every album first, so no stale checks show next time. The flag
     * is then flipped, and onUpdateEdit updates the title, edit bar and header to match.
     */
    public void updateEditMode() {
        if (adapter.selectMode) {
            for (int i = 0; i < adapter.getCount(); i++) {
                DownLoadManagerBean downLoadManagerBean = (DownLoadManagerBean) adapter.getItem(i);
                downLoadManagerBean.isChecked = false;
            }
        }
        adapter.selectMode = !adapter.selectMode;
        adapter.notifyDataSetChanged();
        onUpdateEdit(adapter.selectMode);
    }

    /**
     * Called after a deletion. It leaves select mode only when that mode is on, because calling
     * updateEditMode while it is off would switch it on.
     */
    public void removeUpdateEditMode() {
        if (!adapter.selectMode) return;
        updateEditMode();
    }


    /**
     * Edit mode shows the edit bar and hides the storage bar. It also dims and disables the
     * downloading entry so it cannot be opened during selection, and sets index 1 of minMargins to
     * 46 dp. layoutPlayWindow runs after each change.
     */
    public void onUpdateEdit(boolean editMode) {
        if (editMode) {
            titleRight.setText("取消");
            editRoot.setVisibility(View.VISIBLE);
            minMargins[1] = CommonUtils.dpToPx(46);
            storageLayout.setVisibility(View.GONE);
            downloadingRoot.setAlpha(0.5f);
            downloadingRoot.setEnabled(false);
        } else {
            titleRight.setText("编辑");
            editRoot.setVisibility(View.GONE);
            minMargins[1] = 0;
            storageLayout.setVisibility(View.VISIBLE);
            downloadingRoot.setAlpha(1f);
            downloadingRoot.setEnabled(true);
        }
        layoutPlayWindow();
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.title_right:
                // The select-all flag and label are reset before edit mode is toggled either way.
                allSelected = false;
                selectAllView.setText("全部选中");
                updateEditMode();
                break;
            case R.id.ad_tv_remove:
                // Deletion asks for confirmation through NetStorageDialog and runs remove only on
                // confirm; cancel does nothing.
                if (haveRemove()) {
                    NetStorageDialog dialog = new NetStorageDialog(this);
                    dialog.setCallback(new NetStorageDialog.DeleteCallback() {
                        @Override
                        public void onConfirm() {
                            remove();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.ad_tv_select_all:
                // allSelected decides whether this tap checks or unchecks everything, and the
                // label flips to offer the opposite action.
                if (allSelected) {
                    allSelected = false;
                    selectAllView.setText("全部选中");
                    disSelectAll();
                } else {
                    allSelected = true;
                    selectAllView.setText("取消全选");
                    selectAll();
                }
                break;
            case R.id.adm_downloading_root:
                DownLoadingManagerActivity.startDownLoadingManagerActivity(this);
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }


    /**
     * Called from item taps when the last unchecked album gets checked; the label changes only if
     * it was not already in the selected form.
     */
    public void onSelectAll() {
        if (!allSelected) {
            allSelected = true;
            selectAllView.setText("取消全选");
        }
    }

    /**
     * Called when a tap unchecks an album; the label resets only if it showed the selected form.
     */
    public void onDisSelectAll() {
        if (allSelected) {
            allSelected = false;
            selectAllView.setText("全部选中");
        }
    }

    @Override
    public int[] getMinMargins() {
        return minMargins;
    }


    /**
     * Deletes one album in two phases. Audio records and files go in doInBackground under the
     * RemoveDownloadTask class lock; video files and records go in onDeleteFinished, after which
     * the bean leaves the adapter. The activity is held weakly, and the follow-up view updates are
     * skipped once it is no longer referenced.
     */
    private static class RemoveDownloadTask extends com.common.async.task.BackgroundTask {
        private final DownLoadManagerBean bean;
        private final DownloadedAlbumAdapter adapter;
        private final WeakReference<DownLoadedManagerActivity> activityRef;

        @Override
        protected Object doInBackground() {
            return deleteDownloadFiles();
        }

        @Override
        protected void onPostExecute(Object o) {
            // Hands the result to onDeleteFinished; deleteDownloadFiles always returns null.
            onDeleteFinished((Void) o);
        }

        public RemoveDownloadTask(DownLoadManagerBean bean, DownloadedAlbumAdapter adapter, DownLoadedManagerActivity activity) {
            this.bean = bean;
            this.adapter = adapter;
            this.activityRef = new WeakReference<>(activity);
        }



        protected Void deleteDownloadFiles() {
            synchronized (RemoveDownloadTask.class) {
                ArrayList<MusicInfo> musicInfos = bean.musicInfos;

                if (EmptyUtils.isNotEmpty(musicInfos)) {
                    for (int i = 0; i < musicInfos.size(); i++) {
                        MusicInfo musicInfo = musicInfos.get(i);

                        // Each track's database rows are deleted by course id first, then its file
                        // if it exists.
                        AudioDownloadDao.getInstance().deleteByCourse(musicInfo.courseId);
                        File file = FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId);
                        if (file.exists()) {
                            file.delete();
                        }

                        // Only when playback is from a downloaded file with this course id are the
                        // queue and position read and replayed. setPreparingLocked receives true
                        // when nothing is playing and false while audio plays.
                        if (AudioServiceClient.isPlayingDownloadedFile()) {
                            if (AudioServiceClient.getCurrentId() == musicInfo.courseId) {
                                //先保存好当前播放列表，然后重新装载此列表
                                ArrayList<MusicInfo> list = AudioServiceClient.getMusicInfoList();
                                int position = AudioServiceClient.getQueuePosition();
                                AudioServiceClient.setPreparingLocked(!AudioServiceClient.isPlaying());
                                AudioServiceClient.playList(list, position);
                            }
                        }

                    }
                }
                return null;
            }

        }

        protected void onDeleteFinished(Void v) {
            super.onPostExecute(v);
            ArrayList<VideoDownloadInfo> videoDownloadInfos = bean.videoDownloadInfos;
            if (EmptyUtils.isNotEmpty(videoDownloadInfos)) {
                for (int i = 0; i < videoDownloadInfos.size(); i++) {
                    VideoDownloadInfo videoDownloadInfo = videoDownloadInfos.get(i);

                    // The file is deleted only when the DAO count for this video and quality is at
                    // most 1, so a file still counted for another record stays on disk. The record
                    // and the manager entry are removed in every case.
                    int count = VideoDownloadDao.getInstance().queryByVideoAndQuality(videoDownloadInfo.getVideoId(), videoDownloadInfo.getQuality());
                    if (count <= 1) {
                        File file = new File(videoDownloadInfo.getFilePath());
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    VideoDownloadDao.getInstance().deleteByVideoId(videoDownloadInfo.getVideoId());
                    VideoDownloadManager.getInstance().removeDownloadedVideo(videoDownloadInfo.getVideoId());
                }
            }

            // The adapter row is removed even when the activity is gone, since the task holds the
            // adapter strongly.
            adapter.removeItem(bean);
            if (EmptyUtils.isNotEmpty(activityRef.get())) {
                DownLoadedManagerActivity activity = activityRef.get();
                // After the removal the screen leaves select mode, updates its empty state and
                // refreshes the storage text.
                activity.removeUpdateEditMode();
                activity.updateEmptyState();
                activity.updateStorageInfo();
            }
        }
    }




    //-----------------复杂的数据遍历逻辑----------------------------


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the video state listener, the audio listener and the receiver that onCreate
        // registered.
        VideoDownloadManager.getInstance().removeStateListener(this);
        MusicDownloadManager.getInstance().removeListener(this);
        unregisterRefreshReceiver();
    }



    /**
     * With inLooper the reload is posted to mHandler with a 300 ms delay; otherwise it starts at
     * once. Download callbacks pass true and the refresh broadcast passes false.
     */
    public void refreshList(boolean inLooper) {
        if (inLooper) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadInBackground();
                }
            }, 300);
        } else {
            reloadInBackground();
        }
    }


    //---------------downloading---------------------------------------

    private SupportBroadcastReceiver receiver;

    /**
     * Every change to downloadingKeys takes the class lock shared with loadDownloadData; removing
     * a key that is absent leaves the set unchanged.
     */
    private void updateDownloadingKey(String key, boolean add) {
        synchronized (DownLoadedManagerActivity.class) {
            if (add) {
                downloadingKeys.add(key);
            } else {
                downloadingKeys.remove(key);
            }
        }
    }

    @Override
    public void onDownloadStateUpdate(VideoDownloadInfo videoDownloadInfo) {
        // A video still in the downloading list adds its id. Any other state removes it, and
        // COMPLETED also schedules a delayed reload so the finished video shows up as a downloaded
        // row.
        if (videoDownloadInfo.isInDownloadingList()) {
            updateDownloadingKey(videoDownloadInfo.getVideoId(), true);
            onDownloadingInfosUpdate();
        } else {
            //移除正在下载的任务
            updateDownloadingKey(videoDownloadInfo.getVideoId(), false);
            onDownloadingInfosUpdate();
            if (VideoDownloadInfo.DownloadState.COMPLETED == videoDownloadInfo.getDownloadState()) {
                refreshList(true);
            }
        }
    }


    @Override
    public void preStart() {

    }

    @Override
    public void update(com.liulishuo.filedownloader.BaseDownloadTask task) {
        // Tasks without a tag at index 0 are ignored. Otherwise the tag is cast to MusicInfo and
        // keyed exactly as in loadDownloadData.
        byte status = task.getStatus();
        Object audioTag = task.getTag(0);
        if (EmptyUtils.isNotEmpty(audioTag)) {
            MusicInfo musicInfo = (MusicInfo) audioTag;

            int downloadKey = com.liulishuo.filedownloader.util.FileDownloadUtils.generateId(musicInfo.url, FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).getAbsolutePath());

            //1、6、2 为下载进行中的状态；-1、-4、-3 为结束状态，-3 时刷新列表
            if (status == 1 ||
                    status == 6 ||
                    status == 2) {
                updateDownloadingKey(String.valueOf(downloadKey), true);
                onDownloadingInfosUpdate();
            } else if (-1 == status
                    || -4 == status
                    || -3 == status) {
                updateDownloadingKey(String.valueOf(downloadKey), false);
                onDownloadingInfosUpdate();
                // Only status -3 reloads the list; -1 and -4 just drop the key.
                if (-3 == status) {
                    refreshList(true);
                }
            }
        }
    }

    @Override
    public void blockCompleteUpdate(com.liulishuo.filedownloader.BaseDownloadTask task) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared ignoring case. The refresh action reloads at once; the remove
        // action drops the key given in the downloadKey extra and updates the header.
        if ("com.welrovex.danke.downloadmanagerrefresh".equalsIgnoreCase(intent.getAction())) {
            refreshList(false);
        } else if ("com.welrovex.danke.downloadmanagerremove".equalsIgnoreCase(intent.getAction())) {
            String downloadKey = intent.getStringExtra("downloadKey");
            updateDownloadingKey(downloadKey, false);
            onDownloadingInfosUpdate();
        }
    }
    //---------------downloading---------------------------------------

}
