/*
 * Shows book themes in a RecyclerView, each drawn by a BookThemeItemView, with a footer at one
 * position. getItemViewType turns the second-to-last position into view type 1, which
 * onCreateItemViewHolder builds from BookIndexAdapter2's footer layout and holder. The vipExpired
 * flag, true until setVipExpired is called, is passed to every theme view at bind time.
 */
package com.welrovex.danke.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.bean.BookTheme;
import com.welrovex.danke.widget.BookThemeItemView;

public class BookThemeAdapter extends BaseRecyclerAdapter<BookTheme> {
    private boolean vipExpired = true;

    public BookThemeAdapter() {
        super(2);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return createFooterViewHolder(parent, viewType);
        }

        BookThemeItemView itemView = new BookThemeItemView(parent.getContext());
        return new BookThemeViewHolder(itemView);
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders fail this check and get no binding.
        if (holder instanceof BookThemeViewHolder) {
            BookThemeViewHolder bookHolder = (BookThemeViewHolder) holder;
            bookHolder.themeView.bindTheme(getItem(position));
            bookHolder.themeView.setVipExpired(vipExpired);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type = super.getItemViewType(position);
        // Only a position the base class reports as 0 is changed; with getItemCount() of 10,
        // position 8 becomes the footer.
        if (type == 0 && position == getItemCount() - 2) {
            type = 1;
        }
        return type;
    }

    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_dixian_footer, null);
        return new BookIndexAdapter2.FooterViewHolder(view);
    }

    /**
     * Redraws every row so each theme view receives the new flag.
     */
    public void setVipExpired(boolean vipExpired) {
        this.vipExpired = vipExpired;
        notifyDataSetChanged();
    }

    private class BookThemeViewHolder extends RecyclerView.ViewHolder {
        private BookThemeItemView themeView;

        public BookThemeViewHolder(BookThemeItemView itemView) {
            super(itemView);

            themeView = itemView;
        }
    }
}
