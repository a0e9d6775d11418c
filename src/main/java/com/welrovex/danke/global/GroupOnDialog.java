/*
 * Shows a popup for an existing group-buy with three actions: close, buy, or view the group's page
 * in the in-app browser. Buy calls the optional BuyListener. View builds a page address from
 * UserSessionManager.avatarUrl plus the group id. Each action then closes the dialog. The dialog
 * is static and not cancelable, so show() replaces an earlier one, and only these controls or
 * dismissDialog() hide it.
 */
package com.welrovex.danke.global;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CommonBrowseActivity;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class GroupOnDialog {

    private Context context;
    private static AlertDialog dialog;
    private BuyListener listener;
    /**
     * Sent as the grouponId query parameter of the browse address.
     */
    private long grouponId;

    public GroupOnDialog(Context context, BuyListener listener, long grouponId) {
        this.context = context;
        this.listener = listener;
        this.grouponId = grouponId;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void init() {
        dismissDialog();
        View dlg = View.inflate(context, R.layout.groupon_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        GradientDrawable gradientDrawable = CommonUtils.createCornerDrawable("#FFFFFF", 12);
        dlg.findViewById(R.id.root).setBackgroundDrawable(gradientDrawable);

        dlg.findViewById(R.id.cbd_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        dlg.findViewById(R.id.cbd_tv_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // A null listener is skipped, but the dialog still closes.
                if (listener != null) {
                    listener.onBuy();
                }
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        dlg.findViewById(R.id.cbd_tv_check).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // No separator is inserted, so the base value supplies any trailing slash; with
                // grouponId 42 the address ends in groupon?grouponId=42. The browser is started
                // before the dialog closes, and it gets an empty title.
                CommonBrowseActivity.startCommonBrowseActivity(context, UserSessionManager.avatarUrl + "groupon?grouponId=" + grouponId, "");
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });



        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

        dialog.setContentView(dlg);

        Window window = dialog.getWindow();

        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = CommonUtils.dpToPx(280);
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }


    public void show() {
        init();
    }

    /**
     * Called from the buy button's click handler, before the dialog is dismissed.
     */
    public interface BuyListener {
        void onBuy();
    }

}
