/*
 * Shows one audio item's cover, title, total length and a seek bar, and mirrors the shared
 * AudioServiceClient player whenever that item is the current one. bindData stores the item and
 * its list and calls refreshPlayState. If the item is current, refreshPlayState hooks the progress
 * callback and makes the button toggle playback. Otherwise it resets the bar and makes the button
 * start the list at this item. Progress arrives through a weakly held listener and is applied on
 * the UI thread by setProgressText. Attaching registers a state listener with a hosting
 * BaseActivity, and detaching removes it along with the progress callback.
 */
package com.welrovex.danke.widget.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovex.danke.PlaybackListener;
import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.other.MusicStateListener;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AudioDetailView extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    private RoundedImageView coverView;
    private ImageView playStatusView;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView timeView, timeLastView;
    private GradientDrawable coverOverlay;
    private GradientDrawable accentDrawable;
    /**
     * True until the first onAttachedToWindow; every later attach re-runs refreshPlayState.
     */
    private boolean firstAttach = true;
    /**
     * Position derived from the thumb during a user drag; it only feeds the elapsed-time label.
     */
    private long seekPosition;
    private MusicStateListener musicStateListener;
    private MusicInfo musicInfo;
    /**
     * Queue handed to playList when the button starts playback; this item's index in it picks the
     * first track.
     */
    ArrayList<MusicInfo> musicList;

    /**
     * One instance for the view's lifetime, so the same object is added to and removed from
     * AudioServiceClient.
     */
    private final WeakProgressCallback progressCallback = new WeakProgressCallback(this);

    public AudioDetailView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public AudioDetailView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AudioDetailView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The state listener goes to the host only when the context is a BaseActivity; other hosts
        // get no play-state or completion events.
        Context context = getContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).setMusicStateListenerListener(musicStateListener);
        }
        // Detaching drops the progress callback, so a re-attach refreshes to add it back and to
        // match the icon to the current player state.
        if (!firstAttach) {
            refreshPlayState();
        }
        firstAttach = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unhooked on detach so progress updates stop reaching a view that is off screen.
        AudioServiceClient.removeCallback(progressCallback);
        Context context = getContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).removeMusicStateListenerListener(musicStateListener);
        }
    }

    private void initViews() {
        View root = View.inflate(getContext(), R.layout.audio_detail_view, this);
        coverView = (RoundedImageView) root.findViewById(R.id.adv_cover);
        playStatusView = (ImageView) root.findViewById(R.id.adv_playstatus);
        titleView = (TextView) root.findViewById(R.id.adv_title);
        seekBar = (SeekBar) root.findViewById(R.id.adv_seekbar);
        timeView = (TextView) root.findViewById(R.id.adv_time);
        timeLastView = (TextView) root.findViewById(R.id.adv_time_last);
        GradientDrawable coverBg = CommonUtils.createCornerDrawable("#F5F5F5", 2.0F);
        coverView.setBackgroundDrawable(coverBg);

        // Two backgrounds for the play button: the overlay is used when a cover image is shown,
        // the accent when there is none.
        coverOverlay = CommonUtils.createCornerDrawable("#4d000000", 50.0F); // 背景
        accentDrawable = CommonUtils.createCornerDrawable("#FFAF0A", 50.0F); // 背景
        seekBar.setOnSeekBarChangeListener(this);

        musicStateListener = new MusicStateListener() {
            @Override
            public void onPlayStateChanged() {
                refreshPlayState();
            }

            @Override
            public void onPlaybackComplete() {
                // Only the current item is forced to the end: the bar goes to 100 and the elapsed
                // label takes the total label with its first character dropped.
                if (CommonUtils.isCurrentAudioPlaying(musicInfo.url, musicInfo.courseId)) {
                    seekBar.setProgress(100);
                    timeView.setText(timeLastView.getText().toString().substring(1));
                }
            }
        };
    }

    public void bindData(MusicInfo musicInfo, ArrayList<MusicInfo> musicList) {
        // Nothing is bound if either the item or the list is empty, so earlier data stays on
        // screen.
        if (EmptyUtils.isEmpty(musicInfo) || EmptyUtils.isEmpty(musicList)) {
            return;
        }
        // Reference comparison: passing the same object again is a no-op, while an equal but
        // distinct object is bound anew.
        if (this.musicInfo == musicInfo) {
            return;
        }
        this.musicInfo = musicInfo;
        this.musicList = musicList;
        if (EmptyUtils.isEmpty(musicInfo.cover)) {
            // INVISIBLE keeps the cover's layout space while no image is loaded.
            coverView.setVisibility(View.INVISIBLE);
            ViewCompat.setBackground(playStatusView, accentDrawable);
        } else {
            coverView.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(musicInfo.cover).into(coverView);
            ViewCompat.setBackground(playStatusView, coverOverlay);
        }
        titleView.setText(musicInfo.name);
        // The stored duration is scaled by 1000 before formatting, so 95 becomes 95000.
        timeLastView.setText(DateUtils.formatDurationShort(musicInfo.duration * 1000));
        refreshPlayState();
    }

    private void refreshPlayState() {
        if (musicInfo == null) {
            return;
        }
        if (CommonUtils.isCurrentAudioPlaying(musicInfo.url, musicInfo.courseId)) {  // 正在播放
            // Fills the labels right away instead of waiting for the first progress callback.
            setProgressText(AudioServiceClient.getCurrentPosition());  // 初始化时间数据
            AudioServiceClient.addCallback(progressCallback);
            if (AudioServiceClient.isPlaying()) {
                playStatusView.setImageResource(R.drawable.icon_player_pause_white);
            } else {
                playStatusView.setImageResource(R.drawable.icon_player_start_white);
            }

            playStatusView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    AudioServiceClient.togglePlayback();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {  // 停止状态
            // Not the current item: stop listening and show a zeroed bar and a 0:00 label.
            AudioServiceClient.removeCallback(progressCallback);
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
            timeView.setText("0:00");
            playStatusView.setImageResource(R.drawable.icon_player_start_white);
            playStatusView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // Starts the whole list at this item's position, found by getMusicInfoIndex.
                    AudioServiceClient.playList(musicList, getMusicInfoIndex());
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }

    // Holds the view weakly so the registered callback does not keep it alive
    private static class WeakProgressCallback extends PlaybackListener.ProgressListener {

        /**
         * Held weakly so the callback kept by AudioServiceClient does not keep this view alive.
         */
        private final WeakReference<AudioDetailView> viewRef;

        public WeakProgressCallback(AudioDetailView view) {
            this.viewRef = new WeakReference<AudioDetailView>(view);
        }

        @Override
        public void onPlaybackProgress(long remain) {
            // Null once the view has been collected; the update is then dropped.
            AudioDetailView view = viewRef.get();
            if (view != null) {
                view.setProgressText(remain);
            }
        }
    }

    private void setProgressText(final long remain) {
        // post queues the work on the view's UI thread, so callers on any thread can use this.
        post(new Runnable() {
            @Override
            public void run() {
                // A finished queue resets the bar; a zero value otherwise leaves the bar where it
                // is.
                if (AudioServiceClient.isQueueFinished()) {
                    seekBar.setProgress(0);
                } else if (remain != 0) {
                    seekBar.setProgress((int) remain);
                }
                // The elapsed label always comes from the player's current position, not from the
                // passed value.
                long passed = AudioServiceClient.getCurrentPosition();
                timeView.setText(DateUtils.formatDurationShort(passed));
                seekBar.setSecondaryProgress(AudioServiceClient.getBufferPercent());
            }
        });
    }

    /**
     * Finds the first list entry whose url matches this item's url, ignoring case; with no match
     * or empty data it falls back to 0, the list's start.
     */
    private int getMusicInfoIndex() {
        if (EmptyUtils.isNotEmpty(musicInfo) && EmptyUtils.isNotEmpty(musicList)) {
            for (int i = 0; i < musicList.size(); i++) {
                if (musicList.get(i).url.equalsIgnoreCase(musicInfo.url)) {
                    return i;
                }
            }
        }
        return 0;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            long remain = AudioServiceClient.getDuration();
            // Maps the 0–100 bar to a position: progress 25 with a duration of 200000 gives 50000;
            // the clamp keeps it within the duration.
            seekPosition = (long) progress * remain / 100;
            if (seekPosition > remain) {
                seekPosition = remain;
            }
            timeView.setText(DateUtils.formatDurationShort(seekPosition));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses progress callbacks so they do not move the thumb while the user drags it.
        AudioServiceClient.stopUpdates();
    }

    @Override
    @SensorsDataInstrumented
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek applies only to the current item, using the same bar-to-position scaling, and
        // updates are restarted only on this branch.
        if (CommonUtils.isCurrentAudioPlaying(musicInfo.url, musicInfo.courseId)) {
            AudioServiceClient.seekTo((long) seekBar.getProgress() * AudioServiceClient.getDuration() / 100);
            AudioServiceClient.startUpdates();
        } else {
            seekBar.setProgress(0);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(seekBar);
    }
}
