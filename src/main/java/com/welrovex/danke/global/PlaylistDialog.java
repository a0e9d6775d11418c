/*
 * Shows the course list as a full-height panel at the right edge, on top of a
 * StudyAudioVideoActivity. Items come from the activity's LaoYuSelectFullList and are drawn by a
 * VideoSelectAdapter2, which also gets the player. Tapping a locked course shows its start date in
 * a toast. Tapping an open course calls the activity's videoModePlayLogic only when playMode is 0.
 * Either way, the player's onSelectWorkDone runs afterwards. Because the dialog is static,
 * isDialogShowing and dismissDialog need no instance.
 */
package com.welrovex.danke.global;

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
import com.welrovex.danke.activity.StudyAudioVideoActivity;
import com.welrovex.danke.adapter.VideoSelectAdapter2;
import com.welrovex.danke.net.data.GetVideoAudioDetailData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.AliLaoYuVideoPlayer;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 播放列表显示
 */
public class PlaylistDialog {

    private StudyAudioVideoActivity activity;
    private static AlertDialog dialog;
    private AliLaoYuVideoPlayer player;

    public static void dismissDialog(){
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * This returns true only while a panel exists and is on screen. It returns false before any
     * show and after dismissDialog.
     */
    public static boolean isDialogShowing(){
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()){
            return true;
        }
        return false;
    }

    public PlaylistDialog(StudyAudioVideoActivity activity, AliLaoYuVideoPlayer player) {
        this.activity = activity;
        this.player = player;
    }

    public void showPlaylist() {
        dismissDialog();
        // This layout is shared with RecommendDialog, so the panel's title is set in code below.
        View view = View.inflate(activity, R.layout.dialog_setting_common_full, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        TextView title = (TextView) view.findViewById(R.id.dsc_dialog_dec);
        title.setText("播放列表");
        final ListView listView = (ListView) view.findViewById(R.id.setting_container);
        final VideoSelectAdapter2 adapter = new VideoSelectAdapter2(player);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as the adapter index. Unlike PdfListDialog, no
                // header count is subtracted.
                if (position>=0&&position<=adapter.getCount()-1){
                    GetVideoAudioDetailData.AudioVideoCourse course = (GetVideoAudioDetailData.AudioVideoCourse) adapter.getItem(position);
                    if (course.isLocked){
                        // A locked course is never played. Only its start date, formatted as month
                        // and day, is shown.
                        T.showShort(activity,"课程将于"+ DateUtils.formatDate(course.startDate, "MM月dd日") + "开课");
                    } else {
                        // When playMode is anything other than 0, tapping an open course starts
                        // nothing from here.
                        if(activity.playMode==0) {
                            activity.videoModePlayLogic(course, false);
                        }
                    }
                    // This runs for locked and open courses alike, after the tap has been handled.
                    player.onSelectWorkDone();
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }

                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        adapter.replaceAllItems(activity.LaoYuSelectFullList);
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        // The content is set after show so it replaces the layout AlertDialog installs when first
        // shown.
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        window.setWindowAnimations(R.style.dialogTranRight);
        WindowManager.LayoutParams params = window.getAttributes();
        // The panel is 370 dp wide and full height, attached to the right edge. dimAmount 0 leaves
        // the screen behind it undimmed.
        params.width = CommonUtils.dpToPx(370);
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.RIGHT;
        params.dimAmount = 0f;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(0));
    }
}
