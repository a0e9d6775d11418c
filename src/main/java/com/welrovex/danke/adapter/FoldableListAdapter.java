/*
 * Shows a list of strings that can fold down to its first two items or expand to all of them. In
 * both states a final toggle row is added. getCount derives the row count from the expanded flag,
 * and getView uses that count to decide which position is the toggle row. Clicking the toggle
 * flips the flag, notifies the list, resizes the ListView through CommonUtils.fixListViewHeight
 * and animates the arrow, so the flag is the one piece of state every method reads.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class FoldableListAdapter extends BaseAdapter {

    private String[] items;
    private boolean expanded = false;
    private final int collapsedCount = 2;

    private final Context context;
    private final ListView listView;

    public FoldableListAdapter(Context context, ListView listView, String[] data) {
        this.context = context;
        this.listView = listView;
        // The array is cloned, so later writes to the caller's array do not change the rows.
        this.items = data.clone();
    }



    @Override
    public int getCount() {
        int itemCount = items.length;
        // With two or fewer items no toggle row is added, and the flag is set so the list counts
        // as fully shown.
        if (itemCount <= 2) {
            expanded = true;
            return itemCount;
        }
        if (!expanded) {
            // Collapsed: two items plus the toggle row.
            return 3;
        }
        // Expanded: every item plus the toggle row. For example, 5 items give 6 rows, with
        // positions 0 to 4 as items and 5 as the toggle.
        return itemCount + 1;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the string at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // Each row is inflated anew and convertView is ignored, because a recycled view could
            // belong to the other of the two layouts.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_order_item_list, null);
            TextView title = convertView.findViewById(R.id.name);
            title.setText(items[position]);
        } else if (position == getCount() -1 && position > 2 || position == 2 && !expanded){
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_order_show_all, null);
            final ImageView arrowView = convertView.findViewById(R.id.turn_image);
            TextView textView = convertView.findViewById(R.id.text);
            // The arrow is animated on every bind so that it shows the current state. Collapsed
            // points down and expanded points up.
            if (expanded) {
                rotateArrowUp(arrowView, 200);
                textView.setText("收起");
            } else {
                textView.setText("查看全部");
                rotateArrowDown(arrowView, 200);
            }

            LinearLayout showAllView = convertView.findViewById(R.id.show_all_layout);
            showAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // The flag changes before notifyDataSetChanged so the new getCount is used.
                    // fixListViewHeight is called after the notify so it measures the new number
                    // of rows.
                    if (expanded) {
                        expanded = false;
                        notifyDataSetChanged();
                        CommonUtils.fixListViewHeight(listView);
                        rotateArrowDown(arrowView, 200);
                    } else {
                        expanded = true;
                        notifyDataSetChanged();
                        CommonUtils.fixListViewHeight(listView);
                        rotateArrowUp(arrowView, 200);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });

        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_order_item_list, null);
            TextView title = convertView.findViewById(R.id.name);
            title.setText(items[position]);
        }

        return convertView;
    }

    /**
     * Turns the view from 0 to 180 degrees about its centre. setFillAfter keeps the final angle
     * once the animation ends.
     */
    public void rotateArrowUp(ImageView imageView, int duration) {
        Animation rotateAnim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setFillAfter(true);
        rotateAnim.setDuration(duration);
        imageView.startAnimation(rotateAnim);
    }

    /**
     * Reverses rotateArrowUp, turning the view from 180 back to 0 degrees.
     */
    public void rotateArrowDown(ImageView imageView, int duration) {
        Animation rotateAnim = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setFillAfter(true);
        rotateAnim.setDuration(duration);
        imageView.startAnimation(rotateAnim);
    }

}
