/*
 * Builds rows for a ListView of bought albums through ItemListAdapter's getView. A new row is
 * inflated only when no recycled view comes in, and its BoughtAlbumHolder is stored as the view's
 * tag so later binds can reuse the looked-up child views. Each row shows a cover, a title, a
 * lesson-count line, a description, a latest-purchase icon and a badge. For non-video albums the
 * description switches to the course start date while that date is still ahead of the corrected
 * clock. The badge has three states and is driven by a nullable Boolean.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetBoughtData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.bumptech.glide.Glide;

public class BoughtAlbumAdapter extends ItemListAdapter<GetBoughtData.GetBoughtResponse.Album> {

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        BoughtAlbumHolder holder;
        if (view != null) {
            holder = (BoughtAlbumHolder) view.getTag();
        } else {
            view = View.inflate(viewGroup.getContext(), R.layout.item_bought_list_v2, null);
            holder = new BoughtAlbumHolder(view);
            view.setTag(holder);
        }

        // The last row hides its divider. INVISIBLE rather than GONE keeps its space, so the last
        // row is as tall as the others.
        if (i == getCount() - 1) {
            holder.dividerView.setVisibility(View.INVISIBLE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        GetBoughtData.GetBoughtResponse.Album item = getItem(i);
        // A fresh rounded #F5F5F5 background sits behind the cover while Glide loads. dontAnimate
        // stops a fade from running on recycled rows.
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#F5F5F5", 5);
        holder.coverView.setBackgroundDrawable(drawable);
        Glide.with(viewGroup.getContext()).load(item.data.coverUrl).dontAnimate().into(holder.coverView);
        holder.titleView.setText(item.data.title);
        // A negative current means no update count, so only the total is shown. Otherwise the line
        // is built piece by piece, e.g. current 3 and length 10 give "更新3|10节" with the span
        // covering just the "3", from index 2 to 3.
        if (item.data.current < 0) {
            holder.countView.setText("共" + item.data.length + "节课");
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("更新");
            int startIndex = builder.length();
            builder.append(Integer.toString(item.data.current));
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ffaf0a")), startIndex, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("|");
            builder.append(Integer.toString(item.data.length));
            builder.append("节");
            holder.countView.setText(builder);
        }
        // Video items always show their last-marked description. Other items show the formatted
        // start date until the corrected time reaches startDate.
        if("VIDEO".equalsIgnoreCase(item.type)){
            holder.descView.setText(item.data.latestMarkedDesc);
        }else{
            if (DateUtils.getCorrectedTime() < (item.data).startDate) {
                holder.descView.setText("开课时间：" + DateUtils.formatDate((item.data).startDate, "MM月dd日"));
            } else {
                holder.descView.setText(item.data.latestMarkedDesc);
            }
        }
        if (item.data.isLatest) {//最新购买的加图标
            holder.latestBuyIcon.setVisibility(View.VISIBLE);
        } else {
            holder.latestBuyIcon.setVisibility(View.GONE);
        }
        // The badge is hidden, but keeps its space, when EmptyUtils reports the flag as empty.
        // Otherwise the flag is unboxed and picks the expired or the active image.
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
     * Static and without logic: it just caches the child views found once per inflated row.
     */
    public static class BoughtAlbumHolder {
        public TextView titleView;
        public TextView countView;
        public TextView descView;
        public RoundedImageView coverView;
        public ImageView superFreeIcon;
        public View dividerView;
        public ImageView latestBuyIcon;

        public BoughtAlbumHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.ibl_tv_title);
            countView = (TextView) view.findViewById(R.id.ibl_tv_count);
            descView = (TextView) view.findViewById(R.id.ibl_tv_desc);
            coverView = (RoundedImageView) view.findViewById(R.id.ibl_riv_cover);
            superFreeIcon = (ImageView) view.findViewById(R.id.iv_super_free);
            dividerView = view.findViewById(R.id.ibl_view_diver);
            latestBuyIcon = (ImageView) view.findViewById(R.id.ibl_iv_latest_buy);
        }
    }
}
