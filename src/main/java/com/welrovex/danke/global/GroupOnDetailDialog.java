/*
 * Shows a group-buy detail popup with the per-person group price, how many people remain to
 * invite, and the group size. Its buttons start a group or buy directly. Each button forwards to
 * the supplied listener, which may be null, and then closes the dialog. showBuyButton switches
 * between a two-button layout with prices in both labels and a single start-group button. The
 * dialog is kept in a static field, so show() replaces any earlier one. It is not cancelable, so
 * only the close icon, either button or dismissDialog() hides it.
 */
package com.welrovex.danke.global;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.GroupOnView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class GroupOnDetailDialog {
    /**
     * Supplies price, passed to formatCentsToYuan, plus totalCount and currentCount for the count
     * labels.
     */
    private GetOrderSalesFeatureData.Groupon groupon;
    private static AlertDialog dialog;
    private Context context;
    private GroupOnView.OnGroupOnClickListener listener;
    private boolean showBuyButton;
    /**
     * Price for the direct-purchase label, passed to formatCentsToYuan; used only when
     * showBuyButton is true.
     */
    private int buyPrice;

    public GroupOnDetailDialog(Context context, GetOrderSalesFeatureData.Groupon groupon, GroupOnView.OnGroupOnClickListener listener, boolean showBuyButton, int buyPrice) {
        this.context = context;
        this.groupon = groupon;
        this.listener = listener;
        this.showBuyButton = showBuyButton;
        this.buyPrice = buyPrice;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void init() {
        dismissDialog();
        View dlg = View.inflate(context, R.layout.groupon_detail_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        GradientDrawable gradientDrawable = CommonUtils.createCornerDrawable("#FFFFFF", 12);
        dlg.findViewById(R.id.root).setBackgroundDrawable(gradientDrawable);

        dlg.findViewById(R.id.cdd_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        TextView btn = (TextView) dlg.findViewById(R.id.cdd_tv_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // A null listener is allowed; the dialog still closes.
                if (listener != null) {
                    listener.onGroupOnClick();
                }
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        TextView buyBtn = (TextView) dlg.findViewById(R.id.cdd_tv_buy_btn);
        // Outlined style for the buy button: white fill with a 1 dp orange stroke.
        RoundCornerDrawable buyDrawable = new RoundCornerDrawable(0xFFFFFFFF);
        buyDrawable.setStrokeColor(Color.parseColor("#ff6600"));
        buyDrawable.setStrokeWidth(CommonUtils.dpToPx(1));
        buyBtn.setBackground(buyDrawable);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {

                if (listener != null) {
                    listener.onBuyClick();
                }
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // The start button's bottom margin is zeroed while the buy button is visible and set to 24
        // dp when it is gone.
        if (showBuyButton) {
            buyBtn.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
            layoutParams.bottomMargin = 0;
            // If formatCentsToYuan(1990) gives 19.9, this label reads 发起拼团（¥19.9）.
            btn.setText("发起拼团（¥" + CommonUtils.formatCentsToYuan(groupon.price) + "）");
            buyBtn.setText("直接购买课程（¥" + CommonUtils.formatCentsToYuan(buyPrice) + "）");
        } else {
            buyBtn.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
            layoutParams.bottomMargin = CommonUtils.dpToPx(24);
            btn.setText("发起拼团");
        }
        TextView priceText = (TextView) dlg.findViewById(R.id.cdd_tv_price);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("拼团价: ");
        int start = sb.length();
        sb.append(CommonUtils.formatCentsToYuan(groupon.price));
        // The amount is drawn at 1.14 times the text size and the unit suffix at 0.53 times.
        // EXCLUSIVE_EXCLUSIVE keeps each span from growing over text appended after it.
        sb.setSpan(new RelativeSizeSpan(1.14f), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = sb.length();
        sb.append("元/人");
        sb.setSpan(new RelativeSizeSpan(0.53f), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceText.setText(sb);

        TextView lastCount = (TextView) dlg.findViewById(R.id.cdd_tv_last_count);
        SpannableStringBuilder lb = new SpannableStringBuilder();
        lb.append("邀请");
        start = lb.length();
        // Counts one more than currentCount as taken; with totalCount 3 and currentCount 0 it
        // shows 2人.
        lb.append((groupon.totalCount - groupon.currentCount - 1) + "人");
        lb.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5a32")), start, lb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lb.append("拼团\n一起学习超值好课");
        lastCount.setText(lb);

        TextView count = (TextView) dlg.findViewById(R.id.cdd_tv_count);
        count.setText(groupon.totalCount + "人团");

        dialog = builder.create();
        // Not cancelable: back and outside touches are ignored.
        dialog.setCancelable(false);
        dialog.show();

        dialog.setContentView(dlg);

        Window window = dialog.getWindow();

        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Fixed width of 280 dp regardless of screen size.
        layoutParams.width = CommonUtils.dpToPx(280);
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }


    public void show() {
        init();
    }
}
