/*
 * Shows a scored ranking with a play button per row. Tapping a button plays that row's recordings
 * one after another through the shared media manager, with this adapter as the listener. playPos
 * and playIndex are shared by every row's click listener and by the player callbacks. A click sets
 * them and starts the first recording, and each onStop advances playIndex and starts the next.
 * When the row has no recordings left, both return to -1. Rows read playPos on bind to show a stop
 * icon on the playing row and a start icon elsewhere.
 */
package com.welrovex.jdxkcompoents.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.RoundImageView;
import com.welrovex.jdxkcompoents.bean.SpokenRankItemBean;
import com.welrovex.jdxkcompoents.bean.SpokenVoice;
import com.welrovex.jdxkcompoents.imageloader.ImageManager;
import com.welrovex.jdxkcompoents.utils.BitmapUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.CircleDrawable;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class SpokenEvaluateReportRankListAdapter extends BaseAdapter implements CompoentMediaManager.OnProgressUpdataListener {
    private Context mContext;
    private SpokenRankItemBean[] items;
    /**
     * Row whose recordings are playing, or -1 when none; playIndex is the recording within that
     * row, and is -1 when idle.
     */
    private int playPos = -1;
    private int playIndex = -1;

    public SpokenEvaluateReportRankListAdapter(Context context, SpokenRankItemBean[] items) {
        mContext = context;
        // The array is held as passed, not copied, so changes the caller makes to its entries show
        // on the next redraw.
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.length;
    }

    @Override
    public Object getItem(int position) {
        return this.items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_spoken_report_rank_list,null);
            holder.position = (TextView) convertView.findViewById(R.id.tv_position);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.score = (TextView) convertView.findViewById(R.id.tv_score);
            holder.avatar = (RoundImageView) convertView.findViewById(R.id.image_avatar);
            holder.playState = (ImageView) convertView.findViewById(R.id.image_play_state);
            // The listener is attached once per inflated view and reads holder.index, which every
            // bind rewrites. A recycled button therefore acts on the row it currently shows.
            holder.playState.setOnClickListener(holder.onClickListener);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.index = position;


        SpokenRankItemBean item = items[position];
        //setTextColor
        if (position >= 0 && position < 3) {
            holder.position.setTextColor(Color.parseColor("#FF0000"));
            holder.position.getPaint().setFakeBoldText(true);
        } else {
            holder.position.setTextColor(Color.parseColor("#F5A623"));
            holder.position.getPaint().setFakeBoldText(false);
        }
        //set position number
        holder.position.setText(""+ (position + 1));
        holder.name.setText(item.nick);
        holder.score.setText(""+item.score);
        try {
            ImageManager.getInstance().fetchImage(holder.avatar, BitmapUtils.formatImageUrl(item.avatar, Util.dip2px(40)),Util.dip2px(40),R.drawable.avatar_default,false);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        holder.playState.setBackgroundDrawable(new CircleDrawable(Color.parseColor("#00CC00")));

        // The icon follows playPos alone, so a change to playPos shows only after a redraw.
        if (playPos == position) {
            holder.playState.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.icon_spoken_stop_voice));
        } else {
            holder.playState.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.icon_spoken_start_voice));
        }
        return convertView;
    }

    private class ViewHolder{
        public TextView name;
        public TextView score;
        public RoundImageView avatar;
        public TextView position;
        public ImageView playState;
        public int index;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // A tap on the playing row clears both indices and stops the player. A tap on any
                // other row stops the player, takes over playPos from index 0, and starts that
                // row's first recording before redrawing.
                if (playPos == index) {//stop
                    playPos = -1;
                    playIndex = -1;
                    CompoentMediaManager.getInstance().stop();
                }
                else {//start new
                    CompoentMediaManager.getInstance().stop();
                    playPos = index;
                    playIndex = 0;
                    playItemAudio();
                    notifyDataSetChanged();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };
    }

    /**
     * Starts playback only when playPos and playIndex both fall inside their arrays and the row
     * has recordings. Otherwise nothing is played and the indices stay as they are.
     */
    private void playItemAudio() {
        if (playPos >= 0 && playPos < items.length) {
            SpokenVoice[] voices = items[playPos].voices;
            if (voices != null && voices.length > 0 && playIndex >= 0 && playIndex < voices.length) {
                CompoentMediaManager.getInstance().start(voices[playIndex].getUrl(), this, 2);
            }
        }
    }

    /**
     * Redraws when playback begins so the icons follow the player.
     */
    @Override
    public void onStart() {
        notifyDataSetChanged();
    }

    /**
     * Chains the recordings. With three recordings, playIndex goes 0, 1, 2 across the first two
     * stops. The third stop pushes it to 3, which is out of range, so both indices reset to -1 and
     * the list redraws. A row with no recordings, or an out-of-range playPos, resets at once.
     */
    @Override
    public void onStop() {
        if (playPos >= 0 && playPos < items.length) {
            SpokenVoice[] voices = items[playPos].voices;
            if (voices != null && voices.length > 0) {
                playIndex++;
                if (playIndex >= 0 && playIndex < voices.length) {
                    CompoentMediaManager.getInstance().start(voices[playIndex].getUrl(), this, 2);
                } else {
                    playPos = -1;
                    playIndex = -1;
                    notifyDataSetChanged();
                }
            } else {
                playPos = -1;
                playIndex = -1;
                notifyDataSetChanged();
            }
        } else {
            playPos = -1;
            playIndex = -1;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onError() {

    }

    @Override
    public void onProgressUpdate(int value, long totalTime) {

    }

    @Override
    public void onCompletion() {

    }

    @Override
    public void onSucess() {

    }

    /**
     * Moves the stop icon to the given row and redraws, without starting or stopping audio and
     * without touching playIndex.
     */
    public void setPlayPos(int pos) {
        this.playPos = pos;
        notifyDataSetChanged();
    }
}
