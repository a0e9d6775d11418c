/*
 * Shows a full-screen-themed popup with a remote image and a line naming how many membership days
 * were granted. Glide loads the image URL into the image view, and tapping the image closes the
 * popup. The dialog is held in a static field, so show() first closes any earlier one, and
 * dismissDialog() can be called from anywhere.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.widget.DynamicImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class FreeBookVipDialog {

    private Activity activity;
    private static AlertDialog dialog;
    private DynamicImageView imageView;
    private TextView daysText;
    private int days;
    private String imageUrl;

    public FreeBookVipDialog(Activity activity, int days, String imageUrl) {
        this.activity = activity;
        this.days = days;
        this.imageUrl = imageUrl;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void init() {
        dismissDialog();
        View dlg = View.inflate(activity, R.layout.dialog_free_book_vip, null);
        imageView = (DynamicImageView) dlg.findViewById(R.id.dfbv_iv_bg);
        // Besides back and outside touches (the dialog is cancelable), tapping the image is the
        // way to close it.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        daysText = (TextView) dlg.findViewById(R.id.dfbv_tv_days);
        // days is inserted as given; with 7 the text reads 恭喜你获得7天听好书会员.
        daysText.setText("恭喜你获得" + days + "天听好书会员");

        // Glide.with(activity) ties the request to the activity's lifecycle; loading starts before
        // the dialog is shown.
        Glide.with(activity).load(imageUrl).into(imageView);

        // Uses the full-screen dialog theme; the window is then made parent-wide, content-high and
        // centred.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.full_screen_dialog);
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();

        dialog.setContentView(dlg);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public void show() {
        init();
    }
}
