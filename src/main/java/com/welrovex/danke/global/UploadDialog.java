/*
 * Shows a bottom sheet offering four actions: cancel, pick images, create a folder, or pick any
 * openable file through the system picker. Each action first dismisses the sheet and then starts
 * the next step from the passed activity. The dialog sits in a static field, so show() closes any
 * sheet from this class that is still open, and dismissDialog() can be called without an instance.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.PhotoPickerActivity;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 选择文件的弹窗
 */
public class UploadDialog {
    private final Activity activity;
    private static AlertDialog dialog;

    public UploadDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Dismisses only a dialog that is showing, then clears the reference in every case.
     */
    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog)) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialog = null;
    }

    public void show() {
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_upload_add, null);
        // The builder is made now, but the dialog is created only after every row has been wired.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // The array holds four x/y corner pairs; in GradientDrawable's corner order the first two
        // pairs are top-left and top-right, so only the top corners are rounded, matching a sheet
        // pinned to the bottom.
        float radius = CommonUtils.dpToPx(16.0F);
        float[] rids = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
        GradientDrawable gDrawable = CommonUtils.createCornerRadiiDrawable("#FFFFFF", rids);
        view.findViewById(R.id.dua_root).setBackgroundDrawable(gDrawable);

        view.findViewById(R.id.from_image_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The sheet is closed before the next screen or dialog opens, so it is not left
                // behind it.
                dismissDialog();
                PhotoPickerActivity.actionToStartPhotoPickerActivity(activity, false, true, 9, 1,
                        false, 2001, 0, 0, false);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        view.findViewById(R.id.create_dir).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                new CreateFolderDialog(activity).show();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        View fileFilePicker = view.findViewById(R.id.from_file_picker);
        View fileDiv = view.findViewById(R.id.file_picker_div);
        // Asks for any MIME type, limited to content that can be opened as a stream.
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The file row and its divider are shown only when some activity can handle this intent;
        // otherwise both are hidden.
        if (CommonUtils.isIntentResolvable(intent)) {
            fileFilePicker.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    dismissDialog();
                    // The chosen file is delivered to the activity's onActivityResult with request
                    // code 1001.
                    activity.startActivityForResult(intent, 1001);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {
            fileFilePicker.setVisibility(View.GONE);
            fileDiv.setVisibility(View.GONE);
        }

        dialog = builder.create();
        dialog.setCancelable(true);
        // The dialog is shown before setContentView, because AlertDialog installs its own layout
        // when first shown.
        dialog.show();

        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full width and pinned to the bottom, with the rounded top corners above.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
