/*
 * Shows a right-side, full-height playlist panel listing the courses from the fragment held by
 * DownLoadedActivity, and plays the course the user taps. The dialog lives in a static field
 * shared by all instances. show() first closes any panel still open. The static dismiss() and
 * isShowing() let other code close or query the panel without an instance. Tapping a locked course
 * shows its start date instead of playing it, and in both cases the player is told the selection
 * is done.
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
import com.welrovex.danke.adapter.VideoSelectAdapter2;
import com.welrovex.danke.net.data.GetVideoAudioDetailData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 我的下载 视频是 播放列表
 */

public class CoursePlaylistDialog {

    /**
     * Source of the course list and of playback, read through its downloadedVideoFragment field
     * when shown and on each tap.
     */
    private DownLoadedActivity activity;
    private AliDemandVideoPlayer player;

    /**
     * Shared by every instance; set by show() and cleared by dismiss().
     */
    private static AlertDialog dialog;

    public CoursePlaylistDialog(DownLoadedActivity activity, AliDemandVideoPlayer player) {
        this.activity = activity;
        this.player = player;
    }

    public static void dismiss() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Nulled even when the dialog was already hidden, so isShowing() reports false afterwards.
        dialog = null;
    }

    public static boolean isShowing() {
        return EmptyUtils.isNotEmpty(dialog) && dialog.isShowing();
    }

    public void show() {
        // Closing the previous panel keeps at most one course playlist from this class open.
        dismiss();
        View dialogView = View.inflate(activity, R.layout.dialog_setting_common_full, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        String descText = "播放列表";
        TextView dec = (TextView) dialogView.findViewById(R.id.dsc_dialog_dec);
        dec.setText(descText);

        ListView listView = (ListView) dialogView.findViewById(R.id.setting_container);
        final VideoSelectAdapter2 adapter = new VideoSelectAdapter2(player);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Guards against positions outside the adapter; for example, with 4 items only
                // positions 0 to 3 are used. The raw position is the index, with no header offset.
                if (i >= 0 && i <= adapter.getCount() - 1) {
                    GetVideoAudioDetailData.AudioVideoCourse audioVideoCourse = (GetVideoAudioDetailData.AudioVideoCourse) adapter.getItem(i);
                    if (audioVideoCourse.isLocked) {
                        // Locked courses are not played; the toast shows the start date formatted
                        // with a month-and-day pattern.
                        T.showShort(activity, "课程将于" + DateUtils.formatDate(audioVideoCourse.startDate, "MM月dd日") + "开课");
                    } else {
                        activity.downloadedVideoFragment.playAudioCourse(audioVideoCourse);
                    }
                    // Called for locked and unlocked courses alike.
                    player.onSelectWorkDone();
                }
                SensorsDataAutoTrackHelper.trackListView(adapterView, view, i);
            }
        });

        // Items are loaded once per show(), after the click listener is attached.
        adapter.replaceAllItems(activity.downloadedVideoFragment.getAudioCourses());

        dialog = builder.create();
        dialog.setCancelable(true);
        // Shown before setContentView so the custom layout replaces the default alert content.
        dialog.show();
        dialog.setContentView(dialogView);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTranRight);
        WindowManager.LayoutParams params = window.getAttributes();
        // 370dp wide, full height, pinned to the right edge, with no dimming of the screen behind.
        params.width = CommonUtils.dpToPx(370.0F);
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.RIGHT;
        params.dimAmount = 0f;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
