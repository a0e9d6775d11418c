/*
 * Bottom sheet for picking a playback speed from five fixed values. A tap parses the chosen string
 * to a float and passes it to the player. Layout, window setup and the static single-dialog
 * handling match the quality bottom sheet, with a speed adapter in place of the quality one. The
 * starting speed given to the constructor is handed to the adapter when the list is built.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.SpeedAdapter;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class PlaybackSpeedBottomDialog {
    /**
     * Kept as strings for display. Each must stay parseable by Float.valueOf, or tapping it would
     * throw NumberFormatException.
     */
    private final ArrayList<String> options;
    private Activity activity;
    private AliDemandVideoPlayer player;
    /**
     * A float, so the adapter receives a number such as 1.0f rather than one of the option
     * strings.
     */
    private float currentSpeed;
    private static AlertDialog dialog;

    public PlaybackSpeedBottomDialog(Activity activity, AliDemandVideoPlayer player, float defaultSpeed) {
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
     * Shared by every instance, so a call from anywhere closes the one speed sheet that show()
     * last opened.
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
        // Keeps at most one speed sheet open; a second show() replaces the first.
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_setting_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view.findViewById(R.id.dsc_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Goes through the static method so the shared reference is cleared as well as the
                // window.
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        GradientDrawable gradientDrawable = CommonUtils.createCornerDrawable("#FFFFFF", 12.0f);
        view.findViewById(R.id.set_common_root).setBackgroundDrawable(gradientDrawable);
        final ListView listView = (ListView) view.findViewById(R.id.setting_container);
        final SpeedAdapter adapter = new SpeedAdapter(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts header rows. With no headers, a tap on the third row gives index 2,
                // "1.25", and 1.25f is sent. Taps outside the item range skip the player.
                int realPosition = position - listView.getHeaderViewsCount();
                if (realPosition >= 0 && realPosition <= adapter.getCount() - 1) {
                    String data = (String) adapter.getItem(realPosition);
                    // For example, "0.8" becomes 0.8f. setSpeedAndRefresh closes this sheet; the
                    // next one opens with the player's new speed.
                    Float speed = Float.valueOf(data);
                    player.setSpeedAndRefresh(speed);
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        adapter.replaceAllItems(options);
        // Set after replaceAllItems, so the options exist when the current speed is applied.
        adapter.setSpeed(currentSpeed);

        dialog = builder.create();
        // Cancelable, so back or an outside tap closes the sheet and leaves the speed unchanged.
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Full width at the bottom edge; the zero decor padding above lets it touch both sides.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
