/*
 * Renders course links as list rows, each with a title and a lock indicator, and colours each
 * title by the row's state. getView reuses row views through a holder kept in the view's tag. It
 * fills each row from getItem of the base list adapter. A locked row shows the lock, a row whose
 * id matches the id given at construction is highlighted, marked rows are greyed, and all others
 * use the default dark colour.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetCoursesLinkData;

public class CourseLinkAdapter extends ItemListAdapter<GetCoursesLinkData.CourseLinkDataBean> {
    /**
     * The id to highlight is fixed when the adapter is built and no setter changes it.
     */
    private long selectedId;

    public CourseLinkAdapter(long selectedId) {
        this.selectedId = selectedId;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LinkViewHolder viewHolder;
        // A recycled row already carries the holder that was attached to its tag when it was first
        // inflated.
        if(view != null) {
            viewHolder = (LinkViewHolder) view.getTag();
        } else {
            view = View.inflate(viewGroup.getContext(), R.layout.course_link_list_item, null);
            viewHolder = new LinkViewHolder(view);
            view.setTag(viewHolder);
        }
        GetCoursesLinkData.CourseLinkDataBean item = getItem(i);
        viewHolder.titleView.setText(item.title);
        // The lock is checked before the selection, so a locked row is never highlighted even if
        // its id equals selectedId.
        if(item.isOrderLocked){
            viewHolder.titleView.setTextColor(Color.parseColor("#333333"));
            viewHolder.lockView.setVisibility(View.VISIBLE);
        } else {
            // Each branch sets both the colour and the lock visibility, because a recycled row
            // still holds whatever the previous item left there.
            if (selectedId == item.id) {
                viewHolder.titleView.setTextColor(Color.parseColor("#FFAF0A"));
                viewHolder.lockView.setVisibility(View.GONE);
            } else if (item.hasMarked) {
                viewHolder.titleView.setTextColor(Color.parseColor("#999999"));
                viewHolder.lockView.setVisibility(View.GONE);
            } else {
                viewHolder.titleView.setTextColor(Color.parseColor("#333333"));
                viewHolder.lockView.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private static class LinkViewHolder {
        public TextView titleView;
        public LinearLayout lockView;

        public LinkViewHolder(View itemView) {
            titleView = (TextView) itemView.findViewById(R.id.clli_tv_name);
            lockView = (LinearLayout) itemView.findViewById(R.id.clli_ll_lock);
        }
    }
}
