/*
 * Shows a near-full-width, centred popup holding one rounded image loaded from a URL. Tapping the
 * image closes the popup and opens the book-sharing screen, while the close icon only closes it.
 * The AlertDialog is kept in a static field, so show first dismisses any popup of this class that
 * is already open, and dismissDialog can close it from anywhere without an instance.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.ShareReadBookActivity;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class BookShareDialog {

    /**
     * Shared by all instances, and null whenever no popup of this class is open, because
     * dismissDialog clears it even when the dialog was already hidden.
     */
    private static AlertDialog dialog;
    private Activity activity;
    private String imageUrl;

    public BookShareDialog(Activity activity, String imageUrl){
        this.activity = activity;
        this.imageUrl = imageUrl;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show() {
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_book_share, null);
        RoundedImageView iv_pic = (RoundedImageView) view.findViewById(R.id.dbs_iv_pic);
        iv_pic.setCornerRadius(Util.dip2px(12));

        // 3:4 image, screen width minus side margins
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iv_pic.getLayoutParams();
        // Height is four thirds of the image width, giving a 3:4 shape. For example, on a 1080 px
        // screen where dip2px(38) gives 114, the result is (1080 - 228) * 4 / 3 = 1136 px, and
        // integer division drops any remainder.
        lp.height = (Util.getScreenWidthAndSizeInPx()[0] - Util.dip2px(38) * 2) * 4 / 3;
        Glide.with(activity).load(imageUrl).into(iv_pic);
        iv_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                ShareReadBookActivity.startShareReadBookActivity(activity, -1L);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        view.findViewById(R.id.dbs_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.full_screen_dialog);
        dialog = builder.create();
        dialog.setCancelable(true);
        // setContentView runs after show because AlertDialog installs its own layout when it is
        // first shown, and that layout would replace a view set earlier. Window padding, size and
        // background are adjusted only once the window exists.
        dialog.show();
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lps = window.getAttributes();
        lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lps.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lps.gravity = Gravity.CENTER;
        window.setAttributes(lps);
        //设置背景色
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
