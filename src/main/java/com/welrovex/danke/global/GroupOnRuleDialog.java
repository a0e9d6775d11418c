/*
 * Shows a fixed-width popup with the group-buy rule text, set as plain text on a TextView, plus a
 * close control. The dialog is held in a static field, so show() closes any earlier one. It is not
 * cancelable, so only the close control or dismissDialog() hides it.
 */
package com.welrovex.danke.global;

import android.content.Context;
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

public class GroupOnRuleDialog {

    private Context context;
    private static AlertDialog dialog;
    private String ruleText;

    public GroupOnRuleDialog(Context context, String ruleText) {
        this.context = context;
        this.ruleText = ruleText;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void init() {
        dismissDialog();
        View dlg = View.inflate(context, R.layout.groupon_rule_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // White rounded background for the root; the radius argument here is 10, while the other
        // dialogs in this package pass 12.
        GradientDrawable gradientDrawable = CommonUtils.createCornerDrawable("#FFFFFF", 10);
        dlg.findViewById(R.id.ard_root).setBackgroundDrawable(gradientDrawable);

        dlg.findViewById(R.id.ard_tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });


        ((TextView) dlg.findViewById(R.id.rule_webview)).setText(ruleText);
        // The dialog is created and shown first; the custom layout then replaces its content.
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

        dialog.setContentView(dlg);

        Window window = dialog.getWindow();

        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Fixed 280 dp width, the same as the group-buy popups; the zeroed decor padding lets the
        // root fill it.
        layoutParams.width = CommonUtils.dpToPx(280);
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }


    public void show() {
        init();
    }
}
