/*
 * Lists points entries with the tag-holder row reuse of ItemListAdapter. Each row shows a title,
 * the creation time and a signed points value whose colour depends on the sign.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.BookVipPoints;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VipPointsAdapter extends ItemListAdapter<BookVipPoints> {

    /**
     * One formatter per adapter instance, reused for every row. createTime is read as epoch
     * milliseconds.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        VipPointsHolder holder;
        if (view != null) {
            holder = (VipPointsHolder) view.getTag();
        } else {
            view = View.inflate(viewGroup.getContext(), R.layout.item_book_vip_points, null);
            holder = new VipPointsHolder(view);
            view.setTag(holder);
        }

        BookVipPoints item = getItem(i);
        holder.titleView.setText(item.title);
        holder.timeView.setText(dateFormat.format(new Date(item.createTime)));
        // Negative values already carry their minus sign, so only non-negative ones get a "+". For
        // example, -20 shows "-20", 0 shows "+0" and 15 shows "+15".
        if (item.points < 0) {
            holder.pointsView.setText(item.points + "");
            holder.pointsView.setTextColor(Color.parseColor("#FFFF5A32"));
        } else {
            holder.pointsView.setText("+" + item.points);
            holder.pointsView.setTextColor(Color.parseColor("#FFFFAF0A"));
        }
        return view;
    }

    public static class VipPointsHolder {
        public TextView titleView;
        public TextView timeView;
        public TextView pointsView;

        public VipPointsHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.ibvp_tv_title);
            timeView = (TextView) view.findViewById(R.id.ibvp_tv_time);
            pointsView = (TextView) view.findViewById(R.id.ibvp_tv_points);
        }
    }
}
