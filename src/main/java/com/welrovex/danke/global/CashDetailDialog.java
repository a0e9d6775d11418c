/*
 * Shows a bottom dialog with one cash withdrawal record: a status icon and text, a line that
 * depends on the status, the amount, the time, the recipient, the tax and the payment. The status
 * string chooses one of three layouts, and money values stored in cents are shown in yuan. The
 * dialog reference is static and shared by every instance, so each show() first closes the one
 * that is stored.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.bean.CashOutBean;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class CashDetailDialog {
    /**
     * Static so that the static dismissDialog() can reach it; the most recent show() overwrites
     * it.
     */
    private static AlertDialog dialog;
    private Activity activity;
    private CashOutBean cashBean;

    public CashDetailDialog(Activity activity,CashOutBean cashBean){
        this.activity = activity;
        this.cashBean = cashBean;
    }

    /**
     * Dismisses only when the dialog is showing, but always clears the reference, so repeated
     * calls do nothing.
     */
    public static void dismissDialog(){
        if(EmptyUtils.isNotEmpty(dialog)&&dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Fills every view from cashBean before the dialog is created, then shows the dialog and
     * applies the window settings.
     */
    public void show(){
        dismissDialog();
        View layoutView = View.inflate(activity, R.layout.dialog_cash_detail,null);
        //关闭
        layoutView.findViewById(R.id.dcd_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        ImageView iconView = (ImageView) layoutView.findViewById(R.id.dcd_iv_status);
        TextView statusView = (TextView) layoutView.findViewById(R.id.dcd_tv_status);
        TextView noView = (TextView) layoutView.findViewById(R.id.dcd_tv_no);
        TextView copyView = (TextView) layoutView.findViewById(R.id.dcd_tv_copy);
        TextView moneyView = (TextView) layoutView.findViewById(R.id.dcd_tv_amount);
        TextView timeView = (TextView) layoutView.findViewById(R.id.dcd_tv_time);
        TextView nickView = (TextView) layoutView.findViewById(R.id.dcd_tv_nick);
        TextView taxView = (TextView) layoutView.findViewById(R.id.dcd_tv_tax);
        TextView subMoneyView = (TextView) layoutView.findViewById(R.id.dcd_tv_income);

        // Matching ignores case. Any status other than AUDITING or SUCCESS, including null, since
        // equalsIgnoreCase returns false for null, is shown as failed, with failedReason in red.
        if("AUDITING".equalsIgnoreCase(cashBean.status)){
            iconView.setImageResource(R.drawable.icon_cash_dealing);
            statusView.setText("提现处理中");
            noView.setText("提现正在处理中，如有问题请联系客服处理");
            noView.setTextColor(Color.parseColor("#999999"));
            copyView.setVisibility(View.GONE);
        } else if ("SUCCESS".equalsIgnoreCase(cashBean.status)){
            iconView.setImageResource(R.drawable.icon_cash_success);
            statusView.setText("提现成功");
            noView.setText("交易单号："+cashBean.paymentNo);
            noView.setTextColor(Color.parseColor("#999999"));
            // The copy action appears only on success, next to the payment number.
            copyView.setVisibility(View.VISIBLE);
            copyView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {
            iconView.setImageResource(R.drawable.icon_cash_failed);
            statusView.setText("提现失败");
            noView.setText(cashBean.failedReason);
            noView.setTextColor(Color.parseColor("#ff5a32"));
            copyView.setVisibility(View.GONE);
        }
        // withdraw, tax and payment are each in cents and are shown with a yuan prefix after
        // conversion.
        moneyView.setText("¥"+CommonUtils.formatCentsToYuan((double) cashBean.withdraw));

        // createTime is shown down to the second.
        timeView.setText(DateUtils.formatDate(cashBean.createTime,"yyyy-MM-dd HH:mm:ss"));
        nickView.setText(cashBean.paymentTo);
        taxView.setText("¥"+ CommonUtils.formatCentsToYuan((double) cashBean.tax));
        subMoneyView.setText("¥"+CommonUtils.formatCentsToYuan((double) cashBean.payment));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        dialog = builder.create();
        dialog.setCancelable(true);
        // Shown before setContentView so the inflated layout replaces the content the AlertDialog
        // sets up when it first shows.
        dialog.show();
        dialog.setContentView(layoutView);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = window.getAttributes();

        // Width is the full screen width in pixels, and with BOTTOM gravity the dialog sits at the
        // bottom edge.
        lp.width = Util.getScreenWidthAndSizeInPx()[0];
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        // A transparent window background leaves only the layout's own drawing visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
    }
}
