/*
 * The same quality picker as the bottom version, shown instead as a full-height panel on the right
 * edge of the screen. It has a fixed title text and no close button, so it is closed by back, an
 * outside tap or the static dismissDialog(). As in the other dialogs here, the open panel is held
 * in a static field, and show() closes the previous one first.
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
import com.welrovex.danke.adapter.QualityAdapter;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class DefinitionSideDialog {
    private final ArrayList<String> options;
    private Activity activity;
    private AliDemandVideoPlayer player;
    private String currentValue;
    /**
     * Shared across instances and separate from DefinitionBottomDialog's field, so showing this
     * panel does not close a quality bottom sheet.
     */
    private static AlertDialog dialog;

    public DefinitionSideDialog(Activity activity, AliDemandVideoPlayer player, String defaultValue) {
        this.activity = activity;
        this.player = player;
        this.currentValue = defaultValue;

        options = new ArrayList<>();
        options.add("FD");
        options.add("LD");
        options.add("SD");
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

    public void show() {
        dismissDialog();
        // Uses the full-height layout, which has a title view instead of the close button that the
        // bottom version wires up.
        View view = View.inflate(activity, R.layout.dialog_setting_common_full, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        ((TextView) view.findViewById(R.id.dsc_dialog_dec)).setText("清晰度");
        final ListView listView = (ListView) view.findViewById(R.id.setting_container);
        // The flag is true here and false in the bottom sheet; this is the only difference in how
        // the two build their adapter.
        final QualityAdapter adapter = new QualityAdapter(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are subtracted before the range check, so only real option rows
                // reach the player.
                int realPosition = position - listView.getHeaderViewsCount();
                if (realPosition >= 0 && realPosition <= adapter.getCount() - 1) {
                    String data = (String) adapter.getItem(realPosition);
                    player.setQualityAndRefresh(data);
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        adapter.replaceAllItems(options);
        adapter.setSelected(currentValue);

        dialog = builder.create();
        // Cancelable, so back or a touch outside closes the panel without a choice.
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTranRight);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The panel is 370dp wide, full height and on the right edge. dimAmount 0 keeps the video
        // behind it from darkening while it is open.
        layoutParams.width = CommonUtils.dpToPx(370.0f);
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.dimAmount = 0f;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
