/*
 * Shows a popup telling the user their book VIP has expired. It has a close icon and a renewal
 * button that opens the book VIP recharge screen, passing along the optional BookVip. The open
 * dialog lives in a static field, so show closes any earlier one of this class first.
 */
package com.welrovex.danke.global;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.RechargeBookVipActivity;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class BookVipExpiredDialog {
    private Context context;
    private static AlertDialog dialog;
    /**
     * May be null; it is handed unchanged to RechargeBookVipActivity when renewal is tapped.
     */
    private BookVip bookVip;

    public BookVipExpiredDialog(Context context, @Nullable BookVip bookVip) {
        this.context = context;
        this.bookVip = bookVip;
    }


    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show() {
        dismissDialog();
        View view = View.inflate(context, R.layout.dialog_book_vip_expired, null);
        // Built with the default dialog theme rather than the full-screen style used by the share
        // and exchange popups.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        view.findViewById(R.id.dbve_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        GradientDrawable grad = CommonUtils.createCornerDrawable("#FFFFFF", 5);
        view.findViewById(R.id.dbve_root).setBackgroundDrawable(grad);
        view.findViewById(R.id.dbve_tv_renewal).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Opens the recharge screen first, then closes the popup and clears the static
                // field.
                RechargeBookVipActivity.actionToBookVipActivity(context, bookVip);
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams lp = window.getAttributes();
        int[] size = CommonUtils.getScreenSize();
        // Leaves 30 dp on each side; for example, on a 1080 px screen where dpToPx(60) gives 180,
        // the width is 900 px. Height keeps the window's existing value.
        lp.width = size[0] - CommonUtils.dpToPx(60);
        window.setAttributes(lp);
        //设置背景色
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
