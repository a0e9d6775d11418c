/*
 * Backs a list with an effectively endless run of identical rows. getCount reports
 * Integer.MAX_VALUE, and getView only inflates or reuses the scrollimage_item layout without
 * binding any string item, so each row shows only what that layout contains.
 */
package com.welrovex.danke.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;

public class ScrollImageAdapter extends ItemListAdapter<String> {


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScrollViewHolder holder;
        if (convertView != null) {
            holder = (ScrollViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.scrollimage_item, null);
            holder = new ScrollViewHolder(convertView);
            convertView.setTag(holder);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    private static class ScrollViewHolder {

        public ScrollViewHolder(View v) {

        }
    }
}
