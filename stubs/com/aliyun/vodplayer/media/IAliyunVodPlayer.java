// Stand-in for the Aliyun VOD player SDK (com.aliyun.vodplayer, not served by a registry): own code,
// written from the project's callers. The VOD service behind it is its stand-in on this machine
// (VodPlayInfo).
package com.aliyun.vodplayer.media;

import android.view.Surface;

public interface IAliyunVodPlayer {
    void prepareAsync(AliyunLocalSource source);

    void prepareAsync(AliyunPlayAuth playAuth);

    void seekTo(int positionMs);

    void setSurface(Surface surface);

    void surfaceChanged();

    void setPlaySpeed(float speed);

    void changeQuality(String quality);

    void release();

    void start();

    void pause();

    void stop();

    boolean isPlaying();

    long getCurrentPosition();

    long getDuration();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnCompletionListener {
        void onCompletion();
    }

    interface OnErrorListener {
        void onError(int arg0, int arg1, String msg);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(int percent);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete();
    }
}
