/*
 * Lists video quality codes as Chinese labels and marks the row whose code matches selected,
 * ignoring case, with an orange title and a check icon. The dark flag picks the colors of the
 * divider and of unselected titles. setSelected must be called before the list is first drawn,
 * because getView calls equalsIgnoreCase on selected.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;

public class QualityAdapter extends ItemListAdapter<String> {

    /**
     * Code of the chosen quality, compared case-insensitively with each item.
     */
    private String selected;
    /**
     * True chooses the palette for a dark background: a translucent white divider and white
     * titles.
     */
    private boolean dark;

    public QualityAdapter(boolean bool) {
        dark = bool;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QualityViewHolder mViewHolder = null;
        if (convertView != null) {
            mViewHolder = (QualityViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.dialog_set_common_item, null);
            mViewHolder = new QualityViewHolder(convertView);
            // The divider's color and visibility are set only when a row is inflated; a recycled
            // row keeps the values it got then.
            if (dark) {
                mViewHolder.divider.setBackgroundColor(Color.parseColor("#33FFFFFF"));
            } else {
                mViewHolder.divider.setBackgroundColor(Color.parseColor("#DDDDDD"));
            }
            // The last row hides its divider, so no line sits under the final option.
            if (position == getCount() - 1) {
                mViewHolder.divider.setVisibility(View.GONE);
            } else {
                mViewHolder.divider.setVisibility(View.VISIBLE);
            }
            convertView.setTag(mViewHolder);
        }

        final String str = getItem(position);
        // Maps "FD", "LD" and "SD" to their labels; any other code leaves the title text
        // unchanged.
        if ("FD".equalsIgnoreCase(str)) {
            mViewHolder.title.setText("标清");
        } else if ("LD".equalsIgnoreCase(str)) {
            mViewHolder.title.setText("高清");
        } else if ("SD".equalsIgnoreCase(str)) {
            mViewHolder.title.setText("超清");
        }

        // The selected row is orange (#FFAF0A) with the selected icon; other rows use white or
        // #333333, depending on dark, with the gray icon.
        if (selected.equalsIgnoreCase(str)) {
            mViewHolder.title.setTextColor(Color.parseColor("#FFAF0A"));
            mViewHolder.check.setImageResource(R.drawable.choice_light_select);
        } else {
            if (dark) {
                mViewHolder.title.setTextColor(Color.WHITE);
            } else {
                mViewHolder.title.setTextColor(Color.parseColor("#333333"));
            }
            mViewHolder.check.setImageResource(R.drawable.choice_gray_disselect);
        }
        return convertView;
    }

    /**
     * Stores the choice and redraws every row so that only the new match is highlighted.
     */
    public void setSelected(String str) {
        selected = str;
        notifyDataSetChanged();
    }

    private static class QualityViewHolder {
        public TextView title;
        public TextView tip;
        public ImageView check;
        public View divider;

        public QualityViewHolder(View convertView) {
            title = (TextView) convertView.findViewById(R.id.set_tv_main);
            tip = (TextView) convertView.findViewById(R.id.set_tv_tip);
            check = (ImageView) convertView.findViewById(R.id.set_iv_select);
            divider = convertView.findViewById(R.id.set_div);
        }
    }

}
