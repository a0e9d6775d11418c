/*
 * Shows book items in a RecyclerView grid, where each item has a cover image, a title and a "last
 * study" badge. Any item whose type is "FOOTER" gets a bottom footer layout instead. The item
 * width is computed once in the constructor for three columns, and every BookViewHolder sizes its
 * title, cover and cover frame from that width. When the adapter is attached to a
 * GridLayoutManager, it installs a span lookup so that header, footer and "FOOTER" rows span the
 * whole grid and all other items take the span from getSpanSize2.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.bean.BookBean;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.util.CommonUtils;
import com.bumptech.glide.Glide;

public class BookAdapter extends BaseRecyclerAdapter<BookBean>{
    private int itemWidth = 0;
    /**
     * View type for "FOOTER" items. It is kept apart from 0, which is the base type of a normal
     * item, and from -1 and -2, which the span lookup treats as header and footer.
     */
    private int footerViewType = 1;
    public BookAdapter() {
        super(0);
        // Splits the screen width into three columns after taking away four 15dp gaps (two outer
        // edges and two between columns). For example, on a 1080px screen where 15dp is 45px, this
        // gives (1080 - 180) / 3 = 300px.
        itemWidth = (CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(15.0F) * 4) / 3;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Only footerViewType gets the footer holder; every other type that reaches this method is
        // inflated as a book item.
        if(viewType == footerViewType){
            return createFooterViewHolder(parent,viewType);
        }
        // Inflating with a null parent drops the layout_* attributes of the item root, so the item
        // relies on the sizes set in BookViewHolder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_recycler,null);
        BookViewHolder holder = new BookViewHolder(view);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = super.getItemViewType(position);
        // Only items the base class reports as type 0 are checked, and a type of "FOOTER" is
        // changed to footerViewType. Putting the constant first means a null type does not throw.
        if(viewType == 0){
            if("FOOTER".equals(getItem(position).type)){
                viewType = footerViewType;
            }
        }
        return viewType;
    }

    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_dixian_footer,null);
        // Uses the footer holder class from BookIndexAdapter2 rather than defining one here.
        BookIndexAdapter2.FooterViewHolder holder = new BookIndexAdapter2.FooterViewHolder(view);
        return holder;
    }


    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders fail this check and are left unbound.
        if(holder instanceof BookViewHolder){
            BookViewHolder viewHolder = (BookViewHolder) holder;
            BookBean bean = getItem(position);
            // Glide loads the cover with the application context and shows a flat light-gray
            // placeholder until the image arrives.
            Glide.with(MyApplication.getInstance()).load(bean.coverUrl).placeholder(new
                    ColorDrawable(Color.parseColor("#f3f5f7"))).into(viewHolder.cover);
            viewHolder.title.setText(bean.title);
            // Both branches set visibility because a recycled holder may still show the badge from
            // an earlier item.
            if (bean.isLatestMarked) {
                viewHolder.lastStudy.setVisibility(View.VISIBLE);
            } else {
                viewHolder.lastStudy.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only a GridLayoutManager gets the span lookup; any other layout manager is left as it
        // is.
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int viewType = getItemViewType(position);
                    // header (-1), footer (-2) and the bottom footer row take the full width
                    return viewType != -1
                            && viewType != -2 && viewType!= footerViewType
                            ? getSpanSize2(gridLayoutManager, position) : gridLayoutManager.getSpanCount();
                }
            });
        }
    }

    public class BookViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView cover;
        private FrameLayout coverFrame;
        private TextView lastStudy;

        public BookViewHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.ibr_iv_cover);
            title = (TextView) itemView.findViewById(R.id.ibr_tv_title);
            // After the lookups, the views are sized from itemWidth. With itemWidth 300, 15dp =
            // 45, 7dp = 21 and 8dp = 24, the cover is 255 x 340 (a 3:4 portrait), and the frame is
            // 279 x 364. The casts expect the title and frame to sit in a LinearLayout and the
            // cover in a FrameLayout; any other parent type throws ClassCastException.
            coverFrame = (FrameLayout)itemView.findViewById(R.id.ibr_fl_cover);
            ((LinearLayout.LayoutParams)title.getLayoutParams()).width = itemWidth;
            ((FrameLayout.LayoutParams)cover.getLayoutParams()).width = itemWidth - CommonUtils.dpToPx(15.0F);
            ((FrameLayout.LayoutParams)cover.getLayoutParams()).height = (itemWidth - CommonUtils.dpToPx(15.0F)) * 4 / 3;
            ((LinearLayout.LayoutParams)coverFrame.getLayoutParams()).width = itemWidth - CommonUtils.dpToPx(7.0F);
            ((LinearLayout.LayoutParams)coverFrame.getLayoutParams()).height =
                    (itemWidth - CommonUtils.dpToPx(15.0F)) * 4 / 3 + CommonUtils.dpToPx(8.0F);

            lastStudy = (TextView)itemView.findViewById(R.id.ibr_tv_last_study);
        }
    }
}
