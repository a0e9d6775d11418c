/*
 * Lists open classes grouped by start date: a date header appears only on the first item of each
 * run of equal startDate values. Tapping a card opens the course in BrowseActivity when a user is
 * logged in, and the login screen otherwise. updateDividers computes each item's showDiv flag and
 * getView reads it, so the flag must be computed before rows are drawn. Decorative drawables are
 * created once per inflated row and kept through recycling.
 */
package com.welrovex.danke.adapter;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.net.data.GetOpenClassListData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.List;

public class OpenClassAdapter extends ItemListAdapter<GetOpenClassListData.OpenClassListData.OpenClassDataBean> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OpenClassViewHolder holder;
        if (convertView != null) {
            holder = (OpenClassViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.open_class_item, null);
            holder = new OpenClassViewHolder(convertView);

            // These drawables are created only when a row is inflated. Recycled rows keep them,
            // since they do not depend on the item.
            RoundCornerDrawable drawable = new RoundCornerDrawable(0);
            drawable.setCorner(CommonUtils.dpToPx(4));
            drawable.setType(0);
            drawable.setShaderWidth(CommonUtils.dpToPx(20));
            holder.shaderView.setBackground(drawable);

            GradientDrawable background = CommonUtils.createCornerDrawable(
                    "#ffffff", 4f);
            ViewCompat.setBackground(holder.contentRoot, background);
            convertView.setTag(holder);
        }

        // The top divider shows only on the first row.
        if (position == 0) {
            holder.topDivider.setVisibility(View.VISIBLE);
        } else {
            holder.topDivider.setVisibility(View.GONE);
        }

        final GetOpenClassListData.OpenClassListData.OpenClassDataBean item = getItem(position);
        // The preceding item decides whether this row starts a new date group.
        final GetOpenClassListData.OpenClassListData.OpenClassDataBean lastItem = getItem(position - 1);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.contentRoot.getLayoutParams();
        // Take start dates A, A, B. Row 0 shows a header without a spacer, row 1 shows no header
        // and no margin, and row 2 shows a header with a 20 dp margin and a spacer.
        if (EmptyUtils.isNotEmpty(lastItem) && lastItem.startDate == item.startDate) {
            holder.timeDescRoot.setVisibility(View.GONE);
            layoutParams.topMargin = 0;
            holder.topDividerSpace.setVisibility(View.GONE);
        } else {
            holder.timeDescRoot.setVisibility(View.VISIBLE);
            layoutParams.topMargin = CommonUtils.dpToPx(20);

            if (position == 0) {
                holder.topDividerSpace.setVisibility(View.GONE);
            } else {
                holder.topDividerSpace.setVisibility(View.VISIBLE);
            }
        }

        // showDiv comes from updateDividers. When it is false, the header divider is made
        // INVISIBLE rather than GONE, so its space remains.
        if (!item.showDiv) {
            holder.bottomDivider.setVisibility(View.GONE);
            holder.timeDescBottomDivider.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomDivider.setVisibility(View.VISIBLE);
            holder.timeDescBottomDivider.setVisibility(View.VISIBLE);
        }

        holder.contentRoot.setLayoutParams(layoutParams);

        // The listener is set again on every bind so that it captures this position's final item.
        holder.contentRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if (UserSessionManager.getInstance().isLoggedIn()) {
                    BrowseActivity.startBrowseActivityByType(parent.getContext(), item.courseId, 0
                            , item.albumTitle, item.courseTitle, "免费公开课", "openClass", "普通课", "AUDIO");
                } else {
                    LoginFirstActivity.startLoginFirstActivity(parent.getContext());
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        holder.timeDescView.setText(item.startDateDesc);


        // tagColor is passed as the colour string for the tag's rounded background.
        GradientDrawable tagBackground = CommonUtils.createCornerDrawable(
                item.tagColor, 2f);
        ViewCompat.setBackground(holder.tagView, tagBackground);
        holder.tagView.setText(item.tag);

        holder.albumTitleView.setText(item.albumTitle);

        holder.courseTitleView.setText(item.courseTitle);
        return convertView;
    }

    //最后一个日期分组之前的条目显示分割线
    public void updateDividers() {
        // The first loop leaves todayCount at the index where the last date group starts. For
        // dates A, A, B, B, B it ends at 2, so items 0 and 1 get dividers and 2 to 4 do not. With
        // a single group it ends at 0 and no item gets one.
        List<GetOpenClassListData.OpenClassListData.OpenClassDataBean> items = getItems();
        if (EmptyUtils.isEmpty(items)) {
            return;
        }
        int todayCount = 0;
        for (int j = 0; j < items.size(); j++) {
            GetOpenClassListData.OpenClassListData.OpenClassDataBean item = items.get(j);
            GetOpenClassListData.OpenClassListData.OpenClassDataBean lastItem = null;
            if (j > 0)
                lastItem = items.get(j - 1);
            // At j = 0 lastItem stays null. Otherwise a group starts wherever startDate differs
            // from the previous item.
            if (EmptyUtils.isEmpty(lastItem) || lastItem.startDate != item.startDate) {
                todayCount = j;
            }
        }
        for (int k = 0; k < todayCount; k++) {
            items.get(k).showDiv = true;
        }
        for (int k = todayCount; k < items.size(); k++) {
            items.get(k).showDiv = false;
        }
        // Redraws the rows so getView picks up the new flags.
        notifyDataSetChanged();
    }

    public static class OpenClassViewHolder {
        public View topDivider;//仅第一项显示
        public View topDividerSpace;//分割的时候显示
        public View shaderView;
        public LinearLayout contentRoot;
        public TextView tagView;
        public TextView albumTitleView;
        public TextView courseTitleView;
        public LinearLayout timeDescRoot;
        public TextView timeDescView;
        public View bottomDivider;
        public View timeDescBottomDivider;

        public OpenClassViewHolder(View root) {
            topDivider = root.findViewById(R.id.oci_top_div);
            topDividerSpace = root.findViewById(R.id.oci_top_div_space);
            shaderView = root.findViewById(R.id.oci_shader_drawable);
            contentRoot = root.findViewById(R.id.oci_content_root);
            tagView = root.findViewById(R.id.oci_tag);
            albumTitleView = root.findViewById(R.id.oci_album_title);
            courseTitleView = root.findViewById(R.id.oci_course_title);
            timeDescRoot = root.findViewById(R.id.oci_time_desc_root);
            timeDescView = root.findViewById(R.id.oci_time_desc);
            bottomDivider = root.findViewById(R.id.oci_bottom_div);
            timeDescBottomDivider = root.findViewById(R.id.oci_time_desc_bottom_div);
        }
    }

}
