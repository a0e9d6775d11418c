/*
 * Follows a single player through its whole life, from preparing and playing to seeking, gestures,
 * fullscreen and release. Implementers must not assume args has more than one element except on
 * seeks and onEnterFullscreen.
 */
package com.welrovex.danke.widget.alivideo.listener;

import com.welrovex.danke.net.data.GetVideoDetailData.VideoDetail.ListBean;

/**
 * Everything a player view reports about playback. Each call carries the item playing and, in
 * args, the player view that reports (args[0]); seeks add the position before (args[1]) and after
 * (args[2]), in ms. The ...Fullscreen variants come from the fullscreen copy of the player.
 */
public interface PlayerEventListener {
    /** Playback has begun after preparing. */
    void onPrepared(ListBean listBean, Object... args);

    /**
     * Resume tapped in the inline player.
     */
    void onClickResume(ListBean listBean, Object... args);

    /**
     * Resume tapped in the fullscreen copy.
     */
    void onClickResumeFullscreen(ListBean listBean, Object... args);

    void onClickPause(ListBean listBean, Object... args);

    void onClickPauseFullscreen(ListBean listBean, Object... args);

    /** The item played to its end. */
    void onAutoComplete(ListBean listBean, Object... args);

    /**
     * Playback failed.
     */
    void onPlayError(ListBean listBean, Object... args);

    /** The player was released. */
    void onPlayStopped(ListBean listBean, Object... args);

    /** The player's state changed (playing, paused, ...). */
    void onStateChanged(ListBean listBean, Object... args);

    /**
     * A seek finished; args[1] and args[2] give the positions before and after it.
     */
    void onSeek(ListBean listBean, Object... args);

    void onSeekFullscreen(ListBean listBean, Object... args);

    /** The start button was pressed on an item not yet playing. */
    void onClickStartIcon(ListBean listBean, Object... args);

    /**
     * Fullscreen was left.
     */
    void onQuitFullscreen(ListBean listBean, Object... args);

    /** Replay on the completed cover; listBean is null when there is no item to replay. */
    void onReplayClick(ListBean listBean, Object... args);

    /** A new item was set up in the player. */
    void onVideoChanged(ListBean listBean, Object... args);

    /** args[0] is the fullscreen player. */
    void onEnterFullscreen(ListBean listBean, Object... args);

    /** Preparing has started. */
    void onPrepareStart(ListBean listBean, Object... args);

    /**
     * Start was tapped while the player showed an error.
     */
    void onClickStartError(ListBean listBean, Object... args);

    /**
     * The cover thumbnail was tapped to start.
     */
    void onClickStartThumb(ListBean listBean, Object... args);

    /**
     * Empty space on the player was tapped.
     */
    void onClickBlank(ListBean listBean, Object... args);

    void onClickBlankFullscreen(ListBean listBean, Object... args);

    /**
     * Drag gestures on the screen for volume, position and brightness.
     */
    void onTouchScreenSeekVolume(ListBean listBean, Object... args);

    void onTouchScreenSeekPosition(ListBean listBean, Object... args);

    void onTouchScreenSeekLight(ListBean listBean, Object... args);

    /**
     * The player moved to its small window.
     */
    void onEnterSmallWidget(ListBean listBean, Object... args);
}
