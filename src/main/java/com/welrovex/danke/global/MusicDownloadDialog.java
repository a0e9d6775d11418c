/*
 * Shows a bottom sheet that lists a course's audio tracks, shows a storage summary, and has one
 * button that either downloads every track or pauses the running downloads. All instances share
 * one static AlertDialog, so building a new sheet first dismisses whatever is showing. The caller
 * supplies tracks with setMusicList, calls show(), and then passes download events in through
 * onTaskUpdate and refreshStatus. refreshStatus posts message 0 to a weak handler, and
 * handleMessage recomputes the button state from each track's file and FileDownloader status. That
 * state decides whether a click starts a batch through MusicDownloadManager or pauses its tasks.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.DownLoadedManagerActivity;
import com.welrovex.danke.adapter.VideoDownloadAdapter3;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.callback.DebouncedClickListener;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.manager.MusicDownloadManager;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.SharedPrefsStore;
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

public class MusicDownloadDialog implements View.OnClickListener, MessageHandlerCallback {
    private ArrayList<MusicInfo> musicList;
    private Activity activity;
    private ListView listView;
    private TextView allButton, managerButton, storageText;
    /**
     * Static, so it is shared by every instance. dismissDialog keeps the reference so show() can
     * reopen the same window, while dismissAndReset nulls it so the next show() builds again.
     */
    private static AlertDialog dialog;
    private VideoDownloadAdapter3 adapter;
    /**
     * 0 disables the button, 1 turns it into a cancel button, and 2 turns it into a download
     * button. It starts at 2, so a click before any refresh starts downloading.
     */
    int downloadState = 2;
    /**
     * Every message with what == 0 that it delivers lands in handleMessage, which recomputes the
     * button state.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);

    public MusicDownloadDialog(Activity activity) {
        this.activity = activity;
        musicList = new ArrayList<>();
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Clearing the static field makes the next show() call on any instance rebuild the view,
     * instead of only reopening the old dialog.
     */
    public static void dismissAndReset() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public static boolean isDialogShowing() {
        return EmptyUtils.isNotEmpty(dialog) && dialog.isShowing();
    }

    /**
     * The entries are copied into this instance's own list, so later changes to the caller's list
     * do not affect it.
     */
    public void setMusicList(ArrayList<MusicInfo> list) {
        musicList.clear();
        musicList.addAll(list);
    }

    /**
     * The old dialog is reused only when the static dialog exists and this instance already built
     * its adapter. A fresh instance has a null adapter, so it always builds, even if another
     * instance's dialog is still held.
     */
    public void show() {
        if (EmptyUtils.isEmpty(dialog) || adapter == null) {
            buildDialog();
        } else {
            dialog.show();
            adapter.notifyDataSetChanged();
        }
    }

    public void buildDialog() {
        // Closes any dialog from any instance before the static field is overwritten, so no
        // orphaned window stays on screen.
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_video_download, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view.findViewById(R.id.download_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        View shadowTop = view.findViewById(R.id.shadow_top);
        View shadowBottom = view.findViewById(R.id.shadow_bottom);
        ShaderDrawable topDrawable = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        // The bottom shadow uses the same two colors as the top shadow in reverse order, so the
        // two gradients mirror each other.
        ShaderDrawable bottomDrawable = new ShaderDrawable(Color.parseColor("#0015213C"), Color.parseColor("#0615213C"), 0);
        shadowTop.setBackgroundDrawable(topDrawable);
        shadowBottom.setBackgroundDrawable(bottomDrawable);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // The radii come in x/y pairs in the order top-left, top-right, bottom-right, bottom-left.
        // Only the top corners are rounded because the sheet sits on the bottom edge.
        drawable.setCornerRadii(new float[]{
                CommonUtils.dpToPx(12),
                CommonUtils.dpToPx(12),
                CommonUtils.dpToPx(12),
                CommonUtils.dpToPx(12),
                0, 0, 0, 0});
        drawable.setColor(Color.WHITE);
        view.findViewById(R.id.download_root).setBackgroundDrawable(drawable);

        listView = (ListView) view.findViewById(R.id.download_listview);
        storageText = (TextView) view.findViewById(R.id.download_storage);

        allButton = (TextView) view.findViewById(R.id.download_all);
        allButton.setText("下载全部音频");
        allButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // State 2 starts a download and state 1 pauses. State 0 disables the button, so no
                // click arrives in that state.
                if (downloadState == 2) {
                    if (!CommonUtils.isNetworkAvailable(MyApplication.getInstance())) {
                        T.showShort(MyApplication.getInstance(), MyApplication.getInstance().getString(R.string.download_no_internet));
                        return;
                    }
                    int netType = Util.getCurrentNetType(MyApplication.getInstance());
                    // On a net type other than 1, if more than 60 seconds have passed since the
                    // stored time, a tip dialog must be confirmed first. A missing key reads as 0,
                    // which makes the difference huge, so the tip appears. Otherwise the download
                    // starts at once.
                    if (netType != 1
                            && System.currentTimeMillis() - SharedPrefsStore.getInstance().getLong("last_login", "last_4g_download_notification_time", 0) > 60 * 1000) {

                        DownloadTipDialog tipDialog = new DownloadTipDialog(BaseActivity.getCurActivity(), 0, null);
                        tipDialog.setListener(new DownloadTipDialog.DownloadTipListener() {
                            @Override
                            public void onConfirm(VideoDownloadInfo videoDownloadInfo) {
                                startDownloadAll();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        tipDialog.show();
                    } else {
                        startDownloadAll();
                    }

                } else if (downloadState == 1) {
                    cancelAllDownloads();
                }
            }
        });
        managerButton = (TextView) view.findViewById(R.id.download_manager);
        managerButton.setOnClickListener(this);

        view.findViewById(R.id.download_tab).setVisibility(View.VISIBLE);

        TextView title = (TextView) view.findViewById(R.id.download_title);
        title.setVisibility(View.VISIBLE);
        title.setText("下载音频缓存");

        adapter = new VideoDownloadAdapter3();
        adapter.setListener(this);
        listView.setAdapter(adapter);
        adapter.replaceAllItems(musicList);
        // Measured after the items are set, so the height covers the whole list and can size the
        // window below.
        int listViewHeight = CommonUtils.getListViewHeight(listView);

        dialog = builder.create();
        dialog.setCancelable(true);
        // The content view and the window attributes are applied only after show(), once the
        // dialog has its window.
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
        // This fits the sheet to its content but keeps it below the status bar. For example, with
        // 152dp = 456px, a 600px list, a 72px status bar and a 2000px screen, 1128 < 2000, so the
        // height is 1056. With a 1600px list, 2128 > 2000, so the height is capped at 1928.
        if (screenHeight < CommonUtils.dpToPx(152) + listViewHeight + CommonUtils.getStatusBarHeight(activity)) {
            params.height = screenHeight - CommonUtils.getStatusBarHeight(activity);
        } else {
            params.height = CommonUtils.dpToPx(152) + listViewHeight;
        }
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Adds up the expected sizes from the map. An empty map, or one whose sizes add up to 0,
     * leaves out the estimate part and shows only the remaining external space. Both numbers are
     * highlighted with color spans.
     */
    public synchronized void updateStorageInfo(HashMap<String, Long> map) {
        Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
        int totalExpectSize = 0;
        while (iterator.hasNext()) {
            Map.Entry<String, Long> next = iterator.next();
            totalExpectSize += next.getValue();
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (totalExpectSize > 0) {
            builder.append("预计占用");
            int pos = builder.length();
            builder.append(FileStorage.formatSizeShort(totalExpectSize));
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FFAF0A")),
                    pos,
                    builder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("/");
        }
        builder.append("剩余空间");
        int pos = builder.length();
        builder.append(FileStorage.formatSizeShort(FileStorage.getAvailableExternalBytes()));
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FFAF0A")),
                pos,
                builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        storageText.setText(builder);
    }

    /**
     * Removing the pending message first folds a burst of calls into one recompute. With debounce
     * set, calls less than 200 ms apart keep pushing the work back until 200 ms after the last
     * one.
     */
    public void refreshStatus(boolean debounce) {
        handler.removeMessages(0);
        if (debounce) {
            handler.sendEmptyMessageDelayed(0, 200);
        } else {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Any value other than 0, 1 or 2 is stored but leaves the button's text, color and enabled
     * flag unchanged.
     */
    public void setDownloadState(int state) {
        downloadState = state;
        if (downloadState == 0) {
            allButton.setText("下载全部音频");
            allButton.setEnabled(false);
            allButton.setTextColor(Color.parseColor("#5E15213C"));
        } else if (downloadState == 1) {
            allButton.setText("取消下载");
            allButton.setEnabled(true);
            allButton.setTextColor(Color.parseColor("#FFAF0A"));
        } else if (downloadState == 2) {
            allButton.setText("下载全部音频");
            allButton.setEnabled(true);
            allButton.setTextColor(Color.parseColor("#FFAF0A"));
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        if (v.getId() == R.id.download_manager) {
            DownLoadedManagerActivity.startDownLoadedManagerActivity(activity);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Looks up each track's task in the manager's map, using the id made from its URL and target
     * path in the same way startDownloadAll does. Tracks without a task are skipped. The state is
     * set to 2 right away rather than waiting for the next refresh.
     */
    private void cancelAllDownloads() {
        BaseDownloadTask task = null;
        MusicInfo musicInfo = null;
        int id = -1;
        for (int a = 0; a < musicList.size(); a++) {
            musicInfo = musicList.get(a);
            id = FileDownloadUtils.generateId(musicInfo.url, FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).getAbsolutePath());
            task = MusicDownloadManager.getInstance().downloadTasks.get(id);
            if (EmptyUtils.isNotEmpty(task)) {
                task.pause();
            }
        }
        setDownloadState(2);
    }

    private void startDownloadAll() {
        final ArrayList<MusicInfo> toDownload = new ArrayList<>();
        for (MusicInfo musicInfo : musicList) {
            int id = FileDownloadUtils.generateId(musicInfo.url, FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).getAbsolutePath());
            byte status = FileDownloader.getImpl().getStatus(id, FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).getAbsolutePath());
            // tasks that are already queued or running are left alone
            if (status == FileDownloadStatus.pending || status == FileDownloadStatus.started || status == FileDownloadStatus.connected || status == FileDownloadStatus.progress) {
                continue;
            }
            // A track is queued when neither the final file nor the temp file exists. It is also
            // queued when only the temp file exists and the status is not completed, so a partial
            // download resumes. Tracks whose final file exists are never queued.
            if (!FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).exists() && !new File(FileDownloadUtils.getTempPath(FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).getAbsolutePath())).exists()) {
                toDownload.add(musicInfo);
            } else if (!FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).exists() && status != FileDownloadStatus.completed) {
                toDownload.add(musicInfo);
            }
        }

        // large batches ask for confirmation first
        if (toDownload.size() > 10){
            // With 11 tracks to fetch the dialog asks first, while with 10 the batch starts
            // straight away. Cancelling leaves downloadState as it was.
            final CacheTipsDialog cacheTipsDialog = new CacheTipsDialog(activity,toDownload.size());
            cacheTipsDialog.setCallback(new CacheTipsDialog.CacheCallback() {
                @Override
                public void onConfirm() {
                    MusicDownloadManager.getInstance().startDownloadBatch(toDownload, musicList);
                    setDownloadState(1);
                }

                @Override
                public void onCancel() {

                }
            });
            cacheTipsDialog.show();
        }else{
            MusicDownloadManager.getInstance().startDownloadBatch(toDownload, musicList);
            setDownloadState(1);
        }
    }

    public synchronized void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Before buildDialog has run the adapter is null, so task updates are dropped.
     */
    public synchronized void onTaskUpdate(BaseDownloadTask task) {
        if (adapter != null)
            adapter.dispatchTaskStatus(task);
    }

    @Override
    public void handleMessage(Message msg) {
        // Tracks whose file exists or whose status is -3 are ignored. The first remaining track
        // for which FileDownloadStatus.isIng is false gives state 2 and stops the loop. If every
        // remaining track passes, the state is 1. If none remain, including an empty list, the
        // state stays 0 and the button is disabled.
        if (msg.what == 0) {
            int state = 0;
            MusicInfo musicInfo = null;
            byte status = 0;
            // Example: for the tracks [downloaded, in progress, paused], the first is skipped, the
            // second sets state 1, and the third sets state 2 and ends the loop, so the result is
            // 2.
            for (int a = 0; a < musicList.size(); a++) {
                musicInfo = musicList.get(a);
                // This status lookup passes the URL and path to FileDownloader, rather than the
                // precomputed id used elsewhere in this class.
                status = FileDownloader.getImpl().getStatus(musicInfo.url, FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).getAbsolutePath());
                if (FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).exists() || status == FileDownloadStatus.completed) {
                } else {
                    if ((!FileDownloadStatus.isIng(status))) {
                        state = 2;
                        break;
                    } else {
                        state = 1;
                    }
                }
            }
            setDownloadState(state);
        }
    }
}
