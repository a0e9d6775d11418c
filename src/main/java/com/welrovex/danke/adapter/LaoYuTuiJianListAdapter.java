/*
 * Binds recommended items to rows in a dialog list. Each row shows a title and an optional
 * subtitle on a white rounded card with a thin gray border.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetLaoYuTuiJianData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

public class LaoYuTuiJianListAdapter extends ItemListAdapter<GetLaoYuTuiJianData.GetLaoYuTuiJianResponse.LaoYuTuiJianBean> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LaoYuTuiJianListHolder holder ;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(),R.layout.dialog_laoyu_tuijian_item, null);
            holder = new LaoYuTuiJianListHolder(convertView);
            // The card background doesn't depend on the item, so it is built once when the row is
            // inflated and kept when the view is recycled.
            GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 8);
            // dpToPx is given a fractional value, which makes a half-dp stroke.
            drawable.setStroke(CommonUtils.dpToPx(0.5f), Color.parseColor("#EEEEEE"));
            holder.rootLayout.setBackgroundDrawable(drawable);
            convertView.setTag(holder);
        } else {
            holder = (LaoYuTuiJianListHolder) convertView.getTag();
        }

        GetLaoYuTuiJianData.GetLaoYuTuiJianResponse.LaoYuTuiJianBean b = getItem(position);
        holder.titleView.setText(b.title);
        // The subtitle is shown only when EmptyUtils reports it non-empty. Visibility is set in
        // both branches so a recycled row that had a subtitle doesn't keep showing it.
        if (EmptyUtils.isNotEmpty(b.subtitle)){
            holder.subtitleView.setText(b.subtitle);
            holder.subtitleView.setVisibility(View.VISIBLE);
        }else {
            holder.subtitleView.setVisibility(View.GONE);
        }
            return convertView;
    }

    /**
     * Caches the card root and both text views so they can be reused through the row tag.
     */
    private static class LaoYuTuiJianListHolder {
        public LinearLayout rootLayout;
        public TextView titleView;
        public TextView subtitleView;

        public LaoYuTuiJianListHolder(View view) {
            rootLayout = (LinearLayout) view.findViewById(R.id.dlti_tuijian_root);
            titleView = (TextView) view.findViewById(R.id.dlti_title);
            subtitleView = (TextView) view.findViewById(R.id.dlti_subTitle);
        }
    }
}
