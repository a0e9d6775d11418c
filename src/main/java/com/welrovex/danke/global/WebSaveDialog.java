/*
 * Shows a bottom sheet with save and cancel buttons, and on save writes an image to the device
 * gallery in a BackgroundTask. The image comes from imageUrl, loaded as a bitmap through Glide,
 * or, when the URL is empty, from base64 text supplied through setBase64Data. The task shows the
 * activity's cancelable loading popup, loads and saves the image in doInBackground, then hides the
 * popup and shows a toast for the 0 or -1 result. The dialog is static, so show() and dismiss()
 * act on the most recent sheet.
 */
package com.welrovex.danke.global;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.common.async.task.BackgroundTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class WebSaveDialog {

    private final BaseActivity activity;

    private static AlertDialog dialog;

    /**
     * Takes precedence: base64Data is read only when this is empty.
     */
    private final String imageUrl;

    /**
     * Optional and set after construction. It is read only when saving runs, so it has to be set
     * before save is tapped to take effect.
     */
    private String base64Data;

    public WebSaveDialog(BaseActivity activity,String imageUrl) {
        this.activity = activity;
        this.imageUrl = imageUrl;
    }

    public static void dismiss() {
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show() {
        dismiss();
        View view = View.inflate(activity, R.layout.dialog_websave,null);
        TextView tvSaveView = (TextView) view.findViewById(R.id.tv_long_click_save);
        TextView tvCancelView = (TextView) view.findViewById(R.id.tv_cancel);
        // Both buttons share one pressed-state pair: white by default and light grey while
        // pressed, each with 12dp corners.
        GradientDrawable defaultDrawable = CommonUtils.createCornerDrawable("#FFFFFF", 12f);
        GradientDrawable pressDrawable = CommonUtils.createCornerDrawable("#F8F8F9", 12f);
        tvSaveView.setBackgroundDrawable(CommonUtils.createPressedStateDrawable(pressDrawable, defaultDrawable));
        tvCancelView.setBackgroundDrawable(CommonUtils.createPressedStateDrawable(pressDrawable, defaultDrawable));
        tvSaveView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // The sheet closes before saving begins, so the loading popup is the only visible
                // sign of progress.
                dismiss();
                saveImage();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        tvCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0,0,0,0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = window.getAttributes();
        //宽度
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    private void saveImage(){
        new BackgroundTask() {

            @Override
            protected Object doInBackground() {
                // Returns 0 when the save path completes and -1 when any step throws.
                return saveImageInBackground();
            }

            @Override
            protected void onPostExecute(Object result) {
                showResult((Integer) result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                activity.commonPopUp.showLoadingCancelable(true);
            }

            // An exception from loading, decoding or saving is caught below, so the task always
            // yields a code instead of failing.
            protected Integer saveImageInBackground() {
                try {
                    if (EmptyUtils.isNotEmpty(imageUrl)) {
                        // submit() with no size requests the original image size, and get() blocks
                        // this task until Glide delivers the bitmap or throws.
                        FutureTarget<Bitmap> futureTarget = Glide.with(activity).asBitmap().load(imageUrl).submit();
                        CommonUtils.saveBitmapToGallery(futureTarget.get(),activity);
                    } else if (EmptyUtils.isNotEmpty(base64Data)) {
                        // Flag 0 is Base64.DEFAULT; the decoded bytes are then turned into a
                        // bitmap by BitmapFactory.
                        byte[] decodedString = Base64.decode(base64Data, 0);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        CommonUtils.saveBitmapToGallery(bitmap, activity);
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    return -1;//失败
                }
                return 0;//成功
            }

            protected void showResult(Integer result) {
                // The parent's onPostExecute is called here because the overriding onPostExecute
                // above does not call it. The loading popup is hidden before the toast appears.
                super.onPostExecute(result);
                activity.commonPopUp.dismiss();
                // 0 shows the saved message; -1 from the catch shows the failure message.
                if(result == 0){
                    T.showShort(activity, "保存成功");
                }else{
                    T.showShort(activity, "保存失败");
                }
            }
        }.execute();
    }

    public void setBase64Data(String base64Data) {
        this.base64Data = base64Data;
    }
}
