/*
 * Shows a bottom action sheet for one course item, offering rename, change and delete plus a
 * cancel button. The type string decides which buttons appear and what the change button says. As
 * in the sibling dialogs, the dialog is held in a static field, so showing a new sheet closes any
 * earlier one. Each action button first closes the sheet and then calls the optional listener.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.welrovex.danke.R;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class CourseMoreDialog {


    private Activity activity;
    private static AlertDialog dialog;
    private CourseMoreListener listener;
    private String type;

    public CourseMoreDialog(Activity activity, CourseMoreListener listener,String type){
        this.activity = activity;
        this.listener = listener;
        this.type = type;
    }

    /**
     * Always nulls the shared field, even if nothing was showing, so a later show starts clean.
     */
    public static void dismissDialog() {
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }

    public void showCourseMoreDialog(){
        dismissDialog();

        View contentView = View.inflate(activity,R.layout.dialog_course_more,null);

        // Comparisons are case-insensitive, so "text" also hides the change button and its
        // divider; a null type matches none of the branches.
        if("TEXT".equalsIgnoreCase(type)){
            contentView.findViewById(R.id.dcm_bt_change).setVisibility(View.GONE);
            contentView.findViewById(R.id.dcm_divider_change).setVisibility(View.GONE);
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);

        contentView.findViewById(R.id.dcm_bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CourseMoreDialog.dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        contentView.findViewById(R.id.dcm_bt_rename).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Closing before the callback clears the static field first, so a sheet the
                // listener opens stays tracked and is not closed by this handler.
                CourseMoreDialog.dismissDialog();
                if(listener != null){
                    listener.onRename();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        Button dcm_bt_change = (Button)contentView.findViewById(R.id.dcm_bt_change);
        // Only VIDEO and AUDIO relabel the button; any other type, TEXT included, keeps the label
        // from the layout, and the listener is attached even when the button is hidden.
        if("VIDEO".equalsIgnoreCase(type)){
            dcm_bt_change.setText("更换视频");
        }else if("AUDIO".equalsIgnoreCase(type)){
            dcm_bt_change.setText("更换音频");
        }
        dcm_bt_change.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CourseMoreDialog.dismissDialog();
                if(listener != null){
                    listener.onChange();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        contentView.findViewById(R.id.dcm_bt_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CourseMoreDialog.dismissDialog();
                if(listener != null){
                    listener.onDelete();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(contentView);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0,0, 0, 0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window spans the full screen width reported by Util and sits at the bottom with the
        // dialogTran animation.
        lp.width = Util.getScreenWidthAndSizeInPx()[0];
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        // A transparent window background leaves the sheet's own layout as the only visible
        // backdrop.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public interface CourseMoreListener{

        void onRename();

        void onChange();

        void onDelete();
    }
}
