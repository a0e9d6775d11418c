/*
 * Shows a right-side playlist panel with the downloaded videos held by the fragment in
 * DownLoadedActivity, and plays the one the user taps. The panel lives in a static field shared by
 * every instance. show() first closes whatever panel is still open, and the static dismiss() and
 * isShowing() close or query it without an instance. Clicks map list positions to adapter indices
 * and then notify the player that selection is done.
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
import com.welrovex.danke.adapter.VideoSelectAdapter;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 我的下载 视频是 播放列表
 */

public class VideoPlaylistDialog {

    private DownLoadedActivity activity;
    /**
     * Passed to the adapter and notified when a selection finishes.
     */
    private AliDemandVideoPlayer player;

    /**
     * One per class, shared by all instances of this dialog.
     */
    private static AlertDialog dialog;

    public VideoPlaylistDialog(DownLoadedActivity activity, AliDemandVideoPlayer player) {
        this.activity = activity;
        this.player = player;
    }

    public static void dismiss() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Nulled regardless, so repeated calls do nothing more.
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
        final VideoSelectAdapter adapter = new VideoSelectAdapter(player);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Header views shift list positions; for example, with two headers a tap at
                // position 2 gives index 0. Negative results and indexes past the last item are
                // skipped.
                int itemIndex = i - listView.getHeaderViewsCount();
                if (itemIndex >= 0 && itemIndex <= adapter.getCount() - 1) {
                    VideoDownloadInfo videoDownloadInfo = (VideoDownloadInfo) adapter.getItem(itemIndex);
                    // The fragment receives the tapped download record to play; onSelectWorkDone
                    // follows only for a valid tap.
                    activity.downloadedVideoFragment.playDownloadedVideo(videoDownloadInfo);
                    player.onSelectWorkDone();
                }
                SensorsDataAutoTrackHelper.trackListView(adapterView, view, i);
            }
        });

        // downloadInfos is read from the fragment when the panel opens.
        adapter.replaceAllItems(activity.downloadedVideoFragment.downloadInfos);

        dialog = builder.create();
        dialog.setCancelable(true);
        // Shown before setContentView so the inflated layout replaces the default alert content.
        dialog.show();
        dialog.setContentView(dialogView);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTranRight);
        WindowManager.LayoutParams params = window.getAttributes();
        // Same geometry as the other playlist panels: 370dp wide, full height, right-aligned, with
        // no dimming.
        params.width = CommonUtils.dpToPx(370.0F);
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.RIGHT;
        params.dimAmount = 0f;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
