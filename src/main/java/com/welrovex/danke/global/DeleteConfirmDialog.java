/*
 * Asks the user to confirm deleting a download item or a message, and labels the confirm button by
 * what is being deleted. Each constructor stores one target: either a message bean or a download
 * item. On confirm, if the hosting activity implements LongClickDeleteListener, it is handed the
 * stored target chosen by the activity's exact class. The dialog is kept in a static field, so
 * show() replaces any earlier one and dismissDialog() can close it without an instance.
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
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.DownLoadedActivity;
import com.welrovex.danke.activity.MyMessageActivity;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.callback.LongClickDeleteListener;
import com.welrovex.danke.net.data.GetMyMessage;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class DeleteConfirmDialog {


    /**
     * Shared by all instances; only the most recently shown confirmation is tracked.
     */
    private static AlertDialog dialog;

    private Activity activity;
    /**
     * Download item to delete; stays null when the message constructor is used.
     */
    private Object item;
    /**
     * Message to delete; stays null when the item constructor is used.
     */
    private GetMyMessage.GetMyMessageData.DataBean message;
    /**
     * Confirm button label; stays empty for an item that is neither MusicInfo nor
     * VideoDownloadInfo.
     */
    private String actionText = "";

    public DeleteConfirmDialog(Activity activity, GetMyMessage.GetMyMessageData.DataBean message) {
        this.activity = activity;
        this.message = message;
        this.actionText = "删除消息";
    }

    /**
     * The label depends on the runtime type of item: MusicInfo gives the delete-audio text and
     * VideoDownloadInfo the delete-video text.
     */
    public DeleteConfirmDialog(Activity activity, Object item) {
        this.activity = activity;
        this.item = item;
        if (item instanceof MusicInfo) {
            actionText = "删除音频";
        } else if (item instanceof VideoDownloadInfo) {
            actionText = "删除视频";
        }
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when not showing, so a repeated call does nothing more.
        dialog = null;
    }

    public void show(){
        dismissDialog();
        View dialogView = View.inflate(activity, R.layout.dialog_delete, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        dialogView.findViewById(R.id.delete_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        GradientDrawable bg = CommonUtils.createCornerDrawable("#FFFFFF", 5.0F);
        dialogView.findViewById(R.id.delete_root).setBackgroundDrawable(bg);

        TextView confirmView = (TextView) dialogView.findViewById(R.id.delete_confirm);
        confirmView.setText(actionText);
        // The confirm handler does not dismiss the dialog itself.
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if(activity instanceof LongClickDeleteListener){
                    LongClickDeleteListener deleteListener = (LongClickDeleteListener) activity;
                    // Exact class comparison rather than instanceof, so a subclass of either
                    // activity matches neither branch and no listener call is made.
                    // DownLoadedActivity receives the download item and MyMessageActivity receives
                    // the message.
                    if(DownLoadedActivity.class == activity.getClass()){
                        deleteListener.longClickDelete(item);
                    }else if(MyMessageActivity.class == activity.getClass()){
                        deleteListener.longClickDelete(message);
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        // Content is set after show() so the custom layout replaces the default alert view.
        dialog.setContentView(dialogView);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams params = window.getAttributes();
        int screenWidth = CommonUtils.getScreenSize()[0];
        // Width is the screen width less 60dp; for example, on a 1080px screen where 60dp maps to
        // 180px, the width is 900px.
        params.width = screenWidth - CommonUtils.dpToPx(60.0F);
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
