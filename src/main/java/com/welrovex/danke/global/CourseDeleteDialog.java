/*
 * Builds and shows a confirmation dialog for deleting selected content, with cancel and confirm
 * buttons that close it and then notify an optional listener. Unlike the sibling dialogs here,
 * nothing is kept in a static field: each showDeleteDialog call creates a new dialog that only its
 * own buttons close. setListener may be called before or after showing, since the click handlers
 * read the field at click time.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class CourseDeleteDialog {

    private Activity activity;
    private CourseDeleteListener listener;

    public CourseDeleteDialog(Activity activity){
        this.activity = activity;
    }

    public void showDeleteDialog(){
        View v = LayoutInflater.from(activity).inflate(R.layout.course_delete_dialog,null);
        // The dialog is final so the anonymous click handlers below can capture it and dismiss it
        // themselves.
        final AlertDialog dialog = new AlertDialog.Builder(activity,R.style.full_screen_dialog).create();
        dialog.show();
        View root = v.findViewById(R.id.root);
        RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
        drawable.setType(0);
        drawable.setCorner(Util.dip2px(12.0F));
        root.setBackground(drawable);
        TextView cancleTv = (TextView) v.findViewById(R.id.cancle);
        cancleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dialog.dismiss();
                // A null listener is allowed; the button then only closes the dialog.
                if(listener != null)
                    listener.onCancel();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        TextView sureTv = (TextView) v.findViewById(R.id.sure);
        sureTv.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dialog.dismiss();
                if(listener != null)
                    listener.onConfirm();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // The confirm button gets a solid fill and the cancel button a white fill with a 1 dp
        // stroke in the same color.
        sureTv.setBackground(new RoundCornerDrawable(Color.parseColor("#FFFFAF0A")));
        RoundCornerDrawable cancelBgDrawable = new RoundCornerDrawable(Color.WHITE);
        cancelBgDrawable.setStrokeWidth(Util.dip2px(1.0F));
        cancelBgDrawable.setStrokeColor(Color.parseColor("#FFFFAF0A"));
        cancleTv.setBackgroundDrawable(cancelBgDrawable);
        TextView mesTv = (TextView) v.findViewById(R.id.message);
        mesTv.setText("确定删除所选内容吗？");
        // Content is set after show() so the default AlertDialog layout created on first show does
        // not replace it.
        dialog.setContentView(v);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0,0,0,0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        WindowManager.LayoutParams lp = window.getAttributes();
        // getDimension returns pixels as a float, and the cast drops the fraction, so 300.6 px
        // becomes 300.
        lp.width = (int)activity.getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public void setListener(CourseDeleteListener listener){
        this.listener = listener;
    }

    public interface CourseDeleteListener{
        void onCancel();
        void onConfirm();
    }
}
