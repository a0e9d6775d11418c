/*
 * Shows a queue of spoken-practice sentences in which item 0 is the sentence in play and later
 * items are greyed and masked. nextVoice removes the head and counts it in currentPosition.
 * currentPosition plus the adapter position therefore gives a sentence's index in the full list.
 * That index's parity decides, per type, whether the row shows the teacher avatar on the left or
 * the learner avatar on the right. As a media progress listener, the adapter scales playback
 * progress and redraws only item 0. Item 0's wheel is shown while the player's current path
 * matches that item's URL.
 */
package com.welrovex.jdxkcompoents.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.RoundImageView;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.bean.SpokenVoice;
import com.welrovex.jdxkcompoents.imageloader.ImageManager;
import com.welrovex.jdxkcompoents.utils.BitmapUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.ProgressWheel;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;

public class SpokenEvaluateRecyclerAdapter extends RecyclerView.Adapter<SpokenEvaluateRecyclerAdapter.SpokenViewHolder> implements CompoentMediaManager.OnProgressUpdataListener {
    private Context mContext;
    private ArrayList<SpokenVoice> voices;
    private Course course;
    private String mAvatar;
    private int type;// 0-->not choose 1-->teacher first 2-->student first
    /**
     * rightAvatarPadding is the screen width less 80dp and 40dp. Used as left padding on the
     * avatar frame, it pushes the avatar toward the right edge for learner turns.
     */
    private int avatarWidth,rightAvatarPadding;
    /**
     * Number of sentences removed by nextVoice since the last setVoices, which equals the
     * full-list index of the current head.
     */
    private int currentPosition = 0;
    /**
     * Last progress value after scaling in onProgressUpdate; it is drawn only on item 0.
     */
    private int progress;

    public SpokenEvaluateRecyclerAdapter(Context mContext,int type, Course course) {
        this.mContext = mContext;
        this.type = type;
        this.voices = new ArrayList<>();
        this.course = course;
        this.avatarWidth = Util.dip2px(30);
        this.rightAvatarPadding = Util.getScreenWidthAndSizeInPx()[0] - Util.dip2px(80) - Util.dip2px(40);
        this.mAvatar = "";
    }

