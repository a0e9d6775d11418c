/*
 * Shows a bottom sheet of actions for one course: publish, poster, copy, offline and cancel. Which
 * actions are visible, and two of the labels, depend on three flags on the course response,
 * checked in order: unpublished, then offline, then unmodified. The AlertDialog lives in a static
 * field, so only one sheet exists across all instances; show() first closes any earlier one, and
 * the static dismiss() can close it from anywhere. Each action closes the sheet and calls the
 * matching listener method, while cancel only closes it.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.net.data.CreateCourseData;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class AlbumMoreDialog {

    private Activity activity;

    /**
     * Static so the static dismiss() can reach it, and so a new show() replaces a sheet opened by
     * any other instance.
     */
    private static AlertDialog dialog;

    private AlbumMoreListener listener;

    private CreateCourseData.CreateCourseResponse course;

    public AlbumMoreDialog(Activity activity, AlbumMoreListener listener, CreateCourseData.CreateCourseResponse course) {
        this.activity = activity;
        this.listener = listener;
        this.course = course;
    }

    /**
     * When there is no dialog, or it is not showing, this only clears the field; the field ends up
     * null in every case.
     */
    public static void dismiss() {
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show() {
        dismiss();
        View view = View.inflate(activity, R.layout.dialog_album_more,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Unpublished course: the poster button and its divider are hidden, and the publish and
        // offline buttons are relabelled publish and delete, so onOffline also serves as the
        // delete action here.
        if (!course.hasPublished) {
            View alertPoster = view.findViewById(R.id.dcm_bt_poster);
            alertPoster.setVisibility(View.GONE);
            View alertPosterView = view.findViewById(R.id.dcm_divider_poster);
            alertPosterView.setVisibility(View.GONE);
            TextView alertPublish = (TextView) view.findViewById(R.id.dcm_bt_publish);
            alertPublish.setText("发布");
            TextView alertOffline = (TextView) view.findViewById(R.id.dcm_bt_offline);
            alertOffline.setText("删除");
        } else if (course.hasOffline) {
            View alertPublish = view.findViewById(R.id.dcm_bt_publish);
            alertPublish.setVisibility(View.GONE);
            View divider = view.findViewById(R.id.dcm_divider_publish);
            divider.setVisibility(View.GONE);
            View alertPosterView = view.findViewById(R.id.dcm_divider_poster);
            alertPosterView.setVisibility(View.GONE);
            View alertPoster = view.findViewById(R.id.dcm_bt_poster);
            alertPoster.setVisibility(View.GONE);
            TextView alertOffline = (TextView) view.findViewById(R.id.dcm_bt_offline);
            alertOffline.setText("恢复售卖");
        } else if (!course.hasModified) {
            View alertPublish = view.findViewById(R.id.dcm_bt_publish);
            alertPublish.setVisibility(View.GONE);
            View divider = view.findViewById(R.id.dcm_divider_publish);
            divider.setVisibility(View.GONE);
        }
        // Listeners are attached to hidden buttons as well, but a GONE view receives no taps, so
        // those handlers never run.
        view.findViewById(R.id.dcm_bt_publish).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // Publish notifies the listener before closing the sheet, whereas poster, copy and
                // offline close it first and then notify.
                if(listener != null) {
                    listener.onPublish();
                }
                dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        view.findViewById(R.id.dcm_bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        view.findViewById(R.id.dcm_bt_poster).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                dismiss();
                if(listener != null) {
                    listener.onPoster();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        view.findViewById(R.id.dcm_bt_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                dismiss();
                if(listener != null) {
                    listener.onCopy();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        view.findViewById(R.id.dcm_bt_offline).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                dismiss();
                if(listener != null) {
                    listener.onOffline();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        // The content view is set after show() so the custom layout replaces the one AlertDialog
        // installs when it is first shown.
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // Clearing the decor padding in both absolute and relative form lets the sheet reach the
        // screen edges.
        window.getDecorView().setPadding(0,0,0,0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = window.getAttributes();
        //宽度
        lp.width = Util.getScreenWidthAndSizeInPx()[0];
        // The width is the first value from the screen-size helper, and the sheet is pinned to the
        // bottom. The transparent window background then lets the layout's own shape show through.
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public interface AlbumMoreListener {

        void onPublish();

        void onPoster();

        void onCopy();

        void onOffline();

    }
}
