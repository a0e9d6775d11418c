/*
 * Shows a teacher's review entries as list rows: avatar, nickname, question text, score, an
 * optional text reply and a voice reply bubble. The voice answer is parsed from a JSON string in
 * item.answer.answer; its duration sets both the label and the bubble width, and its URL maps to a
 * local cache file. Playback goes through the shared CompoentMediaManager. A tap stops the clip if
 * this file is playing, plays it if it is cached, or otherwise downloads it through
 * DownloadTaskManager and plays it when the download for that URL reports back. On rebind, a row
 * checks whether its file is the one playing so the playing animation survives scrolling.
 */
package com.welrovex.danke.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.callback.ItemCallback;
import com.welrovex.danke.manager.DownloadTaskManager;
import com.welrovex.danke.net.data.GetTopHomeWorkData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.selectRound.CircleImageView;
import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.utils.FileUtils;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音点评内容 回看
 */
public class ReviewAdapter extends ItemListAdapter<GetTopHomeWorkData.TopHomeWorkData.DataBean> {
    /**
     * In mode 1 only the first row shows the title header; any other value hides it on every row.
     */
    private int mode;

    /**
     * The bubble width ranges from 60dp for a zero-length clip up to the screen width less 118dp
     * for a clip of a minute or more. Both bounds are read once, when the adapter is built.
     */
    private int minWidth = CommonUtils.dpToPx(60);
    private int maxWidth = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(118);
    public ReviewAdapter(int mode) {
        this.mode = mode;
        mediaManager = CompoentMediaManager.getInstance();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReviewHolder holder;
        // Recycled rows carry their ReviewHolder as the tag, which is set when the row is first
        // inflated below.
        if (convertView != null) {
            holder = (ReviewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.student_task_review_item, null);
            holder = new ReviewHolder(convertView);
            convertView.setTag(holder);
        }

        if (position == 0 && mode == 1) {
            holder.titleLayout.setVisibility(View.VISIBLE);
        } else {
            holder.titleLayout.setVisibility(View.GONE);
        }

        GetTopHomeWorkData.TopHomeWorkData.DataBean item = getItem(position);

        ((com.bumptech.glide.RequestBuilder) Glide.with(parent.getContext()).load(item.avatar).dontAnimate()).into(holder.avatar);
        holder.teacherName.setText(item.nick);
        holder.contentText.setText(item.question.text);
        // 解析语音答案的地址和时长
        String remoteUrl = "";
        int voiceDuration;
        try {
            JSONObject answerobj=new JSONObject(item.answer.answer);
            remoteUrl=answerobj.optString("url", "");
            voiceDuration=answerobj.optInt("duration",0);
        } catch (JSONException e) {
            e.printStackTrace();
            voiceDuration=0;
        }

        // Only minutes and seconds are shown: 75 gives "1'15''", 42 gives "42''", and whole hours
        // are dropped by the modulo 60.
        int seconds = voiceDuration % 60;
        int min = voiceDuration / 60 % 60;

        String str_duration = "";
        if (min > 0) {
            str_duration += (min + "'");
        }
        str_duration += (seconds + "''");
        // Fraction of a minute, capped at 1. For example, 30 seconds gives 0.5 and a width halfway
        // between minWidth and maxWidth, while 90 seconds is capped at maxWidth.
        float per = ((float) voiceDuration) / ((float)60);
        if(per>1.0f){
            per=1.0f;
        }

        int voiceWidthPer = (int) (per * (float)(maxWidth - minWidth));
        int width = minWidth + voiceWidthPer;

        LinearLayout.LayoutParams voiceLayoutParams = (LinearLayout.LayoutParams)holder.voiceLayout.getLayoutParams();
        voiceLayoutParams.width = width;
        holder.voiceLayout.setLayoutParams(voiceLayoutParams);
        holder.voiceDurationText.setText(str_duration);
        holder.scoreText.setText("得分：" + item.answer.score + "分");

        // An empty or null reply hides both the reply container and its text.
        if (TextUtils.isEmpty(item.answer.reply)) {
            holder.replyLayout.setVisibility(View.GONE);
            holder.replyText.setVisibility(View.GONE);
        } else {
            holder.replyLayout.setVisibility(View.VISIBLE);
            holder.replyText.setVisibility(View.VISIBLE);
            holder.replyText.setText(item.answer.reply);
        }

        if (TextUtils.isEmpty(remoteUrl)) {
            holder.voiceLayout.setVisibility(View.GONE);
        } else {
            holder.voiceLayout.setVisibility(View.VISIBLE);
            // Cache location of the clip. The same path is compared with the media manager's
            // current path and is used as the download target.
            final String absolutePath = FileUtils.getCourseVoicePath(-1, remoteUrl).getAbsolutePath();
            // Only onStop does work: it hides the spinner and resets the icon to the static image,
            // which replaces the animation started on play.
            final CompoentMediaManager.OnProgressUpdataListener progressListener = new CompoentMediaManager.OnProgressUpdataListener() {
                @Override
                public void onProgressUpdate(int progress, long duration) {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onStop() {
                    holder.voiceIcon.setVisibility(View.VISIBLE);
                    holder.sendingProgress.setVisibility(View.INVISIBLE);
                    holder.voiceIcon.setImageResource(R.drawable.review_voice_icon3);
                }

                @Override
                public void onCompletion() {

                }

                @Override
                public void onSucess() {

                }

                @Override
                public void onError() {

                }
            };
            // Reset before the playing check because a recycled row may still show a spinner or a
            // hidden icon from a previous item.
            holder.voiceIcon.setVisibility(View.VISIBLE);
            holder.sendingProgress.setVisibility(View.INVISIBLE);
            // If this row's clip is already playing, the listener is rebound so onStop updates
            // this row's holder, and the animation is restarted on the reused icon.
            if (mediaManager.isPlaying() && !TextUtils.isEmpty(absolutePath) && absolutePath.equals(mediaManager.getCurrentPath())){
                mediaManager.setmOnProgressUpdataListener(progressListener);
                holder.voiceIcon.setImageResource(R.drawable.student_review_voice_playing);
                AnimationDrawable drawable = (AnimationDrawable) holder.voiceIcon.getDrawable();
                drawable.start();
            }else {
                holder.voiceIcon.setImageResource(R.drawable.review_voice_icon3);
            }

            // Draws the bubble as a green rounded shape; its width was set above from the
            // duration.
            holder.voiceLayout.setBackgroundDrawable(CommonUtils.createCornerDrawable("#00cc00", 4));
            // Copied into a final local so the anonymous listeners below can use it.
            final String voiceUrl = remoteUrl;
            holder.voiceLayout.setOnClickListener(new View.OnClickListener() {
                @SensorsDataInstrumented
                @Override
                public void onClick(View v) {
                    // A tap on the clip that is already playing stops it rather than restarting
                    // it.
                    if (mediaManager.isPlaying() && !TextUtils.isEmpty(absolutePath) && absolutePath.equals(mediaManager.getCurrentPath())){
                        mediaManager.stop();
                    }else if (!TextUtils.isEmpty(absolutePath) && new File(absolutePath).exists()) {
                        mediaManager.start(absolutePath, progressListener, 0);
                        holder.voiceIcon.setVisibility(View.VISIBLE);
                        holder.sendingProgress.setVisibility(View.INVISIBLE);
                        holder.voiceIcon.setImageResource(R.drawable.student_review_voice_playing);
                        AnimationDrawable drawable = (AnimationDrawable) holder.voiceIcon.getDrawable();
                        drawable.start();
                    } else {
                        // Otherwise the icon gives way to the spinner while the clip downloads to
                        // absolutePath.
                        holder.voiceIcon.setVisibility(View.INVISIBLE);
                        holder.sendingProgress.setVisibility(View.VISIBLE);
                        DownloadTaskManager manager = DownloadTaskManager.getInstance();
                        manager.startDownload(voiceUrl, absolutePath).setCallback(new ItemCallback() {
                            @Override
                            public void onItemSelected(Object o) {
                                // Playback starts only when the callback reports this row's URL;
                                // any other object, or null, is ignored.
                                if (o != null && o.equals(voiceUrl)) {
                                    mediaManager.start(absolutePath, progressListener, 0);
                                    holder.voiceIcon.setVisibility(View.VISIBLE);
                                    holder.sendingProgress.setVisibility(View.INVISIBLE);
                                    holder.voiceIcon.setImageResource(R.drawable.student_review_voice_playing);
                                    AnimationDrawable drawable = (AnimationDrawable) holder.voiceIcon.getDrawable();
                                    drawable.start();
                                }
                            }

                            @Override
                            public void onIndexSelected(int index) {

                            }
                        });
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }


        return convertView;
    }

    /**
     * The shared media manager, fetched in the constructor; every row compares its path against
     * this one player and drives it.
     */
    private final CompoentMediaManager mediaManager;

    /**
     * Holds the views found once per inflated row, so getView avoids repeated lookups.
     */
    public static class ReviewHolder {
        public LinearLayout voiceLayout;
        public LinearLayout titleLayout;
        public LinearLayout replyLayout;
        public TextView teacherName;
        public TextView contentText;
        public TextView voiceDurationText;
        public TextView replyText;
        public TextView scoreText;
        public CircleImageView avatar;
        public ImageView voiceIcon;
        public ProgressBar sendingProgress;

        public ReviewHolder(View rootView) {

            voiceLayout = (LinearLayout) rootView.findViewById(R.id.stri_ll_voice_layout);
            titleLayout = (LinearLayout) rootView.findViewById(R.id.stri_ll_title);
            replyLayout = (LinearLayout) rootView.findViewById(R.id.stri_ll_replay);

            teacherName = (TextView) rootView.findViewById(R.id.stri_tv_teacher_name);
            contentText = (TextView) rootView.findViewById(R.id.stri_tv_content);
            voiceDurationText = (TextView) rootView.findViewById(R.id.stri_tv_voice_duration);
            replyText = (TextView) rootView.findViewById(R.id.stri_tv_replay);
            scoreText = (TextView) rootView.findViewById(R.id.stri_tv_score);

            avatar = (CircleImageView) rootView.findViewById(R.id.stri_ri_avatar);
            voiceIcon = (ImageView) rootView.findViewById(R.id.stri_iv_voice_icon);
            sendingProgress = (ProgressBar) rootView.findViewById(R.id.stri_progress_sending);
        }
    }


}