    @Override
    public SpokenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SpokenViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_spoken_evaluate_recycler,parent,false));
    }

    @Override
    public void onBindViewHolder(SpokenViewHolder holder, int position) {
        SpokenVoice voice = voices.get(position);

        holder.content.setText(voice.getText());
        holder.tip.setText(voice.getTip());
        if (voice.getTip() != null && voice.getTip().length() > 0){
            holder.tip.setVisibility(View.VISIBLE);
        }else {
            holder.tip.setVisibility(View.GONE);
        }

        // Only the head is shown in black with its avatar unmasked; every other row is grey and
        // masked. Both branches set all three properties so recycled holders are reset.
        if (position == 0){
            holder.avatarMask.setVisibility(View.GONE);
            holder.content.setTextColor(Color.BLACK);
            holder.tip.setTextColor(Color.BLACK);
        }else {
            holder.avatarMask.setVisibility(View.VISIBLE);
            holder.content.setTextColor(Color.parseColor("#D7D7D7"));
            holder.tip.setTextColor(Color.parseColor("#D7D7D7"));
        }
        // Parity is taken on the full-list index, not the adapter position, so turns stay fixed as
        // heads are removed. For example, with type 1, currentPosition 3 and position 1, c is 4,
        // which is even, so the row takes the teacher layout.
        int c = currentPosition + position;
        // Type 0 hides the avatar frame and left-aligns everything. The two later branches match
        // only types 1 and 2, so any other type leaves a recycled row as it was.
        if (type == 0){
            holder.avatarFrame.setVisibility(View.GONE);
            holder.avatarFrame.setPadding(0, 0, 0,0);
            holder.root.setGravity(Gravity.LEFT);
            holder.content.setGravity(Gravity.LEFT);
            holder.tip.setGravity(Gravity.LEFT);
        }else if ((type == 1 && c % 2 == 0) || (type == 2 && c % 2 != 0)) {
            holder.avatarFrame.setVisibility(View.VISIBLE);
            holder.avatarFrame.setPadding(0, 0, 0,0);
            holder.root.setGravity(Gravity.LEFT);
            holder.content.setGravity(Gravity.LEFT);
            holder.tip.setGravity(Gravity.LEFT);

            try {
                ImageManager.getInstance().fetchImage(holder.avatar, BitmapUtils.formatImageUrl(course.teacherAvatar, avatarWidth),avatarWidth,R.drawable.avatar_default,false);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }else if ((type == 1 && c % 2 != 0) || (type == 2 && c % 2 == 0)){
            holder.avatarFrame.setVisibility(View.VISIBLE);
            holder.avatarFrame.setPadding(rightAvatarPadding,0,0,0);
            holder.content.setGravity(Gravity.RIGHT);
            holder.tip.setGravity(Gravity.RIGHT);

            try {
                ImageManager.getInstance().fetchImage(holder.avatar,mAvatar,avatarWidth,R.drawable.avatar_default,false);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        // The wheel appears only on the head, and only while the player is playing that sentence's
        // URL. Every other bind hides it with INVISIBLE, which keeps its layout space.
        if (position == 0 && CompoentMediaManager.getInstance().isPlaying() && CompoentMediaManager.getInstance().getCurrentPath().equals(voice.getUrl())){
            holder.progressWheel.setVisibility(View.VISIBLE);
            holder.progressWheel.setProgress(progress);
        }else {
            holder.progressWheel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return voices.size();
    }

    /**
     * Copies the given list into the adapter's own list, restarts the full-list count at zero and
     * redraws everything.
     */
    public void setVoices(ArrayList<SpokenVoice> voices){
        currentPosition = 0;
        this.voices.clear();
        this.voices.addAll(voices);
        notifyDataSetChanged();
    }

    /**
     * Returns whether a sentence remains after the step. With two sentences, the first call leaves
     * one and returns true, and the second leaves none and returns false. On an empty list nothing
     * changes and false is returned. notifyItemChanged(0) after the removal rebinds the new head
     * so it switches to black text and an unmasked avatar.
     */
    public boolean nextVoice(){
        boolean can = true;
        if (voices.size() > 0){
            currentPosition ++;
            voices.remove(0);
            notifyItemRemoved(0);
            notifyItemChanged(0);
        }
        if (voices.size() <= 0){
            can = false;
        }
        return can;
    }

    /**
     * Returns the head, or null once the queue is empty.
     */
    public SpokenVoice getCurrentVoice(){
        SpokenVoice voice = null;
        if (voices.size() > 0){
            voice = voices.get(0);
        }
        return voice;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Of the player callbacks, only progress updates change this adapter's display.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onError() {
    }

    /**
     * Scales progress by 0.36, so 500 becomes 180, then redraws only the head. The second
     * parameter shadows the field of the same name and leaves that field untouched.
     */
    @Override
    public void onProgressUpdate(int progress, long currentPosition) {
        this.progress = (int) (3.6f * progress / 10f);
        notifyItemChanged(0);
    }

    @Override
    public void onCompletion() {
    }

    @Override
    public void onSucess() {

    }

    public void setType(int type) {
        this.type = type;
    }

    public class SpokenViewHolder extends RecyclerView.ViewHolder{
        private RoundImageView avatar;
        private FrameLayout avatarFrame;
        private View avatarMask;
        private TextView content;
        private TextView tip;
        private LinearLayout root;
        private ProgressWheel progressWheel;
        public SpokenViewHolder(View itemView) {
            super(itemView);
            avatar = (RoundImageView) itemView.findViewById(R.id.image_avatar);
            content = (TextView) itemView.findViewById(R.id.text_content);
            tip = (TextView) itemView.findViewById(R.id.text_tip);
            root = (LinearLayout) itemView.findViewById(R.id.root);
            avatarFrame = (FrameLayout) itemView.findViewById(R.id.frame_avatar);
            avatarMask = itemView.findViewById(R.id.mask_avatar);
            progressWheel = (ProgressWheel) itemView.findViewById(R.id.progress);
        }
    }
}
