/*
 * Extends the on-demand player with an audio mode. In audio mode, speed, sleep timer, seeking and
 * play/pause go to AudioServiceClient or to audioModeUiListener. In video mode the same calls fall
 * back to the superclass. Playback positions are saved through AudioServiceClient.savePosition,
 * keyed by the audio URL and course id. A position marked complete is reset on the next restore
 * instead of being resumed. Speed is kept in shared preferences under the last-login uid. The
 * public audio UI updaters return early outside audio mode, and several of them post their work to
 * the handler.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.bean.AudioDataPositionBean;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.danke.widget.alivideo.AliVideoFullController;
import com.welrovex.danke.widget.alivideo.listener.AliAudioVideoModeUiListener;
import com.welrovex.danke.widget.alivideo.base.AliBaseVideoPlayer;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.Util;

public class AliLaoYuVideoPlayer extends AliDemandVideoPlayer {
    /**
     * Receives switches between audio and video, play clicks and seek-bar events while in audio
     * mode. It may be null, and every use checks for that. copyAudioListener carries it over to
     * another instance.
     */
    private AliAudioVideoModeUiListener audioModeUiListener;

    public AliLaoYuVideoPlayer(Context context, Boolean full) {
        super(context, full);
    }

    public AliLaoYuVideoPlayer(Context context) {
        super(context);
    }

    public AliLaoYuVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearAudioInfo() {
        // Clears audioBean. restoreCachedPosition, clearCachePosition and the state-5 branch of
        // savePlaybackPosition all read audioBean's URL and course id, so they need it set again
        // first.
        audioBean = null;
    }

    @Override
    protected void initAudioState() {
        // Speed comes from the per-uid preference and quality from AliVideoFullController's saved
        // value. refreshAll then redraws with both.
        audioSpeed = getAudioSpeed();
        quality = AliVideoFullController.getSavedQuality();
        refreshAll();
    }

    @Override
    protected void savePlaybackPosition() {
        super.savePlaybackPosition();
        // Only state 5 also writes the audio position to the service. In every other state only
        // the super behaviour runs.
        if(5 == getCurrentState()){
            AudioDataPositionBean posBean = new AudioDataPositionBean();
            posBean.currentPosition = getCurrentPositionWhenPlaying();
            posBean.duration = getDuration();
            AudioServiceClient.savePosition(audioBean.getAudioLaoYuUrl(),audioBean.audioCourseId,posBean);
        }
    }

    @Override
    public float getSpeed() {
        if (isAudioMode()){
            return AudioServiceClient.getSpeed();
        }
        return super.getSpeed();
    }

    @Override
    public void setSpeed(float speed) {
        // The preference is written before routing, so the speed persists in both audio and video
        // mode.
        saveAudioSpeed(speed);
        if (isAudioMode()){
            AudioServiceClient.setSpeed(speed);
        }else {
            super.setSpeed(speed);
        }
    }

    @Override
    public int getTimeMode() {
        if (isAudioMode()){
            return AudioServiceClient.getSleepMode();
        }
        return super.getTimeMode();
    }

    @Override
    public void setTimeMode(int mode){
        if (isAudioMode()){
            AudioServiceClient.setSleepMode(mode);
        }else {
            super.setTimeMode(mode);
        }
    }

    @Override
    public long getTimeModeRemaining() {
        if (isAudioMode()){
            return AudioServiceClient.getSleepTimerValue();
        }
        return super.getTimeModeRemaining();
    }

    public void saveAudioSpeed(float speed) {
        // The key is built from the uid stored under "last_login". Uid 42 gives "42_audio_speed".
        // With no stored uid the default of -1 gives "-1_audio_speed".
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        SharedPrefsStore.getInstance().putFloat("last_login", uid + "_audio_speed", speed);
    }

    public float getAudioSpeed() {
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        // Reads the same key that saveAudioSpeed writes, and falls back to 1.0f when nothing is
        // stored.
        return SharedPrefsStore.getInstance().getFloat("last_login", uid + "_audio_speed", 1.0f);
    }

    @Override
    public void setAudioMode(boolean audioMode,boolean isFullScreen) {
        // Setting the current mode again is a no-op, so the UI refresh and listener callbacks run
        // only on a real switch.
        if(this.audioMode == audioMode){
            return;
        }
        this.audioMode = audioMode;
        updateAudioCoverVisibility();
        updateControlsVisibility();
        // The listener hears about the switch only when isFullScreen is true.
        if(isFullScreen){
            if (audioMode){
                if(EmptyUtils.isNotEmpty(audioModeUiListener)){
                    audioModeUiListener.onSwitchToAudio();
                }
            }else {
                if(EmptyUtils.isNotEmpty(audioModeUiListener)){
                    audioModeUiListener.onSwitchToVideo();
                }
            }
        }
    }

    @Override
    public void onNeedLoginCheck(boolean needLogin) {
        // The gate uses the field this.needLogin, and the parameter is only passed through. When
        // login is required and the user is logged out, LoginFirstActivity starts and nothing
        // plays.
        if(this.needLogin){
            if(UserSessionManager.getInstance().isLoggedIn()){
                handleAudioPlayPause(needLogin);
            }else {
                Intent intent=new Intent(context, LoginFirstActivity.class);
                context.startActivity(intent);
            }
        }else {
            handleAudioPlayPause(needLogin);
        }
    }

    private void handleAudioPlayPause(boolean needLogin) {
        // In audio mode the tap goes only to the listener. Otherwise the base login-check handling
        // runs with the original flag.
        if(isAudioMode()){
            if (EmptyUtils.isNotEmpty(audioModeUiListener)) {
                audioModeUiListener.onAudioPlayClick();
            }
        }else {
            super.onNeedLoginCheck(needLogin);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // All three seek-bar callbacks follow the same split. In audio mode the event goes to the
        // listener and is dropped if none is set. Otherwise the super handler runs.
        if(isAudioMode()){
            if (EmptyUtils.isNotEmpty(audioModeUiListener)) {
                audioModeUiListener.onProgressChanged(seekBar,progress,fromUser);
            }
        }else {
            super.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if(isAudioMode()){
            if (EmptyUtils.isNotEmpty(audioModeUiListener)) {
                audioModeUiListener.onStartTrackingTouch(seekBar);
            }
        }else {
            super.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(isAudioMode()){
            if (EmptyUtils.isNotEmpty(audioModeUiListener)) {
                audioModeUiListener.onStopTrackingTouch(seekBar);
            }
        }else {
            super.onStopTrackingTouch(seekBar);
        }
    }

    public TextView getVideoCurrentTextView(){
        return this.currentTimeText;
    }

    @Override
    protected long restoreCachedPosition() {
        AudioSerBean audioSerBean = AudioServiceClient.getAudioSerBean();
        if(EmptyUtils.isNotEmpty(audioSerBean)){
            AudioDataPositionBean cachePos = audioSerBean.getCachePos(audioBean.getAudioLaoYuUrl(),audioBean.audioCourseId);
            if(EmptyUtils.isNotEmpty(cachePos)){
                if(cachePos.isComplet){
                    cachePos.init();
                    AudioServiceClient.savePosition(audioBean.getAudioLaoYuUrl(),audioBean.audioCourseId,cachePos);
                    return -1;
                }
                if(-1 != cachePos.currentPosition){
                    pendingSeekPosition = cachePos.currentPosition;
                    int duration = getDuration();
                    // keep the seek target a little before the end
                    if (pendingSeekPosition >= duration) {
                        pendingSeekPosition = duration - 3000;
                    } else if (pendingSeekPosition < 0) {
                        pendingSeekPosition = 0;
                    }
                    // Seeks directly on the manager's media player and then clears
                    // pendingSeekPosition back to -1.
                    getAliVideoManager().getMediaPlayer().seekTo((int) pendingSeekPosition);
                    pendingSeekPosition = -1;
                    int restored = 0;
                    // The return value is clamped again from cachePos with the same bounds, so it
                    // matches the position just seeked to.
                    if (cachePos.currentPosition >= duration) {
                        restored = duration - 3000;
                    } else if (cachePos.currentPosition >= 0) {
                        restored = (int) cachePos.currentPosition;

                    }
                    return restored;
                }
            }
        }
        return -1;
    }

    @Override
    protected void saveAudioProgress(GetVideoDetailData.VideoDetail.ListBean videoDetailBean) {
        // Saves an unfinished entry under the URL and course id of the given bean, not audioBean.
        AudioDataPositionBean posBean = new AudioDataPositionBean();
        posBean.currentPosition = getCurrentPositionWhenPlaying();
        posBean.duration = getDuration();
        posBean.isComplet = false;
        AudioServiceClient.savePosition(videoDetailBean.getAudioLaoYuUrl(),videoDetailBean.audioCourseId,posBean);
    }

    @Override
    protected void clearCachePosition() {
        // Saves the entry with isComplet set to true. The next restoreCachedPosition for the same
        // URL and course then resets it and returns -1, so playback does not resume near the end.
        AudioDataPositionBean posBean = new AudioDataPositionBean();
        posBean.currentPosition = getCurrentPositionWhenPlaying();
        posBean.duration = getDuration();
        posBean.isComplet = true;
        AudioServiceClient.savePosition(audioBean.getAudioLaoYuUrl(),audioBean.audioCourseId,posBean);
    }

    @Override
    protected void copyAudioListener(AliBaseVideoPlayer from, AliBaseVideoPlayer to) {
        // Both players must be AliLaoYuVideoPlayer instances or the casts throw. The listener is
        // copied before the base class copies its own state.
        AliLaoYuVideoPlayer alFrom = (AliLaoYuVideoPlayer) from;
        AliLaoYuVideoPlayer alTo = (AliLaoYuVideoPlayer) to;
        alTo.audioModeUiListener = alFrom.audioModeUiListener;
        super.copyAudioListener(from, to);
    }

    /**
     * Set by markAudioResumePending and used up by the next onResumeCheck in audio mode, which
     * then skips the base resume check once.
     */
    private boolean audioResumePending;
    @Override
    protected void onResumeCheck() {
        // If the flag is set but audio mode is off, the flag stays true and the base check still
        // runs.
        if (audioResumePending && isAudioMode()) {
            audioResumePending = false;
        } else {
            super.onResumeCheck();
        }
    }
    public void setAliAudioVideoModeUiListener(AliAudioVideoModeUiListener audioModeUiListener) {
        this.audioModeUiListener = audioModeUiListener;
    }

    @Override
    public void markAudioResumePending() {
        audioResumePending = true;
        super.markAudioResumePending();
    }

    protected void refreshPlayIcon(){
        // The icon changes only when playPauseView is an ImageView. The rotation update still runs
        // either way.
        if(playPauseView instanceof ImageView){
            ImageView imageView= (ImageView) playPauseView;
            if(AudioServiceClient.isPlaying()){
                imageView.setImageResource(R.drawable.ali_video_pause);
            }else {
                imageView.setImageResource(R.drawable.ali_video_play);
            }
        }
        updateAudioRotation();
    }

    @Override
    public void updateAudioRotation() {
        if (!isAudioMode()) {
            return;
        }
        // While the service plays, an animator is created and started only if none exists. When
        // playback stops, a running animator is cancelled and dropped, so the next play builds a
        // new one. An existing animator that is not running is left as it is.
        if (AudioServiceClient.isPlaying()) {
            if (EmptyUtils.isEmpty(panAnimator)) {
                panAnimator = getPanObjectAnimator();
                panAnimator.start();
            }
        } else {
            if (EmptyUtils.isNotEmpty(panAnimator) && panAnimator.isRunning()) {
                panAnimator.cancel();
                panAnimator = null;
            }
        }
    }

    @Override
    protected void updateStateUi(int currentState) {
        super.updateStateUi(currentState);
        // State 8 shows the audio title and bottom views and hides the video controls and every
        // cover layout. The audio toggle is visible only when both audioEnabled and audioFileReady
        // are true.
        if (currentState==8){
            setViewVisibility(audioTitleView, VISIBLE);
            setViewVisibility(audioBottomView,VISIBLE);
            setViewVisibility(topControlsView, INVISIBLE);
            setViewVisibility(centerControlsView, INVISIBLE);
            setViewVisibility(sideControlsView, INVISIBLE);
            setViewVisibility(defaultCoverLayout, INVISIBLE);
            setViewVisibility(dismissTopLayout, INVISIBLE);
            setViewVisibility(completeCoverLayout, INVISIBLE);
            setViewVisibility(errorCoverLayout, INVISIBLE);
            setViewVisibility(audioToggleIcon, audioEnabled&&audioFileReady?VISIBLE:GONE);
            refreshPlayIcon();
            updateAudioCoverVisibility();
            updateControlsVisibility();
        }
    }

    public void showMusicInfo(final MusicInfo musicInfo){
        if(!isAudioMode()){
            return;
        }
        // Marks an audio file as present before choosing a state. A finished queue moves the
        // player to state 6. Otherwise the texts are refreshed and state 8 is set, which runs the
        // state-8 layout in updateStateUi.
        setHaveAudioFile(true);
        if (AudioServiceClient.isQueueFinished()){
            setStateAndUi(6);
        }else {
            if (AudioServiceClient.canPlay()){
                refreshDialogs();
            }
            // The duration is multiplied by 1000 before formatting, so 125 becomes 125000.
            audioTotalText.setText(Util.stringForTime(musicInfo.duration * 1000));
            updateSpeedText();
            updateTimeModeIcon();
            setProgressText(AudioServiceClient.getCurrentPosition());
            setStateAndUi(8);
        }
    }

    public void setAudioSecondaryProgress(int percent) {
        if(!isAudioMode()){
            return;
        }
        progressBar.setSecondaryProgress(percent);
    }

    public void onAudioFinished() {
        if(!isAudioMode()){
            return;
        }
        progressBar.setProgress(100);
        // Copies the total-time text into the current-time text so the finished player shows full
        // length.
        currentTimeText.setText(audioTotalText.getText().toString());
    }

    public void resetAudioProgress(boolean reset) {
        if (!isAudioMode()) {
            return;
        }
        // A false argument leaves the bar and the time text unchanged.
        if (reset) {
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
            currentTimeText.setText("00:00");
        }
    }

    public void setProgressText(final long position){
        if(!isAudioMode()){
            return;
        }
        // The work is deferred to the handler. A finished queue zeroes the bar, and a position of
        // 0 leaves it unchanged. The time text and buffer percentage are read from the service
        // when the runnable runs, not taken from the argument.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(AudioServiceClient.isQueueFinished()){
                    progressBar.setProgress(0);
                }else {
                    if(0 != position) {
                        progressBar.setProgress((int)position);
                    }
                }
                long startTime = AudioServiceClient.getCurrentPosition();
                currentTimeText.setText(Util.stringForTime(startTime));
                progressBar.setSecondaryProgress(AudioServiceClient.getBufferPercent());
            }
        });
    }

    public void updateAudioProgress(long position) {
        if (!isAudioMode()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Applies the captured position later, through the handler.
                setAudioPosition(position);
            }
        });
    }

    public void postUiUpdate(){
        if(!isAudioMode()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshProgressUi();
            }
        });
    }

    @Override
    protected int getAudioRemainTime() {
        if(isAudioMode()){
            // In audio mode the service's duration is returned, cast to int.
            return (int) AudioServiceClient.getDuration();
        }else {
            return super.getAudioRemainTime();
        }
    }

    @Override
    protected int readSeekStartPosition() {
        if(isAudioMode()){
            // The start time is read before the progress updates stop.
            int startTime = (int) AudioServiceClient.getCurrentPosition();
            AudioServiceClient.stopUpdates();
            return startTime;
        }else {
            return super.readSeekStartPosition();
        }
    }

    @Override
    protected void seekToTarget() {
        if(isAudioMode()){
            // Seeks the service to seekTargetPosition and then restarts the updates that
            // readSeekStartPosition stopped.
            AudioServiceClient.seekTo((long) seekTargetPosition);
            AudioServiceClient.startUpdates();
        }else {
            super.seekToTarget();
        }
    }

    @Override
    public void setVideoBean(GetVideoDetailData.VideoDetail.ListBean videoBean, boolean start) {
        super.setVideoBean(videoBean, start);
    }

}
