/*
 * Offers a fixed list of playback speeds in a bottom sheet. A tap parses the chosen entry to a
 * Float, hands it to the hosting PlayerDetailActivity, and closes the sheet. The speed passed to
 * the constructor goes to the adapter so it can mark the current choice. The dialog lives in a
 * static field, so each show() first closes a dialog opened by any instance.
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
import com.welrovex.danke.adapter.SpeedAdapter;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class PlaybackSpeedDialog {
    private Activity activity;
    private static AlertDialog dialog;
    private float speed;
    /**
     * The entries are parsed back with Float.valueOf when tapped, so each one must be a valid
     * float literal.
     */
    private final ArrayList<String> speedOptions;


    public PlaybackSpeedDialog(Activity activity, float speed) {
        this.activity = activity;
        this.speed = speed;

        speedOptions = new ArrayList<>();
        speedOptions.add("0.8");
        speedOptions.add("1.0");
        speedOptions.add("1.25");
        speedOptions.add("1.5");
        speedOptions.add("2.0");
    }

    /**
     * When nothing is showing, this only clears the static reference, and the next show() always
     * builds a new view.
     */
    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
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
        final SpeedAdapter adapter = new SpeedAdapter(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header rows, so they are removed to get the adapter
                // index. Taps outside the adapter's range are only tracked. Example: with one
                // header, position 0 gives −1 and is ignored, and position 1 gives index 0, which
                // is "0.8".
                int index = position - listView.getHeaderViewsCount();
                if (index < 0 || index > adapter.getCount() - 1) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }
                // The hosting activity must be a PlayerDetailActivity, or the cast that follows
                // throws a ClassCastException.
                Float str = Float.valueOf((String) adapter.getItem(index));
                ((PlayerDetailActivity) activity).updateAudioSpeed(str);
                dismissDialog();
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        adapter.replaceAllItems(speedOptions);
        // The speed is given after the items so the adapter can match it against the loaded list.
        adapter.setSpeed(speed);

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
