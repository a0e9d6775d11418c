/*
 * Shows a small 96dp square loading popup with a translucent dark rounded background over the
 * given Activity. Each LoadingDialog object holds at most one dialog. Both show paths first
 * dismiss the previous dialog, then skip showing if the activity is null or finishing. showLoading
 * and showLoadingText set a label and cannot be cancelled. showLoadingCancelable keeps the
 * layout's own text and lets the caller choose whether the dialog can be cancelled.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

public class LoadingDialog {
    private Activity activity;
    /**
     * Unlike the other dialogs in this package, this reference belongs to each object, so two
     * LoadingDialog instances can be showing at once.
     */
    private AlertDialog dialog;

    public LoadingDialog(Activity activity){
        this.activity = activity;
    }

    public void showLoading(){
        showLoadingText("加载中");
    }

    public void showLoadingCancelable(boolean cancelable){
        showDialog(cancelable);
    }

    /**
     * When no dialog is showing, this only clears the field.
     */
    public void dismiss() {
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = null;
    }

    public void showLoadingText(String text){
        dismiss();
        // This check runs after dismiss(), so the old dialog is closed even when no new one is
        // shown.
        if(activity == null || activity.isFinishing()){
            return;
        }
        View contentView = View.inflate(activity, R.layout.common_popup_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();


        RelativeLayout relativeLayout = (RelativeLayout) contentView.findViewById(R.id.cpv_ll_root);
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#CC000000",10);
        relativeLayout.setBackgroundDrawable(drawable);

        TextView loadingText = (TextView) contentView.findViewById(R.id.loading_text);
        loadingText.setText(text);

        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        //设置显示的宽高
        WindowManager.LayoutParams params = window.getAttributes();
        // Zero dim leaves the screen behind fully visible. The window is fixed at 96dp by 96dp and
        // its own background is cleared, so only the rounded #CC000000 panel shows.
        params.dimAmount = 0f;

        params.width = CommonUtils.dpToPx(96);
        params.height = CommonUtils.dpToPx(96);

        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void showDialog(boolean cancelable) {
        dismiss();
        if(activity == null || activity.isFinishing()){
            return;
        }
        View contentView = View.inflate(activity, R.layout.common_popup_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        dialog = builder.create();
        dialog.setCancelable(cancelable);
        dialog.show();

        RelativeLayout relativeLayout = (RelativeLayout) contentView.findViewById(R.id.cpv_ll_root);
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#CC000000",10);
        relativeLayout.setBackgroundDrawable(drawable);

        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        //设置显示的宽高
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0f;

        params.width = CommonUtils.dpToPx(96);
        params.height = CommonUtils.dpToPx(96);

        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

}
