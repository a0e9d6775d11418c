/*
 * Builds the list of ranges once in the constructor and shows them in a bottom-aligned dialog on
 * each show(). show() closes any earlier dialog, inflates the layout and gives the ranges to a
 * CourseFilterAdapter with selectedPosition marked. A row click maps the list position to a range,
 * stores it as selectedPosition, reports it and closes. The dialog lives in a static field, so
 * dismissDialog can close it without the instance.
 */
package com.welrovex.danke.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.CourseFilterAdapter;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet that picks which ten lessons a long list shows: "all" (-1/-1) and then 1-10, 11-20,
 * ... up to the count. The row picked last is highlighted; picking one reports it and closes.
 */
public class PageRangeDialog {
    private static final int PAGE_SIZE = 10;
    /** Shared by all instances, so each show() closes whatever this class showed before. */
    private static AlertDialog dialog;

    private final Activity activity;
    private final List<PageRange> ranges = new ArrayList<>();
    /**
     * Index into ranges, where 0 is "all". It is public and updated on each pick, so a caller can
     * read it and pass it to the next dialog.
     */
    public int selectedPosition;
    private OnRangeSelectedListener listener;

    public PageRangeDialog(Activity activity, int count, int selectedPosition) {
        this.activity = activity;
        this.selectedPosition = selectedPosition;
        ranges.add(new PageRange(-1, -1));
        // Example: count 25 gives ranges -1/-1, 1-10, 11-20 and 21-25; a count of 0 leaves only
        // "all".
        for (int start = 1; start <= count; start += PAGE_SIZE) {
            ranges.add(new PageRange(start, Math.min(start + PAGE_SIZE - 1, count)));
        }
    }

    public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
        this.listener = listener;
    }

    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared whether or not it was showing, so a later call finds nothing to close.
        dialog = null;
    }

    public void show() {
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_setting_common, null);
        view.findViewById(R.id.dsc_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // Corner radius of 12 dp, converted to pixels.
        background.setCornerRadius(12 * activity.getResources().getDisplayMetrics().density);
        view.findViewById(R.id.set_common_root).setBackgroundDrawable(background);
        final ListView listView = (ListView) view.findViewById(R.id.setting_container);
        final CourseFilterAdapter adapter = new CourseFilterAdapter();
        listView.setAdapter(adapter);
        adapter.replaceAllItems(ranges);
        adapter.setSelectedIndex(selectedPosition);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header views; subtracting them gives the index into
                // ranges.
                int realPosition = position - listView.getHeaderViewsCount();
                PageRange range = adapter.getItem(realPosition);
                // When getItem yields null nothing is picked and the dialog stays open, but the
                // click is still tracked.
                if (range != null) {
                    selectedPosition = realPosition;
                    adapter.setSelectedIndex(realPosition);
                    if (listener != null) {
                        listener.onRangeSelected(range);
                    }
                    dismissDialog();
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

        dialog = new AlertDialog.Builder(activity).create();
        dialog.setCancelable(true);
        dialog.show();
        // The content view is set after show(), replacing the AlertDialog's own layout. The window
        // attributes below also come after show(), turning it into a full-width sheet at the
        // bottom.
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // Without this padding, MATCH_PARENT would still leave a margin at the screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(layoutParams);
        // Transparent, so only the rounded white shape set on the root shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** One-based lesson numbers, both ends included; -1/-1 is every lesson. */
    public static class PageRange {
        public int start;
        public int end;

        public PageRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    public interface OnRangeSelectedListener {
        void onRangeSelected(PageRange range);
    }
}
