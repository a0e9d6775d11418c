/*
 * Offers the same five timer codes as the bottom-sheet variant, shown here as a full-height panel
 * on the right with no dimming. The constructor fixes the codes -1 and 1 to 4. show() replaces any
 * panel held in the static dialog, fills a TimerAdapter built with true, and passes the tapped
 * code to the player. updateTime() refreshes the remaining time only while a panel is showing, and
 * the static dismissDialog() and isDialogShowing() act on whichever panel was opened last.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.TimerAdapter;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class TimerFullDialog {

    private TimerAdapter adapter;

    private AliDemandVideoPlayer player;

    private Activity activity;

    /**
     * Static and shared by every instance, so at most one panel is tracked at a time.
     */
    private static AlertDialog dialog;

    private int selectedValue;

    /**
     * Codes -1, 1, 2, 3 and 4 as strings, in display order; a tap parses the chosen one back into
     * an Integer.
     */
    private final ArrayList<String> options;

    private long elapsedTime;

    public TimerFullDialog(Activity activity, AliDemandVideoPlayer player, int selectedValue, long elapsedTime) {
        this.activity = activity;
        this.player = player;
        this.selectedValue = selectedValue;
        this.elapsedTime = elapsedTime;
        options = new ArrayList<>();
        options.add(String.valueOf(-1));
        options.add(String.valueOf(1));
        options.add(String.valueOf(2));
        options.add(String.valueOf(3));
        options.add(String.valueOf(4));
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when not showing, so updateTime and isDialogShowing see no dialog afterwards.
        dialog = null;
    }

    public static boolean isDialogShowing() {
        return EmptyUtils.isNotEmpty(dialog) && dialog.isShowing();
    }

    /**
     * The new remaining time is ignored if no panel is showing or the adapter has not been built
     * yet.
     */
    public void updateTime(long elapsedTime) {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            if (EmptyUtils.isNotEmpty(adapter)) {
                adapter.setRemainingMillis(elapsedTime);
            }
        }
    }

    public void show() {
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_setting_common_full, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        TextView decView = (TextView) view.findViewById(R.id.dsc_dialog_dec);
        decView.setText("定时关闭");
        ListView listView = (ListView) view.findViewById(R.id.setting_container);
        // The adapter is rebuilt on each show(), and updateTime() targets the newest one.
        adapter = new TimerAdapter(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are subtracted from the list position. For example, with no headers,
                // a tap at position 0 selects "-1", and mode -1 goes to the player. Any index
                // outside 0 to count-1 is only tracked.
                int realPos = position - listView.getHeaderViewsCount();
                if (realPos >= 0 && realPos <= adapter.getCount() - 1) {
                    String str = (String)adapter.getItem(realPos);
                    Integer mode = Integer.valueOf(str);
                    //选择
                    player.setTimeModeAndRefresh(mode);
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                } else {

                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                }
            }
        });
        // Options, current mode and remaining time are loaded into the adapter before the dialog
        // exists.
        adapter.replaceAllItems(options);
        adapter.setTimerMode(selectedValue);
        adapter.setRemainingMillis(elapsedTime);

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        // Attached after show() so the custom layout replaces the default one AlertDialog installs
        // on first show.
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTranRight);
        WindowManager.LayoutParams lp = window.getAttributes();
        // 370dp converted to pixels gives the panel width; the height fills the screen, the panel
        // is pinned to the right, and dimAmount 0 leaves the content behind it undimmed.
        final int width = CommonUtils.dpToPx(370f);
        lp.width = width;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.RIGHT;
        lp.dimAmount = 0f;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
