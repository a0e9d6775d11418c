/*
 * Shows a small drop-down popup under an anchor view where the user picks an album content filter:
 * all, video, audio or text. The constructor only stores the context, the current filter, the
 * listener and the anchor. Each call to show() inflates a fresh layout and builds a new
 * PopupWindow, highlights the row matching the current filter and wires the four rows. A tapped
 * row reports its filter string to the listener, with an empty string meaning all, and then closes
 * the popup.
 */
package com.welrovex.danke.global;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class AlbumFilterPopup {

    private Context context;

    private OnFilterSelectedListener listener;

    /**
     * Current filter, compared case-insensitively against TEXT, AUDIO and VIDEO; any other value,
     * including null or empty, counts as all.
     */
    private String filterType;

    private View anchorView;

    public AlbumFilterPopup(Context context, String filterType, OnFilterSelectedListener listener, View anchorView) {
        this.context = context;
        this.filterType = filterType;
        this.listener = listener;
        this.anchorView = anchorView;
    }

    public void show() {
        View view = View.inflate(context, R.layout.dialog_album_filter,null);
        // Width is fixed at 138dp converted to pixels, while the height follows the content.
        final PopupWindow popupWindow = new PopupWindow(view, CommonUtils.dpToPx(138f), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Exactly one row is highlighted by turning its label orange and making its check view
        // visible. For example, "video" matches VIDEO here, while null reaches the else branch
        // because equalsIgnoreCase called on a literal returns false for null.
        if ("TEXT".equalsIgnoreCase(filterType)) {
            TextView tv = (TextView) view.findViewById(R.id.daf_tv_text);
            tv.setTextColor(Color.parseColor("#ffaf0a"));
            View iv = view.findViewById(R.id.daf_iv_text);
            iv.setVisibility(View.VISIBLE);
        } else if ("AUDIO".equalsIgnoreCase(filterType)) {
            TextView tv = (TextView) view.findViewById(R.id.daf_tv_audio);
            tv.setTextColor(Color.parseColor("#ffaf0a"));
            View iv = view.findViewById(R.id.daf_iv_audio);
            iv.setVisibility(View.VISIBLE);
        } else if ("VIDEO".equalsIgnoreCase(filterType)) {
            TextView tv = (TextView) view.findViewById(R.id.daf_tv_video);
            tv.setTextColor(Color.parseColor("#ffaf0a"));
            View iv = view.findViewById(R.id.daf_iv_video);
            iv.setVisibility(View.VISIBLE);
        } else {
            TextView tv = (TextView) view.findViewById(R.id.daf_tv_all);
            tv.setTextColor(Color.parseColor("#ffaf0a"));
            View iv = view.findViewById(R.id.daf_iv_all);
            iv.setVisibility(View.VISIBLE);
        }
        // The all row reports an empty string rather than a named value, so listeners must treat
        // "" as no filter, the same case the else branch above highlights.
        view.findViewById(R.id.daf_fl_all).setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFilterSelected("");
                }
                // popupWindow is declared final so these anonymous handlers can close it after the
                // listener has been notified.
                popupWindow.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        view.findViewById(R.id.daf_fl_video).setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFilterSelected("VIDEO");
                }
                popupWindow.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        view.findViewById(R.id.daf_fl_audio).setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFilterSelected("AUDIO");
                }
                popupWindow.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        view.findViewById(R.id.daf_fl_text).setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFilterSelected("TEXT");
                }
                popupWindow.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        // Rounded white card with 8dp corners, a 0.5dp light stroke and a 10dp shader width, set
        // as the background of the content root rather than of the PopupWindow.
        final RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
        drawable.shaderStartColor = Color.parseColor("#0915213C");
        drawable.setCorner(CommonUtils.dpToPx(8f));
        drawable.setType(0);
        drawable.setStrokeColor(Color.parseColor("#eeeeee"));
        drawable.setStrokeWidth(CommonUtils.dpToPx(0.5f));
        drawable.setShaderWidth(CommonUtils.dpToPx(10f));
        view.findViewById(R.id.daf_content_root).setBackgroundDrawable(drawable);
        popupWindow.setAnimationStyle(R.style.dialogScale);
        // A transparent window background keeps the card's rounded corners visible, and with
        // outside-touchable and focusable set, a tap outside or the back key closes the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Drops below the anchor, offset 2dp to the right and 5dp down.
        popupWindow.showAsDropDown(anchorView,CommonUtils.dpToPx(2f), CommonUtils.dpToPx(5f));
    }

    /**
     * Receives "", "VIDEO", "AUDIO" or "TEXT", the four values the row handlers send.
     */
    public interface OnFilterSelectedListener {

        void onFilterSelected(String filter);

    }
}
