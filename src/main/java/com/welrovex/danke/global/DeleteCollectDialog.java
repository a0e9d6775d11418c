/*
 * Shows a confirmation dialog for removing one collected item. Cancel closes the dialog. Confirm
 * passes the item to the hosting activity's longClickDelete, but only when that activity
 * implements LongClickDeleteListener and its class is exactly CollectListActivity. The dialog
 * reference is static and shared by every instance, so each show() first closes the one that is
 * stored.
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
import com.welrovex.danke.activity.CollectListActivity;
import com.welrovex.danke.callback.LongClickDeleteListener;
import com.welrovex.danke.net.data.GetCollectListData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class DeleteCollectDialog {

    private static AlertDialog dialog;
    /**
     * Set in the constructor and shown on the confirm button.
     */
    private String confirmLabel = "";
    private Activity activity;
    private GetCollectListData.CollectListData.CollectDataBean collectData;

    public DeleteCollectDialog(Activity activity, GetCollectListData.CollectListData.CollectDataBean collectData) {
        this.activity = activity;
        this.collectData = collectData;
        confirmLabel = "取消收藏";
    }

    /**
     * Dismisses only when the dialog is showing, but always clears the reference, so repeated
     * calls do nothing.
     */
    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show() {
        dismissDialog();
        View layoutView = View.inflate(activity, R.layout.dialog_delete, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        layoutView.findViewById(R.id.delete_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Gives the root a white background with a 5 corner radius, which shows through the
        // transparent window set below.
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 5.0F);
        layoutView.findViewById(R.id.delete_root).setBackgroundDrawable(drawable);

        TextView confirm = (TextView) layoutView.findViewById(R.id.delete_confirm);
        confirm.setText(this.confirmLabel);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {

                // The interface check allows the cast, and the class comparison is an exact match.
                // A subclass of CollectListActivity that implements the interface therefore does
                // not receive the call.
                if (activity instanceof LongClickDeleteListener) {
                    LongClickDeleteListener record = (LongClickDeleteListener) activity;
                    Class deleteCollect = activity.getClass();

                    if (CollectListActivity.class == deleteCollect) {
                        record.longClickDelete(collectData);
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }

        });


        dialog = builder.create();
        dialog.setCancelable(true);
        // Shown before setContentView so the inflated layout replaces the AlertDialog's own
        // content.
        dialog.show();

        dialog.setContentView(layoutView);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        // Uses a scale animation. No gravity is set, so the default window placement applies.
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams lp = window.getAttributes();

        // Width is the screen width minus 60dp; for example, 1080px at 3x density gives 1080 - 180
        // = 900px.
        lp.width = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(60.0F);

        // 将属性设置给窗口
        window.setAttributes(lp);
        // A transparent window background lets the rounded root show its corners.
        window.setBackgroundDrawable(new ColorDrawable(0));


    }


}
