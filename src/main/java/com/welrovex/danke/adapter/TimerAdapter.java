/*
 * Lists sleep-timer options as mode codes written as strings and labels each one. The row whose
 * code equals timerMode is highlighted. On the selected row, timed modes also show a countdown
 * built from remainingMillis. The dark flag picks the divider, tip and unselected-title colors.
 * Both setters store their value and redraw the whole list.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.util.DateUtils;

public class TimerAdapter extends ItemListAdapter<String> {

    /**
     * Matched by text against the items. For example, 3 becomes "3" and highlights "30分钟后关闭"; -1
     * marks "不开启定时关闭".
     */
    private int timerMode;
    /**
     * Shown only on the selected row, and only when the mode has a countdown.
     */
    private long remainingMillis;
    private boolean dark;

    public TimerAdapter(boolean bool) {
        dark = bool;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimerViewHolder mViewHolder = null;
        if (convertView != null) {
            mViewHolder = (TimerViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.dialog_set_common_item, null);
            mViewHolder = new TimerViewHolder(convertView);
            // The tip color is set with the palette, once when the row is inflated.
            if (dark) {
                mViewHolder.divider.setBackgroundColor(Color.parseColor("#33FFFFFF"));
                mViewHolder.tip.setTextColor(Color.parseColor("#b3FFFFFF"));
            } else {
                mViewHolder.divider.setBackgroundColor(Color.parseColor("#DDDDDD"));
                mViewHolder.tip.setTextColor(Color.parseColor("#999999"));
            }
            if (position == getCount() - 1) {
                mViewHolder.divider.setVisibility(View.GONE);
            } else {
                mViewHolder.divider.setVisibility(View.VISIBLE);
            }
            convertView.setTag(mViewHolder);
        }

        String str = getItem(position);
        // Codes -1 and 1 through 4 get labels; any other item keeps its existing title text.
        if (String.valueOf(-1).equalsIgnoreCase(str)) {
            mViewHolder.title.setText("不开启定时关闭");
        } else if (String.valueOf(1).equalsIgnoreCase(str)) {
            mViewHolder.title.setText("播完本集后关闭");
        } else if (String.valueOf(2).equalsIgnoreCase(str)) {
            mViewHolder.title.setText("15分钟后关闭");
        } else if (String.valueOf(3).equalsIgnoreCase(str)) {
            mViewHolder.title.setText("30分钟后关闭");
        } else if (String.valueOf(4).equalsIgnoreCase(str)) {
            mViewHolder.title.setText("60分钟后关闭");
        }

        if (String.valueOf(timerMode).equalsIgnoreCase(str)) {
            mViewHolder.title.setTextColor(Color.parseColor("#FFAF0A"));
            mViewHolder.check.setImageResource(R.drawable.choice_light_select);
            // Mode -1 (off) and mode 1 (stop after this episode) have no countdown. For modes 2 to
            // 4, the tip shows "倒计时 " plus the formatted time left. INVISIBLE keeps the tip's
            // space, so the row height does not change.
            if (timerMode != -1 && timerMode != 1) {
                mViewHolder.tip.setText("倒计时 " + DateUtils.formatDurationShort(remainingMillis));
                mViewHolder.tip.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.tip.setVisibility(View.INVISIBLE);
            }
        } else {
            if (dark) {
                mViewHolder.title.setTextColor(Color.WHITE);
            } else {
                mViewHolder.title.setTextColor(Color.parseColor("#333333"));
            }
            mViewHolder.check.setImageResource(R.drawable.choice_gray_disselect);
            mViewHolder.tip.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public void setTimerMode(int i) {
        timerMode = i;
        notifyDataSetChanged();
    }

    /**
     * Each call redraws every row, so feeding a running countdown through this setter rebinds the
     * whole list on every update.
     */
    public void setRemainingMillis(long l) {
        remainingMillis = l;
        notifyDataSetChanged();
    }

    private static class TimerViewHolder {
        public TextView title;
        public TextView tip;
        public ImageView check;
        public View divider;

        public TimerViewHolder(View convertView) {
            title = (TextView) convertView.findViewById(R.id.set_tv_main);
            tip = (TextView) convertView.findViewById(R.id.set_tv_tip);
            check = (ImageView) convertView.findViewById(R.id.set_iv_select);
            divider = convertView.findViewById(R.id.set_div);
        }
    }

}
