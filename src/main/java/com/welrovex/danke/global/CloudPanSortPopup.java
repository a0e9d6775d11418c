/*
 * Shows a small drop-down beside an anchor view with two rows, one per sort mode of the cloud-pan
 * activity. show highlights the row matching activity.sortMode. A tap on either row closes the
 * popup and passes 1 or 2 to changeSortMode.
 */
package com.welrovex.danke.global;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CloudPanActivity;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class CloudPanSortPopup {

    private CloudPanActivity activity;
    private View anchorView;

    public CloudPanSortPopup(CloudPanActivity activity, View anchorView) {
        this.activity = activity;
        this.anchorView = anchorView;
    }

    /**
     * Builds a fresh PopupWindow and view tree on every call, so each show reflects the current
     * sortMode; nothing is kept between calls.
     */
    public void show() {
        View view = View.inflate(activity, R.layout.popup_task_sort, null);
        final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView timeSortText = (TextView) view.findViewById(R.id.time_sort_text);
        ImageView timeSortHook = (ImageView) view.findViewById(R.id.time_sort_iv);

        TextView charSortText = (TextView) view.findViewById(R.id.char_sort_text);
        ImageView charSortHook = (ImageView) view.findViewById(R.id.char_sort_iv);

        // Mode 2 highlights the second row; any other value, 1 included, highlights the first, so
        // the popup always shows one selected row.
        if (activity.sortMode == 2) {
            charSortText.setTextColor(activity.getResources().getColor(R.color.selected));
            timeSortText.setTextColor(Color.parseColor("#DE000000"));
            charSortHook.setVisibility(View.VISIBLE);
            timeSortHook.setVisibility(View.INVISIBLE);
        } else {
            timeSortText.setTextColor(activity.getResources().getColor(R.color.selected));
            charSortText.setTextColor(Color.parseColor("#DE000000"));
            timeSortHook.setVisibility(View.VISIBLE);
            charSortHook.setVisibility(View.INVISIBLE);
        }
        view.findViewById(R.id.pts_time_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // Dismissed first so the popup is gone before the activity applies the new mode.
                popup.dismiss();
                activity.changeSortMode(1);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        view.findViewById(R.id.pts_char_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                popup.dismiss();
                activity.changeSortMode(2);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // The card background goes on the layout root rather than the PopupWindow, giving a white
        // card with 4dp corners and a 10dp shadow.
        RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
        drawable.shaderStartColor = Color.parseColor("#0915213C");
        drawable.setCorner(CommonUtils.dpToPx(4));
        drawable.setType(0);
        drawable.setShaderWidth(CommonUtils.dpToPx(10));
        view.findViewById(R.id.pts_root).setBackground(drawable);
        popup.setAnimationStyle(R.style.dialogScale);
        // A transparent window background leaves only the card visible. Together with
        // outside-touch and focus, it lets a tap outside or Back dismiss the popup.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // Shifted 60dp left and 10dp up from the anchor's bottom-left corner.
        popup.showAsDropDown(anchorView, -CommonUtils.dpToPx(60), -CommonUtils.dpToPx(10));
    }
}
