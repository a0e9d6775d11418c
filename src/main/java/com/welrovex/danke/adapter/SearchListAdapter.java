/*
 * Shows mixed search results as one list of three row kinds: SearchListTitle section headers,
 * search items whose type is BOOK, and all other search items. setItems replaces the whole list,
 * getItemViewType classifies each object by its class and type field, and getView inflates and
 * binds the matching layout, caching the holder on the row under a tag key derived from the view
 * type. The keyword stored by setSearchKeyword is read when a header's "more" link is tapped,
 * opening the full search page for that section. The per-category result counts are only stored
 * and returned.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.SearchAllActivity;
import com.welrovex.danke.bean.SearchListTitle;
import com.welrovex.danke.net.data.DoSearchData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends BaseAdapter {
    /**
     * Mixed list of SearchListTitle and DoSearchData.SearchItem objects; entries must be one of
     * these two classes, since anything else is classified as type 0 and then cast to SearchItem
     * in getView.
     */
    private final ArrayList items;
    private final Context context;
    private int bookCount;
    private int albumCount;
    private int liveCount;
    private int recCount;
    private String searchKeyword;

    public SearchListAdapter(Context context) {
        this.recCount = 0;
        this.context = context;
        this.items = new ArrayList();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are type 2, BOOK items type 1, everything else type 0; a null type string falls
        // to 0 because the literal is the receiver of equals.
        Object obj = items.get(position);
        if (obj instanceof SearchListTitle) {
            return 2;
        }
        if ((obj instanceof DoSearchData.SearchItem) && "BOOK".equals(((DoSearchData.SearchItem) obj).type)) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three types returned by getItemViewType so each layout gets its own
        // recycle pool.
        return 3;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ItemViewHolder holder;
        int type = getItemViewType(i);
        // the holder is stored under a tag key per view type
        if (view == null || view.getTag(2131427328 + type) == null) {
            // A fresh holder is built when there is no view or the recycled one was made for
            // another type.
            holder = new ItemViewHolder();
            if (type == 0) {
                view = LayoutInflater.from(context).inflate(R.layout.item_search_list_common, null);
                holder.nameView = (TextView) view.findViewById(R.id.islc_tv_name);
                holder.descView = (TextView) view.findViewById(R.id.islc_tv_desc);
                holder.coverImage = (RoundedImageView) view.findViewById(R.id.islc_iv_cover);
                // Common rows round all four cover corners by 2dp.
                holder.coverImage.setCornerRadius(CommonUtils.dpToPx(2.0F));
                holder.dividerView = (ImageView) view.findViewById(R.id.islc_iv_divider);
            } else if (type == 1) {
                view = LayoutInflater.from(context).inflate(R.layout.item_search_list_book, null);
                holder.nameView = (TextView) view.findViewById(R.id.islc_tv_name);
                holder.descView = (TextView) view.findViewById(R.id.islc_tv_desc);
                holder.coverImage = (RoundedImageView) view.findViewById(R.id.islc_iv_cover);
                // Book covers round only the corners at indexes 1 and 2 and keep 0 and 3 square.
                holder.coverImage.setCornerRadiusAt(0, 0.0F);
                holder.coverImage.setCornerRadiusAt(3, 0.0F);
                holder.coverImage.setCornerRadiusAt(1, CommonUtils.dpToPx(2.0F));
                holder.coverImage.setCornerRadiusAt(2, CommonUtils.dpToPx(2.0F));
                holder.dividerView = (ImageView) view.findViewById(R.id.islc_iv_divider);
            } else if (type == 2) {
                view = LayoutInflater.from(context).inflate(R.layout.item_search_list_title, null);
                holder.titleView = (TextView) view.findViewById(R.id.islt_tv_title);
                holder.moreView = (TextView) view.findViewById(R.id.islt_tv_more);
            }

            view.setTag(2131427328 + type, holder);
        } else {
            holder = (ItemViewHolder) view.getTag(2131427328 + type);
        }

        if (type == 0) {
            final DoSearchData.SearchItemBean data = ((DoSearchData.SearchItem) items.get(i)).data;

            // With no description the name is aligned to the bottom of the cover and the
            // description hidden; otherwise the rule is removed, which matters because a recycled
            // row may still carry it from an earlier item without a description.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.nameView
                    .getLayoutParams();
            if (EmptyUtils.isEmpty(data.desc)) {
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.islc_iv_cover);
                holder.descView.setVisibility(View.GONE);
            } else {
                layoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
                holder.descView.setVisibility(View.VISIBLE);
                holder.descView.setText(data.desc);
            }
            // Writing the params back makes the name view lay out again with the changed rule.
            holder.nameView.setLayoutParams(layoutParams);
            holder.nameView.setText(data.title);

            // Light grey rounded background shows behind the cover while Glide loads it.
            GradientDrawable drawable = CommonUtils.createCornerDrawable("#F5F5F5", 2.0F);
            holder.coverImage.setBackgroundDrawable(drawable);

            com.bumptech.glide.Glide.with(context).load(data.coverUrl).dontAnimate().into(holder.coverImage);
        } else if (type == 1) {
            final DoSearchData.SearchItemBean data = ((DoSearchData.SearchItem) items.get(i)).data;
            // Book rows set the description without an empty check, so an empty one leaves blank
            // space rather than collapsing.
            holder.descView.setText(data.desc);
            holder.nameView.setText(data.title);

            GradientDrawable drawable = CommonUtils.createCornerDrawable("#F5F5F5", 2.0F);
            holder.coverImage.setBackgroundDrawable(drawable);

            com.bumptech.glide.Glide.with(context).load(data.coverUrl).dontAnimate().into(holder.coverImage);
        } else if (type == 2) {
            final SearchListTitle title = (SearchListTitle) items.get(i);
            holder.titleView.setText(title.getTitle());
            if (title.isShowMore()) {
                holder.moreView.setVisibility(View.VISIBLE);
                // A new listener is set on every bind so the click uses this header's search type
                // and title; the keyword is read at click time, so it reflects the latest
                // setSearchKeyword call.
                holder.moreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View view) {
                        SearchAllActivity.actionToSearchAllActivity(viewGroup.getContext(), title.getSearchType(),
                                searchKeyword, title.getTitle());
                        SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the header's layout the same whether or not the
                // link shows.
                holder.moreView.setVisibility(View.INVISIBLE);
            }
        }

        // Header rows have no divider, so dividerView is only used for types 0 and 1.
        if (type != 2) {
            RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) holder.dividerView
                    .getLayoutParams();
            // The divider is inset on both sides when this is the last row or the next row has the
            // same type, and runs full width when the type changes. Example: rows [header, book,
            // book, header] give the book at index 1 an inset divider and the book at index 2 a
            // full-width one.
            if (i + 1 >= getCount() || type == getItemViewType(i + 1)) {
                // The dimension is truncated to int before doubling, so 15.0 pixels becomes an
                // inset of 30.
                layoutParam.leftMargin = (int) context.getResources().getDimension(R.dimen.size_10dip) * 2;
                layoutParam.rightMargin = (int) context.getResources().getDimension(R.dimen.size_10dip) * 2;
            } else {
                layoutParam.leftMargin = 0;
                layoutParam.rightMargin = 0;
            }

            holder.dividerView.setLayoutParams(layoutParam);
        }

        return view;
    }

    /**
     * A null list is ignored and keeps the current rows; otherwise the entries are copied into the
     * adapter's own list, so later changes to the caller's list show only after another setItems
     * call.
     */
    public void setItems(List list) {
        if (list != null) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    public void setSearchKeyword(String searchKeyword) {
        // Does not refresh the list; the value is only read when a "more" link is clicked.
        this.searchKeyword = searchKeyword;
    }

    /**
     * The counts are only kept for the getters below and have no effect on which rows are shown.
     */
    public void setResultCounts(int albumCount, int bookCount, int liveCount, int recCount) {
        this.albumCount = albumCount;
        this.bookCount = bookCount;
        this.liveCount = liveCount;
        this.recCount = recCount;
    }

    public int getBookCount() {
        return this.bookCount;
    }

    public int getAlbumCount() {
        return this.albumCount;
    }

    public int getLiveCount() {
        return this.liveCount;
    }

    public int getRecCount() {
        return this.recCount;
    }

    /**
     * One holder class serves all three types: item rows fill name, description, cover and
     * divider, headers fill only title and more, and the rest stay null.
     */
    private class ItemViewHolder {
        TextView nameView;
        TextView descView;
        RoundedImageView coverImage;
        ImageView dividerView;
        TextView titleView;
        TextView moreView;
    }
}
