/*
 * Shows a modal prompt warning that `count` files are about to be cached and asking whether to
 * continue, then reports the choice through a CacheCallback. Construct it, register the callback
 * with setCallback, then call show(); each show() builds a fresh AlertDialog that only its click
 * handlers hold. Both buttons dismiss the dialog before notifying, and the callback is read at tap
 * time, so setCallback also works if called after show() but before the tap.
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

public class CacheTipsDialog {
    private Activity activity;
    /**
     * File total shown in the prompt; it is not checked, so zero or negative values are printed as
     * given.
     */
    private int count;
    /**
     * May stay null, in which case a tap only closes the dialog.
     */
    private CacheCallback callback;

    public CacheTipsDialog(Activity activity,int count){
        this.activity = activity;
        this.count = count;
    }

    public void show(){
        View view = LayoutInflater.from(activity).inflate(R.layout.download_count_tips_dialog,null);
        final AlertDialog dialog = new AlertDialog.Builder( activity ,R.style.full_screen_dialog).create();
        // Shown before the content is set, so setContentView below replaces the default alert
        // layout on an already created window.
        dialog.show();
        View show = view.findViewById(R.id.root );
        RoundCornerDrawable drawable = new RoundCornerDrawable( Color.WHITE );
        drawable.setType( 0 );
        // 12dp is converted to pixels, so the corner radius scales with screen density.
        drawable.setCorner( Util.dip2px( 12f ) );
        show.setBackground( drawable );

        TextView cancle = view.findViewById(R.id.cancle );

        cancle.setOnClickListener( new View.OnClickListener(){

            @Override
            @SensorsDataInstrumented
            public void onClick(View v){
                // Dismissing first means the dialog is closed even if onCancel throws.
                dialog.dismiss();
                if(callback!=null){
                    callback.onCancel();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);

            }
        } );
        TextView sure = view.findViewById( R.id.sure );
        sure.setOnClickListener( new View.OnClickListener(){

            @Override
            @SensorsDataInstrumented
            public void onClick(View v){
                dialog.dismiss();
                if(callback!=null){
                    callback.onConfirm();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);

            }
        } );
        // The cancel button gets a white outlined shape and the confirm button a solid shape in
        // the same accent colour.
        RoundCornerDrawable normalShape = new RoundCornerDrawable( Color.WHITE );
        normalShape.setStrokeWidth( Util.dip2px( 1 ) );
        normalShape.setStrokeColor( Color.parseColor( "#FFFFAF0A" ) );
        RoundCornerDrawable fetchShape = new RoundCornerDrawable( Color.parseColor( "#FFFFAF0A" ) );
        cancle.setBackground( normalShape );
        sure.setBackgroundDrawable( fetchShape );
        TextView tipsTv = view.findViewById( R.id.message );
        // For example, count 120 produces a message saying 120 files will be cached and asking
        // whether to continue.
        tipsTv.setText("即将缓存 "+count+"个文件，因文件数量较多，可能耗时较久，是否继续缓存？");
        dialog.setContentView( view );
        Window window = dialog.getWindow();
        // Clearing decor padding lets the inflated view fill the window edge to edge.
        window.getDecorView().setPadding( 0, 0, 0, 0 );
        window.getDecorView().setPaddingRelative( 0, 0, 0, 0 );
        WindowManager.LayoutParams params = window.getAttributes();
        // The dimension resource is already in pixels; the cast drops any fraction.
        params.width = (int)activity.getResources().getDimension( R.dimen.dialog_width );
        window.setAttributes( params );
        // A transparent window background lets the rounded corners of the root drawable show.
        window.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
    }

    public void setCallback(CacheCallback callback){
        this.callback = callback;
    }
    public interface CacheCallback{
        void onConfirm();
        void onCancel();
    }
}
