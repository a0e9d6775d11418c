/*
 * Shows a one-button notice that a lesson was cancelled, as a rounded white card in the centre of
 * the screen. The dialog is held in a static field shared by all instances, so the static
 * dismissDialog can close whichever notice is up. showCancelDialog closes any earlier notice
 * before building a new one, so at most one is on screen.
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
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 课程取消的提示dialog
 */

public class LiveManagerCancelDialog {

    public LiveManagerCancelDialog(Activity activity) {
        this.activity = activity;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The field is cleared even when nothing was showing, so a closed dialog and its activity
        // are not kept alive by the static.
        dialog = null;
    }

    private Activity activity;

    private static AlertDialog dialog;

    public void showCancelDialog() {
        dismissDialog();
        View root = View.inflate(activity, R.layout.live_manager_cancel_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 10);
        root.findViewById(R.id.ard_root).setBackgroundDrawable(drawable);

        root.findViewById(R.id.ard_tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        dialog = builder.create();
        // Back and outside taps do nothing, so only the close button or dismissDialog can close
        // it.
        dialog.setCancelable(false);
        dialog.show();
        // setContentView runs after show because AlertDialog builds its own layout when first
        // shown, and that layout would replace a view set earlier.
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams params = window.getAttributes();
        // This leaves 40 dp on each side. If dpToPx(80) is 240 px on a 1080 px wide screen, the
        // width is 840 px.
        params.width = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(80);
        window.setAttributes(params);
        // Colour 0 is fully transparent, so only the rounded card drawn on ard_root is visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

}
