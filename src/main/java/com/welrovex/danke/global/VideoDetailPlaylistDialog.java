/*
 * Shows a right-side playlist panel with the videos of the current video detail, taken from the
 * fragment in DownLoadedActivity, and plays the tapped one by its index. The panel is stored in a
 * static field shared by all instances. show() closes any earlier panel first, and the static
 * dismiss() and isShowing() work without an instance. isSelectMode is passed through to the
 * adapter.
 */
package com.welrovex.danke.global;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.DownLoadedActivity;
import com.welrovex.danke.adapter.VideoSelectAdapter3;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 视频详情，播放列表弹窗
 */

public class VideoDetailPlaylistDialog {

    private DownLoadedActivity activity;
    private AliDemandVideoPlayer player;
    /**
     * Passed to VideoSelectAdapter3 unchanged; this class does not otherwise read it.
     */
    private boolean isSelectMode;

    /**
     * Separate from the static fields of the other playlist dialogs, so dismissing one does not
     * close another.
     */
    private static AlertDialog dialog;

    public VideoDetailPlaylistDialog(DownLoadedActivity activity, AliDemandVideoPlayer player, boolean isSelectMode) {
        this.activity = activity;
        this.player = player;
        this.isSelectMode = isSelectMode;
    }

    public static void dismiss() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when already hidden, so isShowing() then returns false.
        dialog = null;
    }

    public static boolean isShowing() {
        return EmptyUtils.isNotEmpty(dialog) && dialog.isShowing();
    }

    public void show() {
        dismiss();
        View dialogView = View.inflate(activity, R.layout.dialog_setting_common_full, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        String descText = "播放列表";
        TextView dec = (TextView) dialogView.findViewById(R.id.dsc_dialog_dec);
        dec.setText(descText);

        final ListView listView = (ListView) dialogView.findViewById(R.id.setting_container);
        final VideoSelectAdapter3 adapter = new VideoSelectAdapter3(isSelectMode, player);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // List positions include header views, and subtracting them gives the adapter
                // index. For example, with one header a tap at position 3 selects item 2, while a
                // tap on the header yields -1 and is ignored.
                int itemIndex = i - listView.getHeaderViewsCount();
                if (itemIndex >= 0 && itemIndex <= adapter.getCount() - 1) {
                    GetVideoDetailData.VideoDetail.ListBean videoInfo = (GetVideoDetailData.VideoDetail.ListBean) adapter.getItem(itemIndex);
                    // The index passed is the adapter index, not the raw list position.
                    activity.downloadedVideoFragment.playVideoIndex(videoInfo, itemIndex);
                    player.onSelectWorkDone();
                }
                SensorsDataAutoTrackHelper.trackListView(adapterView, view, i);
            }
        });

        // videoDetail.list is read from the fragment each time the panel opens.
        adapter.replaceAllItems(activity.downloadedVideoFragment.videoDetail.list);

        dialog = builder.create();
        dialog.setCancelable(true);
        // Shown before the content is set so the custom layout replaces the default alert view.
        dialog.show();
        dialog.setContentView(dialogView);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTranRight);
        WindowManager.LayoutParams params = window.getAttributes();
        // 370dp wide, full height, anchored to the right, with the background left undimmed.
        params.width = CommonUtils.dpToPx(370.0F);
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.RIGHT;
        params.dimAmount = 0f;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
