/*
 * Gets the user's actions from the audio-mode controls; the seek bar callbacks come from the
 * inherited SeekBar listener.
 */
package com.welrovex.danke.widget.alivideo.listener;

import android.widget.SeekBar;

/**
 * Answers the player's audio-mode controls: switching between audio and video, the audio
 * play/pause button and the audio seek bar.
 */
public interface AliAudioVideoModeUiListener extends SeekBar.OnSeekBarChangeListener {
    void onSwitchToAudio();

    void onSwitchToVideo();

    void onAudioPlayClick();
}
