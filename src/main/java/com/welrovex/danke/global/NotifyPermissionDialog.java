/*
 * Shows a fixed-width card with a close button and a settings button. The settings button calls
 * SettingUtils.gotoPermissionSetting and then closes the card. As in the other global dialogs, the
 * dialog lives in a static field: showPermissionDialog first closes any earlier one, and the
 * static dismissDialog can close it from anywhere. Each show also records the current corrected
 * time in SharedPrefsStore.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.SettingUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class NotifyPermissionDialog {

    private static AlertDialog dialog;
    private Activity activity;

    public NotifyPermissionDialog(Activity activity) {
        this.activity = activity;
    }

    public static void dismissDialog() {
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The field is reset after closing so isShowing is never asked of a dialog that is already
        // gone.
        dialog = null;
    }


    public void showPermissionDialog() {
        dismissDialog();
        View root = View.inflate(activity, R.layout.notify_permission_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        root.findViewById(R.id.npd_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 10);
        root.findViewById(R.id.npd_rl_root).setBackgroundDrawable(drawable);
        root.findViewById(R.id.npd_tv_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The card closes as soon as the settings screen is requested. Nothing here checks
                // whether permission was granted.
                SettingUtils.gotoPermissionSetting();
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        dialog = builder.create();
        // The card is not cancelable, so it stays until one of its two buttons or dismissDialog
        // closes it.
        dialog.setCancelable(false);
        dialog.show();
        // setContentView runs after show because AlertDialog installs its own layout on first
        // show, and that layout would replace a view set earlier.
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is a fixed 280 dp, not taken from the screen like the other centred cards.
        params.width = CommonUtils.dpToPx(280);
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(0));
        // The time is stored under notify_permission in the last_login group on every show, not
        // when a button is pressed, so it records when the prompt last appeared.
        SharedPrefsStore.getInstance().putLong("last_login", "notify_permission", DateUtils.getCorrectedTime());
    }
}
