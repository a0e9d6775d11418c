/*
 * Asks the user to confirm deleting a message or a punch-in record and passes the choice to a
 * Listener. Each show() creates a new AlertDialog kept only in a local variable, so nothing here
 * can close it from outside, and each call shows its own dialog. Either button dismisses the
 * dialog first and then calls the listener. The listener is read at click time, so setListener may
 * be called before or after show().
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

public class NetStorageDialog2 {

    private Activity activity;
    /**
     * 1 : 删除留言
     * 其他 : 删除打卡
     */
    private int type;

    private  Listener listener;

    public NetStorageDialog2(Activity activity,int type){
        this.activity = activity;
        this.type = type;
    }

    public void show(){

        View view = LayoutInflater.from(activity).inflate(R.layout.video_download_net_storage_dialog, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(activity,R.style.full_screen_dialog).create();
        // Shown before the content is set. setContentView then replaces the framework layout, and
        // the window attributes below apply to the live window.
        alertDialog.show();

        View root = view.findViewById(R.id.root);
        RoundCornerDrawable rootDrawable = new RoundCornerDrawable(Color.WHITE);
        rootDrawable.setType(0);
        rootDrawable.setCorner(Util.dip2px(12));
        root.setBackground(rootDrawable);

        // This button carries the delete label and reports onConfirm(). The "sure" button below is
        // labelled "取消" and reports onCancel(), as in NetStorageDialog.
        final TextView cancle = (TextView) view.findViewById(R.id.cancle);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                alertDialog.dismiss();
                if(listener != null){
                    listener.onConfirm();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Filled with the accent colour, while the other button gets a white fill with a 1dp
        // accent outline.
        cancle.setBackground(new RoundCornerDrawable(Color.parseColor("#FFFFAF0A")));

        final TextView sure = (TextView) view.findViewById(R.id.sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                alertDialog.dismiss();
                if(listener != null){
                    listener.onCancel();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        final RoundCornerDrawable sureDrawable = new RoundCornerDrawable(Color.WHITE);
        sureDrawable.setStrokeWidth(Util.dip2px(1));
        sureDrawable.setStrokeColor(Color.parseColor("#FFFFAF0A"));
        sure.setBackgroundDrawable(sureDrawable);
        TextView message = (TextView)view.findViewById(R.id.message);
        // Type 2 and the default branch set identical texts, so only type 1 changes what the user
        // sees.
        if(type == 1){
            cancle.setText("删除留言");
            message.setText("留言删除后不可恢复， 是否删除留言？");
        }else if(type == 2){
            cancle.setText("删除打卡");
            message.setText("打卡删除后不可恢复， 是否删除打卡？");
        }else{
            cancle.setText("删除打卡");
            message.setText("打卡删除后不可恢复， 是否删除打卡？");
        }

        sure.setText("取消");
        alertDialog.setContentView(view);
        Window window = alertDialog.getWindow();
        window.getDecorView().setPadding(0,0,0,0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        WindowManager.LayoutParams params = window.getAttributes();

        // Width comes from the dialog_width dimension resource, which getDimension returns in
        // pixels. Height stays at the window default.
        params.width = (int)activity.getResources().getDimension(R.dimen.dialog_width);

        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * onConfirm comes from the delete-labelled button and onCancel from the 取消 button. With a null
     * listener, clicks only close the dialog.
     */
    public interface Listener{
        void onCancel();
        void onConfirm();
    }
}
