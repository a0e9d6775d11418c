/*
 * Builds and shows a rounded confirmation popup over an editing activity, with a close control
 * plus buttons to discard changes or save them. The AlertDialog is kept in a static field, so
 * show() first closes whatever dialog of this class is still on screen. The static dismissDialog()
 * lets any code close it without holding an instance. The discard and save buttons compare the
 * activity against three concrete editing classes and call that class's own members. For any other
 * activity class those calls are skipped.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.EditAlbumDetailContentActivity;
import com.welrovex.danke.activity.EditCoursePageActivity;
import com.welrovex.danke.activity.EditPageActivity;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class EditCloseDialog {

    private final Activity activity;
    /**
     * Static and shared by every instance, so at most one of these dialogs is tracked at a time;
     * dismissDialog() resets it to null after closing.
     */
    private static AlertDialog dialog;

    public EditCloseDialog(Activity activity) {
        this.activity = activity;
    }

    public static void dismissDialog() {
        // Can be called when nothing was ever shown: it dismisses only a non-empty, showing
        // dialog, and it nulls the field in every case.
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void init() {
        // Closes any earlier dialog of this class first, so calling show() twice leaves one dialog
        // on screen, not two stacked.
        dismissDialog();
        View dlg = View.inflate(activity, R.layout.dialog_edit_close, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The close control only dismisses; the activity stays open and nothing is saved or
        // deleted.
        dlg.findViewById(R.id.edit_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        GradientDrawable gradientDrawable=CommonUtils.createCornerDrawable("#FFFFFF",12);
        dlg.findViewById(R.id.edit_close_root).setBackgroundDrawable(gradientDrawable);
        GradientDrawable g_nosave = CommonUtils.createCornerDrawable("#FFFFFF", 30);
        g_nosave.setStroke(CommonUtils.dpToPx(1), Color.parseColor("#FFAF0A"));
        TextView nosave= (TextView) dlg.findViewById(R.id.edit_nosave);
        nosave.setBackgroundDrawable(g_nosave);
        nosave.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The comparison is by exact class, not instanceof, so a subclass of these
                // activities matches no branch. Its cache file is left alone, yet the dialog still
                // closes and the activity still finishes.
                if (activity.getClass() == EditPageActivity.class) {
                    ((EditPageActivity) activity).deleteCacheFile();
                } else if (activity.getClass() == EditCoursePageActivity.class) {
                    ((EditCoursePageActivity) activity).deleteCacheFile();
                } else if (activity.getClass() == EditAlbumDetailContentActivity.class) {
                    ((EditAlbumDetailContentActivity) activity).deleteCacheFile();
                }
                dismissDialog();
                activity.finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        GradientDrawable g_save=CommonUtils.createCornerDrawable("#FFAF0A",30);
        TextView save = (TextView) dlg.findViewById(R.id.edit_save);
        save.setBackgroundDrawable(g_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The dialog is closed before the save starts. Unlike the discard path, this path
                // does not call finish().
                dismissDialog();
                if (activity.getClass() == EditPageActivity.class) {
                    ((EditPageActivity) activity).commonPopUp.showLoadingText("保存中");
                    ((EditPageActivity) activity).saveFromDialog = true;
                    ((EditPageActivity) activity).saveOrSubmit(false);
                } else if (activity.getClass() == EditCoursePageActivity.class) {
                    ((EditCoursePageActivity) activity).commonPopUp.showLoadingText("保存中");
                    ((EditCoursePageActivity) activity).saveFromDialog = true;
                    ((EditCoursePageActivity) activity).saveOrSubmit(false);
                } else if (activity.getClass() == EditAlbumDetailContentActivity.class) {
                    ((EditAlbumDetailContentActivity) activity).commonPopUp.showLoadingText("保存中");
                    ((EditAlbumDetailContentActivity) activity).saveFromDialog = true;
                    ((EditAlbumDetailContentActivity) activity).saveOrSubmit(false);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();

        // The custom layout is set after show(), replacing the content the AlertDialog built when
        // it was shown.
        dialog.setContentView(dlg);

        Window window = dialog.getWindow();
        // Decor padding is zeroed so the custom layout fills the window width set below.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Width is the screen width minus 96 dp, leaving 48 dp on each side; if dpToPx(96) gives
        // 288 px, a 1080 px screen yields 792 px.
        layoutParams.width = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(96);
        window.setAttributes(layoutParams);
        // A transparent window background leaves only the root's rounded white drawable visible.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public void show() {
        init();
    }
}
