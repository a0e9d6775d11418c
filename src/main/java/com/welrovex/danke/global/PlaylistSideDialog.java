/*
 * Right-side panel that lists the playlist entries from the hosting detail activity and reacts to
 * a pick. If the activity reports the tapped entry as locked, a short purchase prompt is shown. If
 * it is unlocked and the activity's playMode is 0, the activity is asked to play it. After every
 * in-range tap the player is told the selection is done. As in the other dialogs here, one open
 * panel is kept in a static field and replaced on each show().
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
import com.welrovex.danke.activity.VideoDetailV2Activity;
import com.welrovex.danke.adapter.VideoSelectAdapter3;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.AliLaoYuVideoPlayer;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class PlaylistSideDialog {
    /**
     * Typed as the concrete detail activity because the click handler reads its playMode and list
     * and calls its unlock and play methods.
     */
    private VideoDetailV2Activity activity;
    private AliLaoYuVideoPlayer player;
    private boolean fullMode;

    public PlaylistSideDialog(VideoDetailV2Activity activity, AliLaoYuVideoPlayer player, boolean fullMode) {
        this.activity = activity;
        this.player = player;
        this.fullMode = fullMode;
    }
    /**
     * Declared after the constructor but, as in the other dialogs, static and shared by every
     * instance.
     */
    private static AlertDialog dialog;

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public static boolean isDialogShowing() {
        return EmptyUtils.isNotEmpty(dialog) && dialog.isShowing();
    }

    public void show() {
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_setting_common_full, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        ((TextView) view.findViewById(R.id.dsc_dialog_dec)).setText("播放列表");

        final ListView listView = (ListView) view.findViewById(R.id.setting_container);
        // Receives the player and the full-mode flag given to the constructor.
        final VideoSelectAdapter3 adapter = new VideoSelectAdapter3(fullMode, player);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the other pickers, this uses the position as is, with no header rows
                // subtracted.
                if (position >= 0 && position <= adapter.getCount() - 1) {
                    GetVideoDetailData.VideoDetail.ListBean data = (GetVideoDetailData.VideoDetail.ListBean) adapter.getItem(position);
                    // A locked entry gets only the short prompt and is not played.
                    if (!activity.isFakerUnLock(data) ) {
                        T.showShort(activity, "请先购买视频课");
                    } else {
                        // With any playMode other than 0, an unlocked pick is not played from
                        // here.
                        if (activity.playMode == 0) {
                            activity.videoModePlayLogic(data, false);
                        }
                    }
                    // Runs after the branch above, for locked and unlocked picks alike.
                    player.onSelectWorkDone();
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        // The items come from the activity's full list, read when show() runs.
        adapter.replaceAllItems(activity.LaoYuSelectFullList);

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTranRight);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = CommonUtils.dpToPx(370.0f);
        // 370dp wide and full height on the right edge, with no dimming of the video behind.
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.dimAmount = 0f;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
