/*
 * Binds each downloaded MusicInfo to a recycled row and switches between two layouts by the public
 * editMode flag: an edit layout with a checkbox, or a playback layout with play and study icons.
 * getView reuses the ViewHolder kept in the view's tag and fills in the name, album and size. Each
 * branch then sets every icon's visibility again, so a recycled row keeps nothing from the item it
 * showed before. Playback-mode listeners are rebuilt on each bind and capture this row's item and
 * position.
 */
package com.welrovex.danke.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.audio.AudioServiceClient;

import java.util.ArrayList;

public class AudioDownloadedAdapter2 extends ItemListAdapter<MusicInfo> {

    /**
     * Read only inside getView, so changing it affects rows only when they are bound again.
     */
    public boolean editMode;

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // A null convertView means no recycled row is available, so a view is inflated and its
        // holder stored as the tag; otherwise the tag from the earlier inflation is reused and
        // findViewById is not repeated.
        ViewHolder holder = null;
        if(convertView != null){
            holder = (ViewHolder) convertView.getTag();
        }else{
            convertView = View.inflate(parent.getContext(), R.layout.audio_downloaded_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        final MusicInfo music = getItem(position);
        holder.nameText.setText(music.name);
        holder.albumNameText.setText(music.albumTitle);
        holder.sizeText.setText(FileStorage.formatSizeShort(music.size));

        // The name color is reset to dark grey here because a recycled row may still carry the
        // highlight color of a playing item.
        if(editMode){
            holder.nameText.setTextColor(Color.parseColor("#333333"));

            holder.toggleIcon.setVisibility(View.GONE);
            holder.defaultIcon.setVisibility(View.GONE);
            holder.goStudyIcon.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);

            holder.checkBox.setChecked(music.isChecked);

            // A checked row gets a flat #F8F8F9 background with no press feedback; an unchecked
            // row gets a press-state drawable built from #F8F8F9 and #FFFFFF with a corner radius
            // of 0.
            if(music.isChecked){
                holder.rootLayout.setBackgroundColor(Color.parseColor("#F8F8F9"));
            }else {
                StateListDrawable drawable = CommonUtils.createPressedStateDrawable(CommonUtils.createCornerDrawable("#F8F8F9", 0.0f),CommonUtils.createCornerDrawable("#FFFFFF", 0.0f));
                holder.rootLayout.setBackgroundDrawable(drawable);
            }

        }else {
            // Playback mode always installs the press-state drawable, replacing any flat color
            // that a checked row left on this recycled view.
            StateListDrawable drawable = CommonUtils.createPressedStateDrawable(CommonUtils.createCornerDrawable("#F8F8F9", 0.0f),CommonUtils.createCornerDrawable("#FFFFFF", 0.0f));
            holder.rootLayout.setBackgroundDrawable(drawable);

            if(music.isOnlyAudio){
                holder.goStudyIcon.setVisibility(View.GONE);
            }else {
                holder.goStudyIcon.setVisibility(View.VISIBLE);
            }
            holder.checkBox.setVisibility(View.GONE);
            // A logged-in user has the course tracked and is sent to BrowseActivity with the
            // adapter's whole item list; anyone else is sent to LoginFirstActivity.
            holder.goStudyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(UserSessionManager.getInstance().isLoggedIn()) {

                        AnalyticsTracker.trackLearnCourse(music.albumId, -1L, -1L, music.courseId, music.albumTitle);
                        BrowseActivity.audioStartBrowseActivity(parent.getContext(), music.courseId, music.albumId, music.albumTitle, music.courseTitle,
                                BrowseActivity.genSensorsContentByAlbumType(music.albumType),
                                BrowseActivity.genSensorsTypeByAlbumType(music.albumType),music.albumType,
                                (ArrayList<MusicInfo>) getItems());

                    }else {
                        Intent intent = new Intent(parent.getContext(), LoginFirstActivity.class);
                        parent.getContext().startActivity(intent);
                    }
                }
            });

            // The item matching the current audio by url and course id is shown in #FFAF0A with
            // the toggle icon, whose image reflects AudioServiceClient.isPlaying() at bind time;
            // every other row shows the default icon.
            if(CommonUtils.isCurrentAudioPlaying(music.url, music.courseId)){

                holder.nameText.setTextColor(Color.parseColor("#FFAF0A"));
                if (AudioServiceClient.isPlaying()){
                    holder.toggleIcon.setImageResource(R.drawable.audio_pause_icon);
                }else {
                    holder.toggleIcon.setImageResource(R.drawable.audio_start_icon);
                }

                holder.toggleIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Does nothing while getQueueSize() returns 0.
                        if (AudioServiceClient.getQueueSize() != 0) {
                            AudioServiceClient.togglePlayback();
                        }
                    }
                });

                holder.toggleIcon.setVisibility(View.VISIBLE);
                holder.defaultIcon.setVisibility(View.GONE);

            }else {
                holder.nameText.setTextColor(Color.parseColor("#333333"));

                holder.toggleIcon.setVisibility(View.GONE);
                holder.defaultIcon.setVisibility(View.VISIBLE);

                holder.defaultIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.trackLearnCourse(music.albumId, -1L, -1L, music.courseId, music.albumTitle);
                        // Hands the whole item list and this row's position to
                        // AudioServiceClient.playList.
                        AudioServiceClient.playList(getItems(), position);
                    }
                });
            }
        }




        return convertView;
    }

    /**
     * Looks each child view up by id once per inflated layout and keeps it for every later bind of
     * the same view.
     */
    private static class ViewHolder {
        public ImageView toggleIcon;
        public ImageView defaultIcon;
        public CheckBox checkBox;
        public TextView nameText;
        public TextView albumNameText;
        public ImageView goStudyIcon;
        public TextView sizeText;
        public LinearLayout rootLayout;

        public ViewHolder(View view) {
            toggleIcon = (ImageView) view.findViewById(R.id.adi_iv_toggle);
            defaultIcon = (ImageView) view.findViewById(R.id.adi_iv_default);
            checkBox = (CheckBox) view.findViewById(R.id.adi_cb_check);
            nameText = (TextView) view.findViewById(R.id.adi_tv_name);
            albumNameText = (TextView) view.findViewById(R.id.adi_tv_album_name);
            goStudyIcon = (ImageView) view.findViewById(R.id.adi_iv_gostudy);
            sizeText = (TextView) view.findViewById(R.id.adi_tv_audio_size);
            rootLayout = (LinearLayout) view.findViewById(R.id.adi_ll_root);
        }
    }
}
