/*
 * Binds a list of spoken-answer evaluations into rows that show a score, the sentence text
 * coloured word by word, and two play buttons: one for the demonstration audio and one for the
 * learner's own recording. The adapter registers itself as the progress listener of the shared
 * CompoentMediaManager singleton. playItemRecord stores which row and which source is playing, and
 * getView redraws that row's icons and progress wheel from playPos, progress and the manager's
 * current path. Because lastExpanPosition is a single index, getView expands at most one row, and
 * expand and collapse animate the height of that row's detail panel. replay starts continuous
 * playback from row 0, and onStop moves on to the next row until the list ends.
 */
package com.welrovex.jdxkcompoents.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.SpokenVoice;
import com.welrovex.jdxkcompoents.utils.FileUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.utils.iflytek.bean.Sentence;
import com.welrovex.jdxkcompoents.utils.iflytek.bean.Word;
import com.welrovex.jdxkcompoents.widget.CircleDrawable;
import com.welrovex.jdxkcompoents.widget.ProgressWheel;

import java.io.File;
import java.util.ArrayList;

public class SpokenReportListAdapter extends BaseAdapter implements CompoentMediaManager.OnProgressUpdataListener{
    private Context mContext;
    private ArrayList<SpokenVoice> voices;
    private long courseId;
    private long questionId;
    private CircleDrawable blue;
    private CircleDrawable green;
    /**
     * Index of the row whose detail panel getView draws open; -1 means none is open.
     */
    private int lastExpanPosition = -1;
    /**
     * Holder that expand last opened, so the next expand can collapse it first. Holders are
     * recycled, so this may now be bound to a different position.
     */
    private ViewHolder lastExpandItem = null;
    /**
     * Row whose audio is playing; -1 when nothing plays. During continuous play, onStop increments
     * it to step through the list.
     */
    private int playPos = -1;
    private boolean continuityPlay = false;
    /**
     * Wheel of the row currently playing, so progress callbacks can update it without a rebind; it
     * is null when that row has no bound view.
     */
    private ProgressWheel progressWheel;
    /**
     * Last scaled progress value, reset to 0 whenever playback starts or stops.
     */
    private int progress;
    /**
     * Source passed to the manager by the last playItemRecord call, compared with getDataSource so
     * progress is drawn only for that source.
     */
    private String url;

    public SpokenReportListAdapter(Context context, long courseId,long questionId){
        this.courseId = courseId;
        this.questionId = questionId;
        mContext = context;
        voices = new ArrayList<>();
        blue = new CircleDrawable(Color.parseColor("#FFBF3B"));
        green = new CircleDrawable(Color.parseColor("#00CC00"));
    }

    @Override
    public int getCount() {
        return voices.size();
    }

