/*
 * Turns special-section home page items into cards with a cover image, a title and a description,
 * where each card's left and right margins depend on its position. The base adapter supplies the
 * items and the data count, creates holders through onCreateItemViewHolder and fills them through
 * onBindItemViewHolder.
 */
package com.welrovex.danke.adapter;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.danke.base.BaseRecyclerAdapter;

public class BigCafeAdapter extends BaseRecyclerAdapter<GetHomePageData.HomePageData.SpecialBean.SpecialBeanItem> {
    public BigCafeAdapter(int mode) {
        super(mode);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.big_cafe_item, null);
        return new CafeViewHolder(view);
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds only because onCreateItemViewHolder returns a CafeViewHolder for every
        // view type.
        CafeViewHolder cafeHolder = (CafeViewHolder) holder;

        // first and last items get a wider outer margin
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cafeHolder.root.getLayoutParams();
        // Both margins are set in every branch because holders are recycled, so a reused view
        // would otherwise keep the margins of its earlier position. With three items, position 0
        // gets left 20dp and right 15dp, position 1 gets 0 and 15dp, and position 2 gets 0 and
        // 20dp. A single item gets 20dp on both sides.
        if (position == 0) layoutParams.leftMargin = CommonUtils.dpToPx(20);
        else layoutParams.leftMargin = 0;
        if (position == getDataCount() - 1) layoutParams.rightMargin = CommonUtils.dpToPx(20);
        else layoutParams.rightMargin = CommonUtils.dpToPx(15);
        cafeHolder.root.setLayoutParams(layoutParams);

        GetHomePageData.HomePageData.SpecialBean.SpecialBeanItem item = getItem(position);
        // Gives the cover a light grey rounded background each bind, which shows behind the image
        // while Glide loads it.
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#F5F5F5", 4);
        cafeHolder.cover.setBackgroundDrawable(drawable);
        ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(cafeHolder.itemView.getContext()).load(item.cover).dontAnimate()).into(cafeHolder.cover);
        cafeHolder.title.setText(item.title);
        cafeHolder.desc.setText(item.desc);
    }

    /**
     * Looks up the child views once per inflated view, so binding only sets their contents.
     */
    private static class CafeViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout root;
        public RoundedImageView cover;
        public TextView title;
        public TextView desc;

        public CafeViewHolder(View itemView) {
            super(itemView);
            root = (LinearLayout) itemView.findViewById(R.id.bci_ll_root);
            cover = (RoundedImageView) itemView.findViewById(R.id.bci_cover);
            title = (TextView) itemView.findViewById(R.id.bci_title);
            desc = (TextView) itemView.findViewById(R.id.bci_desc);
        }
    }

}
