// Stand-in for the Aliyun VOD player SDK (com.aliyun.vodplayer, not served by a registry): own code,
// written from the project's callers. The VOD service behind it is its stand-in on this machine
// (VodPlayInfo).
package com.aliyun.vodplayer.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

/**
 * A local source (URL or file) is prepared on android.media.MediaPlayer, which shows it on the
 * surface set and reports prepared, buffering, size, seek, completion and errors to the listeners.
 * A play-auth source is resolved by the VOD service (VodPlayInfo) to the URL of its quality (else
 * the first), which then plays as a local source; a refusal reaches onError with the service's
 * code and message. Changing quality and the play cache are not done.
 */
public class AliyunVodPlayer implements IAliyunVodPlayer {
    private final MediaPlayer player = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean released;
    private boolean prepared;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnSeekCompleteListener onSeekCompleteListener;

    public AliyunVodPlayer(Context context) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                if (onErrorListener != null) {
                    onErrorListener.onError(what, extra, "MediaPlayer error " + what + "/" + extra);
                }
                return true;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (onBufferingUpdateListener != null) {
                    onBufferingUpdateListener.onBufferingUpdate(percent);
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (onVideoSizeChangedListener != null) {
                    onVideoSizeChangedListener.onVideoSizeChanged(width, height);
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (onSeekCompleteListener != null) {
                    onSeekCompleteListener.onSeekComplete();
                }
            }
        });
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
            prepared = false;
            player.reset();
            player.setDataSource(source.getSource());
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            if (onErrorListener != null) {
                onErrorListener.onError(-1, 0, String.valueOf(e.getMessage()));
            }
        }
    }

    @Override
    public void prepareAsync(final AliyunPlayAuth playAuth) {
        if (released || playAuth == null) {
            return;
        }
        prepared = false;
        Thread asking = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    VodPlayInfo info = VodPlayInfo.ask(playAuth);
                    AliyunLocalSource.AliyunLocalSourceBuilder builder = new AliyunLocalSource.AliyunLocalSourceBuilder();
                    builder.setSource(info.url(info.indexOf(playAuth.getQuality())));
                    final AliyunLocalSource source = builder.build();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            prepareAsync(source);
                        }
                    });
                } catch (final VodPlayInfo.Refused e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!released && onErrorListener != null) {
                                onErrorListener.onError(e.code, 0, e.getMessage());
                            }
                        }
                    });
                }
            }
        }, "vod-play-info");
        asking.setDaemon(true);
        asking.start();
    }

    @Override
    public void start() {
        if (!released && prepared) {
            player.start();
        }
    }

    @Override
    public void pause() {
        if (!released && prepared && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void stop() {
        if (!released && prepared) {
            player.stop();
            prepared = false;
        }
    }

    @Override
    public boolean isPlaying() {
        return !released && prepared && player.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        return !released && prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return !released && prepared ? player.getDuration() : 0;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    @Override
    public void seekTo(int positionMs) {
        if (released || !prepared) {
            return;
        }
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
        prepared = false;
        player.release();
    }
}
