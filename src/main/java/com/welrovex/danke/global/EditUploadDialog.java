/*
 * Shows a non-cancelable popup that reports image upload progress as current/total over an editing
 * activity. As in the other dialogs here, the AlertDialog lives in a static field, so show() first
 * dismisses any earlier one. updateProgress() rewrites the text only while a dialog is showing.
 * The close control asks the activity to cancel its upload task, matched by exact class, and then
 * dismisses.
 */
package com.welrovex.danke.global;

import android.app.Activity;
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

public class EditUploadDialog {

    private final Activity activity;
    private static AlertDialog dialog;
    /**
     * Assigned in init(), so it stays null until show() has run; updateProgress() checks for that.
     */
    private TextView progressText;
    /**
     * Denominator of the progress text, fixed at construction.
     */
    private final int total;

    public EditUploadDialog(Activity activity, int total) {
        this.activity = activity;
        this.total = total;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void init() {
        dismissDialog();
        View dlg = View.inflate(activity, R.layout.dialog_edit_imgupload, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        dlg.findViewById(R.id.edit_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Exact-class checks: for any other activity class no cancel call is made, but the
                // dialog still closes.
                if (activity.getClass() == EditPageActivity.class) {
                    ((EditPageActivity) activity).cancelUploadTask();
                } else if (activity.getClass() == EditCoursePageActivity.class) {
                    ((EditCoursePageActivity) activity).cancelUploadTask();
                } else if (activity.getClass() == EditAlbumDetailContentActivity.class) {
                    ((EditAlbumDetailContentActivity) activity).cancelUploadTask();
                }
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        GradientDrawable gradientDrawable=CommonUtils.createCornerDrawable("#FFFFFF",12);
        dlg.findViewById(R.id.edit_close_root).setBackgroundDrawable(gradientDrawable);

        progressText = (TextView) dlg.findViewById(R.id.edit_upload_progress);
        // Starts at zero; with total 5 the text reads 图片上传中 (0/5).
        String progress = String.format("图片上传中 (%d/%d)", 0, total);
        progressText.setText(progress);
        dialog = builder.create();
        // Not cancelable, so back or an outside touch does not hide it; only the close control or
        // dismissDialog() does.
        dialog.setCancelable(false);
        dialog.show();

        dialog.setContentView(dlg);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(96);
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public void show() {
        init();
    }

    public void updateProgress(int current) {
        // Does nothing before show() or after dismissal. current is not clamped, so 6 with total 5
        // prints (6/5).
        if (EmptyUtils.isEmpty(dialog) || !dialog.isShowing() || EmptyUtils.isEmpty(progressText)) {
            return;
        }
        String progress = String.format("图片上传中 (%d/%d)", current, total);
        progressText.setText(progress);
    }

}
