package com.welrovex.danke.global;

import android.content.Context;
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
import com.welrovex.danke.adapter.LaoYuTuiJianListAdapter;
import com.welrovex.danke.net.data.GetLaoYuTuiJianData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.AliLaoYuVideoPlayer;
import com.welrovex.danke.widget.alivideo.AliVideoFullController;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashMap;

/**
 * 相关推荐
 */
public class RecommendDialog {

    private StudyAudioVideoActivity activity;
    /**
     * One static dialog is shared by every RecommendDialog; showRecommend closes the previous one
     * before building a new one.
     */
    private static AlertDialog dialog;
    private AliLaoYuVideoPlayer player;


    public static void dismissDialog() {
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

    public RecommendDialog(StudyAudioVideoActivity activity, AliLaoYuVideoPlayer player) {
        this.activity = activity;
        this.player = player;
    }

    /**
     * The cache must hold an entry for selectCourseId, because its list is read directly with no
     * null check.
     */
    public void showRecommend() {
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_setting_common_full, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        TextView title = (TextView) view.findViewById(R.id.dsc_dialog_dec);
        title.setText("相关推荐");
        final ListView listView = (ListView) view.findViewById(R.id.setting_container);
        final LaoYuTuiJianListAdapter adapter = new LaoYuTuiJianListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Out-of-range taps are only tracked.
                if (position >= 0 && position <= adapter.getCount() - 1) {
                    // 视频模式下当前播放器状态为 2 时先切换播放模式
                    if (activity.playMode == 0) {
                        if (EmptyUtils.isNotEmpty(activity.top_laoyu_video_mode.getCurrentPlayer()) &&
                                2 == activity.top_laoyu_video_mode.getCurrentPlayer().getCurrentState()) {
                            activity.asav_ll_change_play_mode.performClick();
                        }

                    }
                    GetLaoYuTuiJianData.GetLaoYuTuiJianResponse.LaoYuTuiJianBean course = (GetLaoYuTuiJianData.GetLaoYuTuiJianResponse.LaoYuTuiJianBean) adapter.getItem(position);
                    // Besides the id and type, navigation receives targetName and title as extras.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("targetName", course.targetName);
                    map.put("title", course.title);
                    CommonUtils.navigateByType(activity, course.targetId, course.targetType, map);
                    // Runs after navigation has started: the player is notified, then any
                    // fullscreen controller is closed.
                    player.onLaoYuDone();
                    AliVideoFullController.exitFullscreenIfShowing((Context) activity);
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }

                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        adapter.setData(activity.laoYuTuiJianDataCache.get(activity.selectCourseId).list);
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTranRight);
        WindowManager.LayoutParams params = window.getAttributes();
        // 330dp wide, 40dp narrower than the playlist panel, full height, pinned right, no
        // dimming.
        params.width = CommonUtils.dpToPx(330);
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.RIGHT;
        params.dimAmount = 0f;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(0));
    }
}
