/*
 * Right-side, full-height version of the speed picker. It has the same five options, the same
 * parse-and-send on tap and the same static single-dialog handling, but shows a title text and has
 * no close button. It tracks its own static dialog, separate from the bottom sheet's.
 */
package com.welrovex.danke.global;

import android.app.Activity;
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
import com.welrovex.danke.adapter.SpeedAdapter;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class PlaybackSpeedSideDialog {
    /**
     * Each entry must remain a valid float string, because a tap converts the chosen entry with
     * Float.valueOf.
     */
    private final ArrayList<String> options;
    private Activity activity;
    private AliDemandVideoPlayer player;
    /**
     * Read only once, to give the adapter the speed at open time; later picks do not update it.
     */
    private float currentSpeed;
    private static AlertDialog dialog;

    public PlaybackSpeedSideDialog(Activity activity, AliDemandVideoPlayer player, float defaultSpeed) {
        this.activity = activity;
        this.player = player;
        this.currentSpeed = defaultSpeed;

        options = new ArrayList<>();
        options.add("0.8");
        options.add("1.0");
        options.add("1.25");
        options.add("1.5");
        options.add("2.0");
    }

    /**
     * Can be called when nothing is open; the reference ends up null either way.
     */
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
        // Closes this class's previous panel, so the static field never loses track of an open
        // one.
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_setting_common_full, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        ((TextView) view.findViewById(R.id.dsc_dialog_dec)).setText("播放倍速");
        final ListView listView = (ListView) view.findViewById(R.id.setting_container);
        // The adapter is built with true here, where the bottom sheet passes false.
        final SpeedAdapter adapter = new SpeedAdapter(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without header rows realPosition equals position, so tapping the last row gives
                // index 4 and sends 2.0f. Any index outside 0 to count-1 is ignored except for
                // tracking.
                int realPosition = position - listView.getHeaderViewsCount();
                if (realPosition >= 0 && realPosition <= adapter.getCount() - 1) {
                    String data = (String) adapter.getItem(realPosition);
                    // For example, "1.25" becomes 1.25f. setSpeedAndRefresh closes this panel; the
                    // next one opens with the player's new speed.
                    Float speed = Float.valueOf(data);
                    player.setSpeedAndRefresh(speed);
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        adapter.replaceAllItems(options);
        adapter.setSpeed(currentSpeed);

        dialog = builder.create();
        // Cancelable, so the panel can close without a selection.
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTranRight);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Fixed at 370dp whatever the screen width, full height and right-aligned, with dimming
        // turned off.
        layoutParams.width = CommonUtils.dpToPx(370.0f);
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.dimAmount = 0f;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
