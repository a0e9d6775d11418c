// Stand-in for the Aliyun VOD player SDK (com.aliyun.vodplayer, not served by a registry): own code,
// written from the project's callers. There is no Aliyun VOD service behind it.
package com.aliyun.vodplayer.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.view.Surface;

/**
 * A local source (URL or file) is prepared on android.media.MediaPlayer, which shows it on the
 * surface set; a play-auth source cannot be resolved without the Aliyun service and is not played.
 * Qualities and the play cache do not apply to a local source.
 */
public class AliyunVodPlayer implements IAliyunVodPlayer {
    private final MediaPlayer player = new MediaPlayer();
    private boolean released;

    public AliyunVodPlayer(Context context) {
    }

    public void setPlayingCache(boolean enable, String saveDir, int maxDurationS, long maxSizeMB) {
        // nothing is cached: see the class comment
    }

    @Override
    public void prepareAsync(AliyunLocalSource source) {
        if (released || source == null || source.getSource() == null) {
            return;
        }
        try {
            player.reset();
            player.setDataSource(source.getSource());
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void prepareAsync(AliyunPlayAuth playAuth) {
        // no Aliyun VOD service: see the class comment
    }

    @Override
    public void seekTo(int positionMs) {
        try {
            player.seekTo(positionMs);
        } catch (IllegalStateException e) {
            // not prepared
        }
    }

    @Override
    public void setSurface(Surface surface) {
        if (!released) {
            player.setSurface(surface);
        }
    }

    @Override
    public void surfaceChanged() {
    }

    @Override
    public void setPlaySpeed(float speed) {
        if (Build.VERSION.SDK_INT >= 23 && player.isPlaying()) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    @Override
    public void changeQuality(String quality) {
    }

    @Override
    public void release() {
        released = true;
        player.release();
    }
}
