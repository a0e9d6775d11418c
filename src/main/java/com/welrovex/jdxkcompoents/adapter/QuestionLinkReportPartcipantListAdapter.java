/*
 * Shows a ranking of link-quiz participants in the order given, one row per participant with a
 * one-based rank, nickname, elapsed time and avatar. Rows are recycled through a ViewHolder tag,
 * so every bind resets the colour and bold state. formatTime turns millisecond durations into
 * seconds with two decimals.
 */
package com.welrovex.jdxkcompoents.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.RoundImageView;
import com.welrovex.jdxkcompoents.imageloader.ImageManager;
import com.welrovex.jdxkcompoents.net.data.PostLinkQuestionAnswerData.QuestionLinkPartcipant;
import com.welrovex.jdxkcompoents.utils.BitmapUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class QuestionLinkReportPartcipantListAdapter extends BaseAdapter {
    private Context context;
    private QuestionLinkPartcipant[] partcipants;

    public QuestionLinkReportPartcipantListAdapter(Context context, QuestionLinkPartcipant[] partcipants) {
        this.context = context;
        // Shallow copy of the array; row order follows it and is never sorted here.
        this.partcipants = partcipants.clone();
    }

    @Override
    public int getCount() {
        return partcipants.length;
    }

    @Override
    public Object getItem(int position) {
        return this.partcipants[position];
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_question_link_report_partcipant,null);
            holder.pos = (TextView) convertView.findViewById(R.id.text_pos);
            holder.nick = (TextView) convertView.findViewById(R.id.text_nick);
            holder.time = (TextView) convertView.findViewById(R.id.text_time_cost);
            holder.avatar = (RoundImageView) convertView.findViewById(R.id.image_avatar);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        QuestionLinkPartcipant partcipant = partcipants[position];
        holder.pos.setText(""+(position + 1));
        // Positions 0 to 2 are the first three ranks, shown red and bold. The else branch must
        // reset both properties because a recycled row may previously have been a top-three row.
        if (position <= 2){
            holder.pos.setTextColor(Color.parseColor("#FF0000"));
            holder.pos.getPaint().setFakeBoldText(true);
        }else {
            holder.pos.setTextColor(Color.parseColor("#F5A623"));
            holder.pos.getPaint().setFakeBoldText(false);
        }
        holder.nick.setText(partcipant.nick);
        holder.time.setText(formatTime(partcipant.duration));
        
        // A failing image request is printed and swallowed, so the row is still returned with its
        // text filled.
        try {
            ImageManager.getInstance().fetchImage(holder.avatar, BitmapUtils.formatImageUrl(partcipant.avatar, Util.dip2px(40)),Util.dip2px(40),R.drawable.avatar_default,false);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return convertView;
    }
    
    /**
     * Seconds come from integer division, and hundredths from the remainder divided by 10, padded
     * to two digits. So 12345 gives 12.34'', 12050 gives 12.05'', and both 12000 and 12009 give
     * 12.00''.
     */
    private String formatTime(long durationMs){
        long ms = durationMs / 1000;
        long milms = (durationMs % 1000) / 10;
        String timeString = "";
        if (milms >= 10){
            timeString = ms + "." + milms + "''";
        }else if (milms > 0){
            timeString = ms + ".0" + milms + "''";
        }else {
            timeString = ms + ".00''";
        }
        return timeString;
    }
    
    private class ViewHolder{
        public TextView time;
        public RoundImageView avatar;
        public TextView pos;
        public TextView nick;
    }
}
