/*
 * Shows a full-screen tip popup with a title and a list of page items drawn by a component layout
 * inside a scroll view, plus a close button. The AlertDialog is kept in a static field, so all
 * ClassworkTipDialog objects share one tracked dialog. show() first closes whatever that field
 * holds and then builds a new one. The static dismiss() can close it from anywhere.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.compoentview.SimpleCompoentLayoutWithoutScroll;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class ClassworkTipDialog {

    private Activity activity;
    private Course.PageItem[] pageItems;
    private String title;

    private SimpleCompoentLayoutWithoutScroll componentView;
    private ScrollView scrollView;

    /**
     * Shared by every instance. It holds the most recently shown dialog, or null after dismiss().
     */
    private static AlertDialog dialog;

    public ClassworkTipDialog(Activity activity, Course.PageItem[] pageItems, String title){
        this.activity = activity;
        this.pageItems = pageItems;
        this.title = title;
    }

    /**
     * Closes the tracked dialog only if it exists and is showing, but always clears the field, so
     * a second call does nothing.
     */
    public static void dismiss(){
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show(){
        dismiss();
        View contentView = View.inflate(activity, R.layout.classwork_tip_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        GradientDrawable rootDrawable = CommonUtils.createCornerDrawable("#FFFFFF",10);
        contentView.findViewById(R.id.ard_root).setBackgroundDrawable(rootDrawable);

        contentView.findViewById(R.id.ctd_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        TextView titleTextView = (TextView) contentView.findViewById(R.id.ctd_tv_title);
        titleTextView.setText(title);

        scrollView = (ScrollView) contentView.findViewById(R.id.ctd_scroll_view);
        componentView = (SimpleCompoentLayoutWithoutScroll) contentView.findViewById(R.id.ctd_component_view);
        componentView.updateViews(pageItems);



        dialog = builder.create();
        dialog.setCancelable(true);
        // The dialog is shown before its content and window are configured. setContentView then
        // replaces the builder's default layout, and the attributes below are applied to the live
        // window.
        dialog.show();

        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        //设置显示的宽高
        WindowManager.LayoutParams params = window.getAttributes();
        // Width and height come from the screen-size pair, with index 0 used as width and 1 as
        // height, so the window covers the screen. The transparent window background lets the
        // 10-radius rounded corners of the white root show.
        params.width =  CommonUtils.getScreenSize()[0];
        params.height = CommonUtils.getScreenSize()[1];
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }
}
