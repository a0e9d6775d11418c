/*
 * Shows a centred, non-cancelable card with rule text and a close control. The text comes from the
 * constructor and is set on a TextView. The shared static AlertDialog is closed before each new
 * show(), and only the close control or dismissDialog() can remove the card.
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

public class RuleDialog {

    private Activity activity;
    private String content;
    /**
     * Static, so at most one rule card is shown; each show() closes any previous one.
     */
    private static AlertDialog dialog;


    public RuleDialog(Activity activity,String content) {
        this.activity = activity;
        this.content=content;
    }

    public static void dismissDialog(){
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog =null ;
    }

    public void show(){
        dismissDialog();

        View view  = View.inflate(activity, R.layout.activity_rule_dialog,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        GradientDrawable rootDarwable=CommonUtils.createCornerDrawable("#FFFFFF",10f);
        view.findViewById(R.id.ard_root).setBackgroundDrawable(rootDarwable);

        view.findViewById(R.id.ard_tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        TextView tv=view.findViewById(R.id.rule_webview);
        tv.setText(content);

        dialog = builder.create();
        // Not cancelable, so back press and outside taps are ignored and the close control is the
        // way out.
        dialog.setCancelable(false);
        dialog.show();
        // Set after show() because AlertDialog builds its own layout on first show, which would
        // overwrite an earlier view.
        dialog.setContentView(view);
        Window window=dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        window.setWindowAnimations(R.style.dialogScale);
        final WindowManager.LayoutParams attr = window.getAttributes();
        int width= CommonUtils.getScreenSize()[0];
        // Screen width minus 80dp leaves a 40dp margin on each side. For example, a 1080px screen
        // at density 3 gives 1080 - 240 = 840px.
        attr.width =width - CommonUtils.dpToPx(80f);
        window.setAttributes(attr);
        window.setBackgroundDrawable(new ColorDrawable(0));
    }
}
