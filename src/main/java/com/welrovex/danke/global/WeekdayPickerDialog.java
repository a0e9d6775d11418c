/*
 * Shows a bottom sheet of seven toggleable day rows and hands the chosen day indices to a
 * WeekdaySelectListener. The choice lives in the selected array, with indices 0 to 6 matching the
 * monday to sunday rows. The constructor seeds it from already, each row click flips one entry,
 * and refreshViews redraws every check icon and the confirm button from the array. show must run
 * before refreshViews or any click, since it finds the views that refreshViews writes to. The
 * confirm button reports the indices in ascending order and closes the sheet, but only when at
 * least one day is on.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class WeekdayPickerDialog {

    /**
     * One sheet per class, shared by all instances; show closes whatever a previous instance left
     * open.
     */
    private static AlertDialog dialog;

    private WeekdaySelectListener listener;
    private LinearLayout mondayLayout, tuesdayLayout, wednesdayLayout, thursdayLayout, fridayLayout, saturdayLayout, sundayLayout;
    private ImageView mondayIcon, tuesdayIcon, wednesdayIcon, thursdayIcon, fridayIcon, saturdayIcon, sundayIcon;
    private TextView sureButton;
    private Activity activity;
    /**
     * Index 0 is the monday row and 6 the sunday row. The array belongs to the instance, not the
     * dialog, so showing the same instance again keeps the last toggles.
     */
    private boolean[] selected = new boolean[]{false, false, false, false, false, false, false};

    public WeekdayPickerDialog(Activity activity, ArrayList<Integer> already, WeekdaySelectListener listener) {
        super();
        this.activity = activity;
        this.listener = listener;
        // Each value must be in 0..6 or the write throws ArrayIndexOutOfBoundsException;
        // duplicates just set the same flag again, and already must not be null.
        for (int value : already) {
            selected[value] = true;
        }
    }

    /**
     * 关闭dialog
     */
    public static void dismissDialog() {
        // Dismisses only a dialog that is showing, but clears the field either way so the next
        // show starts fresh.
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show() {
        dismissDialog();
        // The layout must contain sure, dpm_root and the fourteen dpp_ row and icon ids looked up
        // below.
        View view = View.inflate(activity, R.layout.dialog_publish_peorid, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        sureButton = (TextView) view.findViewById(R.id.sure);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Walks the flags in order, so the list comes out sorted; for example, monday and
                // friday on gives [0, 4].
                ArrayList<Integer> result = new ArrayList<>();
                for (int i = 0; i < selected.length; i++) {
                    if (selected[i]) {
                        result.add(i);
                    }
                }
                // With no day on, the tap does nothing: no callback fires and the sheet stays
                // open, matching the gray button set by refreshViews.
                if (result.size() > 0) {
                    listener.onSelected(result);
                    dismissDialog();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // The first four of the eight radii are 16dp and the last four zero. In GradientDrawable's
        // x,y-per-corner order, that rounds only the top corners, which suits a sheet held to the
        // bottom.
        GradientDrawable bitmap = CommonUtils.createCornerRadiiDrawable("#FFFFFF", new float[]{CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), CommonUtils.dpToPx(16),
                CommonUtils.dpToPx(16), 0, 0, 0, 0});
        view.findViewById(R.id.dpm_root).setBackgroundDrawable(bitmap);

        mondayLayout = (LinearLayout) view.findViewById(R.id.dpp_ll_monday);
        tuesdayLayout = (LinearLayout) view.findViewById(R.id.dpp_ll_tuesday);
        wednesdayLayout = (LinearLayout) view.findViewById(R.id.dpp_ll_wednesday);
        thursdayLayout = (LinearLayout) view.findViewById(R.id.dpp_ll_thursday);
        fridayLayout = (LinearLayout) view.findViewById(R.id.dpp_ll_friday);
        saturdayLayout = (LinearLayout) view.findViewById(R.id.dpp_ll_saturday);
        sundayLayout = (LinearLayout) view.findViewById(R.id.dpp_ll_sunday);
        mondayIcon = (ImageView) view.findViewById(R.id.dpp_iv_monday);
        tuesdayIcon = (ImageView) view.findViewById(R.id.dpp_iv_tuesday);
        wednesdayIcon = (ImageView) view.findViewById(R.id.dpp_iv_wednesday);
        thursdayIcon = (ImageView) view.findViewById(R.id.dpp_iv_thursday);
        fridayIcon = (ImageView) view.findViewById(R.id.dpp_iv_friday);
        saturdayIcon = (ImageView) view.findViewById(R.id.dpp_iv_saturday);
        sundayIcon = (ImageView) view.findViewById(R.id.dpp_iv_sunday);
        // Each row flips its own flag and then redraws all icons; the seven listeners differ only
        // in the index.
        mondayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                selected[0] = !selected[0];
                refreshViews();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        tuesdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                selected[1] = !selected[1];
                refreshViews();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        wednesdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                selected[2] = !selected[2];
                refreshViews();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        thursdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                selected[3] = !selected[3];
                refreshViews();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        fridayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                selected[4] = !selected[4];
                refreshViews();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        saturdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                selected[5] = !selected[5];
                refreshViews();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        sundayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                selected[6] = !selected[6];
                refreshViews();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // Shown before setContentView so the custom layout replaces the default AlertDialog
        // content. The window is then stretched to full width, held to the bottom and made
        // transparent, so only the rounded view shows.
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialogWindow.getDecorView().setPaddingRelative(0, 0, 0, 0);
        dialogWindow.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Draws the initial state from flags seeded by the constructor or left by earlier toggles.
        refreshViews();
    }

    /**
     * Needs the icon and button fields set by show, otherwise it throws NullPointerException.
     * Checked days get the true icon at full opacity, others the false icon at 0.38 alpha.
     * hasSelected becomes true on any checked day and picks the blue button, otherwise the dark
     * gray one.
     */
    private void refreshViews() {
        boolean hasSelected = false;
        if (selected[0]) {
            mondayIcon.setImageResource(R.drawable.pay_check_true);
            mondayIcon.setAlpha(1f);
            hasSelected = true;
        } else {
            mondayIcon.setImageResource(R.drawable.pay_check_false);
            mondayIcon.setAlpha(0.38f);
        }
        if (selected[1]) {
            tuesdayIcon.setImageResource(R.drawable.pay_check_true);
            tuesdayIcon.setAlpha(1f);
            hasSelected = true;
        } else {
            tuesdayIcon.setImageResource(R.drawable.pay_check_false);
            tuesdayIcon.setAlpha(0.38f);
        }
        if (selected[2]) {
            wednesdayIcon.setImageResource(R.drawable.pay_check_true);
            wednesdayIcon.setAlpha(1f);
            hasSelected = true;
        } else {
            wednesdayIcon.setImageResource(R.drawable.pay_check_false);
            wednesdayIcon.setAlpha(0.38f);
        }
        if (selected[3]) {
            thursdayIcon.setImageResource(R.drawable.pay_check_true);
            thursdayIcon.setAlpha(1f);
            hasSelected = true;
        } else {
            thursdayIcon.setImageResource(R.drawable.pay_check_false);
            thursdayIcon.setAlpha(0.38f);
        }
        if (selected[4]) {
            fridayIcon.setImageResource(R.drawable.pay_check_true);
            fridayIcon.setAlpha(1f);
            hasSelected = true;
        } else {
            fridayIcon.setImageResource(R.drawable.pay_check_false);
            fridayIcon.setAlpha(0.38f);
        }
        if (selected[5]) {
            saturdayIcon.setImageResource(R.drawable.pay_check_true);
            saturdayIcon.setAlpha(1f);
            hasSelected = true;
        } else {
            saturdayIcon.setImageResource(R.drawable.pay_check_false);
            saturdayIcon.setAlpha(0.38f);
        }
        if (selected[6]) {
            sundayIcon.setImageResource(R.drawable.pay_check_true);
            sundayIcon.setAlpha(1f);
            hasSelected = true;
        } else {
            sundayIcon.setImageResource(R.drawable.pay_check_false);
            sundayIcon.setAlpha(0.38f);
        }
        if (hasSelected) {
            sureButton.setBackgroundResource(R.drawable.common_blue_selector);
        } else {
            sureButton.setBackgroundResource(R.drawable.common_dark_gray_selector);
        }
    }

    /**
     * Receives the checked indices, 0 for monday through 6 for sunday, in ascending order and
     * never empty.
     */
    public interface WeekdaySelectListener {
        void onSelected(ArrayList<Integer> weekdays);
    }

}
