/*
 * Shows search suggestions as a title plus an "ID: <id>" label, and colours the first occurrence
 * of the current keyword in each. The holder also serves as the title's click listener: getView
 * stores the bound item in it, so a click reports whichever item the recycled row currently shows.
 * setKeyword does not redraw by itself, so the keyword takes effect on the next bind, such as the
 * one setItems triggers.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.net.data.DoLiveSearchData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class SuggestWordAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<DoLiveSearchData.SearchItem> items;
    private OnSuggestClickListener listener;
    /**
     * Defaults to empty, which turns highlighting off; TextUtils.isEmpty also treats null the same
     * way.
     */
    private String keyword = "";

    public SuggestWordAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_live_suggest_word_list, null);
            viewHolder = new ItemViewHolder();
            viewHolder.dividerView = (ImageView) convertView.findViewById(R.id.ilswl_iv_divider_line);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.ilswl_tv_title);
            viewHolder.idView = (TextView) convertView.findViewById(R.id.ilswl_tv_id);
            // The rounded grey ID background is built once per inflated view and reused after
            // recycling.
            RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.parseColor("#f5f5f5"));
            roundCornerDrawable.setType(0);
            roundCornerDrawable.setCorner(CommonUtils.dpToPx(4.0F));
            viewHolder.idView.setBackground(roundCornerDrawable);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemViewHolder) convertView.getTag();
        }

        final DoLiveSearchData.SearchItem item = items.get(position);
        // Keeps the holder's item current so its onClick reports what this row now displays.
        viewHolder.searchItem = item;
        String title = item.data.title;
        // Only the first match is highlighted. For example, the title "abcab" with keyword "ab"
        // gets a span over [0,2).
        if (!TextUtils.isEmpty(keyword) && title.indexOf(keyword) >= 0) {
            int index = title.indexOf(keyword);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(title);
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFAF0A")), index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.titleView.setText(builder);
        } else {
            viewHolder.titleView.setText(title);
        }
        // The id is turned into a string so a typed digit sequence can match part of a numeric id.
        String id = "" + item.data.id;
        if (!TextUtils.isEmpty(keyword) && id.indexOf(keyword) >= 0) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("ID: ");
            builder.append(id);
            // The index is searched in the full label, so it includes the 4-character "ID: "
            // prefix. For example, id 12345 with keyword "23" gives index 5 and a span over [5,7).
            int index = builder.toString().indexOf(keyword);
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFAF0A")), index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.idView.setText(builder);
        } else {
            viewHolder.idView.setText("ID: " + id);
        }
        // Only the title text responds to clicks, not the ID label or the divider.
        viewHolder.titleView.setOnClickListener(viewHolder);

        return convertView;
    }

    public void setItems(ArrayList<DoLiveSearchData.SearchItem> items) {
        // Clears the list first, so a null argument leaves the list empty instead of keeping the
        // old results.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    private class ItemViewHolder implements View.OnClickListener {
        private ImageView dividerView;
        private TextView titleView;
        private TextView idView;
        private DoLiveSearchData.SearchItem searchItem;

        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {
            // The listener is optional; without one, the click is only reported to analytics.
            if (listener != null) {
                listener.onSuggestClick(searchItem);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    }

    public void setOnSuggestClickListener(OnSuggestClickListener listener) {
        this.listener = listener;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public interface OnSuggestClickListener {
        void onSuggestClick(DoLiveSearchData.SearchItem item);
    }

}
