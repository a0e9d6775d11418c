/*
 * Shows a bottom sheet that lets the user choose where an ID card image comes from: the photo
 * library, the camera, or cancel. A choice closes the sheet first and then calls the matching
 * PickerListener method, and a null listener is allowed. The static dialog field keeps one sheet
 * per class, and show() replaces any earlier one.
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

public class SelectIdCardImageDialog {

    /**
     * Separate from the static field in SelectImageUploadTypeDialog, so the two sheets never close
     * each other.
     */
    private static AlertDialog dialog;
    private final Activity activity;
    private final PickerListener listener;

    public SelectIdCardImageDialog(Activity activity, PickerListener listener) {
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
        View inflate = android.view.View.inflate(activity, R.layout.dialog_select_idcard_image, null);
        // Built with the full_screen_dialog theme rather than the default AlertDialog theme.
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
                // Dismissing before the callback means a new sheet opened from inside onPhotos is
                // not closed by this click.
                dismissDialog();
                if (listener != null) {
                    listener.onPhotos();
                }
            }
        });
        inflate.findViewById(R.id.dsiut_bt_camera).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                if (listener != null) {
                    listener.onCamera();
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
        // Width is the first element of Util.getScreenWidthAndSizeInPx, so with gravity BOTTOM the
        // sheet spans that width along the screen's bottom edge.
        lp.width = Util.getScreenWidthAndSizeInPx()[0];
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Both callbacks run on the click, after the sheet is already gone; cancelling with the button
     * or with back calls neither.
     */
    public interface PickerListener {
        void onPhotos();

        void onCamera();
    }
}
