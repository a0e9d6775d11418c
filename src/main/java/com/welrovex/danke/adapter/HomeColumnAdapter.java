/*
 * Lays out a home column page in a RecyclerView grid built on BaseRecyclerAdapter, made of titles,
 * category cards, a footer and image tiles whose shape type is SINGLE, DOUBLE or TRIPLE.
 * getItemViewType maps each item to a type code, and the same codes choose the holder in
 * onCreateItemViewHolder and the bind method in onBindViewHolder. getSpanSize2 sets how many grid
 * spans a tile takes, and the width fields size tile covers so that two or three fit in a content
 * row. As a side effect, getItemViewType records each DOUBLE or TRIPLE tile's index within its run
 * in shapeGroupPositions, and toDataPosition reads it back.
 */
package com.welrovex.danke.adapter;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.BookListActivity;
import com.welrovex.danke.activity.CategoryActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.net.data.GetColumnDetailData;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashMap;

import net.soulwolf.widget.ratiolayout.widget.RatioFrameLayout;

public class HomeColumnAdapter extends BaseRecyclerAdapter<GetColumnDetailData.CommonColumnDataItem> {
    /**
     * Maps an adapter position to its index within a run of same-type DOUBLE or TRIPLE tiles,
     * starting at 0 and wrapping after 1 or 2. SINGLE tiles and non-shape items get no entry.
     */
    private final HashMap<Integer, Integer> shapeGroupPositions = new HashMap<>();
    // 单个内容宽度
    private final int contentWidth = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(20) * 2;
    /**
     * These widths come from the screen size read when the adapter is built. Two tiles share the
     * content width with a 5dp gap, three with two 10dp gaps. With a 1080-pixel screen at 3 pixels
     * per dp, content is 1080 - 120 = 960 and a DOUBLE tile is (960 - 15) / 2 = 472. On the next
     * line, a TRIPLE tile is (960 - 60) / 3 = 300.
     */
    private final int doubleItemWidth = (contentWidth - CommonUtils.dpToPx(5)) / 2;
    private final int tripleItemWidth = (contentWidth - CommonUtils.dpToPx(10) * 2) / 3;

    public HomeColumnAdapter() {
        super(0);
    }

