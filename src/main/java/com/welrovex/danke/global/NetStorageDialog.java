/*
 * Shows a modal prompt asking whether to delete the selected content, and reports the answer
 * through a DeleteCallback. Register the callback with setCallback, then call show(); every show()
 * builds a new dialog. The view with id cancle is relabelled as the delete button and calls
 * onConfirm. The view with id sure is relabelled as cancel and calls onCancel, so the ids do not
 * match the roles.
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

public class NetStorageDialog {

    private Activity activity;
    /**
     * May be null; a tap then only closes the dialog.
     */
    private DeleteCallback callback;

    public NetStorageDialog(Activity activity){
        this.activity = activity;
    }

    public void show(){
        View view = LayoutInflater.from(activity).inflate(R.layout.video_download_net_storage_dialog,null);
        final AlertDialog dialog = new AlertDialog.Builder( activity,R.style.full_screen_dialog ).create();
        dialog.show();
        View show = view.findViewById(R.id.root );
        RoundCornerDrawable drawable = new RoundCornerDrawable( Color.WHITE );
        drawable.setType( 0 );
        drawable.setCorner( Util.dip2px( 12f ) );
        show.setBackground( drawable );
        TextView cancle = view.findViewById(R.id.cancle );
        // This view is the delete action despite its id.
        cancle.setText("刪除");
        cancle.setOnClickListener( new View.OnClickListener(){

            @Override
            @SensorsDataInstrumented
            public void onClick(View v){
                // Dismisses before notifying, so onConfirm runs with the dialog already closed.
                dialog.dismiss();
                if(callback!=null){
                    callback.onConfirm();
                }

                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        } );
        // White outlined shape for the cancel-labelled button; the delete button gets the solid
        // accent shape on the next line.
        RoundCornerDrawable fetchShape = new RoundCornerDrawable( Color.WHITE );
        fetchShape.setStrokeWidth( Util.dip2px( 1 ) );
        fetchShape.setStrokeColor( Color.parseColor( "#FFFFAF0A" ) );
        cancle.setBackground( new RoundCornerDrawable( Color.parseColor( "#FFFFAF0A" ) ) );
        TextView sure = view.findViewById( R.id.sure );
        sure.setOnClickListener( new View.OnClickListener(){

            @Override
            @SensorsDataInstrumented
            public void onClick(View v){
                dialog.dismiss();
                if(callback!=null){
                    callback.onCancel();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);

            }
        } );
        sure.setBackgroundDrawable( fetchShape );
        TextView tipsTv = view.findViewById( R.id.message );
        tipsTv.setText("确定删除所选内容吗？");
        // The sure view now reads as cancel, and a tap on it calls onCancel.
        sure.setText("取消");
        dialog.setContentView( view );
        Window window = dialog.getWindow();
        window.getDecorView().setPadding( 0, 0, 0, 0 );
        window.getDecorView().setPaddingRelative( 0, 0, 0, 0 );
        WindowManager.LayoutParams params = window.getAttributes();
        // The dimension resource is truncated to whole pixels.
        params.width = (int)activity.getResources().getDimension( R.dimen.dialog_width );
        window.setAttributes( params );
        // A transparent window leaves only the rounded white root visible.
        window.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
    }

    public void setCallback(DeleteCallback callback){
        this.callback = callback;
    }

    public interface DeleteCallback{
        void onConfirm();
        void onCancel();
    }
}
