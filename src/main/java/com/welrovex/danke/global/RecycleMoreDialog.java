/*
 * Shows a bottom-anchored sheet for one recycle-bin item that offers restore, delete and cancel.
 * Only one of these sheets is tracked at a time: the static dialog field is shared by every
 * instance, and show() closes whatever it last held before building a new one. Restore and delete
 * close the sheet first and then hand the item to the host CloudRecycleActivity.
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

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CloudRecycleActivity;
import com.welrovex.danke.net.data.GetPanRecycleData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

public class RecycleMoreDialog {
    /**
     * Static, so dismissDialog() closes the most recent sheet no matter which instance created it.
     */
    private static AlertDialog dialog;
    private Activity activity;
    private GetPanRecycleData.PanRecycleResponse.RecycleBean recycleBean;

    public RecycleMoreDialog(Activity activity, GetPanRecycleData.PanRecycleResponse.RecycleBean recycleBean) {
        this.activity = activity;
        this.recycleBean = recycleBean;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a stale reference never survives a
        // dismiss call.
        dialog = null;
    }

    public void show() {
        dismissDialog();
        View inflate = android.view.View.inflate(activity, R.layout.dialog_recycle_more, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        inflate.findViewById(R.id.cancle).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        // Of the eight radius values, the first four are 16dp and the last four are zero, giving
        // the rounded-top look used by the other bottom sheets in this package.
        GradientDrawable root = CommonUtils.createCornerRadiiDrawable("#FFFFFF", new float[]{CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), CommonUtils.dpToPx(16), 0, 0, 0, 0});
        inflate.findViewById(R.id.dpm_root).setBackgroundDrawable(root);
        inflate.findViewById(R.id.revert_file).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                // Exact class comparison: a subclass of CloudRecycleActivity does not match, and
                // the click then only closes the sheet.
                if (activity.getClass() == CloudRecycleActivity.class) {
                    ((CloudRecycleActivity) activity).revertFile(recycleBean);
                }
            }
        });
        inflate.findViewById(R.id.delete_file).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                if (activity.getClass() == CloudRecycleActivity.class) {
                    ((CloudRecycleActivity) activity).deleteFile(recycleBean);
                }
            }
        });
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        // Set after show() because AlertDialog installs its own content when it is first shown;
        // calling this earlier would be overwritten.
        dialog.setContentView(inflate);
        Window dialogWindow = dialog.getWindow();
        // Removing the decor padding lets the MATCH_PARENT width below reach the screen edges.
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialogWindow.getDecorView().setPaddingRelative(0, 0, 0, 0);
        dialogWindow.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = android.widget.RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        // Transparent window so only the rounded white root is visible.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
