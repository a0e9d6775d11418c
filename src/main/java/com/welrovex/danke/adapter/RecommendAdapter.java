/*
 * Binds recommendation cards in a RecyclerView. Each bind sets outer margins by position, places a
 * rounded background behind the image and loads the item's cover with Glide. The three text fields
 * are cleared on every bind.
 */
package com.welrovex.danke.adapter;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.net.data.GetEnglishOnLineData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.selectRound.CircleImageView;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class RecommendAdapter extends BaseRecyclerAdapter<GetEnglishOnLineData.EnglishOnLineData.TopBean.TopBeanItem> {

    public RecommendAdapter(int mode) {
        super(mode);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.choice_recommend, null);
        RecyclerView.ViewHolder viewHolder = new RecommendHolder(view);
        return viewHolder;
    }

    @Override
    protected void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {
        RecommendHolder recommendHolder = (RecommendHolder) holder;
        GetEnglishOnLineData.EnglishOnLineData.TopBean.TopBeanItem item = getItem(position);
        // The params are edited in place and then set back so the next layout pass applies the new
        // margins.
        LinearLayout.LayoutParams rootParams = (LinearLayout.LayoutParams) recommendHolder.rootLayout.getLayoutParams();
        // first and last cards get a wider outer margin
        if (position == 0) {
            rootParams.leftMargin = CommonUtils.dpToPx(20.0F);
            rootParams.rightMargin = CommonUtils.dpToPx(8.0F);
        } else if (position == getDataCount() - 1) {
            rootParams.leftMargin = CommonUtils.dpToPx(8.0F);
            rootParams.rightMargin = CommonUtils.dpToPx(20.0F);
        } else {
            rootParams.leftMargin = CommonUtils.dpToPx(8.0F);
            rootParams.rightMargin = CommonUtils.dpToPx(8.0F);
        }
        recommendHolder.rootLayout.setLayoutParams(rootParams);
        // The rounded drawable is set as the view's background and shows wherever the loaded cover
        // does not cover it.
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#F5F5F5", 10.0F);
        recommendHolder.backgroundImage.setBackgroundDrawable(drawable);
        ((RequestBuilder) Glide.with(recommendHolder.itemView.getContext()).load(item.cover).dontAnimate()).into(recommendHolder.backgroundImage);
        // The texts are blanked on every bind, so recycled cards never show the previous item's
        // labels.
        recommendHolder.typeText.setText("");
        recommendHolder.titleText.setText("");
        recommendHolder.descText.setText("");

    }

    /**
     * The holder resolves child views once. Its typed casts require the layout's ids to point to
     * those widget classes.
     */
    private static class RecommendHolder extends RecyclerView.ViewHolder{
        public RelativeLayout rootLayout;

        public RoundedImageView backgroundImage;
        public ImageView startIcon;
        public TextView typeText;
        public CircleImageView avatarImage;
        public TextView titleText;
        public TextView descText;

        public RecommendHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.cr_ll_root);
            backgroundImage = (RoundedImageView) itemView.findViewById(R.id.cr_ri_bg);
            startIcon = (ImageView) itemView.findViewById(R.id.cr_tv_start);
            typeText = (TextView) itemView.findViewById(R.id.cr_tv_type);
            avatarImage = (CircleImageView) itemView.findViewById(R.id.cr_ri_avatar);
            titleText = (TextView) itemView.findViewById(R.id.cr_tv_title);
            descText = (TextView) itemView.findViewById(R.id.cr_tv_des);
        }
    }
}
