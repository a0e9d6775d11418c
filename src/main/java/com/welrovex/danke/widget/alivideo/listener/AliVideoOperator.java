/*
 * Operator contract: setup must come before prepare, and prepare is given the engine that
 * getPlayer returns.
 */
package com.welrovex.danke.widget.alivideo.listener;

import android.content.Context;
import android.os.Message;

import com.aliyun.vodplayer.media.IAliyunVodPlayer;

/**
 * Drives one player engine for a player controller: setup builds it from the message's bundle,
 * prepare loads the source, and the surface messages attach the picture.
 */
public interface AliVideoOperator {
    IAliyunVodPlayer getPlayer();

    void setup(Context context, Message msg);

    void prepare(IAliyunVodPlayer player);

    void updateSurface(Message msg);

    void onSurfaceChanged(Message msg);

    boolean isUsingCache();

    /**
     * Changes the playback rate; the second flag is passed through to the implementer.
     */
    void setSpeed(float speed, boolean release);

    void changeQuality(String quality);

    void releaseSurface();

    void release();
}
