/*
 * Shows a bottom sheet of timer options for a video player and applies the tapped option to the
 * player. The constructor fixes five option codes, -1 followed by 1 to 4, held as strings. show()
 * builds a TimerAdapter over them, loaded with the current mode and remaining time. The dialog is
 * static, so show(), dismissDialog() and isDialogShowing() act on the most recent sheet from any
 * instance, while updateTime() pushes new remaining time into this instance's adapter only while a
 * dialog is showing.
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
import com.welrovex.danke.adapter.TimerAdapter;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class TimerBottomDialog {

    private TimerAdapter adapter;

    private AliDemandVideoPlayer player;

    private Activity activity;

    /**
     * Shared by all instances, so one timer sheet can be open at a time, and the static helpers
     * can close or query it without an instance.
     */
    private static AlertDialog dialog;

    private int selectedValue;

    /**
     * Codes are stored as strings to match the adapter's items, and a click turns them back into
     * integers with Integer.valueOf.
     */
    private final ArrayList<String> options;

    /**
     * Remaining time in milliseconds, applied once when show() runs; later values arrive through
     * updateTime().
     */
    private long elapsedTime;

    public TimerBottomDialog(Activity activity, AliDemandVideoPlayer player, int selectedValue, long elapsedTime) {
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
        dialog = null;
    }

    public static boolean isDialogShowing() {
        return EmptyUtils.isNotEmpty(dialog) && dialog.isShowing();
    }

    /**
     * Does nothing unless a dialog is showing and show() has already created the adapter.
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
        View view= View.inflate(activity, R.layout.dialog_setting_common,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View closeView = view.findViewById(R.id.dsc_dialog_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View view) {
                TimerBottomDialog.dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        final GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 12f);
        view.findViewById(R.id.set_common_root).setBackgroundDrawable(drawable);

        ListView listView = (ListView) view.findViewById(R.id.setting_container);
        // A new adapter is built on every show(), and updateTime() writes to whichever adapter was
        // created most recently.
        adapter = new TimerAdapter(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position includes any header rows, so the header count is subtracted
                // first. With no headers, position 2 gives realPos 2, the item "2", so the player
                // receives mode 2. Out-of-range taps, such as on a header, are only tracked.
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
        // Items, selected mode and remaining time are loaded before the dialog is created, so the
        // list is already filled when the content view is attached.
        adapter.replaceAllItems(options);
        adapter.setTimerMode(selectedValue);
        adapter.setRemainingMillis(elapsedTime);

        // The content view is set after show() so the custom layout replaces the one AlertDialog
        // installs on first show.
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0,0,0,0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = window.getAttributes();
        //宽度
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // MATCH_PARENT width, bottom gravity and zeroed decor padding make the sheet span edge to
        // edge along the bottom.
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
