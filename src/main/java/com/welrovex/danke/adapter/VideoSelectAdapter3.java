/*
 * Shows the episode picker rows for a video, each with a title and a lock icon. Rows are playable
 * when the adapter is in freeMode or the episode is marked free. Among playable rows, the episode
 * the player currently holds is orange, watched ones are translucent white and the rest are white.
 * Locked rows show the lock and always use plain white.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;

public class VideoSelectAdapter3 extends ItemListAdapter<GetVideoDetailData.VideoDetail.ListBean> {
    /**
     * When true, every episode is treated as unlocked, whatever its own free flag says.
     */
    private boolean freeMode;
    /**
     * Compared against each row with CommonUtils.isSameVideo, using the row's videoId and id, to
     * find the current episode.
     */
    private AliDemandVideoPlayer player;

    public VideoSelectAdapter3(boolean freeMode, AliDemandVideoPlayer player) {
        this.freeMode = freeMode;
        this.player = player;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoSelectViewHolder mViewHolder = null;
        if (convertView != null) {
            mViewHolder = (VideoSelectViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.dialog_select_common_item, null);
            mViewHolder = new VideoSelectViewHolder(convertView);
            convertView.setTag(mViewHolder);
        }

        final GetVideoDetailData.VideoDetail.ListBean videoBean = getItem(position);
        mViewHolder.title.setText(videoBean.title);

        // The lock is hidden if either freeMode or the episode's own free flag allows play.
        if (freeMode || videoBean.isFreeIndex) {
            mViewHolder.lockIcon.setVisibility(View.GONE);
            if (CommonUtils.isSameVideo(player, videoBean.videoId, videoBean.id)) {
                mViewHolder.title.setTextColor(Color.parseColor("#FFAF0A"));
            } else {
                // Watched episodes are dimmed with a translucent white so they stand apart from
                // unwatched ones.
                if (videoBean.hasMarked) {
                    mViewHolder.title.setTextColor(Color.parseColor("#b3FFFFFF"));
                } else {
                    mViewHolder.title.setTextColor(Color.WHITE);
                }
            }
        } else {
            // A locked row is never highlighted, even if the player holds that episode.
            mViewHolder.lockIcon.setVisibility(View.VISIBLE);
            mViewHolder.title.setTextColor(Color.WHITE);
        }
        return convertView;
    }

    private static class VideoSelectViewHolder {
        public TextView title;
        public ImageView lockIcon;

        public VideoSelectViewHolder(View convertView) {
            title = (TextView) convertView.findViewById(R.id.set_tv_main);
            lockIcon = (ImageView) convertView.findViewById(R.id.select_lock);
        }
    }

}
