/*
 * Shows a bottom-sheet action menu for one file entry (a PanListBean), with rename, move and
 * delete actions and a cancel row. All instances share one static AlertDialog. show() therefore
 * first closes any menu still open, and dismissDialog() both closes the dialog and drops the
 * reference. Each action closes the menu before handing the held entry to RenameDialog,
 * PanMoveActivity or the hosting CloudPanActivity.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CloudPanActivity;
import com.welrovex.danke.activity.PanMoveActivity;
import com.welrovex.danke.net.data.GetPanAllFileData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class PanMoreDialog {
    /**
     * Static and shared by all instances, so at most one menu from this class is on screen; each
     * show() replaces the previous one.
     */
    private static AlertDialog dialog;
    private Activity activity;
    private GetPanAllFileData.PanAllFileDataResponse.PanListBean panListBean;

    public PanMoreDialog(Activity activity,GetPanAllFileData.PanAllFileDataResponse.PanListBean panListBean) {
        this.activity = activity;
        this.panListBean=panListBean;
    }

    /**
     * Does nothing harmful when nothing is open: the empty/showing check skips dismiss(), and the
     * reference is cleared in every case.
     */
    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog =null;
    }

    public void show(){
        dismissDialog();
        View view  = View.inflate(activity, R.layout.dialog_pan_more,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // The first four radii are 16dp and the last four are zero. In GradientDrawable's
        // corner-radii order that rounds only the top corners, which suits a sheet anchored to the
        // bottom edge.
        GradientDrawable drawable= CommonUtils.createCornerRadiiDrawable("#FFFFFF",new float[]{
                CommonUtils.dpToPx(16f),
                CommonUtils.dpToPx(16f),
                CommonUtils.dpToPx(16f),
                CommonUtils.dpToPx(16f),0,0,0,0
        });
        view.findViewById(R.id.dpm_root).setBackgroundDrawable(drawable);

        view.findViewById(R.id.rename_file).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                // The menu is closed first so the rename dialog is the only one left on screen.
                RenameDialog renameDialog=new RenameDialog(activity,panListBean);
                renameDialog.show();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        view.findViewById(R.id.move_file).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                PanMoveActivity.startPanMoveActivity(activity,panListBean);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        view.findViewById(R.id.delete_file).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                // An exact class comparison, so a subclass or any other host activity gets no
                // delete call; in that case the tap only closes the menu.
                if(activity.getClass()== CloudPanActivity.class){
                    ((CloudPanActivity)activity).submitDeleteFileAction(panListBean);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        dialog = builder.create();
        // Clears the static reference when the sheet closes by back press or outside tap. The
        // identity check stops a late dismissal of an older dialog from erasing a newer one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dialog == d) {
                    dialog = null;
                }
            }
        });
        dialog.setCancelable(true);
        dialog.show();
        // Set after show() because AlertDialog installs its own layout when first shown, which
        // would replace a view set earlier.
        dialog.setContentView(view);
        Window window=dialog.getWindow();
        // Removing the decor padding lets the sheet's content reach the screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        window.setWindowAnimations(R.style.dialogTran);
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Full width plus bottom gravity makes the dialog sit as a sheet along the bottom of the
        // screen.
        attr.gravity= Gravity.BOTTOM;
        window.setAttributes(attr);
        // A transparent window background lets the rounded corners of the root drawable show
        // instead of a rectangular frame.
        window.setBackgroundDrawable(new ColorDrawable(0));

    }
}
