/*
 * Fills the rows of a course income list from ItemsBean entries, reusing the view holder stored as
 * the row tag.
 */
package com.welrovex.danke.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetIncomeOverviewData;
import com.welrovex.danke.util.CommonUtils;

public class IncomeAdapter extends ItemListAdapter<GetIncomeOverviewData.IncomeOverviewDataResponse.ItemsBean> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IncomeHolder holder;
        // Only a null convertView triggers inflation. The adapter has a single row type, so any
        // recycled view already carries an IncomeHolder.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_lesson_income_list, null);
            holder = new IncomeHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (IncomeHolder) convertView.getTag();
        }

        GetIncomeOverviewData.IncomeOverviewDataResponse.ItemsBean b = getItem(position);
        holder.titleView.setText(b.title);
        // The left text reads as "N lessons in total | price: X yuan", built from size and price.
        // Both price and income go through CommonUtils.formatCentsToYuan before they are shown.
        String leftTxt = "共" + b.size + "节课 | 定价：" + CommonUtils.formatCentsToYuan(b.price) + "元";
        holder.descLeftView.setText(leftTxt);
        holder.descRightView.setText("课程收入：¥" + CommonUtils.formatCentsToYuan(b.income));
        return convertView;
    }

    /**
     * Caches the three TextViews so each bind skips findViewById.
     */
    public static class IncomeHolder {
        public TextView titleView;
        public TextView descLeftView;
        public TextView descRightView;

        public IncomeHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.ilil_income_title);
            descLeftView = (TextView) view.findViewById(R.id.ilil_income_desc_left);
            descRightView = (TextView) view.findViewById(R.id.ilil_income_desc_right);
        }
    }
}
