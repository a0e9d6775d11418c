/*
 * Shows one income record in a bottom-aligned AlertDialog: trade time, trade number, source,
 * amount, charge, distribution rate and income, all read from the ListBean passed to the
 * constructor. show() fills the views once and nothing updates them later. The dialog is held in a
 * static field, so opening one closes any previous instance, and dismissDialog() both closes and
 * clears it.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.net.data.GetTotalIncome;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 单笔收入详情
 */
public class IncomeDetailDialog {
    /**
     * Static, so shared by every instance of this class.
     */
    private static AlertDialog dialog;
    private Activity activity;
    private GetTotalIncome.GetTotalIncomeData.ListBean bean;

    public IncomeDetailDialog(Activity activity, GetTotalIncome.GetTotalIncomeData.ListBean bean) {
        this.activity = activity;
        this.bean = bean;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }

    public void show() {
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_income_detail, null);
        ImageView closeButton = (ImageView) view.findViewById(R.id.did_iv_close);
        TextView time = (TextView) view.findViewById(R.id.did_tv_time);
        TextView tradeNo = (TextView) view.findViewById(R.id.did_tv_no);
        TextView nickname = (TextView) view.findViewById(R.id.did_tv_nick);
        TextView amount = (TextView) view.findViewById(R.id.did_tv_amount);
        TextView chargeRate = (TextView) view.findViewById(R.id.did_tv_charge_rate);
        TextView distribution = (TextView) view.findViewById(R.id.did_tv_distribution);
        TextView income = (TextView) view.findViewById(R.id.did_tv_income);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });


        // Money fields go through CommonUtils.formatCentsToYuan with a ¥ prefix. distributionRate
        // is printed as-is followed by %. The trade time uses the pattern yyyy-MM-dd HH:mm:ss.
        time.setText(DateUtils.formatDate(bean.tradeTime,"yyyy-MM-dd HH:mm:ss"));
        tradeNo.setText(bean.tradeNo);
        nickname.setText(bean.tradeFrom);
        amount.setText("¥" + CommonUtils.formatCentsToYuan(bean.amount));
        distribution.setText(bean.distributionRate+"%");
        chargeRate.setText("¥" + CommonUtils.formatCentsToYuan(bean.chargeRate));
        income.setText("¥" + CommonUtils.formatCentsToYuan(bean.income));

        dialog = new AlertDialog.Builder(activity).create();
        dialog.setCancelable(true);
        dialog.show();
        // Comes after show() because AlertDialog installs its own layout when first shown and
        // would replace an earlier view.
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams wl = window.getAttributes();
        // The width is the first element of Util.getScreenWidthAndSizeInPx(), and the height is
        // not changed here.
        wl.width = Util.getScreenWidthAndSizeInPx()[0];
        wl.gravity = Gravity.BOTTOM;
        window.setAttributes(wl);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    }
}
