/*
 * Binds interview cards, each a cover image, title and description taken from the home-page data.
 * Each bind first sets the card's left and right margins by position, so the list starts and ends
 * with a 20dp edge and items sit 15dp apart. It then loads the cover with Glide over a rounded
 * light grey background.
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
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.bumptech.glide.Glide;

public class InterviewAdapter extends BaseRecyclerAdapter<GetHomePageData.HomePageData.InterviewBean.ItemsBean> {
    
    public InterviewAdapter(int viewMode) {
        super(viewMode);
        
    }
    
    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.fang_tan_item, null);
        return new InterviewViewHolder(view);
    }
    
    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        InterviewViewHolder viewHolder = (InterviewViewHolder) holder;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.root.getLayoutParams();
        // The first item gets a 20dp left edge and the others none; setting both cases keeps a
        // recycled holder from carrying an earlier value.
        if (position == 0) {
            layoutParams.leftMargin = CommonUtils.dpToPx(20);
        } else {
            layoutParams.leftMargin = 0;
        }
        // The last data item gets a 20dp right edge and the rest a 15dp gap; a single item gets
        // 20dp on both sides.
        if (position == getDataCount() - 1) {
            layoutParams.rightMargin = CommonUtils.dpToPx(20);
        } else {
            layoutParams.rightMargin = CommonUtils.dpToPx(15);
        }
        viewHolder.root.setLayoutParams(layoutParams);
        
        GetHomePageData.HomePageData.InterviewBean.ItemsBean item = getItem(position);
        // A light grey background with corner radius 4 sits behind the cover, and dontAnimate
        // below makes Glide set the image without a fade.
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#F5F5F5", 4);
        viewHolder.cover.setBackgroundDrawable(drawable);
        
        Glide.with(viewHolder.itemView.getContext())
                .load(item.cover)
                .dontAnimate()
                .into(viewHolder.cover);
        viewHolder.title.setText(item.title);
        viewHolder.desc.setText(item.desc);
        
    }
    
    private static class InterviewViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout root;
        public RoundedImageView cover;
        public TextView title;
        public TextView desc;
        
        public InterviewViewHolder(View itemView) {
            super(itemView);
            root = (LinearLayout) itemView.findViewById(R.id.fti_ll_root);
            cover = (RoundedImageView) itemView.findViewById(R.id.fti_cover);
            title = (TextView) itemView.findViewById(R.id.fti_title);
            desc = (TextView) itemView.findViewById(R.id.fti_desc);
        }
    }
}
