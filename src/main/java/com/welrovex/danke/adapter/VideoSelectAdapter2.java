/*
 * Lists the lessons of an audio or video course in a selection dialog and colors each title by its
 * state. The player passed to the constructor is used to find the lesson now playing.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetVideoAudioDetailData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;

public class VideoSelectAdapter2 extends ItemListAdapter<GetVideoAudioDetailData.AudioVideoCourse> {
    private AliDemandVideoPlayer player;

    public VideoSelectAdapter2(AliDemandVideoPlayer player) {
        this.player = player;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoSelectHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.dialog_select_common_item, null);
            holder = new VideoSelectHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (VideoSelectHolder) convertView.getTag();
        }
        // Every branch sets both the lock icon's visibility and the text color, so a recycled row
        // carries over neither.
        GetVideoAudioDetailData.AudioVideoCourse info = getItem(position);
        holder.titleView.setText(info.title);
        // Title color follows a fixed priority. A locked lesson shows the lock icon and white text
        // whatever else holds. Otherwise, the lesson that CommonUtils.isSameVideo matches against
        // the player by videoId and id is #FFAF0A. A lesson with hasMarked set is white at 0xb3
        // alpha, about 70 percent opacity, and any other lesson is plain white.
        if (info.isLocked) {
            holder.lockIcon.setVisibility(View.VISIBLE);
            holder.titleView.setTextColor(Color.WHITE);
        } else {
            holder.lockIcon.setVisibility(View.GONE);
            if (CommonUtils.isSameVideo(player, info.videoId, info.id)) {
                holder.titleView.setTextColor(Color.parseColor("#FFAF0A"));
            } else {
                if (info.hasMarked) {
                    holder.titleView.setTextColor(Color.parseColor("#b3FFFFFF"));
                } else {
                    holder.titleView.setTextColor(Color.WHITE);
                }
            }
        }
        return convertView;
    }

    private static class VideoSelectHolder {
        public TextView titleView;
        public ImageView lockIcon;

        public VideoSelectHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.set_tv_main);
            lockIcon = (ImageView) view.findViewById(R.id.select_lock);
        }
    }
}
