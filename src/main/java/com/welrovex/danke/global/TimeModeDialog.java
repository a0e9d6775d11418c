/*
 * Shows a fixed list of timer mode codes in a bottom sheet. A tap parses the chosen code to an
 * Integer, hands it to PlayerDetailActivity.updateTimeMode, and closes the sheet. The mode and
 * remaining time given to the constructor seed the adapter on each show(), and
 * updateRemainingMillis pushes newer remaining times while the sheet is open. The dialog is held
 * in a static field, so show() first closes a dialog opened by any instance.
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
import com.welrovex.danke.activity.PlayerDetailActivity;
import com.welrovex.danke.adapter.TimerAdapter;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class TimeModeDialog {
    private Activity activity;
    private static AlertDialog dialog;
    private int timeMode;
    private long remainingMillis;
    /**
     * The codes are kept as strings and turned back into numbers with Integer.valueOf when tapped,
     * so each must be a valid integer literal.
     */
    private final ArrayList<String> modeOptions;
    /**
     * Kept in a field so updateRemainingMillis can reach the live adapter. Each show() replaces
     * it.
     */
    private TimerAdapter adapter;

    public TimeModeDialog(Activity activity, int timeMode, long remainingMillis) {
        this.activity = activity;
        this.timeMode = timeMode;
        this.remainingMillis = remainingMillis;
        modeOptions = new ArrayList<>();
        modeOptions.add(String.valueOf(-1));
        modeOptions.add(String.valueOf(1));
        modeOptions.add(String.valueOf(2));
        modeOptions.add(String.valueOf(3));
        modeOptions.add(String.valueOf(4));
    }

    /**
     * Nulling the static dialog also turns updateRemainingMillis into a no-op until show() runs
     * again.
     */
    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Forwarded only while the dialog is showing and the adapter exists. Otherwise it is ignored,
     * and the next show() uses the remaining time passed to the constructor.
     */
    public void updateRemainingMillis(long remainingMillis) {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing() && EmptyUtils.isNotEmpty(adapter)) {
            adapter.setRemainingMillis(remainingMillis);
        }
    }

    public void show() {
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_setting_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view.findViewById(R.id.dsc_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 12);
        view.findViewById(R.id.set_common_root).setBackgroundDrawable(drawable);

        final ListView listView = (ListView) view.findViewById(R.id.setting_container);
        adapter = new TimerAdapter(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are subtracted from the position. A tap outside the adapter's range
                // is tracked but has no other effect.
                int index = position - listView.getHeaderViewsCount();
                if (index < 0 || index > adapter.getCount() - 1) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                // The hosting activity must be a PlayerDetailActivity, or the cast that follows
                // throws a ClassCastException.
                Integer str = Integer.valueOf((String) adapter.getItem(index));
                ((PlayerDetailActivity) activity).updateTimeMode(str);
                dismissDialog();
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        adapter.replaceAllItems(modeOptions);
        // The mode and remaining time are set after the items so the adapter can render them
        // against the loaded codes.
        adapter.setTimerMode(timeMode);
        adapter.setRemainingMillis(remainingMillis);

        dialog = builder.create();
        dialog.setCancelable(true);
        // The content view and the bottom, full-width window settings are applied after show(),
        // once the dialog window exists.
        dialog.show();
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
