/*
 * Builds rows for a ListView of bought live courses with the same tag-holder reuse as the other
 * ItemListAdapter subclasses. A row is inflated only when no recycled view is passed in. Each bind
 * fills the cover, title, start time and lesson count. It then sets a status pill by comparing the
 * corrected clock with the course's start and end times, and a three-state expiry badge from a
 * nullable Boolean.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetBoughtLiveData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.bumptech.glide.Glide;

public class BoughtLiveAdapter extends ItemListAdapter<GetBoughtLiveData.GetBoughtLiveResponse.LiveBean> {
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        BoughtLiveHolder holder;
        if (view != null) {
            holder = (BoughtLiveHolder) view.getTag();
        } else {
            view = View.inflate(viewGroup.getContext(), R.layout.item_bought_live_list_v2, null);
            holder = new BoughtLiveHolder(view);
            view.setTag(holder);
        }

        // The last row's divider is made INVISIBLE so it keeps its height but draws no line.
        if (i == getCount() - 1) {
            holder.dividerView.setVisibility(View.INVISIBLE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        GetBoughtLiveData.GetBoughtLiveResponse.LiveBean item = getItem(i);
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#F5F5F5", 5);
        holder.coverView.setBackgroundDrawable(drawable);
        Glide.with(viewGroup.getContext()).load(item.data.coverUrl).dontAnimate().into(holder.coverView);
        holder.titleView.setText(item.data.title);
        // The start time is formatted as month, day, hour and minute, followed by the word for
        // live broadcast.
        holder.descView.setText(DateUtils.formatDate(item.data.startTime, "MM月dd日HH:mm") + "直播");
        holder.countView.setText("共" + item.data.length + "节课");

        // Two outlined pill backgrounds are built on every bind with a 1dp border: the #FFAF0A one
        // is for upcoming and live states, and the #999999 one is for ended.
        GradientDrawable drawable1 = CommonUtils.createCornerDrawable("#FFFFFF", 2);
        drawable1.setStroke(CommonUtils.dpToPx(1), Color.parseColor("#FFAF0A"));

        GradientDrawable drawable2 = CommonUtils.createCornerDrawable("#FFFFFF", 2);
        drawable2.setStroke(CommonUtils.dpToPx(1), Color.parseColor("#999999"));


        // There are three states from the corrected time. Before startTime means waiting, after
        // endTime means ended, and anything in between means live, including the exact start and
        // end instants.
        if (DateUtils.getCorrectedTime() < item.data.startTime) {//开课时间未到
            holder.statusView.setBackgroundDrawable(drawable1);
            holder.statusView.setTextColor(Color.parseColor("#FFAF0A"));
            holder.statusView.setText("等待开播");
        } else if (DateUtils.getCorrectedTime() > item.data.endTime) {//直播结束
            holder.statusView.setBackgroundDrawable(drawable2);
            holder.statusView.setTextColor(Color.parseColor("#999999"));
            holder.statusView.setText("直播已结束");
        } else {//直播中
            holder.statusView.setBackgroundDrawable(drawable1);
            holder.statusView.setTextColor(Color.parseColor("#FFAF0A"));
            holder.statusView.setText("直播中");
        }

        // A flag that EmptyUtils reports as empty hides the badge but keeps its space. Otherwise
        // the unboxed value picks the expired or the active image.
        Boolean hasExpired = item.data.hasExpired;
        if (EmptyUtils.isEmpty(hasExpired)) {
            holder.superFreeIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.superFreeIcon.setVisibility(View.VISIBLE);
            if (hasExpired) {
                holder.superFreeIcon.setImageResource(R.drawable.icon_superfree_expired_tag);
            } else {
                holder.superFreeIcon.setImageResource(R.drawable.icon_superfree_tag);
            }
        }
        return view;
    }

    /**
     * Static holder that caches the row's child views so findViewById runs once per inflated row.
     */
    public static class BoughtLiveHolder {
        public TextView titleView;
        public TextView statusView;
        public TextView descView;
        public TextView countView;
        public RoundedImageView coverView;
        public ImageView superFreeIcon;
        public View dividerView;

        public BoughtLiveHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.ibll_tv_title);
            statusView = (TextView) view.findViewById(R.id.ibll_tv_status);
            descView = (TextView) view.findViewById(R.id.ibll_tv_desc);
            coverView = (RoundedImageView) view.findViewById(R.id.ibll_riv_cover);
            superFreeIcon = (ImageView) view.findViewById(R.id.iv_super_free);
            countView = (TextView) view.findViewById(R.id.ibll_tv_count);
            dividerView = view.findViewById(R.id.ibll_view_diver);
        }
    }
}
