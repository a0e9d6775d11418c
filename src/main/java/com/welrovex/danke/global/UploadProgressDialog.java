/*
 * Shows a centered, non-cancelable progress dialog for an upload whose maximum is fixed at
 * construction; the uploader calls setProgress() to advance the bar. The cancel text stops the
 * upload through ServiceModule and then closes the dialog. The dialog is kept in a static field,
 * so show() replaces any previous one and dismissDialog() closes it without an instance.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.jsbridge.impmodule.ServiceModule;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

public class UploadProgressDialog {

    private static AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView cancelView;
    private int maxProgress;
    private Activity activity;
    private ServiceModule serviceModule;

    /**
     * maxProgress becomes the bar's maximum when show() runs.
     */
    public UploadProgressDialog(Activity activity, int maxProgress, ServiceModule serviceModule) {
        this.activity = activity;
        this.maxProgress = maxProgress;
        this.serviceModule = serviceModule;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog)) {
            if (dialog.isShowing())
                dialog.dismiss();
        }
        dialog = null;
    }

    public void show() {
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_upload_audio, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_dialog);
        cancelView = (TextView) view.findViewById(R.id.tv_progress_cancel);
        progressBar.setMax(maxProgress);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upload is stopped before the dialog closes.
                serviceModule.stopUpload();
                dismissDialog();
            }
        });

        dialog = new AlertDialog.Builder(activity, R.style.full_screen_dialog).create();
        // Back presses and outside taps do not close it; only cancel or dismissDialog() does.
        dialog.setCancelable(false);
        dialog.show();
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The width is the screen width minus 40dp; the window keeps its default gravity.
        lp.width = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(40.0F);
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Updates are ignored when the dialog is gone or hidden, and values above the maximum are
     * clamped: with a maximum of 100, a value of 130 shows as 100. show() must run first, because
     * it creates progressBar.
     */
    public void setProgress(int progress) {
        if (EmptyUtils.isEmpty(dialog))
            return;
        if (!dialog.isShowing()) {
            return;
        }
        if (progress >= progressBar.getMax()) {
            progress = progressBar.getMax();
        }
        progressBar.setProgress(progress);
    }

}
