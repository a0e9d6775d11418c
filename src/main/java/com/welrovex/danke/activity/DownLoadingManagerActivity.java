/*
 * Shows unfinished audio and video downloads in one list, lets the user pause or resume each row
 * or all rows at once, and lets them delete checked rows in an edit mode. loadBeans rebuilds the
 * rows off the main thread from the audio DAO and the video manager's downloading map and swaps
 * them into beans. Every refresh path then sends message 1005 on mHandler, and onDataDone re-sorts
 * beans, hands them to the adapter and redraws the empty state, storage bar and all-button.
 * Progress arrives through the video state listener and the audio update listener, which are added
 * in onCreate and removed in onDestroy. Edit mode is the adapter's selectMode flag, flipped only
 * by updateEditMode, and onUpdateEdit keeps the title button, edit bar, storage bar and all-button
 * in step with it.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.DownloadingAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.bean.DownloadingManagerBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.database.AudioDownloadDao;
import com.welrovex.danke.global.NetStorageDialog;
import com.welrovex.danke.manager.BaseDownloadManager;
import com.welrovex.danke.manager.MusicDownloadManager;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.common.async.task.BackgroundTask;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class DownLoadingManagerActivity extends BaseLoadListActivity implements View.OnClickListener,
        MusicDownloadManager.DownloadUpdateListener, BaseDownloadManager.DownloadStateListener, SupportBroadcastReceiver.ReceiverCallback {

    private LinearLayout backButton;
    private TextView rightButton;

    /**
     * Bar holding the select-all and remove buttons; it is visible only while the adapter is in
     * select mode.
     */
    private RelativeLayout editRoot; // 编辑Root
    private TextView selectAllButton;
    private TextView removeButton;
    private FrameLayout storageLayout;
    private ProgressBar storageProgress;
    private TextView storageText;

    private LinearLayout allLayout;
    private ImageView allIcon;
    private TextView allText;

    private DownloadingAdapter adapter;
    private EmptyView emptyView;

    /**
     * Read back through getMinMargins; onUpdateEdit sets the second entry to 46dp while the edit
     * bar is shown and to 0 otherwise.
     */
    private int[] minMargins = {0, 0};

    /**
     * Mirrors the select-all button label: true while it reads "取消全选". It is reset whenever edit
     * mode is toggled from the title button.
     */
    private boolean allSelected = false; // 全选

    /**
     * Current rows, with downloadType 0 for audio (musicInfo set) and 1 for video
     * (videoDownloadInfo set). The list is replaced wholesale by buildBeans and patched in place
     * by the listener callbacks and RemoveTask.
     */
    private ArrayList<DownloadingManagerBean> beans = new ArrayList<DownloadingManagerBean>();

    /**
     * Created once and reused if registerRefreshReceiver runs again; unregistered in onDestroy.
     */
    private SupportBroadcastReceiver receiver;

    public static void startDownLoadingManagerActivity(Context context) {
        context.startActivity(new Intent(context, DownLoadingManagerActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloading_manager);
        backButton = (LinearLayout) findViewById(R.id.title_left);
        backButton.setOnClickListener(this);
        rightButton = (TextView) findViewById(R.id.title_right);
        rightButton.setOnClickListener(this);

        // 编辑入口
        editRoot = (RelativeLayout) findViewById(R.id.ad_rl_edit_root);
        selectAllButton = (TextView) findViewById(R.id.ad_tv_select_all);
        removeButton = (TextView) findViewById(R.id.ad_tv_remove);
        selectAllButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        storageLayout = (FrameLayout) findViewById(R.id.ad_fl_storage);
        storageProgress = (ProgressBar) findViewById(R.id.ad_progress_storage);
        storageText = (TextView) findViewById(R.id.ad_tv_storage);

        // The header is inflated with no parent, so it gets no layout params from the XML;
        // explicit AbsListView params are set before it is added to the list.
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_downloading_manager, null);
        allLayout = (LinearLayout) headerView.findViewById(R.id.adm_ll_all);
        allText = (TextView) headerView.findViewById(R.id.adm_tv_all);
        allIcon = (ImageView) headerView.findViewById(R.id.adm_iv_all);

        initListView();
        setLoadingView();
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        listView.addHeaderView(headerView);
        adapter = new DownloadingAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include the header row, so the header count is subtracted to get
                // an adapter index. For example, with one header, position 3 maps to item 2.
                int index = (position - listView.getHeaderViewsCount());
                // Clicks on the header, or on anything past the last item, are only tracked and do
                // nothing else.
                if (index < 0 || index > adapter.getCount() - 1) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                DownloadingManagerBean bean = (DownloadingManagerBean) adapter.getItem(index);
                // In edit mode a click toggles the row's check mark instead of pausing or starting
                // the download.
                if (adapter.selectMode) {
                    bean.isChecked = !bean.isChecked;
                    adapter.notifyDataSetChanged();
                    // Checking a row may complete the selection, so every item is scanned; the
                    // select-all label flips only when no unchecked item remains.
                    if (bean.isChecked) {
                        // 全选
                        boolean selectedAll = true;
                        for (DownloadingManagerBean bean1 : adapter.getItems()) {
                            if (!bean1.isChecked) {
                                selectedAll = false;
                                break;
                            }
                        }
                        if (selectedAll) {
                            onSelectAll();
                        }
                    } else {
                        // Unchecking any row means not all rows are selected, so the select-all
                        // state is cleared without a scan.
                        onDisSelectAll();
                    }
                } else {
                    // Audio rows: the FileDownloader id is derived from the URL plus the local
                    // target path, so it matches the id used when the download was queued for the
                    // same file.
                    if (bean.downloadType == 0 && bean.musicInfo != null) {
                        // 点击暂停开始
                        int downloadId = FileDownloadUtils.generateId(bean.musicInfo.url,
                                FileStorage.getUserAudioFile(bean.musicInfo.url, bean.musicInfo.courseId).getAbsolutePath());
                        // Status is asked from FileDownloader itself rather than from the bean, so
                        // the decision reflects the live task.
                        byte status = FileDownloader.getImpl().getStatus(downloadId, FileStorage.getUserAudioFile(bean.musicInfo.url, bean.musicInfo.courseId).getAbsolutePath());
                        // 状态 1、6、2、3 表示任务进行中
                        if (status == FileDownloadStatus.pending || status == FileDownloadStatus.started ||
                                status == FileDownloadStatus.connected || status == FileDownloadStatus.progress) {
                            BaseDownloadTask task = MusicDownloadManager.getInstance().downloadTasks.get(downloadId);
                            // The status says the task is active, but this process's manager holds
                            // no task for that id, so there is nothing to pause; the download is
                            // started again instead.
                            if (EmptyUtils.isEmpty(task)) {
                                MusicDownloadManager.getInstance().startDownload(bean.musicInfo, null);
                            } else {
                                task.pause();
                            }
                        } else {
                            MusicDownloadManager.getInstance().startDownload(bean.musicInfo, null);
                        }
                    } else if (bean.downloadType == 1 && bean.videoDownloadInfo != null) {
                        // 点击暂停开始
                        if (bean.videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.REQUESTING_AUTH ||
                                bean.videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.PREPARING ||
                                bean.videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.WAITING ||
                                bean.videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.DOWNLOADING) {
                            // A video that is requesting auth, preparing, waiting or downloading
                            // is paused by its id.
                            VideoDownloadManager.getInstance().pauseDownload(bean.videoDownloadInfo.getVideoId());
                        } else if (bean.videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.PAUSED ||
                                bean.videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.FAILED) {
                            // Only paused or failed videos are restarted; a click on a row in any
                            // other state does nothing.
                            VideoDownloadManager.getInstance().startDownload(bean.videoDownloadInfo, null);
                        }
                    }
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

        loadBeans();

        // Wraps the frame shown when the list has nothing to display; updateEmptyState switches
        // its state after each refresh.
        emptyView = new EmptyView(this);
        emptyView.emptyType = 8;
        emptyView.wrapView(findViewById(R.id.ad_fl_empty));

        // Both managers are singletons, so they keep this activity as a listener until onDestroy
        // removes it.
        VideoDownloadManager.getInstance().addStateListener(this);
        MusicDownloadManager.getInstance().addListener(this);

        registerRefreshReceiver();
    }

    /**
     * 注册下载管理刷新广播
     */
    private void registerRefreshReceiver() {
        if (receiver == null) {
            receiver = new SupportBroadcastReceiver();
        }
        receiver.setCallback(this);
        // Listens for the app's download-manager refresh action and routes it to onReceive through
        // the receiver's callback.
        IntentFilter filter = new IntentFilter("com.welrovex.danke.downloadmanagerrefresh");
        registerReceiver(receiver, filter);
    }

    private void unregisterRefreshReceiver() {
        // Guards against unregistering when registration never created a receiver.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Builds the rows on a BackgroundTask and then signals the handler with 1005 so the list is
     * redrawn on the main thread.
     */
    private void loadBeans() {
        new BackgroundTask<Void>() {
            @Override
            protected Void doInBackground() {
                // The class-level lock serializes loads, even across instances of this activity.
                // A new list is built, handed to the main thread, and the handler messaged inside it.
                synchronized (DownLoadingManagerActivity.class) {
                    buildBeans();
                    mHandler.sendEmptyMessage(1005);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Rebuilds beans from scratch: unfinished audio from the DAO first, then every entry of the
     * video manager's downloading map. Runs off the main thread; the new list replaces beans on
     * the main thread, where the adapter and the listener callbacks read it.
     */
    private void buildBeans() {
        // A fresh list is filled here, so the list the adapter and listeners are reading is never
        // modified from this background thread.
        final ArrayList<DownloadingManagerBean> newBeans = new ArrayList<DownloadingManagerBean>();
        ArrayList<MusicInfo> unfinishedList = AudioDownloadDao.getInstance().getUnfinishedList();
        if (EmptyUtils.isNotEmpty(unfinishedList)) {
            for (int i = 0; i < unfinishedList.size(); i++) {
                MusicInfo bean = unfinishedList.get(i);
                DownloadingManagerBean mBean = new DownloadingManagerBean();
                mBean.downloadType = 0;
                mBean.musicInfo = bean;
                newBeans.add(mBean);
            }
        }
        // Every video in the manager's downloading map becomes a row, placed after the audio rows;
        // the final order comes from sortBeans.
        Collection<VideoDownloadInfo> infos = VideoDownloadManager.getInstance().getDownloadingMap().values();
        for (VideoDownloadInfo info : infos) {
            DownloadingManagerBean bean = new DownloadingManagerBean();
            bean.downloadType = 1;
            bean.videoDownloadInfo = info;
            newBeans.add(bean);
        }
        // This post is queued on mHandler before loadBeans sends 1005, so with in-order handling
        // beans already holds the new list when the refresh message is processed.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                beans = newBeans;
            }
        });
    }

    /**
     * Runs on the main thread for each refresh. beans is sorted first so the adapter receives rows
     * in display order, and the empty state is set before the storage and all-button updates.
     */
    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        sortBeans();
        adapter.replaceAllItems(beans);
        updateEmptyState();
        updateStorageInfo();

        updateAllButtonState();
    }

    /**
     * Chooses between "全部暂停" and "全部开始" for the header button and rebinds its click handler each
     * time, replacing the previous one.
     */
    private synchronized void updateAllButtonState() {
        // In edit mode the header button stays greyed out and unclickable as onUpdateEdit left it.
        if (adapter.selectMode) {
            return;
        }
        allText.setTextColor(Color.parseColor("#FFAF0A"));
        // Starts true and is cleared by the first row that would need starting; the loop breaks
        // there.
        boolean allStarted = true; // 全开始
        // 判断是否全开始
        for (DownloadingManagerBean bean : beans) {
            if (bean.downloadType == 0) {
                int downloadId = FileDownloadUtils.generateId(bean.musicInfo.url,
                        FileStorage.getUserAudioFile(bean.musicInfo.url, bean.musicInfo.courseId).getAbsolutePath());
                byte status = FileDownloader.getImpl().getStatus(downloadId, FileStorage.getUserAudioFile(bean.musicInfo.url, bean.musicInfo.courseId).getAbsolutePath());
                // An audio row counts as started only if FileDownloader reports an active status
                // and the manager still holds the task for that id.
                if (status == FileDownloadStatus.pending || status == FileDownloadStatus.started ||
                        status == FileDownloadStatus.connected || status == FileDownloadStatus.progress) {
                    BaseDownloadTask task = MusicDownloadManager.getInstance().downloadTasks.get(downloadId);
                    if (EmptyUtils.isEmpty(task)) {
                        allStarted = false;
                        break;
                    }
                } else if (status == FileDownloadStatus.paused || status == FileDownloadStatus.error ||
                        status == FileDownloadStatus.warn) {
                    // A paused, errored or warned audio download needs starting, so the button
                    // must offer "start all".
                    allStarted = false;
                    break;
                }
            } else if (bean.downloadType == 1) {
                // A paused or failed video that is not flagged as waiting needs starting; all
                // other video states count as started.
                if (!bean.videoDownloadInfo.isDownloadWaiting() && (bean.videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.PAUSED ||
                        bean.videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.FAILED)) {
                    allStarted = false;
                    break;
                }
            }
        }

        // An empty list never shows "pause all". For example, two rows that are both downloading
        // give the pause icon, while the same two rows with one audio paused give "全部开始".
        if (allStarted && beans.size() > 0) {
            // 全部暂停
            Drawable drawable = getResources().getDrawable(R.drawable.icon_download_pause);
            // Clears the grey tint that onUpdateEdit puts on the start icon when edit mode is
            // entered.
            DrawableCompat.setTintList(drawable, null);
            allIcon.setImageDrawable(drawable);
            allText.setText("全部暂停");
            allLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // 全暂停
                    for (DownloadingManagerBean bean : beans) {
                        // Pause-all for audio pauses each active task that the manager holds.
                        if (bean.downloadType == 0 && bean.musicInfo != null) {
                            int downloadId = FileDownloadUtils.generateId(bean.musicInfo.url,
                                    FileStorage.getUserAudioFile(bean.musicInfo.url, bean.musicInfo.courseId).getAbsolutePath());
                            byte status = FileDownloader.getImpl().getStatus(downloadId, FileStorage.getUserAudioFile(bean.musicInfo.url, bean.musicInfo.courseId).getAbsolutePath());
                            if (status == FileDownloadStatus.pending || status == FileDownloadStatus.started ||
                                    status == FileDownloadStatus.connected || status == FileDownloadStatus.progress) {
                                BaseDownloadTask task = MusicDownloadManager.getInstance().downloadTasks.get(downloadId);
                                if (!EmptyUtils.isEmpty(task)) {
                                    task.pause();
                                }
                            } else {
                                MusicDownloadManager.getInstance().startDownload(bean.musicInfo, null);
                            }
                        } else if (bean.downloadType == 1 && bean.videoDownloadInfo != null) {
                            // Pause-all for video pauses every video in an active state; paused,
                            // failed and other states are left alone.
                            if (bean.videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.REQUESTING_AUTH ||
                                    bean.videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.PREPARING ||
                                    bean.videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.WAITING ||
                                    bean.videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.DOWNLOADING) {
                                VideoDownloadManager.getInstance().pauseDownload(bean.videoDownloadInfo.getVideoId());
                            }
                        }
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {
            // 全部开始
            Drawable drawable = getResources().getDrawable(R.drawable.icon_download_start);
            DrawableCompat.setTintList(drawable, null);
            allIcon.setImageDrawable(drawable);
            allText.setText("全部开始");
            allLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // 全开始
                    for (DownloadingManagerBean bean : beans) {
                        // Start-all for audio starts any download that is not active, or that is
                        // reported active but has no task in the manager; running tasks are left
                        // alone.
                        if (bean.downloadType == 0 && bean.musicInfo != null) {
                            int downloadId = FileDownloadUtils.generateId(bean.musicInfo.url,
                                    FileStorage.getUserAudioFile(bean.musicInfo.url, bean.musicInfo.courseId).getAbsolutePath());
                            byte status = FileDownloader.getImpl().getStatus(downloadId, FileStorage.getUserAudioFile(bean.musicInfo.url, bean.musicInfo.courseId).getAbsolutePath());
                            if (status == FileDownloadStatus.pending || status == FileDownloadStatus.started ||
                                    status == FileDownloadStatus.connected || status == FileDownloadStatus.progress) {
                                BaseDownloadTask task = MusicDownloadManager.getInstance().downloadTasks.get(downloadId);
                                if (EmptyUtils.isEmpty(task)) {
                                    MusicDownloadManager.getInstance().startDownload(bean.musicInfo, null);
                                }
                            } else {
                                MusicDownloadManager.getInstance().startDownload(bean.musicInfo, null);
                            }
                        } else if (bean.downloadType == 1 && bean.videoDownloadInfo != null) {
                            // Start-all for video restarts only paused or failed videos.
                            if (bean.videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.PAUSED ||
                                    bean.videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.FAILED) {
                                VideoDownloadManager.getInstance().startDownload(bean.videoDownloadInfo, null);
                            }
                        }
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }

    /**
     * Orders rows newest first by download start time, mixing audio and video rows.
     */
    private void sortBeans() {
        // 排序
        Collections.sort(beans, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                DownloadingManagerBean bean1 = (DownloadingManagerBean) o1;
                DownloadingManagerBean bean2 = (DownloadingManagerBean) o2;
                return compareBeans(bean1, bean2);
            }

            public int compareBeans(DownloadingManagerBean bean1, DownloadingManagerBean bean2) {
                // A row without its info object keeps time 0 and so sorts after every row that has
                // a real time.
                long time1 = 0;
                long time2 = 0;
                if (bean1.downloadType == 0 && bean1.musicInfo != null) {
                    time1 = bean1.musicInfo.startDownloadTime;
                } else if (bean1.downloadType == 1 && bean1.videoDownloadInfo != null) {
                    time1 = bean1.videoDownloadInfo.getDownloadTime();
                }
                if (bean2.downloadType == 0 && bean2.musicInfo != null) {
                    time2 = bean2.musicInfo.startDownloadTime;
                } else if (bean2.downloadType == 1 && bean2.videoDownloadInfo != null) {
                    time2 = bean2.videoDownloadInfo.getDownloadTime();
                }
                // Larger time comes first: with time1 = 200 and time2 = 100 the result is -1, so
                // bean1 is placed before bean2.
                return time1 > time2 ? -1 : 1;
            }
        });
    }

    /**
     * Reads the adapter's items, so it must run after replaceAllItems to see the current rows.
     */
    private void updateEmptyState() {
        if (EmptyUtils.isEmpty(adapter.getItems())) {
            rightButton.setVisibility(View.GONE);
            // With no rows left the edit button is hidden and the edit UI is reset, so the screen
            // cannot stay stuck in edit mode.
            onUpdateEdit(false);
            emptyView.setState(5);
        } else {
            rightButton.setVisibility(View.VISIBLE);
            emptyView.setState(2);
        }
    }

    private void updateStorageInfo() {
        long surplusSize = FileStorage.getAvailableExternalBytes();
        long totalSize = FileStorage.getTotalExternalBytes();
        long downloadSize = totalSize - surplusSize;
        // Percent of external storage in use. 100L keeps the product in long before dividing, so
        // the fraction is not rounded to 0 first; e.g. total 64 GB and 16 GB free give 100 × 48 /
        // 64 = 75.
        int percent = (int) (100L * downloadSize / totalSize);
        storageProgress.setProgress(percent);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // Label reads total space, then remaining space, each formatted by
        // Formatter.formatFileSize.
        stringBuilder.append("总空间");
        stringBuilder.append(Formatter.formatFileSize(this, totalSize));
        stringBuilder.append("/");
        stringBuilder.append("剩余");
        stringBuilder.append(Formatter.formatFileSize(this, surplusSize));
        storageText.setText(stringBuilder);
    }

    /**
     * 全不选
     */
    public void disSelectAll() {
        // Clears the check flag on every adapter item and redraws once at the end.
        for (int i = 0; i < adapter.getCount(); i++) {
            DownloadingManagerBean bean = (DownloadingManagerBean) adapter.getItem(i);
            bean.isChecked = false;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 全选
     */
    public void selectAll() {
        // Sets the check flag on every adapter item and redraws once at the end.
        for (int i = 0; i < adapter.getCount(); i++) {
            DownloadingManagerBean bean = (DownloadingManagerBean) adapter.getItem(i);
            bean.isChecked = true;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 删除
     */
    public void remove() {
        // Each checked row gets its own RemoveTask; the rows stay in the list until that task's
        // onRemoveDone drops them.
        for (int i = 0; i < adapter.getCount(); i++) {
            DownloadingManagerBean bean = (DownloadingManagerBean) adapter.getItem(i);
            if (bean.isChecked) {
                // 删除
                new RemoveTask(bean, this).execute();
            }
        }
    }

    /**
     * True as soon as one adapter item is checked; used to skip the confirm dialog when nothing is
     * selected.
     */
    public boolean haveRemove() {
        for (int i = 0; i < adapter.getCount(); i++) {
            DownloadingManagerBean bean = (DownloadingManagerBean) adapter.getItem(i);
            if (bean.isChecked) {
                return true;
            }
        }
        return false;
    }

    /**
     * 编辑状态修改
     */
    public void updateEditMode() {
        // Leaving edit mode clears all check marks, so the next entry into edit mode starts with
        // nothing selected.
        if (adapter.selectMode) {
            for (int i = 0; i < adapter.getCount(); i++) {
                DownloadingManagerBean bean = (DownloadingManagerBean) adapter.getItem(i);
                bean.isChecked = false;
            }
        }
        // The flag is flipped after clearing, and onUpdateEdit receives the new value.
        adapter.selectMode = !adapter.selectMode;
        adapter.notifyDataSetChanged();
        onUpdateEdit(adapter.selectMode);
    }

    /**
     * Exits edit mode only if it is on. Several RemoveTasks may finish one after another, and each
     * call after the first must not toggle edit mode back on.
     */
    public void removeUpdateEditMode() {
        if (!adapter.selectMode) {
            return;
        }
        updateEditMode();
    }

    /**
     * 编辑状态切换
     *
     * @param editMode true:编辑状态
     */
    public void onUpdateEdit(boolean editMode) {
        // Also called by updateEmptyState with false when the list becomes empty.
        if (editMode) {
            // 编辑进入
            rightButton.setText("取消");
            editRoot.setVisibility(View.VISIBLE);
            // 46dp is set while the edit bar is visible; layoutPlayWindow at the end applies the
            // change.
            minMargins[1] = CommonUtils.dpToPx(46.0F);
            storageLayout.setVisibility(View.GONE);
            // 禁止点击事件
            allLayout.setOnClickListener(null);
            allText.setText("全部开始");
            allText.setTextColor(Color.parseColor("#cccccc"));
            Drawable drawable = getResources().getDrawable(R.drawable.icon_download_start);
            // A grey tint list marks the button as disabled; updateAllButtonState clears it with a
            // null tint list.
            DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor("#cccccc")));
            allIcon.setImageDrawable(drawable);
        } else {
            // 编辑退出
            rightButton.setText("编辑");
            editRoot.setVisibility(View.GONE);
            minMargins[1] = 0;
            storageLayout.setVisibility(View.VISIBLE);
            // On leaving edit mode the header button regains its real label, icon and click
            // handler.
            updateAllButtonState();
        }
        // Runs in both branches, so any change to minMargins takes effect.
        layoutPlayWindow();
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
            // Edit mode always starts with nothing selected, so the select-all flag and label are
            // reset before toggling.
            case R.id.title_right:
                allSelected = false;
                selectAllButton.setText("全部选中");
                updateEditMode();
                break;
            case R.id.ad_tv_select_all:
                // 全选
                allSelected = !allSelected;
                if (allSelected) {
                    selectAllButton.setText("取消全选");
                    selectAll();
                } else {
                    selectAllButton.setText("全部选中");
                    disSelectAll();
                }
                break;
            case R.id.ad_tv_remove:
                // 是否有选中的条目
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
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * 全选
     */
    public void onSelectAll() {
        // Called when a row click completes the selection; it updates only the flag and label,
        // because the rows are already all checked.
        if (!allSelected) {
            allSelected = true;
            selectAllButton.setText("取消全选");
        }
    }

    /**
     * 全不选
     */
    public void onDisSelectAll() {
        // Called when a row is unchecked; it updates only the flag and label, because the other
        // rows keep their checks.
        if (allSelected) {
            allSelected = false;
            selectAllButton.setText("全部选中");
        }
    }

    @Override
    public int[] getMinMargins() {
        return minMargins;
    }

    @Override
    public void preStart() {
    }

    @Override
    protected void onDestroy() {
        // The listeners are removed here so the singleton managers stop calling into this
        // destroyed activity, and the broadcast receiver is unregistered as well.
        super.onDestroy();
        VideoDownloadManager.getInstance().removeStateListener(this);
        MusicDownloadManager.getInstance().removeListener(this);
        unregisterRefreshReceiver();
    }

    @Override
    public void onDownloadStateUpdate(VideoDownloadInfo info) {
        // Finds the single video row whose id matches the update, ignoring case, and breaks after
        // handling it.
        for (int i = 0; i < beans.size(); i++) {
            DownloadingManagerBean videoBean = beans.get(i);
            if (videoBean.downloadType == 1 && videoBean.videoDownloadInfo != null) {
                if (videoBean.videoDownloadInfo.getVideoId().equalsIgnoreCase(info.getVideoId())) {
                    // A completed video leaves the list, and a full refresh re-sorts the rows and
                    // updates the empty state and header button.
                    if (info.getDownloadState() == VideoDownloadInfo.DownloadState.COMPLETED) {
                        beans.remove(videoBean);
                        mHandler.sendEmptyMessage(1005);
                    } else if (videoBean.videoDownloadInfo.getDownloadState() != info.getDownloadState()) {
                        videoBean.videoDownloadInfo = info;
                        mHandler.sendEmptyMessage(1005);
                    } else {
                        // Same state, so this is likely a progress tick: the row info is swapped
                        // and redrawn, and the header button is recomputed on the main thread
                        // without re-sorting.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateAllButtonState();
                            }
                        });
                        videoBean.videoDownloadInfo = info;
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    }

    /**
     * 音频下载任务更新时刷新对应条目，已完成的条目移除
     *
     * @param task 更新的下载任务
     */
    @Override
    public void update(BaseDownloadTask task) {
        // The task carries its MusicInfo as the tag stored under key 0; audio rows are matched to
        // it by URL, ignoring case.
        MusicInfo musicInfo = (MusicInfo) task.getTag(0);
        for (int i = 0; i < beans.size(); i++) {
            DownloadingManagerBean bean = beans.get(i);
            if (bean.downloadType == 0 && bean.musicInfo != null &&
                    bean.musicInfo.url.equalsIgnoreCase(musicInfo.url)) {
                int downloadId = FileDownloadUtils.generateId(musicInfo.url,
                        FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).getAbsolutePath());
                byte status = FileDownloader.getImpl().getStatus(downloadId, FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).getAbsolutePath());
                // -3 表示已完成
                if (FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).exists() || status == FileDownloadStatus.completed) {
                    // Removal by index is fine here because the loop breaks right after.
                    beans.remove(i);
                    mHandler.sendEmptyMessage(1005);
                } else {
                    // A status different from the last one seen for this row triggers a full
                    // refresh; an unchanged status only redraws the rows. For example, progress
                    // after progress only redraws, while progress after paused refreshes fully.
                    if (status != bean.lastMusicDownloadStatus) {
                        bean.musicInfo = musicInfo;
                        mHandler.sendEmptyMessage(1005);
                    } else {
                        bean.musicInfo = musicInfo;
                        adapter.notifyDataSetChanged();
                    }
                }
                // Remembered for the next update, so the comparison above sees this status.
                bean.lastMusicDownloadStatus = status;
                break;
            }
        }
    }

    @Override
    public void blockCompleteUpdate(BaseDownloadTask baseDownloadTask) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * Deletes one row's download in the background and then removes the row from the list on
     * completion.
     */
    private class RemoveTask extends BackgroundTask<Void> {

        /**
         * Held weakly, so a pending task does not keep a finished activity alive.
         */
        private WeakReference<DownLoadingManagerActivity> activityRef;
        private DownloadingManagerBean bean;

        public RemoveTask(DownloadingManagerBean bean, DownLoadingManagerActivity activity) {
            this.bean = bean;
            activityRef = new WeakReference<DownLoadingManagerActivity>(activity);
        }

        @Override
        protected Void doInBackground() {
            // A class-level lock, so removals from several RemoveTasks, even from different
            // instances, run one at a time.
            synchronized (RemoveTask.class) {
                if (bean.downloadType == 0 && EmptyUtils.isNotEmpty(bean.musicInfo)) {
                    final MusicInfo musicInfo = bean.musicInfo;
                    // Audio records are removed through the DAO on the background thread.
                    AudioDownloadDao.getInstance().removeDownload(musicInfo);
                }
                if (bean.downloadType == 1 && EmptyUtils.isNotEmpty(bean.videoDownloadInfo)) {
                    final VideoDownloadInfo videoDownloadInfo = bean.videoDownloadInfo;
                    // Video deletion is posted to mHandler, so it runs on the main thread rather
                    // than in this background task.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            VideoDownloadManager.getInstance().deleteDownload(videoDownloadInfo);
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onRemoveDone(aVoid);
        }

        /**
         * Runs on completion: drops the row, refreshes the list, and leaves edit mode if the
         * activity can still be reached.
         */
        protected void onRemoveDone(Void aVoid) {
            super.onPostExecute(aVoid);
            // Removal uses the bean object, not an index, so it still finds the right row after
            // other tasks have shrunk the list.
            beans.remove(bean);
            mHandler.sendEmptyMessage(1005);
            if (EmptyUtils.isNotEmpty(activityRef.get())) {
                activityRef.get().removeUpdateEditMode();
            }
        }
    }

}
