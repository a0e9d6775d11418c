/*
 * Shows a bottom sheet for choosing the source of an image upload: the photo library, the user's
 * cloud storage, or cancel. Each choice dismisses the sheet and then calls the matching
 * UploadTypeListener method, and a null listener is skipped. As with the other sheets here, a
 * static field keeps only the latest dialog, and show() closes the earlier one.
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

import com.welrovex.danke.R;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.Util;

public class SelectImageUploadTypeDialog {
    /**
     * Static and private to this class, so dismissDialog() here leaves other dialog classes
     * untouched.
     */
    private static AlertDialog dialog;
    private Activity activity;
    private UploadTypeListener listener;

    public SelectImageUploadTypeDialog(Activity activity, UploadTypeListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show() {
        dismissDialog();
        View inflate = android.view.View.inflate(activity, R.layout.dialog_select_image_upload_type, null);
        // The full_screen_dialog theme is passed to the builder; the layout reuses the dsiut_ ids
        // also used by the ID card picker.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.full_screen_dialog);
        inflate.findViewById(R.id.dsiut_bt_cancel).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        inflate.findViewById(R.id.dsiut_bt_photos).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                if (listener != null) {
                    listener.onPhotos();
                }
            }
        });
        inflate.findViewById(R.id.dsiut_bt_pan).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed before onPan runs, so any screen the callback opens is not covered by
                // this sheet.
                dismissDialog();
                if (listener != null) {
                    listener.onPan();
                }
            }
        });
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(inflate);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialogWindow.getDecorView().setPaddingRelative(0, 0, 0, 0);
        dialogWindow.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Takes element 0 of Util.getScreenWidthAndSizeInPx as the width and anchors the sheet to
        // the bottom, sliding in with dialogTran.
        lp.width = Util.getScreenWidthAndSizeInPx()[0];
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Callbacks fire only for the two source buttons; dismissing through back or the cancel button
     * calls neither.
     */
    public interface UploadTypeListener {
        void onPhotos();

        void onPan();
    }
}
