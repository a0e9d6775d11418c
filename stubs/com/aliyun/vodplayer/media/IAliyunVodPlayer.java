// Stand-in for the Aliyun VOD player SDK (com.aliyun.vodplayer, not served by a registry): own code,
// written from the project's callers. There is no Aliyun VOD service behind it.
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
}
