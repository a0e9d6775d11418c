/*
 * Builds a full-width popup around a ListView whose rows are CourseCountItem ranges, filled by
 * setCourseCount. A tap stores the row in the adapter, redraws the list, dismisses the popup and
 * only then reports the position. So onDismiss, which also fires on outside touches, comes before
 * onItemSelected. The adapter's selectedIndex is the only selection state, and it survives a
 * rebuild while it stays in range.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down under a course list's header that picks which ten courses it shows: "all" (-1/-1),
 * then 1-10, 11-20, ... up to the count. The row picked last is highlighted.
 */
public class CourseCountPopup {
    /**
     * Courses per row; a row spans start to start + 9.
     */
    private static final int PAGE_SIZE = 10;

    public PopupWindow popupWindow;
    public CourseCountAdapter adapter;
    private CourseCountPopupListener listener;

    public CourseCountPopup(Context context) {
        ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        adapter = new CourseCountAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "all" row; position n of 1 or more covers courses (n - 1) * 10
                // + 1 to n * 10, or up to the count on the last row.
                adapter.selectedIndex = position;
                adapter.notifyDataSetChanged();
                popupWindow.dismiss();
                if (listener != null) {
                    listener.onItemSelected(position);
                }
                // Reports the tap to the analytics helper after the app's own handling.
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        // A focusable popup takes the back key. With the transparent background and outside touch
        // on, a tap outside dismisses it.
        popupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    /** Rebuilds the ranges for count courses; the highlight stays on the same row if it exists. */
    public void setCourseCount(int count) {
        List<CourseCountItem> items = new ArrayList<>();
        // Example: count 25 gives all, 1–10, 11–20 and 21–25. A count of 0 or less gives only the
        // all row.
        items.add(new CourseCountItem(-1, -1));
        for (int start = 1; start <= count; start += PAGE_SIZE) {
            items.add(new CourseCountItem(start, Math.min(start + PAGE_SIZE - 1, count)));
        }
        // Going from 25 courses (4 rows) to 8 (2 rows) with row 3 picked moves the highlight back
        // to the all row. An index still in range is kept, even if its range changed.
        if (adapter.selectedIndex >= items.size()) {
            adapter.selectedIndex = 0;
        }
        adapter.replaceAllItems(items);
    }

    public void setListener(CourseCountPopupListener listener) {
        this.listener = listener;
    }

    public static class CourseCountItem {
        /**
         * Both -1 marks the all row; otherwise the bounds are 1-based and inclusive.
         */
        public int start;
        public int end;

        public CourseCountItem(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    public interface CourseCountPopupListener {
        void onItemSelected(int position);

        void onDismiss();
    }

    public static class CourseCountAdapter extends ItemListAdapter<CourseCountItem> {
        /**
         * Row of the highlighted item; starts at 0, the all row.
         */
        public int selectedIndex;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused, and every bind sets its text, colour and icon again,
                // so nothing from its earlier row stays.
                convertView = View.inflate(parent.getContext(), R.layout.dialog_set_common_item, null);
            }
            CourseCountItem item = getItem(position);
            TextView mainText = (TextView) convertView.findViewById(R.id.set_tv_main);
            ImageView selectIcon = (ImageView) convertView.findViewById(R.id.set_iv_select);
            if (item.start == -1 && item.end == -1) {
                mainText.setText("全部");
            } else if (item.start != item.end) {
                mainText.setText(item.start + " - " + item.end);
            } else {
                mainText.setText(String.valueOf(item.end));
            }
            boolean selected = position == selectedIndex;
            mainText.setTextColor(Color.parseColor(selected ? "#FFAF0A" : "#333333"));
            // INVISIBLE rather than GONE keeps the icon's space, so rows keep the same layout.
            selectIcon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
