/*
 * Shows a centered dialog holding a QR bitmap, with close and save buttons. Save writes the same
 * bitmap shown in the dialog to the device gallery through CommonUtils. On success the user sees a
 * toast and the dialog closes; on any exception the failure is toasted and the dialog stays open
 * so the save can be retried. A static field holds the one open dialog, and show() closes any
 * previous one first.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class SaveCodeDialog {
    private static AlertDialog dialog;
    private Activity activity;
    private Bitmap qrBitmap;

    public SaveCodeDialog(Activity activity, Bitmap qrBitmap) {
        this.activity = activity;
        this.qrBitmap = qrBitmap;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show() {
        dismissDialog();
        View inflate = android.view.View.inflate(activity, R.layout.dialog_save_course_code, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View ard_root = inflate.findViewById(R.id.ard_root);
        // White background rounded by 10 on all corners, unlike the top-only rounding of the
        // bottom sheets.
        GradientDrawable drawableTop = CommonUtils.createCornerDrawable("#FFFFFF", 10);
        ard_root.setBackgroundDrawable(drawableTop);

        inflate.findViewById(R.id.dscc_tv_close).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        inflate.findViewById(R.id.dscc_tv_save).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If this throws, neither the success toast nor the dismiss runs.
                    CommonUtils.saveBitmapToGallery(qrBitmap, activity);
                    T.showShort(activity, "保存成功,请在手机相册查看");
                    dismissDialog();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    T.showShort(activity, "保存失败");
                }
            }
        });
        ImageView codeIv = inflate.findViewById(R.id.dscc_iv_code);
        codeIv.setImageBitmap(qrBitmap);
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(inflate);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialogWindow.getDecorView().setPaddingRelative(0, 0, 0, 0);
        // No gravity is set, so the window keeps the default centered position and scales in.
        dialogWindow.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Screen width minus 96dp, leaving 48dp on each side once centered; for example, on a
        // 1080px-wide screen where 96dp is 288px, the window is 792px wide.
        lp.width = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(96);
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
