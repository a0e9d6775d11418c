/*
 * Shows a grid of cover background images, sized so four fit per row, and loads each URL into its
 * cell with Glide. The cell whose URL matches the selected URL shows two border overlays. Tapping
 * a cell makes its URL the selection, reports it to the listener, then redraws the whole grid so
 * only the new match keeps its borders. The selected URL is state shared between the click handler
 * in the view holder and the bind step.
 */
package com.welrovex.danke.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class CoverBackgroundAdapter extends RecyclerView.Adapter<CoverBackgroundAdapter.CoverViewHolder> {
    public interface OnCoverSelectedListener {
        void onCoverSelected(String coverUrl);
    }

    private String[] urls;
    private OnCoverSelectedListener listener;
    private int itemSize;
    /**
     * The selection is compared case-insensitively against each URL at bind time. A null value
     * matches no cell.
     */
    private String selectedUrl = "";


    public CoverBackgroundAdapter(String[] urls,OnCoverSelectedListener listener, String url) {
        this.urls = urls;
        this.listener = listener;
        selectedUrl = url;
        //每行四个，减去两侧边距和间隔
        int width = (CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(20) - CommonUtils.dpToPx(20) - CommonUtils.dpToPx(15)) / 4;
        itemSize = width;
    }

    @NonNull
    @Override
    public CoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cover_background_list, parent, false);
        return new CoverViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CoverViewHolder holder, int position) {
        // The holder keeps the bound URL because its click listener is created once, in the
        // constructor. After recycling, the listener must report the URL of whichever position the
        // holder now shows.
        holder.url = urls[position];
        Glide.with(holder.itemView.getContext()).load(urls[position]).into(holder.backgroundImage);
        if (selectedUrl != null && selectedUrl.equalsIgnoreCase(urls[position])) {
            holder.borderImage.setVisibility(View.VISIBLE);
            holder.borderWhiteImage.setVisibility(View.VISIBLE);
        } else {
            holder.borderImage.setVisibility(View.GONE);
            holder.borderWhiteImage.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return urls.length;
    }

    public class CoverViewHolder extends RecyclerView.ViewHolder {
        private ImageView backgroundImage;
        private ImageView borderImage;
        private ImageView borderWhiteImage;
        private String url;

        public CoverViewHolder(View itemView) {
            super(itemView);
            // Forces every cell into the precomputed square. This relies on inflating with the
            // parent, which gives the item view layout params to edit.
            itemView.getLayoutParams().height = itemSize;
            itemView.getLayoutParams().width = itemSize;
            backgroundImage = itemView.findViewById(R.id.icbl_iv_background);
            borderImage = itemView.findViewById(R.id.icbl_iv_border);
            borderWhiteImage = itemView.findViewById(R.id.icbl_iv_border_white);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // The notifyDataSetChanged below rebinds every cell, which hides the borders
                    // on the previously selected one.
                    selectedUrl = url;
                    if (listener != null) {
                        listener.onCoverSelected(url);
                    }
                    notifyDataSetChanged();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }
}
