/*
 * Shows a bottom sheet with a five-stop seek bar for choosing a text size of 90, 100, 120, 140 or
 * 180. The size passed to the constructor picks the starting stop. Each move of the bar snaps it
 * to the nearest stop and reports that stop's size through OnFontSizeChangeListener at once, not
 * on release. The AlertDialog is held in a static field, so show() closes any earlier font dialog
 * and the static dismiss() closes whichever one is open.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class FontSizeDialog {

    private Activity activity;
    private int fontSize;
    /**
     * May be null; every report checks it before calling.
     */
    private OnFontSizeChangeListener listener;
    private SeekBar seekBar;

    private static AlertDialog dialog;

    public FontSizeDialog(Activity activity, int fontSize, OnFontSizeChangeListener listener) {
        this.activity = activity;
        this.fontSize = fontSize;
        this.listener = listener;
    }

    public static void dismiss() {
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show(){
        dismiss();

        View view = View.inflate(activity, R.layout.dialog_change_font, null);
        // Only the top-left and top-right corners get a 16dp radius. The bottom corners stay
        // square because the sheet sits on the bottom edge.
        GradientDrawable rootDrawable = CommonUtils.createCornerRadiiDrawable("#FFFFFF",
                new float[]{CommonUtils.dpToPx(16),CommonUtils.dpToPx(16),
                CommonUtils.dpToPx(16),CommonUtils.dpToPx(16),0,0,0,0});
        view.findViewById(R.id.ll_dialog_root).setBackgroundDrawable(rootDrawable);

        view.findViewById(R.id.dcf_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        final TextView normalTextView = (TextView)view.findViewById(R.id.dcf_tv_normal);
        //计算“标准”两个字距离左边的位置
        float widthPerItem = (CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(32)*2) / 4;
        float ALeft = CommonUtils.dpToPx(32) + widthPerItem -
                normalTextView.getPaint().measureText("标准")/2;
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)normalTextView.getLayoutParams();
        param.leftMargin = (int)ALeft;

        seekBar = (SeekBar)view.findViewById(R.id.dcf_seek_bar);
        // Maps the stored size to a stop, with stops 25 apart on a 0 to 100 bar. Any other size
        // leaves the bar at its layout default.
        if(fontSize == 90){
            seekBar.setProgress(0);
        }else if(fontSize == 100){
            seekBar.setProgress(25);
        }else if(fontSize == 120){
            seekBar.setProgress(50);
        }else if(fontSize == 140){
            seekBar.setProgress(75);
        }else if(fontSize == 180){
            seekBar.setProgress(100);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Snaps to the nearest stop using cut points 14, 38, 64 and 88; for example,
                // progress 40 becomes 50 and reports 120. Calling setProgress here fires this
                // callback again with the snapped value, which falls in the same band, so the same
                // size is reported again. Once the bar sits on a stop, setting it changes nothing
                // and fires no further callback.
                if(progress < 14){
                    FontSizeDialog.this.seekBar.setProgress(0);
                    if(listener != null){
                        listener.onFontSizeChanged(90);
                    }
                }else if(progress < 38){
                    FontSizeDialog.this.seekBar.setProgress(25);
                    if(listener != null){
                        listener.onFontSizeChanged(100);
                    }
                }else if(progress < 64){
                    FontSizeDialog.this.seekBar.setProgress(50);
                    if(listener != null){
                        listener.onFontSizeChanged(120);
                    }
                }else if(progress < 88){
                    FontSizeDialog.this.seekBar.setProgress(75);
                    if(listener != null){
                        listener.onFontSizeChanged(140);
                    }
                }else{
                    FontSizeDialog.this.seekBar.setProgress(100);
                    if(listener != null){
                        listener.onFontSizeChanged(180);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            @SensorsDataInstrumented
            public void onStopTrackingTouch(SeekBar seekBar) {
                SensorsDataAutoTrackHelper.trackViewOnClick(seekBar);
            }
        });

        // The window below is stretched to full width, wraps its height, is pinned to the bottom
        // and is not dimmed.
        dialog = new AlertDialog.Builder(activity,R.style.full_screen_dialog).create();
        dialog.setCancelable(true);
        dialog.show();

        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        params.dimAmount = 0;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public interface OnFontSizeChangeListener{
        void onFontSizeChanged(int newFontSize);
    }
}
