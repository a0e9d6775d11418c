/*
 * Asks the user to confirm moving the selected files into the recycle bin, and reports the answer
 * through an optional DialogActionListener. Unlike the other global dialogs, showStorageDialog
 * keeps its dialog in a local variable, so only the two buttons or a back press can close it. The
 * listener is read when a button is clicked, so setListener may be called before or after showing.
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

public class VideoDownloadStorageDialog {

    private Activity activity;
    private DialogActionListener listener;

    public VideoDownloadStorageDialog(Activity activity) {
        this.activity = activity;
    }

    public void showStorageDialog() {
        LayoutInflater inflater = LayoutInflater.from(activity);

        View layout = inflater.inflate(R.layout.video_download_net_storage_dialog, null);

        // This uses the framework AlertDialog with the full_screen_dialog theme, not the support
        // AlertDialog used by the other dialogs.
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.full_screen_dialog).create();
        // No setCancelable call is made, so the default stays: back closes the dialog without
        // calling either listener method.
        dialog.show();
        View view = layout.findViewById(R.id.root);
        RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
        drawable.setType(0);
        drawable.setCorner(Util.dip2px(12));
        view.setBackground(drawable);
        // 该按钮显示“确定”
        TextView cancel = (TextView) layout.findViewById(R.id.cancle);
        // Despite its id, this button confirms. It closes the dialog and then calls onConfirm.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The dialog is dismissed before the callback, so the listener runs with the
                // dialog already closing.
                dialog.dismiss();
                if(listener != null) {
                    listener.onConfirm();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // The confirming button is filled with this colour. The cancelling button below is white
        // with a 1 dp outline of the same colour.
        RoundCornerDrawable cancelDrawable = new RoundCornerDrawable(Color.parseColor("#FFFFAF0A"));
        cancel.setBackground(cancelDrawable);
        // 该按钮显示“取消”
        TextView confirm = (TextView) layout.findViewById(R.id.sure);
        // This button calls onCancel, so the ids and actions are crossed. Keep each label,
        // listener and background paired if either view changes.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dialog.dismiss();
                if(listener != null) {
                    listener.onCancel();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        RoundCornerDrawable confirmDrawable = new RoundCornerDrawable(Color.WHITE);
        confirmDrawable.setStrokeWidth(Util.dip2px(1));
        confirmDrawable.setStrokeColor(Color.parseColor("#FFFFAF0A"));
        confirm.setBackgroundDrawable(confirmDrawable);

        TextView message = (TextView) layout.findViewById(R.id.message);

        // These texts are set in code here, after the listeners, and match the labels noted above.
        cancel.setText("确定");
        message.setText("确认将所选文件移入回收站吗?");
        confirm.setText("取消");

        // setContentView runs after show because AlertDialog installs its own layout on first
        // show, and that layout would replace a view set earlier.
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        WindowManager.LayoutParams params = window.getAttributes();
        // getDimension returns the dialog_width dimension in pixels as a float, and the cast drops
        // the fraction.
        params.width = (int)(activity.getResources().getDimension(R.dimen.dialog_width));
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setListener(DialogActionListener listener) {
        this.listener = listener;
    }

    public interface DialogActionListener {

        void onConfirm();

        void onCancel();

    }
}
