/*
 * Shows a full-width sheet at the bottom of the screen with a wheel of counts from 1 up to the
 * constructor's count. When the confirm button is tapped, it reports the chosen wheel position to
 * an OnCountSelectedListener. The constructor only stores the activity, count and listener; show()
 * builds the view, fills the wheel and opens the dialog. The dialog lives in a static field, so at
 * most one is open across all instances. show() and every button first go through dismissDialog(),
 * which closes that dialog and forgets it.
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
import android.widget.ImageView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.CustomWheelPicker;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * 从底部弹出的数量选择对话框
 */
public class CountPickerDialog {
    private Activity                 activity;

    private ImageView        closeButton;
    private CustomWheelPicker wheelPicker;
    private int                      count;
    private OnCountSelectedListener  listener;

    /**
     * Static and shared by every instance: show() sets it and dismissDialog() sets it back to
     * null.
     */
    private static AlertDialog dialog;

    public CountPickerDialog( Activity _activity , int count , OnCountSelectedListener listener){
        this.activity = _activity;
        this.count = count;
        this.listener = listener;
    }

    /**
     * When no dialog exists or it is already hidden, this only clears the field.
     */
    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show() {
        // Closes any dialog an earlier show() left open, so calling show twice does not stack two
        // sheets.
        CountPickerDialog.dismissDialog();

        View view = View.inflate(activity, R.layout.dialog_publish_count, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CountPickerDialog.dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // The eight values are corner radii in x,y pairs: the first four round the two top corners
        // by 16dp and the four zeros leave the bottom corners square, since the sheet sits on the
        // bottom edge.
        GradientDrawable drawable = CommonUtils.createCornerRadiiDrawable("",new float[]{
                CommonUtils.dpToPx(16f),CommonUtils.dpToPx(16f),
                CommonUtils.dpToPx(16f),CommonUtils.dpToPx(16f),0f,0f,0f,0f
        });
        view.findViewById(R.id.dpm_root).setBackgroundDrawable(drawable);

        wheelPicker = (CustomWheelPicker) view.findViewById(R.id.dpc_picker);
        wheelPicker.setAtmospheric(true);
        wheelPicker.setCurved(true);
        wheelPicker.setIndicator(true);
        wheelPicker.setIndicatorColor(Color.parseColor(""));
        wheelPicker.setIndicatorSize(Util.dip2px(1f));
        wheelPicker.setSelectedItemTextColor(Color.parseColor(""));
        wheelPicker.setItemTextSize(Util.sp2px(activity,21f));

        // The list starts with one leading entry and then adds one entry per count, so the entry
        // built from i+1 sits at position i+1. The position reported to the listener is therefore
        // the chosen count, and 0 means the leading entry. With count 3 the list has four entries;
        // with count 0 or less it has only the leading one.
        List<String> data = new ArrayList<>();
        data.add("");
        for (int i = 0; i < count; i++) {
            data.add(""+(i+1)+"");
        }
        wheelPicker.setUpStrs(data);

        closeButton = (ImageView) view.findViewById(R.id.dpc_iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CountPickerDialog.dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // This listener replaces the one set earlier on the same view. It hands the wheel's
        // current position to the listener and then closes the dialog.
        view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The listener is called without a null check, so the constructor must be given a
                // non-null one.
                listener.onCountSelected(wheelPicker.getCurrentItemPosition());
                CountPickerDialog.dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        dialog = builder.create();

        dialog.setCancelable(true);
        // The dialog is shown before setContentView and the window changes. That way the inflated
        // view replaces the AlertDialog's own layout, and the attributes act on the window that
        // show() created.
        dialog.show();

        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // Clearing the decor padding lets the sheet reach the screen edges. Together with
        // MATCH_PARENT width and BOTTOM gravity below, it spans the whole width at the bottom.
        window.getDecorView().setPadding(0,0,0,0);
        window.getDecorView().setPaddingRelative(0,0,0,0);

        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.gravity = Gravity.BOTTOM;
        window.setAttributes(wl);

        // A transparent window background, so only the rounded drawable of the root view is drawn.
        window.setBackgroundDrawable(new ColorDrawable(0));

    }

    public interface OnCountSelectedListener{
        void onCountSelected(int position);
    }
}
