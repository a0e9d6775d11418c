/*
 * Lays out home page picture tiles in a grid where SINGLE tiles span the full row and other tiles
 * take the span the base adapter gives, and sizes each tile by a fixed aspect ratio before loading
 * its cover image. Both the span and the ratio are chosen from the item's type string, compared
 * ignoring case. The view mode given to the constructor is passed to the base class unchanged.
 */
package com.welrovex.danke.adapter;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;

import net.soulwolf.widget.ratiolayout.widget.RatioFrameLayout;

public class SingleDoubleAdapter extends BaseRecyclerAdapter<GetHomePageData.HomePageData.ShapeBean.ShapeBeanItem> {
    public SingleDoubleAdapter(int viewMode) {
        super(viewMode);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.single_double_item, null);
        return new ShapeViewHolder(view);
    }

    @Override
    public int getSpanSize2(GridLayoutManager layoutManager, int position) {
        GetHomePageData.HomePageData.ShapeBean.ShapeBeanItem item = getItem(position);
        String type = item.type;
        // Example: with a span count of 2, a SINGLE item takes both columns.
        if ("SINGLE".equalsIgnoreCase(type)) {
            return layoutManager.getSpanCount();
        } else {
            return super.getSpanSize2(layoutManager, position);
        }
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShapeViewHolder shapeViewHolder = (ShapeViewHolder) holder;
        GetHomePageData.HomePageData.ShapeBean.ShapeBeanItem item = getItem(position);
        String type = item.type;
        if ("SINGLE".equalsIgnoreCase(type)) {
            // DOUBLE uses exactly half the SINGLE ratio; any type other than these two keeps
            // whatever ratio the recycled layout last had.
            shapeViewHolder.ratioLayout.setAspectRatio(3.6F);
        } else if ("DOUBLE".equalsIgnoreCase(type)) {
            shapeViewHolder.ratioLayout.setAspectRatio(1.8F);
        }

        // Light grey rounded background shows behind the tile while the cover loads.
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#F5F5F5", 4.0F);
        shapeViewHolder.imageView.setBackgroundDrawable(drawable);
        // waitForLayout makes Glide wait until the image view is measured, after the ratio just
        // set takes effect, before choosing the load size.
        com.bumptech.glide.Glide.with(shapeViewHolder.itemView.getContext())
                .load(item.cover)
                .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(shapeViewHolder.imageView).waitForLayout());
    }

    /**
     * Holds the ratio container that sets the tile's shape and the image view the cover is loaded
     * into.
     */
    private static class ShapeViewHolder extends RecyclerView.ViewHolder {
        public RatioFrameLayout ratioLayout;
        public RoundedImageView imageView;

        public ShapeViewHolder(View itemView) {
            super(itemView);
            ratioLayout = (RatioFrameLayout) itemView.findViewById(R.id.hpi_fl_raito);
            imageView = (RoundedImageView) itemView.findViewById(R.id.rl_image);

        }
    }

}
