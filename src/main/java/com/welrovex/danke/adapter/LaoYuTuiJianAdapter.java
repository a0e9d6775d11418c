/*
 * Shows recommended titles as rounded, translucent chips in a RecyclerView. The mode is passed
 * straight to BaseRecyclerAdapter.
 */
package com.welrovex.danke.adapter;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.net.data.GetLaoYuTuiJianData;
import com.welrovex.danke.util.CommonUtils;

public class LaoYuTuiJianAdapter extends BaseRecyclerAdapter<GetLaoYuTuiJianData.GetLaoYuTuiJianResponse.LaoYuTuiJianBean> {

    public LaoYuTuiJianAdapter(int mode) {
        super(mode);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the layout's root gets no layout params from the
        // parent.
        View view = View.inflate(parent.getContext(), R.layout.laoyu_tuijian_item, null);
        return new LaoYuTuiJianHolder(view);
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        LaoYuTuiJianHolder holder = (LaoYuTuiJianHolder) viewHolder;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.titleView.getLayoutParams();
        // Only the first chip gets a 10dp left margin. The margin is reset to 0 otherwise because
        // holders are reused across positions, and the cast requires titleView to sit in a
        // LinearLayout.
        if (index == 0) {
            layoutParams.leftMargin = CommonUtils.dpToPx(10);
        } else {
            layoutParams.leftMargin = 0;
        }
        holder.titleView.setLayoutParams(layoutParams);
        // A new rounded drawable is built on each bind, with corner value 14 and white at 0x33
        // alpha, about 20 percent opacity.
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#33FFFFFF", 14);
        holder.titleView.setBackgroundDrawable(drawable);
        GetLaoYuTuiJianData.GetLaoYuTuiJianResponse.LaoYuTuiJianBean b = getItem(index);
        holder.titleView.setText(b.title);
    }

    private static class LaoYuTuiJianHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public LaoYuTuiJianHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.lti_tv);
        }


    }
}
