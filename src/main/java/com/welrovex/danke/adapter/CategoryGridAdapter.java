/*
 * Binds home-page category cards in a RecyclerView, each with a cover, title, subtitle,
 * description and price line. The layout style given at construction fixes every card's aspect
 * ratio when the holder is created. Binding fills in the text, hides the parts that are empty, and
 * then, after layout, drops the subtitle if the card would be crowded.
 */
package com.welrovex.danke.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.StrikeTextView;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.bumptech.glide.Glide;

import net.soulwolf.widget.ratiolayout.widget.RatioFrameLayout;

public class CategoryGridAdapter extends BaseRecyclerAdapter<GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem> {

    /**
     * Compared case-insensitively with "squares": "Squares" gives ratio 1.0, and any other value,
     * null included, gives 1.8.
     */
    private final String layoutStyle;

    public CategoryGridAdapter(int mode, String categoryLayoutStyle) {
        super(mode);
        layoutStyle = categoryLayoutStyle;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = View.inflate(parent.getContext(), R.layout.two_column_item, null);
        CategoryItemHolder holder = new CategoryItemHolder(itemView);
        if("squares".equalsIgnoreCase(layoutStyle)){
            holder.ratioLayout.setAspectRatio(1.0f);
        }else {
            holder.ratioLayout.setAspectRatio(1.8f);
        }
        return holder;
    }

    /**
     * The cover loads through Glide. Subtitle and description are hidden when empty, so a recycled
     * card does not keep text from an earlier item.
     */
    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CategoryItemHolder categoryHolder = (CategoryItemHolder) holder;
        final GetHomePageData.HomePageData.CategoriesBean.CategoriesBeanItem item = getItem(position);
        Glide.with(categoryHolder.itemView.getContext())
                .load(item.cover)
                .into(categoryHolder.coverView);
        if (EmptyUtils.isNotEmpty(item.subtitle)) {
            categoryHolder.authorView.setText(item.subtitle);
            categoryHolder.authorView.setVisibility(View.VISIBLE);
        } else {
            categoryHolder.authorView.setVisibility(View.GONE);
        }
        if (EmptyUtils.isNotEmpty(item.desc)) {
            categoryHolder.descView.setText(item.desc);
            categoryHolder.descView.setVisibility(View.VISIBLE);
        } else {
            categoryHolder.descView.setVisibility(View.GONE);
        }
        //价格和课程数量
        if (EmptyUtils.isEmpty(item.price)) {
            categoryHolder.priceLayout.setVisibility(View.GONE);
        } else {
            // The price line is the optional special description, then "免费" for a price of 0 or
            // below (or the formatted price plus 元), then the total size only when there is no
            // special description. For example, no special text, price 0 and totalSize "12节" give
            // "免费 | 12节"; special text "限时" with price 0 gives "限时 免费".
            StringBuilder priceBuilder = new StringBuilder();
            if (EmptyUtils.isNotEmpty(item.specialPriceDesc)) {
                priceBuilder.append(item.specialPriceDesc);
                priceBuilder.append(" ");
            }
            if (item.price <= 0) {
                priceBuilder.append("免费");
            } else {
                priceBuilder.append(CommonUtils.formatCentsToYuan(item.price) + "元");
            }
            if (EmptyUtils.isEmpty(item.specialPriceDesc) && EmptyUtils.isNotEmpty(item.totalSize)) {
                priceBuilder.append(" | ");
                priceBuilder.append(item.totalSize);
            }
            categoryHolder.countPriceView.setText(priceBuilder.toString());
            categoryHolder.priceLayout.setVisibility(View.VISIBLE);
            // The struck-through original price appears only when it is above the current price.
            if (item.price < item.originalPrice) {
                categoryHolder.originalPriceView.setVisibility(View.VISIBLE);
                categoryHolder.originalPriceView.setText(CommonUtils.formatCentsToYuan(item.originalPrice) + "元");
            } else {
                categoryHolder.originalPriceView.setVisibility(View.GONE);
            }
        }
        categoryHolder.titleView.setText(item.title);
        // Posted so the check runs after layout, when the title's line count is known. A two-line
        // title with description, subtitle and price all visible drops the subtitle.
        categoryHolder.titleView.post(new Runnable() {
            @Override
            public void run() {
                if (categoryHolder.titleView.getLayout().getLineCount()==2 && categoryHolder.descView.isShown() && categoryHolder.authorView.isShown() && categoryHolder.priceLayout.isShown()) {
                    categoryHolder.authorView.setVisibility(View.GONE);
                }
            }
        });
    }

    private static class CategoryItemHolder extends RecyclerView.ViewHolder {
        public RoundedImageView coverView;
        public TextView titleView;
        public TextView authorView;
        public TextView descView;
        public TextView countPriceView;
        public RatioFrameLayout ratioLayout;
        public StrikeTextView originalPriceView;
        public LinearLayout priceLayout;

        public CategoryItemHolder(View itemView) {
            super(itemView);
            coverView = (RoundedImageView) itemView.findViewById(R.id.tci_cover);
            titleView = (TextView) itemView.findViewById(R.id.tci_title);
            descView = (TextView) itemView.findViewById(R.id.tci_desc);
            authorView = (TextView) itemView.findViewById(R.id.tci_author);
            countPriceView = (TextView)itemView.findViewById(R.id.tci_course_count_price);
            ratioLayout = (RatioFrameLayout) itemView.findViewById(R.id.tci_ratio_layout);
            originalPriceView = (StrikeTextView) itemView.findViewById(R.id.tci_course_original_price);
            priceLayout = (LinearLayout) itemView.findViewById(R.id.tci_ll_price);

        }
    }
}
