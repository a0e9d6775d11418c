/*
 * Shows the order-lock tip as a rounded card in the centre of the screen, with a single agree
 * button that only closes it. The dialog sits in a static field: showOrderLockDialog closes any
 * earlier tip first, and the static dismissDialog lets other code close the current one without an
 * instance.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 全局弹出，用来展示订单锁定提示弹窗
 */
public class OrderLockTipDialog {

    private Activity activity;
    private static AlertDialog dialog;

    public OrderLockTipDialog(Activity activity) {
        this.activity = activity;
    }

    public static void dismissDialog(){
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()){
            dialog.dismiss();
        }
        // The field is cleared whether or not the dialog was showing, so the next show always
        // starts from nothing.
        dialog = null;
    }

    public void showOrderLockDialog(){
        dismissDialog();
        View root = View.inflate(activity, R.layout.order_lock_tip_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 10);
        root.findViewById(R.id.aapd_root).setBackgroundDrawable(drawable);
        root.findViewById(R.id.aapd_tv_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        dialog = builder.create();
        // The tip is not cancelable, so back and outside taps leave it up until agree or
        // dismissDialog.
        dialog.setCancelable(false);
        dialog.show();
        // setContentView runs after show because AlertDialog installs its own layout on first
        // show, and that layout would replace a view set earlier.
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogScale);

        WindowManager.LayoutParams params = window.getAttributes();
        // This leaves 48 dp on each side. If dpToPx(96) is 288 px on a 1080 px wide screen, the
        // width is 792 px.
        params.width = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(96);
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(0));
    }
}
