/*
 * Builds and shows a rounded confirmation alert for downloads in one of two variants, chosen by
 * the type passed to the constructor: 0 for the mobile-network prompt and 1 for the low-storage
 * prompt. Each show() call inflates a fresh layout and creates a new dialog. The confirm button
 * first runs the variant's own action: type 0 stores the confirmation time and type 1 opens the
 * settings screen. It then hands the stored download info to the listener, while cancel only
 * dismisses the dialog and notifies the listener. The listener has to be set before a button is
 * tapped for its callbacks to run.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.SettingsActivity;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 4g下载弹窗，存储空间不足弹窗
 */
public class DownloadTipDialog {
    private int type = 0; //0 4g弹窗, 1 存储空间不足弹窗
    private Activity activity;
    private DownloadTipListener listener;
    private VideoDownloadInfo info;

    /**
     * type is not checked. A value other than 0 or 1 leaves the message text as the layout has it,
     * and makes confirm only notify the listener. info may be null and is passed on as is to
     * onConfirm.
     */
    public DownloadTipDialog(Activity activity, int type, VideoDownloadInfo info) {
        this.activity = activity;
        this.type = type;
        this.info = info;
    }


    public void show(){
        final View view = LayoutInflater.from(activity).inflate(R.layout.video_download_net_storage_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.full_screen_dialog).create();

        // The dialog is shown before the inflated view is set as its content and before the window
        // attributes are changed further down, so those later calls act on a window that already
        // exists.
        dialog.show();
        View root = view.findViewById(R.id.root);

        RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
        drawable.setType(0);
        drawable.setCorner(Util.dip2px(12));
        root.setBackground(drawable);

        TextView cancle = (TextView) view.findViewById(R.id.cancle);
        cancle.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener!=null){
                    listener.onCancel();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // The cancel button is filled with the highlight color, while confirm below gets a white
        // fill with a 1 dp outline in the same color.
        RoundCornerDrawable back = new RoundCornerDrawable(Color.parseColor("#FFFFAF0A"));
        cancle.setBackground(back);

        TextView sure = (TextView) view.findViewById(R.id.sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (type == 1) {
                    //打开设置
                    Intent intent = new Intent(activity,SettingsActivity.class);
                    activity.startActivity(intent);
                } else if(type == 0){
                    // VideoDownloadDialog reads this time back and skips the mobile-network prompt
                    // when less than 60000 ms have passed since it was stored.
                    SharedPrefsStore.getInstance().putLong("last_login", "last_4g_download_notification_time", System.currentTimeMillis());
                }
                // The listener runs after the dismissal and after the variant's own action, for
                // both types.
                if (listener!=null){
                    listener.onConfirm(info);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        RoundCornerDrawable sureBackground = new RoundCornerDrawable(Color.WHITE);
        sureBackground.setStrokeWidth(Util.dip2px(1));
        sureBackground.setStrokeColor(Color.parseColor("#FFFFAF0A"));
        sure.setBackgroundDrawable(sureBackground);

        TextView message = (TextView) view.findViewById(R.id.message);
        // Only the two known types set the message and the confirm text; any other type keeps the
        // layout's defaults.
        if (type == 0) {
            message.setText(activity.getResources().getString(R.string.download_net_4g));
            sure.setText("继续下载");
        } else if(type == 1){
            message.setText(activity.getResources().getString(R.string.download_storage_not_enough));
            sure.setText("去设置");
        }


        dialog.setContentView(view);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        // Only the width comes from a dimension resource; the height keeps the window's default.
        params.width = (int)activity.getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(params);
        //去除黑色边角
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    }

    public void setListener(DownloadTipListener listener) {
        this.listener = listener;
    }

    /**
     * onConfirm receives the info given to the constructor, which may be null; onCancel carries
     * nothing.
     */
    public interface DownloadTipListener{
        void onConfirm(VideoDownloadInfo info);
        void onCancel();
    }


}
