/*
 * Shows a bottom-sheet wheel picker for choosing how many sections to publish. The list holds one
 * leading entry followed by one numbered entry per section. Confirming passes the wheel's current
 * position to a CountSelectListener and then closes the sheet. As in the other dialogs here, a
 * single static AlertDialog is shared, so show() first closes any open picker.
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

public class PublishCountDialog {
    /**
     * Static, so only one picker from this class can be open; a new show() closes the old one
     * first.
     */
    private static AlertDialog dialog;
    private Activity activity;
    private CustomWheelPicker wheelPicker;
    private ImageView closeButton;

    /**
     * Number of numbered entries after the leading one; zero or a negative value leaves only the
     * leading entry.
     */
    private int sectionCount;
    private CountSelectListener listener;
    public PublishCountDialog(Activity activity,int sectionCount,CountSelectListener listener) {
        this.activity = activity;
        this.sectionCount=sectionCount;
        this.listener =listener;
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog =null;
    }

    public void show(){
        dismissDialog();
        View view  = View.inflate(activity, R.layout.dialog_publish_count,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // The first four radii are 16dp and the last four zero, which in GradientDrawable's
        // corner-radii order rounds only the top edge of the sheet.
        GradientDrawable drawable= CommonUtils.createCornerRadiiDrawable("#FFFFFF",new float[]{
                CommonUtils.dpToPx(16f),
                CommonUtils.dpToPx(16f),
                CommonUtils.dpToPx(16f),
                CommonUtils.dpToPx(16f),0,0,0,0
        });
        view.findViewById(R.id.dpm_root).setBackgroundDrawable(drawable);

        wheelPicker=(CustomWheelPicker) view.findViewById(R.id.dpc_picker);
        wheelPicker.setAtmospheric(true);
        wheelPicker.setCurved(true);
        wheelPicker.setIndicator(true);
        wheelPicker.setIndicatorColor(Color.parseColor("#eeeeee"));
        wheelPicker.setIndicatorSize(Util.dip2px(1));
        wheelPicker.setSelectedItemTextColor(Color.parseColor("#333333"));
        wheelPicker.setItemTextSize(Util.sp2px(activity,21));

        // Position 0 is the leading entry and position k is labelled k. For example, sectionCount
        // 3 gives four entries, and position 2 shows "2节".
        List<String> linkedList=new ArrayList<>();
        linkedList.add("全部发出");
        for(int i=0;i<sectionCount;i++){
            linkedList.add(i+1+"节");
        }

        wheelPicker.setUpStrs(linkedList);

        closeButton=(ImageView)view.findViewById(R.id.dpc_iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The listener receives the raw wheel position, so the caller must map 0 to the
                // leading entry and k to k sections. The listener must be non-null because it is
                // called without a check.
                listener.onSelected(wheelPicker.getCurrentItemPosition());
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        // Set after show() because AlertDialog installs its own layout when first shown, replacing
        // any earlier content.
        dialog.setContentView(view);
        Window window=dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        window.setWindowAnimations(R.style.dialogTran);
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Full width with bottom gravity anchors the picker as a sheet along the bottom edge.
        attr.gravity=Gravity.BOTTOM;
        window.setAttributes(attr);
        // A transparent window background lets the rounded top corners of the root drawable show.
        window.setBackgroundDrawable(new ColorDrawable(0));

    }

    public interface CountSelectListener{
        void onSelected(int position);
    }

}
