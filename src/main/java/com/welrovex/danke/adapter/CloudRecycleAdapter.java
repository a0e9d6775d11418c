/*
 * Shows recycle-bin entries from a network response in a RecyclerView. setItems replaces the
 * backing list and redraws everything, onCreateViewHolder inflates one row layout per holder, and
 * onBindViewHolder fills each row's icon, name and description from the bean at that position.
 * Tapping a row's more button hands its bean to the hosting CloudRecycleActivity, so rows can only
 * be bound inside that activity.
 */
package com.welrovex.danke.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CloudRecycleActivity;
import com.welrovex.danke.net.data.GetPanRecycleData;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.FileStorage;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class CloudRecycleAdapter extends RecyclerView.Adapter {

    /**
     * The adapter's own copy of the shown entries. setItems copies into it rather than keeping the
     * caller's list, so later changes to that list show up only after another setItems call.
     */
    private final ArrayList<GetPanRecycleData.PanRecycleResponse.RecycleBean> items = new ArrayList<>();

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createItemViewHolder is the only place holders for this adapter
        // are made.
        bindItem((RecycleViewHolder) viewHolder, i);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createItemViewHolder(viewGroup, i);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    public RecycleViewHolder createItemViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_cloud_recycle_list, viewGroup, false);
        return new RecycleViewHolder(view);
    }

    public void bindItem(@NonNull final RecycleViewHolder holder, int i) {
        // The row's context is cast to CloudRecycleActivity; bound under any other context this
        // throws ClassCastException.
        final CloudRecycleActivity activity
                = (CloudRecycleActivity) holder.itemView.getContext();
        final GetPanRecycleData.PanRecycleResponse.RecycleBean bean = items.get(i);

        // Directories get the folder icon and only the deletion time, with no size. The check
        // ignores case, and a null type falls to the file branch because equalsIgnoreCase(null) is
        // false.
        if ("DIR".equalsIgnoreCase(bean.type)) {
            holder.fileIcon.setImageResource(R.drawable.dir_file_icon);
            holder.descView.setText(
                    DateUtils.formatDate(bean.deletedTime, "yyyy/MM/dd HH:mm") + " 删除"
            );
        } else {
            // The icon is picked by fileType, ignoring case; a fileType outside these four values
            // sets no icon here.
            if ("IMAGE".equalsIgnoreCase(bean.fileType)) {
                holder.fileIcon.setImageResource(R.drawable.image_file_icon);
            } else if ("AUDIO".equalsIgnoreCase(bean.fileType)) {
                holder.fileIcon.setImageResource(R.drawable.audio_file_icon);
            } else if ("VIDEO".equalsIgnoreCase(bean.fileType)) {
                holder.fileIcon.setImageResource(R.drawable.video_file_icon);
            } else if ("UNKNOWN".equalsIgnoreCase(bean.fileType)) {
                holder.fileIcon.setImageResource(R.drawable.other_file_icon);
            }
            // The text reads as the short size, a dot separator, then the deletion time as
            // yyyy/MM/dd HH:mm followed by the word for deleted.
            holder.descView.setText(
                    FileStorage.formatSizeShort(bean.size)
                    + "・"
                    + DateUtils.formatDate(bean.deletedTime, "yyyy/MM/dd HH:mm") + " 删除"
            );
        }
        // The listener is set again on every bind, so a reused holder reports the bean it shows
        // now and not one it held before.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                activity.moreButtonClick(bean);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        holder.nameView.setText(bean.name);
    }

    public void setItems(ArrayList<GetPanRecycleData.PanRecycleResponse.RecycleBean> items) {
        // Clearing first makes this a replace, not an append. A null argument makes addAll throw
        // after the list has already been emptied.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public class RecycleViewHolder extends RecyclerView.ViewHolder {
        public ImageView fileIcon;
        public ImageView moreButton;
        public TextView nameView;
        public TextView descView;

        public RecycleViewHolder(View view) {
            super(view);
            // Views are looked up once per holder, so binding a recycled row does no further view
            // searches.
            fileIcon = (ImageView) view.findViewById(R.id.icpl_file_type);
            moreButton = (ImageView) view.findViewById(R.id.right_more_black);
            nameView = (TextView) view.findViewById(R.id.icpl_file_name);
            descView = (TextView) view.findViewById(R.id.icpl_file_desc);
        }
    }
}