    @Override
    public Object getItem(int position) {
        return voices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_spoken_report_list, null);
            holder = new ViewHolder();
            holder.score = (TextView) convertView.findViewById(R.id.tv_score);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.demonstrationBg = (ImageView) convertView.findViewById(R.id.bg_demonstration);
            holder.demonstrationPlayingBg = (ImageView) convertView.findViewById(R.id.bg_demonstration_playing);
            holder.demonstrationState = (ImageView) convertView.findViewById(R.id.state_demonstration);
            holder.demonstrationProgress = (ProgressWheel) convertView.findViewById(R.id.progress_demonstration);
            holder.mineBg = (ImageView) convertView.findViewById(R.id.bg_mine);
            holder.minePlayingBg = (ImageView) convertView.findViewById(R.id.bg_mine_playing);
            holder.mineState = (ImageView) convertView.findViewById(R.id.state_mine);
            holder.mineProgress = (ProgressWheel) convertView.findViewById(R.id.progress_mine);
            holder.detailLinear = (LinearLayout) convertView.findViewById(R.id.linear_detail);
            holder.root = (LinearLayout) convertView.findViewById(R.id.root);
            holder.demonstrationBg.setBackgroundDrawable(blue);
            holder.mineBg.setBackgroundDrawable(green);
            holder.mineState.setOnClickListener(holder.onClickListener);
            holder.demonstrationState.setOnClickListener(holder.onClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Expansion comes from lastExpanPosition, not from the recycled holder, so a reused view
        // never keeps another row's open state.
        holder.expand = lastExpanPosition == position;

        if (holder.expand) {
            holder.detailLinear.setVisibility(View.VISIBLE);
            holder.detailLinear.getLayoutParams().height = Util.dip2px(80);
            holder.root.setBackgroundColor(Color.WHITE);
        } else {
            holder.detailLinear.getLayoutParams().height = 0;
            holder.root.setBackgroundColor(Color.parseColor("#F5F5F5"));
        }
        // The shared click listener reads holder.position, so it must be refreshed on every bind,
        // not only when the view is inflated.
        holder.position = position;
        convertView.setOnClickListener(holder.onClickListener);
        SpokenVoice voice = voices.get(position);
        if (voice.getEvaluateResult() != null){
            // The score is total_score times 20, truncated to an int; for example, 4.5 becomes 90.
            holder.score.setText("评分：" + (int)(voice.getEvaluateResult().total_score * 20));
            holder.content.setText(getResultWithSpannable(voice.getEvaluateResult().sentences,voice.getText()));
        }
        // A playing row is always drawn expanded. It shows the demonstration as playing when the
        // manager's current path equals the item's demonstration URL; otherwise it assumes the
        // learner's recording is the one playing.
        if (playPos == position){
            holder.detailLinear.setVisibility(View.VISIBLE);
            holder.detailLinear.getLayoutParams().height = Util.dip2px(80);
            String s = CompoentMediaManager.getInstance().getCurrentPath();
            if (voice.getUrl().equals(s)){
                holder.mineBg.setVisibility(View.VISIBLE);
                holder.mineState.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_spoken_start_voice));
                holder.mineState.setPadding(Util.dip2px(15), Util.dip2px(15), Util.dip2px(15),Util.dip2px(15));
                holder.mineProgress.setVisibility(View.INVISIBLE);

                holder.demonstrationBg.setVisibility(View.GONE);
                holder.demonstrationState.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_spoken_stop_voice));
                holder.demonstrationState.setPadding(Util.dip2px(17), Util.dip2px(17), Util.dip2px(17),Util.dip2px(17));
                holder.demonstrationProgress.setVisibility(View.VISIBLE);
                holder.demonstrationProgress.setProgress((int)(progress * 3.6f));
                // Keep a reference to this wheel so onProgressUpdate can advance it directly.
                progressWheel = holder.demonstrationProgress;
                progressWheel.setProgress(progress);
            }else {
                holder.demonstrationBg.setVisibility(View.VISIBLE);
                holder.demonstrationState.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_spoken_start_voice));
                holder.demonstrationState.setPadding(Util.dip2px(15), Util.dip2px(15), Util.dip2px(15),Util.dip2px(15));
                holder.demonstrationProgress.setVisibility(View.INVISIBLE);

                holder.mineBg.setVisibility(View.GONE);
                holder.mineState.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_spoken_stop_voice));
                holder.mineState.setPadding(Util.dip2px(17), Util.dip2px(17), Util.dip2px(17),Util.dip2px(17));
                holder.mineProgress.setVisibility(View.VISIBLE);
                holder.mineProgress.setProgress((int)(progress * 3.6f));
                progressWheel = holder.mineProgress;
                progressWheel.setProgress(progress);
            }
        }else {
            // This recycled holder no longer shows the playing row, so drop the tracked wheel if
            // it is this holder's mine wheel. Otherwise updates would land on a row showing
            // another item.
            if (progressWheel == holder.mineProgress){
                progressWheel = null;
            }
            holder.mineBg.setVisibility(View.VISIBLE);
            holder.mineState.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_spoken_start_voice));
            holder.mineState.setPadding(Util.dip2px(15), Util.dip2px(15), Util.dip2px(15),Util.dip2px(15));
            holder.mineProgress.setVisibility(View.INVISIBLE);

            holder.demonstrationBg.setVisibility(View.VISIBLE);
            holder.demonstrationState.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_spoken_start_voice));
            holder.demonstrationState.setPadding(Util.dip2px(15), Util.dip2px(15), Util.dip2px(15),Util.dip2px(15));
            holder.demonstrationProgress.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
    /**
     * Copies the given items into the adapter's own list, replacing the old ones, and then
     * redraws.
     */
    public void setVoices(ArrayList<SpokenVoice> voices){
        this.voices.clear();
        this.voices.addAll(voices);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView score;
        TextView content;
        //示范
        ImageView demonstrationBg;
        ImageView demonstrationPlayingBg;
        ImageView demonstrationState;
        ProgressWheel demonstrationProgress;
        //我的
        ImageView mineBg;
        ImageView minePlayingBg;
        ImageView mineState;
        ProgressWheel mineProgress;

        LinearLayout detailLinear;
        LinearLayout root;
        private int position;
        private boolean expand = false;
        /**
         * A single listener serves the row root and both play buttons of this holder, branching on
         * the clicked view's id.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.root) {
                    if (expand) {
                        collapse(ViewHolder.this);
                    } else {
                        expand(ViewHolder.this, position);
                    }
                }else if (view.getId() == R.id.state_demonstration){
                    // Any manual play or stop ends continuous playback, so onStop will not move on
                    // to the next row.
                    continuityPlay = false;
                    // A tap on the button of the demonstration that is already playing stops it
                    // after rewinding to 0. A tap on any other row plays that row's demonstration
                    // (type 0).
                    if (playPos == position
                            && CompoentMediaManager.getInstance().getCurrentPath().equals(voices.get(position).getUrl())){
                        CompoentMediaManager.getInstance().seekTo(0);
                        CompoentMediaManager.getInstance().stop();
                    }else {
                        demonstrationProgress.setProgress(0);
                        playItemRecord(position,0);
                    }
                }else if (view.getId() == R.id.state_mine){
                    continuityPlay = false;
                    SpokenVoice voice = voices.get(position);
                    String localPath = getSpokenVoicePath(voice.getUrl());
                    String str = CompoentMediaManager.getInstance().getCurrentPath();
                    // The learner's audio may have been started from the local cached file or from
                    // the remote record URL, so either path counts as the one playing.
                    if (playPos == position && (str.equals(localPath) || str.equals(voice.getRecordUrl()))){
                        CompoentMediaManager.getInstance().seekTo(0);
                        CompoentMediaManager.getInstance().stop();
                    }else {
                        mineProgress.setProgress(0);
                        playItemRecord(position,1);
                    }
                }
            }
        };
    }

    /**
     * Keeps at most one row open by collapsing the previously opened holder first. If that holder
     * is the one tapped, the method returns after collapsing, so the tap acts as a toggle.
     */
    public void  expand(final ViewHolder v, int listPosition) {
        if (lastExpandItem != null && lastExpandItem.expand) {
            collapse(lastExpandItem);
            if (lastExpandItem == v) {
                return;
            }
        }
        v.root.setBackgroundColor(Color.WHITE);
        lastExpandItem = v;
        lastExpanPosition = listPosition;
        final int mExpandHeight = Util.dip2px(80);
        // The panel starts at height 0 and is made visible; the animation then grows it to 80dp.
        v.detailLinear.measure( LinearLayout.LayoutParams.MATCH_PARENT, mExpandHeight);
        v.detailLinear.getLayoutParams().height = 0;
        v.detailLinear.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows linearly with the interpolated time. For example, at 0.5 the panel
                // is half of 80dp tall.
                v.detailLinear.getLayoutParams().height = (int) (mExpandHeight * interpolatedTime);
                v.detailLinear.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the 50ms animation, a rebind lets getView set the final height from
                // lastExpanPosition.
                notifyDataSetChanged();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        a.setDuration(50);
        v.detailLinear.clearAnimation();
        v.detailLinear.startAnimation(a);
        v.expand = true;
    }

    public void collapse(final ViewHolder v) {
        v.root.setBackgroundColor(Color.parseColor("#F5F5F5"));
        // Clearing the index first means any rebind during or after the animation draws this row
        // closed.
        lastExpanPosition = -1;
        // The panel shrinks from its current measured height to 0; it stays VISIBLE with zero
        // height rather than being hidden.
        final int initialHeight = v.detailLinear.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.detailLinear.getLayoutParams().height = initialHeight
                        - (int) (initialHeight * interpolatedTime);
                v.detailLinear.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(50);
        v.detailLinear.startAnimation(a);
        v.expand = false;

    }
    /**
     * Spans are set on a builder holding the original text, while matching is done on a
     * lower-cased copy. Span offsets line up because both strings have the same characters at each
     * index.
     */
    private SpannableStringBuilder getResultWithSpannable(ArrayList<Sentence> sentencelist, String sentence){
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(sentence);
        sentence = sentence.toLowerCase();
        int last = 0;
        for (int i = 0; i < sentencelist.size(); i++){
            ArrayList<Word> wordlist = sentencelist.get(i).words;
            if (wordlist != null){
                for (int index = 0; index < wordlist.size(); index++){
                    Word word = wordlist.get(index);
                    if (word != null && word.content != null){
                        if (sentence.contains(word.content)){
                            // The search starts at the end of the previous match, so repeated
                            // words colour successive occurrences. For "see you see" with words
                            // "see", "you", "see", the matches start at 0, 4 and 8.
                            int start = sentence.indexOf(word.content,last);
                            String color = "";
                            // A score above 4 gives black, below 2 gives red, and anything from 2
                            // to 4 gives amber. For example, 4 is amber and 4.5 is black.
                            if (word.total_score > 4){
                                color = "#000000";
                            }else if (word.total_score < 2){
                                color = "#FF7A75";
                            }else {
                                color = "#FFB800";
                            }
                            last = start + word.content.length();
                            // setSpan runs inside a try block, so an exception from one word is
                            // printed and the remaining words are still coloured.
                            try {
                                ssb.setSpan(new ForegroundColorSpan(Color.parseColor(color)), start, start + word.content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }
        }
        return ssb;
    }
    /**
     * Toggles continuous playback and returns the new state. Turning it on stops any current audio
     * and plays row 0's own recording (type 1); turning it off stops playback and clears playPos.
     */
    public boolean replay(){
        if (continuityPlay) {
            continuityPlay = false;
            CompoentMediaManager.getInstance().stop();
            playPos = -1;
        } else {
            continuityPlay = true;
            CompoentMediaManager.getInstance().stop();
            playPos = 0;
            playItemRecord(playPos,1);
        }
        return continuityPlay;
    }

    /**
     * Type 0 plays the demonstration URL. Any other type plays the learner's audio, preferring the
     * cached local file and otherwise the record URL. Positions outside the list are ignored.
     */
    private void playItemRecord(int position, int type) {
        if (position >= 0 && position < voices.size()) {
            SpokenVoice voice = voices.get(position);
            // Setting lastExpanPosition and playPos before the rebind makes getView draw this row
            // expanded and in its playing state.
            lastExpanPosition = position;
            playPos = position;
            progress = 0;
            notifyDataSetChanged();
            url = "";
            // The adapter registers itself as progress listener on each play, so it receives
            // progress callbacks even after other code has registered another listener.
            CompoentMediaManager.getInstance().setmOnProgressUpdataListener(this);
            if (type == 0){
                url = voice.getUrl();
                CompoentMediaManager.getInstance().start(voice.getUrl(),this,2);
            }else {
                String localPath = getSpokenVoicePath(voice.getUrl());
                if (localPath != null && new File(localPath).exists()){
                    url = localPath;
                    CompoentMediaManager.getInstance().start(localPath,this,1);
                }else if (voice.getRecordUrl() != null){
                    url = voice.getRecordUrl();
                    CompoentMediaManager.getInstance().start(voice.getRecordUrl(),this,2);
                }
            }
        }
    }

    @Override
    public void onSucess() {

    }

    @Override
    public void onStart() {
        progress = 0;
        // progressWheel is null when the playing row is not bound, and then only the rebind runs.
        if (progressWheel != null) {
            progressWheel.setProgress(progress);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onError() {

    }

    @Override
    public void onCompletion() {

    }

    @Override
    public void onProgressUpdate(int progressFlag, long roundSize) {
        // Integer division by 10, then scaled by 3.6 for the wheel. For example, a progressFlag of
        // 500 gives progress 50 and a wheel value of 180.
        progress = progressFlag/10;
        if (progressWheel != null) {
            // If the manager is now playing a different source than the one this adapter started,
            // the wheel is reset instead of advanced.
            if (CompoentMediaManager.getInstance().getDataSource().equals(url)) {
                progressWheel.setProgress((int) (progress * 3.6f));
            } else {
                progress = 0;
                progressWheel.setProgress(progress);
            }
        }
    }

    @Override
    public void onStop() {
        // In continuous mode, each finished item starts the next row's own recording. Once playPos
        // passes the last row, the mode turns off and playPos goes back to -1.
        if (continuityPlay) {
            playPos++;
            if (playPos >= 0 && playPos < voices.size()){
                playItemRecord(playPos,1);
            }else {
                continuityPlay = false;
                playPos = -1;
            }
        } else {
            playPos = -1;
        }
        progress = 0;
        notifyDataSetChanged();
    }


    /**
     * Builds the cache path from the URL's last segment. For example, ".../a/b.mp3" with
     * questionId 7 gives "spoken_7_b.mp3" under the course voice directory for courseId.
     */
    private String getSpokenVoicePath(String url){
        String[] s = url.split("/");
        File file= FileUtils.getCourseVoicePath(courseId, "spoken_" + questionId + "_" + s[s.length - 1]);
        return file.getAbsolutePath();
    }

    public void setContinuityPlay(boolean continuityPlay) {
        this.continuityPlay = continuityPlay;
    }

    /**
     * Lets callers mark a row as playing without starting audio; the rebind redraws the icons to
     * match.
     */
    public void setPlayPos(int playPos) {
        this.playPos = playPos;
        notifyDataSetChanged();
    }
}
