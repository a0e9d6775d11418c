/*
 * Shows the current play list in a bottom sheet and scrolls to the first track of the given
 * course. A tap either plays the list from that track or toggles the current track through
 * AudioServiceClient. The dialog is kept in a static field, so show() first closes a dialog opened
 * by any instance. While the sheet is open, download progress and course changes reach its adapter
 * through onTaskUpdate, notifyAdapter and setCourseId.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.AudioPlayListAdapter;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.List;

public class PlayingListDialog {
    private Activity activity;
    private List<MusicInfo> courseList;
    private static AlertDialog dialog;
    private AudioPlayListAdapter adapter;
    private long courseId;

    public PlayingListDialog(Activity activity, List<MusicInfo> courseList, long courseId) {
        this.activity = activity;
        // The caller's list is stored by reference, and show() hands its current contents to the
        // adapter on each call.
        this.courseList = courseList;
        this.courseId = courseId;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Unlike notifyAdapter, this redraws only while the sheet is visible.
     */
    public void refreshAdapter() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing() && EmptyUtils.isNotEmpty(adapter)) {
            adapter.notifyDataSetChanged();
        }
    }

    public void show() {
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_audio_playinglist, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view.findViewById(R.id.ll_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        View root = view.findViewById(R.id.dapl_root);
        // The drawable is created with radius 0, and then only the top corners get 12dp, because
        // the sheet hugs the bottom edge.
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 0);
        drawable.setCornerRadii(new float[]{
                CommonUtils.dpToPx(12),
                CommonUtils.dpToPx(12),
                CommonUtils.dpToPx(12),
                CommonUtils.dpToPx(12),
                0, 0, 0, 0});
        root.setBackgroundDrawable(drawable);
        final ListView listView = (ListView) view.findViewById(R.id.dapl_lv_playinglist);
        adapter = new AudioPlayListAdapter(courseId);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are subtracted from the position. A tap outside the adapter's range
                // is tracked but has no other effect.
                int index = position - listView.getHeaderViewsCount();
                if (index < 0 || index > adapter.getCount() - 1) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                MusicInfo musicInfo = (MusicInfo) adapter.getItem(index);
                // A locked track shows a toast and returns before dismissDialog, so the list stays
                // open.
                if (musicInfo.isOrderLocked) {
                    T.showShort(activity, "本课程为逐节学习模式，您需要依次学习完每一节课程。");
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                // Tapping the current track toggles playback only when getQueueSize() is not 0.
                // In every case except an order-locked item, the dialog then closes.
                if (CommonUtils.isCurrentAudioPlaying(musicInfo.url, musicInfo.courseId)) {
                    if (AudioServiceClient.getQueueSize() != 0) {
                        AudioServiceClient.togglePlayback();
                    }
                } else {
                    // The whole adapter list is passed with the tapped index, so playback starts
                    // at the chosen track.
                    AudioServiceClient.playList(adapter.getItemList(), index);
                }
                dismissDialog();
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        adapter.replaceAllItems(courseList);
        // Finds the first item whose courseId matches the field, or 0 if none does. Example: if
        // courseId 42 is at positions 3 and 4, the list scrolls to 3.
        int index = 0;
        for (int i = 0; i < courseList.size(); i++) {
            if (courseId == courseList.get(i).courseId) {
                index = i;
                break;
            }
        }
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        // The selection is set after show(), and the content view and bottom, full-width window
        // settings follow.
        listView.setSelection(index);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Before the first show() the adapter is null, so task updates are ignored.
     */
    public synchronized void onTaskUpdate(BaseDownloadTask task) {
        if (adapter != null) {
            adapter.dispatchTaskStatus(task);
        }

    }

    public synchronized void notifyAdapter(){
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Stored so that the next show() builds its adapter with this id, and also pushed into the
     * live adapter if there is one.
     */
    public void setCourseId(long courseId) {
        this.courseId = courseId;
        if (adapter != null) {
            adapter.setCourseId(courseId);
        }
    }
}
