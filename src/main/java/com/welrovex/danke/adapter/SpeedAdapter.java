/*
 * Lists playback speed options given as strings and labels each as "<n>X 倍速". The row whose string
 * equals the current speed, written out with String.valueOf, is highlighted. The dark flag picks
 * the divider color and the color of unselected titles. setSpeed stores the value and redraws the
 * list.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;

public class SpeedAdapter extends ItemListAdapter<String> {

    /**
     * Matched by text. For example, 1.0f becomes "1.0", 2f becomes "2.0" and 1.25f becomes "1.25",
     * so items must be written the same way; an item of "1" would never match.
     */
    private float speed;
    /**
     * True chooses the dark-background palette: a translucent white divider and white titles.
     */
    private boolean dark;

    public SpeedAdapter(boolean bool) {
        dark = bool;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpeedViewHolder mViewHolder = null;
        if (convertView != null) {
            mViewHolder = (SpeedViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.dialog_set_common_item, null);
            mViewHolder = new SpeedViewHolder(convertView);
            // The divider's color and its hiding on the last row are applied only when a row is
            // inflated; a recycled row keeps what it got then.
            if (dark) {
                mViewHolder.divider.setBackgroundColor(Color.parseColor("#33FFFFFF"));
            } else {
                mViewHolder.divider.setBackgroundColor(Color.parseColor("#DDDDDD"));
            }
            if (position == getCount() - 1) {
                mViewHolder.divider.setVisibility(View.GONE);
            } else {
                mViewHolder.divider.setVisibility(View.VISIBLE);
            }
            convertView.setTag(mViewHolder);
        }

        String str = getItem(position);
        // Only the five listed strings get a label; any other item keeps whatever title text the
        // view already holds.
        if ("0.8".equalsIgnoreCase(str)) {
            mViewHolder.title.setText("0.8X 倍速");
        } else if ("1.0".equalsIgnoreCase(str)) {
            mViewHolder.title.setText("1.0X 倍速");
        } else if ("1.25".equalsIgnoreCase(str)) {
            mViewHolder.title.setText("1.25X 倍速");
        } else if ("1.5".equalsIgnoreCase(str)) {
            mViewHolder.title.setText("1.5X 倍速");
        } else if ("2.0".equalsIgnoreCase(str)) {
            mViewHolder.title.setText("2.0X 倍速");
        }

        // Uses the same String.valueOf form as the items. For example, a speed of 1.5f matches the
        // item "1.5" and turns that row orange with the selected icon.
        if (String.valueOf(speed).equalsIgnoreCase(str)) {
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
     * Redraws every row so the highlight moves to the new speed.
     */
    public void setSpeed(float f) {
        speed = f;
        notifyDataSetChanged();
    }

    private static class SpeedViewHolder {
        public TextView title;
        public TextView tip;
        public ImageView check;
        public View divider;

        public SpeedViewHolder(View convertView) {
            title = (TextView) convertView.findViewById(R.id.set_tv_main);
            tip = (TextView) convertView.findViewById(R.id.set_tv_tip);
            check = (ImageView) convertView.findViewById(R.id.set_iv_select);
            divider = convertView.findViewById(R.id.set_div);
        }
    }

}
