/*
 * Lists the videos of a selection dialog, one title per row, with holders reused through the view
 * tag. Each title is colored by checking, in order, whether it is the video currently loaded in
 * the videoPlayer passed to the constructor, whether it has been marked, or neither. The lock icon
 * is hidden once when a row is inflated, and getView never shows it again.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;

/**
 * 选集的Dialog列表adapter
 */
public class VideoSelectAdapter extends ItemListAdapter<VideoDownloadInfo>{

    /**
     * The player is queried on every bind, so the highlight follows whatever video it holds when
     * the list is redrawn.
     */
    private AliDemandVideoPlayer videoPlayer;

    public VideoSelectAdapter(AliDemandVideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoSelectHolder holder;
        if(convertView != null){
            holder = (VideoSelectHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.dialog_select_common_item, null);
            holder = new VideoSelectHolder(convertView);
            // The lock icon is hidden only at inflation; since getView never changes it, recycled
            // rows keep it hidden too.
            holder.lockIcon.setVisibility(View.GONE);
            convertView.setTag(holder);
        }

        final VideoDownloadInfo videoDownloadInfo = getItem(position);
        holder.titleView.setText(videoDownloadInfo.getTitle());

        // The current-video test comes first, so a video that is both current and marked shows the
        // highlight color. Marked titles use white at 0xb3 alpha, about 179 of 255, so they look
        // dimmer than unmarked ones.
        if (CommonUtils.isSameVideo(videoPlayer, videoDownloadInfo.getVideoId(), videoDownloadInfo.getId())) {
            holder.titleView.setTextColor(Color.parseColor("#FFAF0A"));
        } else if (videoDownloadInfo.isHasMarked()) {
            holder.titleView.setTextColor(Color.parseColor("#b3FFFFFF"));
        } else {
            holder.titleView.setTextColor(Color.WHITE);
        }

        return convertView;
    }

    private static class VideoSelectHolder {
        public TextView titleView;
        public ImageView lockIcon;

        public VideoSelectHolder(View view) {
            titleView = view.findViewById(R.id.set_tv_main);
            lockIcon = view.findViewById(R.id.select_lock);
        }
    }
}
