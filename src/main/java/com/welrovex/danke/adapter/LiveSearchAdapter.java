/*
 * Shows a mixed list of section titles and search results, and lets the user toggle each result in
 * and out of a selection list that the caller owns. getItemViewType maps title objects to type 3,
 * BOOK items to 1, REC items to 2 and anything else to 0, and getView inflates a different layout
 * for each type. Holders are stored under a tag key per type, so a recycled view of another type
 * is inflated afresh. A click adds or removes the item in the caller's selectedItems, redraws the
 * list and notifies the listener. Divider margins depend on whether the following row has a
 * different type.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.bean.SearchListTitle;
import com.welrovex.danke.net.data.DoLiveSearchData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

public class LiveSearchAdapter extends BaseAdapter {

    private String keyword;

    private class ViewHolder {
        //title
        private TextView sectionTitleView;
        private TextView moreView;

        //live
        private TextView nameView;
        private RoundedImageView coverImage;
        private TextView descView;
        private ImageView dividerView;
        private View rootView;
        private ImageView selectView;
        private TextView countView;
    }

    private final Context context;
    /**
     * Owned by the caller and changed in place by row clicks. Membership is tested with
     * indexOf/remove, so it depends on SearchItem equality.
     */
    private final ArrayList<DoLiveSearchData.SearchItem> selectedItems;
    /**
     * Raw list mixing SearchListTitle and SearchItem objects in display order; only setItems fills
     * it.
     */
    private final ArrayList displayItems;
    private final OnSelectCourseChangeListener listener;

    public LiveSearchAdapter(Context context, ArrayList<DoLiveSearchData.SearchItem> selectedItems, OnSelectCourseChangeListener listener) {
        this.context = context;
        this.displayItems = new ArrayList();
        this.selectedItems = selectedItems;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return displayItems.size();
    }

    @Override
    public Object getItem(int position) {
        return displayItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the four values 0–3 that getItemViewType returns; ListView needs every type to
        // be below this count.
        return 4;
    }

    /**
     * For example, a SearchItem with type "REC" maps to 2, and one whose type is null maps to 0,
     * because equals is called on the string literal.
     */
    @Override
    public int getItemViewType(int position) {
        //Title 3，Book 1，REC 2，其他 0
        int type = 0;
        Object obj = displayItems.get(position);
        if (obj instanceof SearchListTitle) {
            type = 3;
        } else if (obj instanceof DoLiveSearchData.SearchItem) {
            DoLiveSearchData.SearchItem item = (DoLiveSearchData.SearchItem) obj;
            if ("BOOK".equals(item.type)) {
                type = 1;
            } else if ("REC".equals(item.type)) {
                type = 2;
            }
        }

        return type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final int itemViewType = getItemViewType(position);
        // tag key 须为资源 id，按 item 类型区分
        if (convertView == null || convertView.getTag(2131427328 + itemViewType) == null) {
            holder = new ViewHolder();
            if (itemViewType == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_live_search_list_common, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.islc_tv_name);

                holder.coverImage = (RoundedImageView) convertView.findViewById(R.id.islc_iv_cover);
                // Common rows round all cover corners by 2 dp. Book rows below keep corners 0 and
                // 3 square and round corners 1 and 2.
                holder.coverImage.setCornerRadius(CommonUtils.dpToPx(2.0F));
                holder.descView = (TextView) convertView.findViewById(R.id.islc_tv_desc);
                holder.dividerView = (ImageView) convertView.findViewById(R.id.islc_iv_divider);
                holder.rootView = convertView.findViewById(R.id.root);
                holder.selectView = (ImageView) convertView.findViewById(R.id.islc_iv_select);
                // Only the common layout has a lesson count view, which is why only type 0 writes
                // to countView later.
                holder.countView = (TextView) convertView.findViewById(R.id.islc_tv_count);
            } else if (itemViewType == 1) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_live_search_list_book, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.islc_tv_name);

                holder.coverImage = (RoundedImageView) convertView.findViewById(R.id.islc_iv_cover);
                holder.coverImage.setCornerRadiusAt(0, 0.0F);
                holder.coverImage.setCornerRadiusAt(3, 0.0F);
                holder.coverImage.setCornerRadiusAt(1, CommonUtils.dpToPx(2.0F));
                holder.coverImage.setCornerRadiusAt(2, CommonUtils.dpToPx(2.0F));
                holder.descView = (TextView) convertView.findViewById(R.id.islc_tv_desc);
                holder.dividerView = (ImageView) convertView.findViewById(R.id.islc_iv_divider);
                holder.rootView = convertView.findViewById(R.id.root);
                holder.selectView = (ImageView) convertView.findViewById(R.id.islc_iv_select);
            } else if (itemViewType == 2) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_live_search_list_rec, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.islc_tv_name);

                holder.coverImage = (RoundedImageView) convertView.findViewById(R.id.islc_iv_cover);
                holder.coverImage.setCornerRadius(CommonUtils.dpToPx(2.0F));
                holder.dividerView = (ImageView) convertView.findViewById(R.id.islc_iv_divider);
                holder.rootView = convertView.findViewById(R.id.root);
                holder.selectView = (ImageView) convertView.findViewById(R.id.islc_iv_select);
            } else if (itemViewType == 3) {
                // Title rows fill only the title and more views, so the item-binding and divider
                // code below must skip type 3.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_search_list_title, null);
                holder.sectionTitleView = (TextView) convertView.findViewById(R.id.islt_tv_title);
                holder.moreView = (TextView) convertView.findViewById(R.id.islt_tv_more);
            }

            convertView.setTag(2131427328 + itemViewType, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(2131427328 + itemViewType);
        }

        if (itemViewType == 0 || itemViewType == 1 || itemViewType == 2) {
            final DoLiveSearchData.SearchItem searchItem = (DoLiveSearchData.SearchItem) displayItems.get(position);
            final DoLiveSearchData.SearchItemBean data = searchItem.data;
            holder.nameView.setText(data.title);
            // The REC layout has no description view, so type 2 skips this block.
            if (itemViewType != 2) {
                if (TextUtils.isEmpty(data.desc)) {
                    holder.descView.setVisibility(View.GONE);
                } else {
                    holder.descView.setVisibility(View.VISIBLE);
                    holder.descView.setText(data.desc);
                }
            }

            if (itemViewType == 0) {
                // A price of zero or less shows the free label. Otherwise the price is passed
                // through CommonUtils.formatCentsToYuan after a ¥ sign, followed by the lesson
                // count from data.size.
                if (data.price <= 0) {
                    holder.countView.setText("免费 | " + "共" + data.size + "节课");
                } else {
                    holder.countView.setText("¥" + CommonUtils.formatCentsToYuan(data.price) + " | " + "共" + data.size + "节课");
                }
            }

            // A grey 2 dp rounded background sits under the cover while Glide loads the image;
            // dontAnimate turns off Glide's transition.
            GradientDrawable drawable = CommonUtils.createCornerDrawable("#F5F5F5", 2.0F);
            holder.coverImage.setBackgroundDrawable(drawable);
            ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(context).load(data.coverUrl).dontAnimate()).into(holder.coverImage);

            // The checkbox image reflects whether this entry is in selectedItems: full opacity
            // when selected, 0.3 alpha when not.
            if (selectedItems.indexOf(displayItems.get(position)) >= 0) {
                holder.selectView.setImageResource(R.drawable.pay_check_true);
                holder.selectView.setAlpha(1f);
            } else {
                holder.selectView.setImageResource(R.drawable.pay_check_false);
                holder.selectView.setAlpha(0.3f);
            }

            // A new listener is created on each bind and captures the current position. It toggles
            // membership, then redraws so every checkbox updates; the listener is optional.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if (selectedItems.indexOf(displayItems.get(position)) >= 0) {
                        selectedItems.remove(displayItems.get(position));
                    } else {
                        selectedItems.add((DoLiveSearchData.SearchItem) displayItems.get(position));
                    }
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onSelectCourseChange();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else if (itemViewType == 3) {
            SearchListTitle title = (SearchListTitle) displayItems.get(position);
            holder.sectionTitleView.setText(title.getTitle());
            // The "more" link on section titles is always hidden in this adapter.
            holder.moreView.setVisibility(View.INVISIBLE);
        }

        if (itemViewType != 3) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.dividerView.getLayoutParams();
            // A full-width divider (margins 0) marks a change of type. For example, if row 4 is
            // type 0 and row 5 is a title, row 4 gets margins 0. The last row, or a row followed
            // by the same type, is inset on both sides.
            if (position + 1 < getCount() && itemViewType != getItemViewType(position + 1)) {
                params.leftMargin = 0;
                params.rightMargin = 0;
            } else {
                // The dimension is cast to int before doubling, so a fractional pixel value is
                // truncated first.
                params.leftMargin = (int) context.getResources().getDimension(R.dimen.size_10dip) * 2;
                params.rightMargin = (int) context.getResources().getDimension(R.dimen.size_10dip) * 2;
            }
            holder.dividerView.setLayoutParams(params);
        }

        return convertView;
    }


    /**
     * Null is ignored and the current rows are kept. Otherwise the elements are copied into
     * displayItems, so later changes to the caller's list do not show until setItems is called
     * again.
     */
    public void setItems(List list) {
        if (list != null) {
            this.displayItems.clear();
            this.displayItems.addAll(list);
            notifyDataSetChanged();
        }
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public interface OnSelectCourseChangeListener {
        void onSelectCourseChange();
    }

}
