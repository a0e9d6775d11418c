/*
 * Callbacks the shared player delivers on the main thread, plus hooks and getters that describe
 * the listener's back handling, screen type, url and state.
 */
package com.welrovex.jdxkcompoents.widget.video;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A video view that the shared player reports to (the first one in JdxkMediaManager).
 */
public interface JdxkMediaPlayerListener {
    void onPrepared();

    void onRelease();

    void onAutoCompletion();

    void onBufferingUpdate(int percent);

    void onError(int what, int extra);

    void onInfo(int what, int extra);

    void onSeekComplete(IMediaPlayer mp);

    void onVideoSizeChanged();

    boolean onBackPress();

    void onInnerBackPress();

    int getScreenType();

    String getUrl();

    int getState();
}