    /**
     * Full-width items take 6 spans, a TRIPLE tile takes 2 and a DOUBLE tile 3, so three or two
     * tiles fill the same width as one full item.
     */
    @Override
    public int getSpanSize2(GridLayoutManager manager, int position) {
        GetColumnDetailData.CommonColumnDataItem item = getItem(position);
        if ("SHAPE".equalsIgnoreCase(item.type) && item.shapeBeanItem != null
                && "TRIPLE".equals(item.shapeBeanItem.type)) {
            return 2;
        } else if ("SHAPE".equalsIgnoreCase(item.type) && item.shapeBeanItem != null
                && "DOUBLE".equals(item.shapeBeanItem.type)) {
            return 3;
        }
        return 6;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Codes above 0 come from this class's getItemViewType: 3 is the footer, 1 a title and 4 a
        // category card. Any other positive code (2 for shape tiles) goes to onBindItemViewHolder,
        // and codes of 0 or below are left to the base adapter.
        int viewType = holder.getItemViewType();
        if (viewType > 0) {
            if (viewType == 3) {
                bindFooterViewHolder((FooterViewHolder) holder, position);
            } else if (viewType == 1) {
                bindTitleViewHolder((TitleViewHolder) holder, position);
            } else if (viewType == 4) {
                bindCategoryViewHolder((CategoryViewHolder) holder, position);
            } else {
                onBindItemViewHolder(holder, position);
            }
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    protected RecyclerView.ViewHolder createTitleViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_page_item1, null);
        return new TitleViewHolder(view);
    }

    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_dixian_footer, null);
        return new FooterViewHolder(view);
    }

    protected RecyclerView.ViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_page_item6, null);
        return new CategoryViewHolder(view);
    }

    /**
     * Inflated with no parent, so explicit wrap-content params are set here; the tile's real width
     * is applied to ratioLayout at bind time.
     */
    protected RecyclerView.ViewHolder createShapeViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_double_item, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ShapeViewHolder(view);
    }

    /**
     * The value is matched against the same codes getItemViewType returns; any code other than 3,
     * 1 or 4 yields a ShapeViewHolder.
     */
    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int position) {
        if (position == 3) {
            return createFooterViewHolder(parent, position);
        } else if (position == 1) {
            return createTitleViewHolder(parent, position);
        } else if (position == 4) {
            return createCategoryViewHolder(parent, position);
        } else {
            return createShapeViewHolder(parent, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only a base type of 0 is refined here, and any other base type is returned unchanged.
        // FOOTER and COLUMN match in any letter case but TITLE only exactly, and an item that
        // matches none of them and has no shapeBeanItem keeps type 0.
        int type = super.getItemViewType(position);
        if (type == 0) {
            GetColumnDetailData.CommonColumnDataItem item = getItem(position);
            if ("FOOTER".equalsIgnoreCase(item.type)) {
                return 3;
            } else if ("TITLE".equals(item.type)) {
                return 1;
            } else if ("COLUMN".equalsIgnoreCase(item.type)) {
                return 4;
            }
            //以下为SHAPE类型视图  总共分三种布局--单排，两排，三排
            else if (item.shapeBeanItem != null) {
                GetHomePageData.HomePageData.ShapeBean.ShapeBeanItem shapeBeanItem = item.shapeBeanItem;
                // The group index is computed once per position and reused on later calls, and
                // SINGLE tiles are skipped. It reads the entry for position - 1, so it relies on
                // types being requested in ascending order: if the previous tile was never typed,
                // this one starts a new group at 0.
                if (shapeGroupPositions.get(position) == null
                        && !"SINGLE".equalsIgnoreCase(shapeBeanItem.type)) {
                    //同类型连续排列时的组内序号，从0开始
                    if (shapeGroupPositions.get(position - 1) == null
                            || (position > 0 &&
                            getItem(position - 1).shapeBeanItem != null &&
                                    !shapeBeanItem.type.equalsIgnoreCase(getItem(position - 1).shapeBeanItem.type))) {
                        // A new run starts when the previous position has no entry or its tile has
                        // a different shape type, compared ignoring case.
                        shapeGroupPositions.put(position, 0);
                    } else {
                        // Within a run, the index wraps to 0 once a row is full, so DOUBLE runs go
                        // 0, 1, 0, 1 and TRIPLE runs go 0, 1, 2, 0. This branch runs only when the
                        // previous entry exists, so the unboxed value is never null here.
                        if ("DOUBLE".equalsIgnoreCase(shapeBeanItem.type) && shapeGroupPositions.get(position - 1) == 1) {
                            shapeGroupPositions.put(position, 0);
                        } else if ("TRIPLE".equalsIgnoreCase(shapeBeanItem.type) && shapeGroupPositions.get(position - 1) == 2) {
                            shapeGroupPositions.put(position, 0);
                        } else {
                            shapeGroupPositions.put(position, shapeGroupPositions.get(position - 1) + 1);
                        }
                    }
                }
                // Every tile, SINGLE included, shares type 2 and therefore the ShapeViewHolder.
                return 2;
            }
        }
        return type;
    }

    protected void bindTitleViewHolder(TitleViewHolder holder, int position) {
        final GetColumnDetailData.CommonColumnDataItem item = getItem(position);
        // This listener replaces the one the TitleViewHolder constructor installs. It opens
        // CategoryActivity with the item's category id, title and column type, then reports the
        // click to the SensorsData tracker.
        if (item.showMore) {
            holder.showMoreView.setVisibility(View.VISIBLE);
            holder.showMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    CategoryActivity.startCategoryActivity(holder.itemView.getContext(), item.categoryId, item.title, item.columnType, "");
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {
            holder.showMoreView.setVisibility(View.GONE);
        }
        // The first row gets a 4dp top margin and later titles 30dp, to set sections apart; the
        // cast requires rootView's parent to be a LinearLayout.
        if (position == 0) {
            ((LinearLayout.LayoutParams) holder.rootView.getLayoutParams()).setMargins(CommonUtils.dpToPx(20), CommonUtils.dpToPx(4), CommonUtils.dpToPx(20), CommonUtils.dpToPx(20));
        } else {
            ((LinearLayout.LayoutParams) holder.rootView.getLayoutParams()).setMargins(CommonUtils.dpToPx(20), CommonUtils.dpToPx(30), CommonUtils.dpToPx(20), CommonUtils.dpToPx(20));
        }
        holder.titleView.setText(item.title);
    }

    protected void bindCategoryViewHolder(CategoryViewHolder holder, int position) {
        GetColumnDetailData.CategoryItem categoryItem = getItem(position).categoryItem;
        // A light grey rounded background shows until Glide delivers the cover, and dontAnimate
        // drops the fade-in.
        GradientDrawable colorDrawable = CommonUtils.createCornerDrawable("#F5F5F5", 4);
        holder.cover.setBackgroundDrawable(colorDrawable);
        com.bumptech.glide.Glide.with(holder.itemView.getContext()).load(categoryItem.cover).dontAnimate().into(holder.cover);
        if (EmptyUtils.isNotEmpty(categoryItem.subtitle)) {
            holder.author.setText(categoryItem.subtitle);
            holder.author.setVisibility(View.VISIBLE);
        } else {
            holder.author.setVisibility(View.GONE);
        }
        if (EmptyUtils.isNotEmpty(categoryItem.desc)) {
            holder.desc.setText(categoryItem.desc);
            holder.desc.setVisibility(View.VISIBLE);
        } else {
            holder.desc.setVisibility(View.GONE);
        }
        holder.title.setText(categoryItem.title);
        // The line count is only known after the title is laid out, so it is read in a posted
        // Runnable; a null layout means layout has not happened yet, and nothing changes.
        holder.title.post(new Runnable() {
            @Override
            public void run() {
                Layout layout = holder.title.getLayout();
                if (EmptyUtils.isEmpty(layout)) {
                    return;
                }
                int lineCount = layout.getLineCount();
                // Desc max lines are chosen so that title, author and desc fill four lines when
                // the title has one or two lines: 1 + 1 + 2 or 2 + 1 + 1 with an author, 1 + 3 or
                // 2 + 2 without.
                if (!holder.desc.isShown()) {
                    return;//不显示不用处理
                } else {
                    if (holder.author.isShown()) {
                        if (lineCount == 1) {
                            holder.desc.setMaxLines(2);
                        } else {
                            holder.desc.setMaxLines(1);
                        }
                    } else {
                        if (lineCount == 1) {
                            holder.desc.setMaxLines(3);
                        } else {
                            holder.desc.setMaxLines(2);
                        }
                    }
                }
            }
        });
        // The price row is hidden when EmptyUtils reports no price. A zero or negative price reads
        // as free; otherwise it shows formatCentsToYuan plus the yuan unit, followed by " | " and
        // totalSize when that is present.
        if (EmptyUtils.isEmpty(categoryItem.price)) {
            holder.coursePrice.setVisibility(View.GONE);
        } else {
            StringBuilder sbPrice = new StringBuilder();
            if (categoryItem.price <= 0) {
                sbPrice.append("免费");
            } else {
                sbPrice.append(CommonUtils.formatCentsToYuan(categoryItem.price)+"元");
            }
            if (EmptyUtils.isNotEmpty(categoryItem.totalSize)) {
                sbPrice.append(" | ");
                sbPrice.append(categoryItem.totalSize);
            }
            holder.coursePrice.setText(sbPrice.toString());
            holder.coursePrice.setVisibility(View.VISIBLE);
        }
        holder.boughtCount.setText(categoryItem.boughtCount);
        // The divider shows only when this is not one of the last two data positions and the next
        // item is not a TITLE. INVISIBLE keeps its space, so card heights stay equal. With
        // getDataCount 10, positions 8 and 9 never show it.
        if (position < getDataCount() - 2 && !"TITLE".equalsIgnoreCase(getItem(position + 1).type)) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

        ShapeViewHolder shapeViewHolder = (ShapeViewHolder) holder;
        shapeViewHolder.position = position;
        GetHomePageData.HomePageData.ShapeBean.ShapeBeanItem shapeBeanItem = getItem(position).shapeBeanItem;
        String type = shapeBeanItem.type;
        // Width and aspect ratio are set on each bind, since a recycled holder may have shown
        // another layout. 1080/300 is 3.6 and 540/300 is 1.8, half of it, to suit the half-width
        // DOUBLE cell. 360/300 is 1.2, a third of it, to suit the third-width TRIPLE cell.
        if ("SINGLE".equalsIgnoreCase(type)) {
            shapeViewHolder.ratioLayout.getLayoutParams().width = contentWidth;//single_double_item
            shapeViewHolder.ratioLayout.setAspectRatio((float) 1080 / 300);
        } else if ("DOUBLE".equalsIgnoreCase(type)) {
            shapeViewHolder.ratioLayout.getLayoutParams().width = doubleItemWidth;
            shapeViewHolder.ratioLayout.setAspectRatio((float) 540 / 300);
        } else if ("TRIPLE".equalsIgnoreCase(type)) {
            shapeViewHolder.ratioLayout.getLayoutParams().width = tripleItemWidth;
            shapeViewHolder.ratioLayout.setAspectRatio((float) 360 / 300);
        }
        // Reached for every type; an unrecognised shape type skips the sizing above and keeps the
        // recycled holder's previous width and ratio.
        GradientDrawable colorDrawable = CommonUtils.createCornerDrawable("#F5F5F5", 4);
        shapeViewHolder.coverImage.setBackgroundDrawable(colorDrawable);
        com.bumptech.glide.Glide.with(shapeViewHolder.itemView.getContext()).load(shapeBeanItem.cover).into(shapeViewHolder.coverImage);
    }

    /**
     * Returns the tile's index within its DOUBLE or TRIPLE run, or -1 for SINGLE tiles, non-shape
     * items and positions that getItemViewType has not yet seen.
     */
    public int toDataPosition(int position) {
        if (shapeGroupPositions.get(position) == null) {
            return -1;
        }
        return shapeGroupPositions.get(position);
    }

    /**
     * Footer rows show their inflated layout as it is; nothing is bound per position.
     */
    protected void bindFooterViewHolder(FooterViewHolder holder, int position) {
    }

    public class ShapeViewHolder extends RecyclerView.ViewHolder {
        public RatioFrameLayout ratioLayout;
        public RoundedImageView coverImage;
        /**
         * Set in onBindItemViewHolder to the position last bound to this holder.
         */
        public int position;

        public ShapeViewHolder(View view) {
            super(view);
            ratioLayout = (RatioFrameLayout) view.findViewById(R.id.hpi_fl_raito);
            coverImage = (RoundedImageView) view.findViewById(R.id.rl_image);
        }
    }


    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View view) {
            super(view);
        }

    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        public RoundedImageView cover;
        public TextView title;
        public TextView desc;
        public TextView author;
        public TextView coursePrice;
        public TextView boughtCount;
        public View divider;

        public CategoryViewHolder(View view) {
            super(view);
            cover = (RoundedImageView) view.findViewById(R.id.h6_cover);
            title = (TextView) view.findViewById(R.id.h6_title);
            desc = (TextView) view.findViewById(R.id.h6_desc);
            author = (TextView) view.findViewById(R.id.h6_author);
            coursePrice = (TextView) view.findViewById(R.id.h6_course_count_price);
            boughtCount = (TextView) view.findViewById(R.id.h6_bought_count);
            divider = view.findViewById(R.id.h6_div);
        }

    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public LinearLayout showMoreView;
        public LinearLayout rootView;

        public TitleViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.h1_tv_title);
            showMoreView = (LinearLayout) view.findViewById(R.id.h1_rv_show_more);
            rootView = (LinearLayout) view.findViewById(R.id.h1_ll_root);
            // Sends logged-in users to BookListActivity after tracking a member-zone click, and
            // everyone else to LoginFirstActivity. bindTitleViewHolder replaces this listener
            // whenever it makes the more view visible.
            showMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if (UserSessionManager.getInstance().isLoggedIn()) {
                        AnalyticsTracker.trackClickMemberZone(true, false);
                        BookListActivity.startBookIndexActivity(v.getContext());
                    } else {
                        LoginFirstActivity.startLoginFirstActivity(v.getContext(), false, 1);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }

}
