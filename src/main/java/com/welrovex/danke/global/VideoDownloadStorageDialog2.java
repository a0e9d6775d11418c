/*
 * Shows a centered confirmation before every file is cleared for good. The button with id cancle
 * is labelled 清空 and reports onConfirm; the button with id sure is labelled 取消 and reports
 * onCancel. Both buttons close the dialog before calling the listener. No static field is kept, so
 * each show() builds an independent dialog, and earlier ones are not closed.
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

public class VideoDownloadStorageDialog2 {
    private Activity activity;
    /**
     * Read at click time, so setListener works whether it is called before or after show().
     */
    private ActionListener listener;

    public VideoDownloadStorageDialog2(Activity activity) {
        this.activity = activity;
    }


    public void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.video_download_net_storage_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.full_screen_dialog).create();
        // Shown before setContentView, because AlertDialog installs its own content on first show
        // and would replace the view otherwise.
        dialog.show();

        View root = view.findViewById(R.id.root);
        RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
        drawable.setType(0);
        drawable.setCorner(Util.dip2px(12));
        root.setBackground(drawable);

        //清空
        TextView mTVCancle = (TextView) view.findViewById(R.id.cancle);
        mTVCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        // The clear button gets a filled #ffffaf0a background, while the cancel button below gets
        // a white fill with a 1dp outline in the same color.
        RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.parseColor("#ffffaf0a"));
        mTVCancle.setBackground(roundCornerDrawable);

        //取消
        TextView mTVsure = (TextView) view.findViewById(R.id.sure);
        mTVsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        RoundCornerDrawable roundCornerDrawable1 = new RoundCornerDrawable(Color.WHITE);
        roundCornerDrawable1.setStrokeWidth(Util.dip2px(1));
        roundCornerDrawable1.setStrokeColor(Color.parseColor("#ffffaf0a"));
        mTVsure.setBackgroundDrawable(roundCornerDrawable1);


        //message
        TextView mTVmsg = (TextView) view.findViewById(R.id.message);

        // Labels are set in code, so the texts in the layout are overwritten here.
        mTVCancle.setText("清空");
        mTVmsg.setText("所有文件将彻底删除，不可恢复！");
        mTVsure.setText("取消");

        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialogWindow.getDecorView().setPaddingRelative(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // getDimension returns pixels as a float, and the cast drops the fraction.
        lp.width = (int) activity.getResources().getDimension(R.dimen.dialog_width);
        dialogWindow.setAttributes(lp);
        // Cancelable by default, so back closes the dialog without calling either listener method.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }




    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
        void onConfirm();

        void onCancel();
    }
}
