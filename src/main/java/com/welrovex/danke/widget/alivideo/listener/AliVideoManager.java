/*
 * Lets other code reach a player's engine and the operator that drives it, and switch the stream
 * quality.
 */
package com.welrovex.danke.widget.alivideo.listener;

import com.aliyun.vodplayer.media.IAliyunVodPlayer;

/**
 * The controller that holds the player engine of a player view.
 */
public interface AliVideoManager {
    /** The engine, or null before one is set up. */
    IAliyunVodPlayer getMediaPlayer();

    AliVideoOperator getOperator();

    void changeQuality(String quality);
}
