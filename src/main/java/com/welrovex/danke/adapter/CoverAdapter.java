/*
 * Shows a grid of cover images loaded from an array of URLs and marks the selected one with two
 * border overlays. Clicking an item stores its URL as the selection, reports it to the listener,
 * and rebinds every row so the border moves to the new item. The item height is computed once in
 * the constructor from the screen width and applied to each holder as it is created.
 */
package com.welrovex.danke.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.bumptech.glide.Glide;

public class CoverAdapter extends RecyclerView.Adapter<CoverAdapter.CoverViewHolder> {

    @NonNull
    @Override
    public CoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cover_background_list, parent, false);
        return new CoverViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CoverViewHolder holder, int position) {
        // The holder keeps the bound URL because its click listener is created once and must act
        // on whichever URL it currently shows.
        holder.url = urls[position];
        Glide.with(holder.itemView.getContext()).load(urls[position]).into(holder.backgroundView);
        // TextUtils.equals tolerates null, so a null initial selection simply matches no cover.
        if (TextUtils.equals(selectedUrl, urls[position])) {
            holder.borderView.setVisibility(View.VISIBLE);
            holder.borderWhiteView.setVisibility(View.VISIBLE);
        } else {
            holder.borderView.setVisibility(View.GONE);
            holder.borderWhiteView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return urls.length;
    }

    public class CoverViewHolder extends RecyclerView.ViewHolder {
        private ImageView backgroundView;
        private ImageView borderView;
        private ImageView borderWhiteView;

        private String url;

        public CoverViewHolder(final View itemView) {
            super(itemView);
            // coverHeight is already set here, because the constructor assigns it before any
            // holder can be created.
            itemView.getLayoutParams().height = coverHeight;
            backgroundView = (ImageView) itemView.findViewById(R.id.icbl_iv_background);
            borderView = (ImageView) itemView.findViewById(R.id.icbl_iv_border);
            borderWhiteView = (ImageView) itemView.findViewById(R.id.icbl_iv_border_white);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedUrl = url;
                    if (listener != null) {
                        listener.onCoverSelected(url);
                    }
                    // A full refresh is needed so the previously selected row drops its borders,
                    // not just the clicked row.
                    notifyDataSetChanged();
                }
            });
        }
    }

    private String[] urls;
    private int coverHeight;
    private OnCoverSelectedListener listener;
    private String selectedUrl = "";

    public interface OnCoverSelectedListener {
        void onCoverSelected(String url);
    }

    public CoverAdapter(String[] urls, OnCoverSelectedListener listener, String selectedUrl) {
        this.urls = urls;
        this.listener = listener;
        this.selectedUrl = selectedUrl;

        // two columns with 16:9 items
        int[] size = CommonUtils.getScreenSize();
        // The width left after 20 + 20 + 15 dp of spacing is split into two columns at 16:9, with
        // integer division at each step; for example, at a density of 3 on a 1080 px screen, 1080
        // − 60 − 60 − 45 = 915, then 915 / 2 = 457, then 457 × 9 / 16 = 257 px.
        coverHeight = (size[0] - CommonUtils.dpToPx(20.0F) - CommonUtils.dpToPx(20.0F) - CommonUtils.dpToPx(15.0F)) / 2 * 9 / 16;
    }
}
