/*
 * Lists page ranges for filtering courses and highlights the row at selectedIndex. Each row's
 * label comes from its range: all courses, a span of lessons, or a single lesson.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.widget.PageRangeDialog;

public class CourseFilterAdapter extends ItemListAdapter<PageRangeDialog.PageRange> {

    /**
     * -1 highlights no row, since no position equals it.
     */
    public int selectedIndex = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageRangeDialog.PageRange pageRange = getItem(position);
        CourseFilterHolder holder;
        if (convertView != null) {
            holder = (CourseFilterHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.dialog_set_common_item, null);
            holder = new CourseFilterHolder(convertView);
            convertView.setTag(holder);
        }
        // Both branches set color and icon so that a recycled row never keeps a stale highlight.
        if (position == selectedIndex) {
            holder.mainText.setTextColor(Color.parseColor("#FFAF0A"));
            holder.selectIcon.setImageResource(R.drawable.choice_light_select);
        } else {
            holder.mainText.setTextColor(Color.parseColor("#333F55"));
            holder.selectIcon.setImageResource(R.drawable.choice_gray_disselect);
        }
        // -1/-1 stands for the unrestricted range
        if (pageRange.start == -1 && pageRange.end == -1) {
            holder.mainText.setText("显示全部课程");
        } else if (pageRange.start != pageRange.end) {
            holder.mainText.setText("仅显示" + pageRange.start + "-" + pageRange.end + "课");
        } else {
            holder.mainText.setText("仅显示" + pageRange.end + "课");
        }
        return convertView;
    }

    /**
     * Triggers a full rebind so both the previously selected row and the newly selected row are
     * repainted.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    private static class CourseFilterHolder {
        public TextView mainText;
        public TextView tipText;
        public ImageView selectIcon;
        public View divider;

        public CourseFilterHolder(View itemView) {
            mainText = (TextView) itemView.findViewById(R.id.set_tv_main);
            tipText = (TextView) itemView.findViewById(R.id.set_tv_tip);
            selectIcon = (ImageView) itemView.findViewById(R.id.set_iv_select);
            divider = itemView.findViewById(R.id.set_div);
        }
    }
}
