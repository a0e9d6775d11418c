/*
 * Shows a single modal dialog that displays a course link, with a close control. The dialog lives
 * in a static field, so only one of these dialogs is tracked at a time. showCopyLinkDialog first
 * closes any earlier one, and both the close control and dismissDialog clear the shared reference.
 * The instance fields only carry the host activity and the link text shown.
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
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class CopyCourseLinkDialog {

    private Activity activity;
    private String link;

    private static AlertDialog dialog;

    public CopyCourseLinkDialog(Activity activity,String link){
        this.activity = activity;
        this.link = link;
    }

    /**
     * Static so any caller can close the current dialog without holding the instance; it always
     * nulls the field, even when nothing is showing.
     */
    public static void dismissDialog() {
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }

    //复制课程链接弹框
    public void showCopyLinkDialog(){
        dismissDialog();

        View contentView = View.inflate(activity,R.layout.dialog_copy_course_link,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF",10f);
        contentView.findViewById(R.id.ard_root).setBackgroundDrawable(drawable);
        contentView.findViewById(R.id.dccl_tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CopyCourseLinkDialog.dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        ((TextView)contentView.findViewById(R.id.dccl_tv_link)).setText(link);

        dialog = builder.create();
        dialog.setCancelable(true);
        // show() comes before setContentView because AlertDialog builds its own layout when first
        // shown, which would replace a view set earlier.
        dialog.show();
        dialog.setContentView(contentView);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0,0, 0, 0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams lp = window.getAttributes();
        // For example, a 1080 px screen with 96 dp equal to 288 px gives a 792 px wide dialog.
        lp.width = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(96.0F);
        window.setAttributes(lp);
        // A transparent window background lets the rounded white root drawable show its corners.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }
}
